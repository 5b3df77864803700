package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.util.Coordinate;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.LabelItem;

/**
 * Shows input fields for entering login credentials such as
 * account name and password.
 */
public class CredentialsScreen extends TitleBarScreen {

  // Data
  private ChoiceField nameField = null;
  private ChoiceField passwordField = null;

  private LabelItem optionList;

  /**
   * The mode is stored on screen 35 and passed on with the result in onCallback.
   */
  public static void setSelection(int mode) {
    Lightpilot.getScreen(35).setArgument(mode);
    Lightpilot.showScreen(35, true);
  }

  public CredentialsScreen(Display parent) {
    super(parent, 7, 35);

    scrollable = true;

    // Create the account name field.
    String title = Strings.table[5]; 
    nameField = ChoiceField.create(this, title, true, ChoiceField.defaultStyle);
    nameField.hintText = Strings.table[468];
    addWidget(nameField);

    // Create the password field.
    title = Strings.table[4];
    passwordField = ChoiceField.create(this, title, true, ChoiceField.defaultStyle);
    passwordField.hintText = Strings.table[467];
    addWidget(passwordField);

    setCommands(Strings.table[137], (short) 0, Strings.table[145], (short) 18);
    setTitle(Strings.table[104]);

    setFocus(0);
  }

  public boolean isDirty() {

    int dw = getInnerHeight();
    int innerWidth = dw - 16;

    // Leaves room for the field label above the name input, plus 8 px.
    int top = leftPad + ListScreen.styleMetrics.lineHeight + 8;
    
    // Name input.
    nameField.setBounds(8, top, innerWidth, ListScreen.screenCount);
    
    // The next field starts below the input, its hint and the next label, e.g. 40 + 16 + 20 + 4 +
    // 3 = 83 px further down.
    top += ListScreen.screenCount + ListScreen.styleMetrics.lineHeight + ListScreen.bodyStyle.lineHeight + 4 + 3;

    // Password input.
    passwordField.setBounds(8, top, innerWidth, ListScreen.screenCount);
    
    top += ListScreen.screenCount + ListScreen.bodyStyle.lineHeight + 4;

    if (optionList != null) {
      int buttonWidth = optionList.getPreferredWidth(dw / 3);
      // Anchored 40 px above the bottom, but never above the end of the password field on short
      // screens.
      int buttonTop = Math.max(height - rightPad - ListScreen.gapWidth - 40, top);
      optionList.setBounds((dw - buttonWidth)/2, buttonTop, buttonWidth, ListScreen.gapWidth);

      top = optionList.top + optionList.height + 8;
    }

    contentHeight = top;
    // Scrolling is only enabled when the content is taller than the visible area.
    scrollable = contentHeight > height - rightPad;

    return true;
  }

  public void handleEvent(short action, Object source) {
    switch (action) {

      case 0:
        // Back closes an open popup first, then an open menu, and only then leaves the screen.
        if (popup != null) {
          popup = null;
          refresh(false);
        }
        else if (!closeMenu()) {
          Lightpilot.goBack();
        }
        break;

      case 18:
      {
        String username = nameField.getText().trim();
        String passwordValue = passwordField.getText().trim();
        
        // Both values are trimmed; blank ones raise an alert and no request is sent.
        if (username.length() == 0 || passwordValue.length() == 0) {
          Lightpilot.showAlert(Strings.table[3], Strings.table[359], null);
          return;
        }
        Connection connection = Connection.create(username, passwordValue, this);
        Lightpilot.startRequest(Strings.table[252], connection);
      }
      break;

      case 19:
        nameField.setText("");
        passwordField.setText("");
        refresh(false);
        break;

      default:
        break;
    }
  }
  
  /**
   * A successful login is reported as a type 3 place at the returned coordinate, with the mode
   * from setSelection.
   */
  public void onCallback(Connection conn, int action, Object source) {
    notifier.post(new Place((byte) 3, Strings.table[31],
        null, (Coordinate)source), true, 0, getArgument());
  }

  public void paint(Graphics g) {
    scrollStep = getFocused().getSpacing();
    super.paint(g);
  }

  public void onTick(int ticks) {
    removeWidget(nameField);
  }
}
