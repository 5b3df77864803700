package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

/**
 * Shows input fields for the longitude and latitude of a position
 * to look up.
 */
public class CredentialsScreen extends Page {

  // Data
  private SelectBox longitudeField = null;
  private SelectBox latitudeField = null;

  private Button optionList;

  /**
   * Opens screen 35; the start shows the result as a destination whatever the mode.
   */
  public static void open(int mode) {
    Lightpilot.navigateTo(35, true);
  }

  public CredentialsScreen(MainCanvas parent) {
    super(parent, 7, 35);

    scrolling = true;

    // Create the longitude field.
    String title = StringTable.strings[7]; 
    longitudeField = SelectBox.create(this, title, true, SelectBox.MODE_COMPACT);
    longitudeField.hint = StringTable.strings[495];
    addItem(longitudeField);

    // Create the latitude field.
    title = StringTable.strings[6];
    latitudeField = SelectBox.create(this, title, true, SelectBox.MODE_COMPACT);
    latitudeField.hint = StringTable.strings[494];
    addItem(latitudeField);

    menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[147], (short) 0, 2), ActionCommand.create(StringTable.strings[155], (short) 18, 1) };
    this.title = StringTable.strings[114];

    setFocus(0);
  }

  public void layout() {

    int dw = width;
    int innerWidth = dw - 16;

    // Leaves room for the field label above the longitude input, plus 8 px.
    int top = 26 + ListScreen.scrollMetrics.lineHeight + 8;
    
    // Longitude input.
    longitudeField.setBounds(8, top, innerWidth, ListScreen.lineHeight);
    
    // The next field starts below the input, its hint and the next label, e.g. 40 + 16 + 20 + 4 +
    // 3 = 83 px further down.
    top += ListScreen.lineHeight + ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + 4 + 3;

    // Latitude input.
    latitudeField.setBounds(8, top, innerWidth, ListScreen.lineHeight);
    
    top += ListScreen.lineHeight + ListScreen.selectedStyle.lineHeight + 4;

    if (optionList != null) {
      int buttonWidth = Math.max(dw / 3, ListScreen.titleStyle.measureWidth(optionList.label) + 6);
      // Anchored 40 px above the bottom, but never above the end of the latitude field on short
      // screens.
      int buttonTop = Math.max(height - ListScreen.spacing - 40, top);
      optionList.setBounds((dw - buttonWidth)/2, buttonTop, buttonWidth, ListScreen.spacing);

      top = optionList.posY + optionList.height + 8;
    }

    contentHeight = top;
    // Scrolling is only enabled when the content is taller than the visible area.
    scrolling = contentHeight > height;
  }

  public void onCode(short action) {
    switch (action) {

      case 0:
        // Back closes an open popup first, then an open menu, and only then leaves the screen.
        if (overlay != null) {
          overlay = null;
          updateDisplay(false);
        }
        else if (!isClosable()) {
          Lightpilot.popHistory();
        }
        break;

      case 18:
      {
        String lonText = longitudeField.getText().trim();
        String latText = latitudeField.getText().trim();
        
        // Both values are trimmed; blank ones raise an alert and no request is sent.
        if (lonText.length() == 0 || latText.length() == 0) {
          Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[378], null);
          return;
        }
        ServerRequest connection = ServerRequest.createCoordRequest(lonText, latText, this);
        Lightpilot.showRequest(StringTable.strings[269], connection);
      }
      break;

      case 19:
        longitudeField.setValue("");
        latitudeField.setValue("");
        updateDisplay(false);
        break;

      default:
        break;
    }
  }
  
  /**
   * A found position is reported as a type 3 place at the returned coordinate.
   */
  public void onData(int action, Object source) {
    DestinationScreen.showDestination(new RouteItem((byte) 3, StringTable.strings[33],
        null, (GeoPoint)source), true);
  }

  public void paint(Graphics g) {
    super.paint(g);
  }

  public void onShow() {
    setFocus(0);
  }
}
