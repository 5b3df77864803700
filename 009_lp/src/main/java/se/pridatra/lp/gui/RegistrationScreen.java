/*
 * Drives product registration on the shared screen 14: a scrolling header and body text, an
 * optional code field, two option boxes and up to two stacked buttons. The static entry points set
 * registerMode, the texts and the transport choice, then push events into handleEvent, which
 * builds server requests with this screen as callback. Server failures arrive in showMessage,
 * which may switch to another transport and re-run the connection check. Results arrive in
 * onResult, which saves a transport that worked and shows the follow-up screens. transportMode and
 * altTransport start from Settings.contrast and Settings.debugMode and are written back only after
 * a successful check.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import se.pridatra.lp.CommandServer;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.ScrollBar;

public class RegistrationScreen extends WidgetScreen {
  public static int         attemptCount   = 0;
  private ScrollBar         scrollBar      = null;
  public String             headerText     = null;
  public String             bodyText       = null;
  /**
   * 0 for install, 1 when a key is sent, 2 when sending without a key, 3 for a test-account
   * prompt; onResult and showMessage branch on it.
   */
  public int                registerMode   = 0;
  /**
   * Copied from Settings.debugMode; toggleTransport flips it while looking for a working
   * connection.
   */
  private boolean           altTransport   = false;
  /**
   * Copied from Settings.contrast; the log in handleEvent shows 1 as a socket connection and any
   * other value as HTTP.
   */
  private int               transportMode  = 0;
  private ChoiceBox         firstOption    = null;
  private ChoiceBox         secondOption   = null;
  private ChoiceBox         codeField      = null;
  private Button            primaryButton  = null;
  private Button            secondaryButton = null;
  private int               counter = 0;

  public static void showInstall(boolean exitOnBack, boolean activate) {
    Lightpilot.log("showInstallFrame " + exitOnBack + " " + activate);
    RegistrationScreen screen = (RegistrationScreen) Lightpilot.getScreen(14);
    screen.registerMode = 0;
    // The transport is reset from Settings each time, so earlier toggling does not carry over.
    screen.altTransport = Settings.debugMode;
    screen.transportMode = Settings.contrast;
    screen.headerText = StringTable.strings[445];
    screen.bodyText = StringTable.strings[441] + "\n\n" + StringTable.strings[442] + "...";
    screen.exitOnBack = exitOnBack;
    screen.menuItems = new MenuItem[3];
    // Hides every input and button, so only the header and body text show while the check runs.
    screen.firstOption.visible = false;
    screen.secondOption.visible = false;
    screen.codeField.visible = false;
    screen.primaryButton.visible = false;
    screen.secondaryButton.visible = false;
    screen.shouldRebuild();
    screen.updateContent();
    Lightpilot.activateScreen(14, activate);
    // Posts action 57 back to this screen after 1.5 seconds; action 99 is passed at once to the
    // superclass through the default case.
    Lightpilot.uiState.schedule(1500L, (short) 57, screen);
    screen.handleEvent((short) 99, null);
  }

  public static PopupScreen createDialog(String bodyText, PopupScreen nextScreen) {
    DialogScreen dialog = new DialogScreen(StringTable.strings[36], bodyText, 
        StringTable.strings[566], StringTable.strings[28], 
        Lightpilot.getScreen(14), (short) 47, (short) 37, (short) 37, nextScreen);
    // The dialog's left command sends 47 here, which turns showAltitude on; per DialogScreen, its
    // right command or close only forwards 37 to screen 0 and leaves the dialog open.
    dialog.prepare();
    dialog.closeEnabled = false;
    dialog.exitOnBack = false;
    return dialog;
  }

  public static void sendRegistrationKey(String name, String key) {
    Lightpilot.log("sendRegistrationKey " + name + " " + key);
    RegistrationScreen screen = (RegistrationScreen) Lightpilot.getScreen(14);
    // No key selects mode 2, a key selects mode 1; the key is kept in bodyText, which onResult
    // mode 1 shows again.
    screen.registerMode = (key == null) ? 2 : 1;
    screen.headerText = null;
    screen.bodyText = key;
    screen.altTransport = Settings.debugMode;
    screen.transportMode = Settings.contrast;
    // The name goes into the code field because action 15 reads the code from that field.
    screen.codeField.setValue(name);
    screen.handleEvent((short) 15, null);
  }

  public static void promptTestAccount() {
    RegistrationScreen screen = (RegistrationScreen) Lightpilot.getScreen(14);
    screen.registerMode = 3;
    screen.title = StringTable.strings[185];
    screen.altTransport = Settings.debugMode;
    screen.transportMode = Settings.contrast;
    screen.handleEvent((short) 101, null);
  }
  
  public RegistrationScreen(GameScreen gameScreen) {
    super(gameScreen, 6, 14);
    mode = 0;
    // The footnote shows the expected 5-5-5-5 grouping that action 15 checks as 20 characters.
    codeField = ChoiceBox.create(this, "", false, ChoiceBox.FLAG_WRAP);
    codeField.visible = false;
    codeField.footnote = StringTable.strings[14] + " 00000-00000-XXXXX-XXXXX";
    scrollBar = new ScrollBar(this);
    scrollBar.visible = true;
    addItem(scrollBar);
    addItem(codeField);
    firstOption = new ChoiceBox(this, StringTable.strings[0], true);
    firstOption.visible = false;
    addItem(firstOption);
    secondOption = new ChoiceBox(this, StringTable.strings[52], true);
    secondOption.visible = false;
    addItem(secondOption);
    primaryButton = new Button(this, "", (short) 0);
    addItem(primaryButton);
    secondaryButton = new Button(this, "", (short) 0);
    addItem(secondaryButton);
    setSoftKeys(StringTable.strings[28], (short) 0, null, (short) -1);
  }
  
  private void configureButtons(String primaryLabel, short primaryActionId, String secondaryLabel, short secondaryActionId) {
    if (primaryLabel != null) {
      primaryButton.setActionCode(primaryActionId);  
      primaryButton.setLabel(primaryLabel);
    }
    // A null primary label hides the primary button; the secondary button is always shown.
    primaryButton.visible = (primaryLabel != null);
    secondaryButton.setActionCode(secondaryActionId);  
    secondaryButton.setLabel(secondaryLabel);
    secondaryButton.visible = true;
    mode = 2;
    shouldRebuild();
  }

  /**
   * Lays out from the bottom up: the button stack, then secondOption and firstOption above it, the
   * code field at half height, and the scroll area filling the top. y is used as the space taken
   * from the bottom and is reset to 0 when no button is shown.
   */
  public boolean shouldRebuild() {
    int y = 0;
    int buttonBorder = 4;
    int spaceBetweenItems = 4;
    int width = getContentWidth();
    // The buttons share one width: the widest visible label plus 4 pixels on each side, but at
    // least a third of the content width.
    int buttonWidth = Math.max(primaryButton.visible ? Theme.boldFont.stringWidth(primaryButton.label) : 0, 
        secondaryButton.visible ? Theme.boldFont.stringWidth(secondaryButton.label) : 0) + buttonBorder * 2;
    buttonWidth = Math.max(width / 3, buttonWidth);
    int buttonsHeight = height - rightInset;
    int buttonX = (width - buttonWidth) / 2;
    if (primaryButton.visible || secondaryButton.visible) {
      // buttonsHeight ends as the top of the button stack. Example: height 200, rightInset 10,
      // selectedLine 20, two buttons: 190 - 32 = 158, then 158 - 24 = 134, so y = 190 - 134 + 2 =
      // 58, the primary button sits at 134 and the secondary at 158.
      buttonsHeight -= Theme.selectedLine + buttonBorder * 2 + spaceBetweenItems;
      if (primaryButton.visible && secondaryButton.visible) {
        buttonsHeight -= spaceBetweenItems + Theme.selectedLine;
      }
    }
    y = height - rightInset - buttonsHeight + 2;
    if (primaryButton.visible) {
      primaryButton.setBounds(buttonX, buttonsHeight, buttonWidth, Theme.selectedLine);
      buttonsHeight += Theme.selectedLine + spaceBetweenItems;
    }
    if (secondaryButton.visible) {
      secondaryButton.setBounds(buttonX, buttonsHeight, buttonWidth, Theme.selectedLine);
    }
    if (!primaryButton.visible && !secondaryButton.visible) { 
      y = 0;
    }
    if (secondOption.visible) {
      // Options are placed by distance from the bottom edge, each one line plus 4 pixels above the
      // previous one.
      int itemY = y + Theme.lineHeight + spaceBetweenItems;
      secondOption.setBounds(8, height - itemY, width - 16, Theme.lineHeight);
      y = itemY + Theme.boldFont.height;
    }
    if (firstOption.visible) {
      int itemY = y + Theme.lineHeight + spaceBetweenItems;
      firstOption.setBounds(8, height - itemY, width - 16, Theme.lineHeight);
      y = itemY + Theme.boldFont.height;
    }
    if (codeField.visible) {
      y += Theme.lineHeight + spaceBetweenItems;
      int codeFieldWidth = Math.min(width - 8, Theme.boldFont.stringWidth("00000-00000-MMMMM-MMMMM") + buttonBorder * 2);
      int codeFieldX = (width - codeFieldWidth) / 2;
      int codeFieldY = height / 2;
      codeField.setBounds(codeFieldX, codeFieldY, codeFieldWidth, Theme.lineHeight);
    }
    if (bodyText != null) {
      // With the code field shown, the scroll height is also capped at height / 2 - leftInset + 1,
      // so the text reaches only about the middle where the field sits.
      int scrollHeight = codeField.visible ? Math.min(height - rightInset - leftInset - y - 2 - (Theme.lineHeight + spaceBetweenItems), (height / 2 - leftInset + 1)) : height - rightInset - leftInset - y - 2 - (Theme.lineHeight + spaceBetweenItems);
      scrollBar.setBounds(0, leftInset + 1, width, scrollHeight);
      fillBody(true);
    }
    return true;
  }
  
  private void fillBody(boolean temporary) {
    int bodyWidth = getContentWidth() - 8;
    ItemList itemList = new ItemList(Theme.smallFont, bodyWidth - Theme.bottomBarHeight);
    // The header is set in the bold font and followed by one small-font line of space before the
    // body.
    if (headerText != null) {
      itemList.layoutText(headerText, Theme.boldFont);
      itemList.addSpacing(Theme.smallFont.height);
    }
    itemList.layoutText(bodyText, Theme.smallFont);
    scrollBar.setContent(itemList, temporary);
  }
  
  public boolean handleKey(int scanCode, boolean longPress) {
    // Soft keys and the keys 1 and 6 keep their usual handling in the superclass.
    if ((scanCode == 1) || 
        (scanCode == 6) || 
        (scanCode == 268435203) || 
        (scanCode == 268435204) || 
        (scanCode == 268435205)) {
      return super.handleKey(scanCode, longPress);
    }
    // All other keys are consumed; key 8 triggers the first menu item
    if (scanCode == 8) {
      if (menuItems != null && menuItems[0] != null) {
        handleEvent(menuItems[0].actionId, null);
      }
    }
    return true;
  }
  
  public void handleEvent(short actionId, Object param) {
    switch (actionId) {
    case 0:
      // Back either leaves the screen or, when exitOnBack is false, takes the same path as action
      // 37 on screen 0.
      if (exitOnBack) {
        Lightpilot.popScreen();
      } else {
        handleEvent((short) 37, param);
      }
      break;
      
    case 6:
      SubscriptionScreen.showWithAction((String) null);
      
    default:
      super.handleEvent(actionId, param);
      break;
      
    case 37:
      Lightpilot.getScreen(0).handleEvent((short) 37, null);
      break;
      
    case 62:
      Lightpilot.getScreen(0).handleEvent((short) 62, null);
      break;
      
    case 101:
    case 57:
      Lightpilot.log("Test " + ((transportMode == 1) ? "sock" : "http") + (altTransport ? " alt" : ""));
      // Only action 101 passes the request to runRequest with progress text; action 57, from the
      // timer and from transport retries, just creates it.
      ServerRequest req = ServerRequest.createComCheckRequest(this, transportMode, altTransport);
      if (actionId == 101) {
        Lightpilot.runRequest(StringTable.strings[250], req);
      }
      break;
      
    case 58:
      String text = MapUtil.formatLocalized(186, Integer.toString(attemptCount));
      String text2 = MapUtil.formatLocalized(377, Integer.toString(attemptCount));
      // A confirm dialog for a retry; its left command sends 59, which requests a test account,
      // and its other commands do nothing.
      Lightpilot.showScreen(new DialogScreen(text, text2, StringTable.strings[141], StringTable.strings[142], 
          this, (short) 59, (short) -1, (short) -1, null));
      break;
      
    case 59:
      // unitMode is set to 1 before the test-account request; onResult case 21 then registers the
      // returned code.
      Settings.unitMode = 1;
      ServerRequest req1 = ServerRequest.createTestAccountRequest(this);
      Lightpilot.runRequest(StringTable.strings[250], req1);
      break;
    case 79:
      headerText = StringTable.strings[445];
      bodyText = MapUtil.formatLocalized(446, StringTable.strings[156]);
      codeField.visible = true;
      // With a valid session or no counted attempts, only the register button (action 15) is
      // offered; otherwise a retry button (action 58) is added and the body text gains a note with
      // the count.
      if (ServerRequest.isSessionValid() || (attemptCount <= 0)) {
        // Registrering
        configureButtons(null, (short) 0, StringTable.strings[156], (short) 15);
      } else {
        // Retrying
        String text3 = MapUtil.formatLocalized(186, Integer.toString(attemptCount));
        configureButtons(text3, (short) 58, StringTable.strings[156], (short) 15);
        bodyText += "\n\n" + MapUtil.formatLocalized(447, Integer.toString(attemptCount), text3); 
      }
      if (scrollBar.scrollable) {
        updateContent();
      } else {
        selectItem(1);
      }
      // Dashes in the default name are shown as spaces in the field.
      codeField.setValue((Lightpilot.defaultName != null) ? Lightpilot.defaultName.replace('-', ' ') : "");
      shouldRebuild();
      resetScroll(false);
      break;

    case 15:
      String code = MapUtil.stripPhoneFormat(codeField.getText());
      // After stripping formatting, the code must be exactly 20 characters; a shorter or longer
      // code, or a null request, gives the same alert.
      if (code.length() == 20) {
        try {
          ServerRequest request = ServerRequest.createRegisterRequest(code, this, false);
          if (request == null) {
            Lightpilot.showAlert(StringTable.strings[440], StringTable.strings[341], null);
          } else {
            Lightpilot.runRequest(StringTable.strings[250], request);
          }
        } catch (Exception e) {
          // Failures while creating or running the request are only logged, and the screen stays
          // as it is.
          Lightpilot.logException("loader", e);
        }
      } else {
        Lightpilot.showAlert(StringTable.strings[440], StringTable.strings[341], null);
      }
      break;

    case 22:
      dispatchKey(8, false);
      break;

    case 47:
      Settings.showAltitude = true;
      Lightpilot.saveSettings();
      break;
    }
  }
    
  public void showMessage(ServerRequest request, int messageType, int messageCode, Object param) {
    // Message type 20 with code 1000 or 1002 triggers the next transport combination and a new
    // check; only when all are used up does it show message 1001 with a retry button, and in mode
    // 3 it falls through to the generic handling below.
    if (messageType == 20 && (messageCode == 1000 || messageCode == 1002)) {
      if (toggleTransport()) {
        handleEvent((short) 57, null);
        return;
      }
      if (registerMode != 3) {
        headerText = null;
        bodyText = MapUtil.getMessage(1001);
        menuItems = new MenuItem[3];
        configureButtons(null, (short) 0, StringTable.strings[194], (short) 101);
        shouldRebuild();
        updateContent();
        Lightpilot.closePopup();
        return;
      }
    }
    if (messageCode == 70) {
      Lightpilot.showScreen(new MessageScreen(title, (String) param, null));
      return;
    }
    // Opens the link from param and then ends the MIDlet through the MIDP destroyApp and
    // notifyDestroyed pair.
    if (messageCode == 74) {
      MapUtil.openUrl((String) param);
      Lightpilot midlet = Lightpilot.instance;
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
      return;
    }
    if (messageCode == 1003) {
      Lightpilot.closePopup();
    } else if (messageCode == 60) {
      byte[] b = Lightpilot.readRecord(257);
      // Record 257 counts as holding data unless it is missing or a single zero byte, the same
      // form written below to clear it.
      boolean hasData = (b != null) && ((b.length != 1) || (b[0] != 0));
      Lightpilot.log("Clear key data");
      try {
        byte[] empty = new byte[1];
        // Each cleared record is overwritten with one zero byte; any failure here is ignored so
        // the screen change below still happens.
        Lightpilot.writeRecord(257, empty, true);
        Lightpilot.writeRecord(1, empty, true);
        Lightpilot.writeRecord(258, empty, true);
        Lightpilot.writeRecord(8, empty, true);
        Lightpilot.writeRecord(3, empty, true);
        FavouritesScreen f = (FavouritesScreen) Lightpilot.getScreen(2);
        f.reloadFavourites();
      } catch (Exception e) {
      }
      // If there was stored data, registration restarts from the install view; otherwise message
      // 60 is shown.
      if (hasData) {
        RegistrationScreen.showInstall(false, true);
      } else {
        Lightpilot.showScreen(new MessageScreen(title, MapUtil.getMessage(messageCode), null));
      }
    }
    else {
      Lightpilot.showScreen(new MessageScreen(title, MapUtil.getMessage(messageCode), null));
    }
  }
  
  /**
   * Steps through the four combinations of transport and alt flag, starting from the saved ones.
   * Example with contrast 0 and debugMode false: calls give (1,false), (0,true) and (1,true), each
   * returning true; the fourth resets to (0,false) and returns false, which ends the retries.
   */
  private boolean toggleTransport() {
    boolean change = true;
    if ((Settings.contrast == transportMode) && (Settings.debugMode == altTransport)) {
      transportMode = (transportMode == 0) ? 1 : 0;
    } else if ((Settings.contrast != transportMode) && (Settings.debugMode == altTransport)) {
      transportMode = Settings.contrast;
      altTransport = !altTransport;
    } else if ((Settings.contrast == transportMode) && (Settings.debugMode != altTransport)) {
      transportMode = (transportMode == 0) ? 1 : 0;
    } else { 
      change = false;
    }
    if (!change) {
      transportMode = Settings.contrast;
      altTransport = Settings.debugMode;
    }
    return change;
  }
  
  public void onResult(ServerRequest request, int dataType, Object data) {
    switch (dataType) {
    case 12:
      // The data array holds the trial flag at index 0, a subscription link at 2 and title and
      // body pairs at 4-5 and 6-7, with an extra message at 8.
      boolean allowTrial = (((Byte) ((Object[]) data)[0]).byteValue() == 1);
      String buySubscriptionUrl = (String) ((Object[]) data)[2];
      String titleInfo= (String) ((Object[]) data)[4];
      String bodyInfo= (String) ((Object[]) data)[5];
      String titleNext= ((String) ((Object[]) data)[6]);
      String bodyNext= (String) ((Object[]) data)[7];
      String bodyMessage = (String) ((Object[]) data)[8];
      Lightpilot.updateState(0, 1);
      if (registerMode != 0) {
        bodyMessage = null;
      }
      // Screens are chained from last to first: each new screen takes the previous one as the
      // screen to show after it, so the registration dialog, when present, comes first.
      PopupScreen screen = null;
      screen = bodyNext != null ? new MessageScreen(titleNext, bodyNext, null) : null;
      screen = bodyInfo != null ? new MessageScreen(titleInfo, bodyInfo, screen) : screen;
      if (buySubscriptionUrl != null) {
        // Shown when a subscription link came back; its left command sends 44 to screen 0, and it
        // also sets Lightpilot.supportRequests to 1.
        screen = new DialogScreen(StringTable.strings[354], 
            MapUtil.formatLocalized(355, "+447700900123") + "\n\n" + 
            StringTable.strings[353], 
            StringTable.strings[143], StringTable.strings[149], 
            Lightpilot.getScreen(0), (short) 44, (short) -1, (short) -1, 
            screen);
        Lightpilot.supportRequests = 1;
      }
      if (bodyMessage != null) {
        screen = RegistrationScreen.createDialog(bodyMessage, screen);
      }
      Lightpilot.log("deliverData REGISTER mode=" + registerMode);
      // In install mode the progress popup is popped, and if screen 14 is then on top it is popped
      // too before any pending command runs.
      if (registerMode == 0) {
        Lightpilot.popScreen();
        if (Lightpilot.currentScreenId() == 14) {
          Lightpilot.popScreen();
          CommandServer.runPendingCommand();
        }
      } else if (registerMode == 1) {
        // After a key was sent, a message with that key is put ahead of the other screens.
        screen = new MessageScreen(StringTable.strings[3], bodyText, screen);
      }
      if (screen != null) {
        Lightpilot.showScreen(screen);
      } else {
        Lightpilot.closePopup();
      }
      // createMessageRequest is called only when no subscription link was returned; favourites are
      // requested in both cases.
      if (buySubscriptionUrl == null) {
        ServerRequest.createMessageRequest();
      }
      FavouritesScreen f = (FavouritesScreen) Lightpilot.getScreen(2);
      f.createRequest(true, true);
      break;
    
    case 20:
      // The check succeeded, so the transport combination that worked is saved, if it differs from
      // Settings.
      if ((altTransport != Settings.debugMode) || (transportMode != Settings.contrast)) {
        Settings.debugMode = altTransport;
        Settings.contrast = transportMode;
        Lightpilot.saveSettings();
      }
      if (registerMode == 3) {
        Lightpilot.showAlert(StringTable.strings[185], StringTable.strings[368], null);
      } else {
        handleEvent((short) 59, null);
      }
      break;
    
    case 21:
      // The returned string is used directly as the registration code.
      String v = (String) data;
      try {
        ServerRequest req = ServerRequest.createRegisterRequest(v, this, false);
        Lightpilot.runRequest(StringTable.strings[250], req);
      } catch (IOException e) {
        Lightpilot.logException("Failed to register test account", e);
      }
      break;
    }    
  }
}
