package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.Event;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPosition;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.Choice;

/**
 * Screen where the user types a longitude and a latitude as free text. The search command passes
 * both trimmed strings on to a position search event without parsing them.
 */
public class CoordinateSearch extends BaseScreen
{
  private Choice longitudeField = null;
  private Choice latitudeField = null;
  private Button searchButton;
  
  public CoordinateSearch(HostScreen host)
  {
    super(host, 7, 34);
    smoothScroll = true;
    
    String lngStr = "Longitud";
    String latStr = "Latitud";
    String lngTxt = lngStr + " / X";
    String latTxt = latStr + " / Y";
    
    longitudeField = Choice.create(this, lngTxt, true, Choice.FIELD_STYLE);
    longitudeField.hint = "T.ex. E 11 57.740";
    addWidget(longitudeField);

    latitudeField = Choice.create(this, latTxt, true, Choice.FIELD_STYLE);
    latitudeField.hint = "T.ex. N 57 42.223";
    addWidget(latitudeField);
    
    searchButton = new Button(this, "Sök", (short) 18);
    addWidget(searchButton);
    setSoftKey("Sök position", "findPosition");
    
    // Start on the longitude field, which is index 0 because it is added first.
    setFocusIndex(0);
  }
  
  public Vector getCommands()
  {
    Vector  commands  = new Vector();
    
    commands.addElement(new MenuCommand("Sök",   (short) 18));
    commands.addElement(new MenuCommand("Rensa", (short) 19));
    return commands;
  }

  /**
   * The button goes at the lower of two heights: just below the fields, or a fixed distance above
   * the footer. For example, with visibleHeight 300, footerHeight 40 and gap 30, the lowest it
   * sits is 300 - 40 - 80 = 180.
   */
  public boolean layoutItems()
  {
    int width = getAvailableHeight();
    int wx, wy = 0, w = width;

    wy += leftMargin + WidgetListScreen.scrollMetrics.lineHeight + 10;
    w = w - 20;
    wx = 10;
    
    longitudeField.setBounds(wx, wy, w, WidgetListScreen.screenWidth);
    wy += WidgetListScreen.screenWidth + WidgetListScreen.scrollMetrics.lineHeight + WidgetListScreen.boldFont.lineHeight + 5 + 3;
    
    latitudeField.setBounds(wx, wy, w, WidgetListScreen.screenWidth);
    wy += WidgetListScreen.screenWidth + WidgetListScreen.boldFont.lineHeight + 5;
    
    // Center buttons horizontally
    w = searchButton.measureWidth(width / 3);
    wx = (width - w) / 2;
    
    // Position the button, below the center
    wy = Math.max(visibleHeight - footerHeight - (WidgetListScreen.gap + 50), wy);
    
    smoothScroll = (wy + WidgetListScreen.gap + 5) > visibleHeight;
    // -1 is kept unless the button's bottom edge plus 10 passes the footer line below.
    contentHeight = -1;
    searchButton.setBounds(wx, wy, w, WidgetListScreen.gap);
    int y = searchButton.y + searchButton.height;
    y += 10;

    if (y > visibleHeight - footerHeight)
    {
      smoothScroll = true;
      contentHeight = y;
    }
    
    return true;
  }

  public void handleCommand(short command)
  {
    switch (command)
    {
      case 0:
        // Check if there is a widget with a modal value editor opened
        if (modalWidget != null)
        {
          modalWidget = null;
          refreshDisplay(false);
        }
        // Otherwise treat as user aborting the operation
        else 
        {
          if (!isFullscreen()) Lightpilot.goBack();
        }
        break;
      case 18:
        // Search using current input
        String lng = longitudeField.getText().trim();
        String lat = latitudeField.getText().trim();

        // Only blank input is rejected here. Non-blank text of any form is sent on.
        if (lng.length() == 0 || lat.length() == 0)
        {          
          // Ask the user to enter some search criteria
          Lightpilot.showMessage("Information", "Positionen är inte angiven på ett känt format.", null);
          break;
        }
        
        Lightpilot.showProgress("Söker efter position", Event.createPositionSearch(lng, lat, this));        
        break;
      case 19:
        // Clear search field and results
        longitudeField.setText("");
        latitudeField.setText("");
        refreshDisplay(false);
        break;
      default:
        break;
    }
  }

  public void onResponse(Event e, int type, Object data)
  {
    // Launch geoposition
    GeoPosition position = (GeoPosition)data;
    Destination dest = new Destination((byte) 3, "Kartposition", null, position);
    
    Launcher.launch(dest, true, 0);
  }

  public void paint(Graphics g)
  {
    // Set the scroll target from the focused widget before each paint, so the base paint scrolls
    // toward it.
    scrollTarget = getFocusedWidget().getScrollY();
    super.paint(g);
  }
  
  public void focusLongitude()
  {
    focusWidget(longitudeField);
  }
}
