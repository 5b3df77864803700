/*
 * Drives license registration, extension and key display in one screen, with the mode chosen by
 * the constructor: 0 offers key entry, a connection test and, when no valid token exists, a trial;
 * 1 shows extension instructions plus menu entries from the server; 2 shows a key and text given
 * by the caller. User commands arrive in handleCommand, which strips and checks the key and starts
 * server requests through Lightpilot.showDevicePrompt with this screen as listener. Results return
 * through onNotify for success and onEvent for failures or event codes, and these build follow-up
 * overlays such as EULA, SMS and welcome dialogs. Commands 100 and up select a menu entry and 200
 * and up confirm it, both indexing the shared menuEntries vector.
 */
package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.ContactInfo;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.widget.DialogCallback;

/**
 * Registration and license screen. Modes of operation:
 * 0: registration with license key entry
 * 1: license extension
 * 2: shows a key and a message given by the caller
 */
public class LicenseScreen extends MessageScreen implements DialogCallback {

  /**
   * Number of trial days as text; it is inserted into labels and messages through the NavUtils
   * fill helpers.
   */
  public static String trialDays = "5";

  /** Opens this screen in extension mode, with server data if given. */
  public static void open(Object [] data) {
    // Opens in extension mode (1). Without data a fetch request is started with this screen as
    // listener; with data, case 16 of onNotify fills the menu and shows the screen as overlay at
    // once.
    LicenseScreen screen = new LicenseScreen(1, null, null);
    if (data == null) {
      Lightpilot.showDevicePrompt("H\u00e4mtar data", ServerRequest.createFetchRequest(screen));
    } else {
      screen.onNotify(16, data);
    }
  }

  public String licenseKey = "";
  public String message = null;
  public int mode = 0;

  /**
   * Holds Settings.gpsOn as it was at construction. onEvent compares against it to see whether a
   * toggle took effect, and onNotify saves settings when the two differ.
   */
  private boolean initialFlag = false;

  /**
   * ContactInfo entries where index i maps to command 100+i (select) and 200+i (confirm). It is
   * null until onEvent or case 16 of onNotify fills it.
   */
  private Vector menuEntries = null;

  public LicenseScreen(int index, String label, String text) {
    super(2, (index == 1) ? "F\u00f6rl\u00e4ng" : "Registrering");
    mode = index;
    // Only extension mode is shown as a popup.
    popup = (mode == 1);
    initialFlag = Settings.gpsOn;
    // init menu
    actions = new MenuCommand[10];
    // When Lightpilot.isBusy is true, actions become on-screen buttons instead of menu commands
    // and focus is cleared.
    boolean expired = Lightpilot.isBusy();
    width = Lightpilot.activeScreen.width - 6;
    if (index == 1) {
      licenseKey = "";
      // A scale of 1 selects the longer text that lists three ways to extend. Command 59 sets
      // scale to 1 when a trial is requested.
      if (Settings.scale == 1) {
        message = "S\u00e5 h\u00e4r f\u00f6rl\u00e4nger du V\u00e4gvisaren:\n\n"+
          "1. Med 12-m\u00e5naders f\u00f6rl\u00e4ngningskod. V\u00e4lj 'Ange kod' och mata in din kod.\n\n"+
          "2. Med licensnyckel fr\u00e5n V\u00e4gvisaren startpaket med GPS-mottagare. V\u00e4lj 'Ange kod' och mata in ny licensnyckel.\n\n"+
          "3. Via Mobilportalen. V\u00e4lj 'Via Mobilportalen' s\u00e5 \u00f6ppnas Exempeltel Mobilportalen automatiskt.\n\n"+
          "F\u00f6rl\u00e4ngningskoder och startpaket s\u00e4ljs i Exempeltels butiker och \u00e5terf\u00f6rs\u00e4ljare.";
      } else {
        message = "S\u00e5 h\u00e4r f\u00f6rl\u00e4nger du V\u00e4gvisaren:\n\n"+
          "1. Med 12-m\u00e5naders f\u00f6rl\u00e4ngningskod. Koder s\u00e4ljs i Exempeltels butiker och hos \u00e5terf\u00f6rs\u00e4ljare. V\u00e4lj 'Ange kod' och mata in din kod.\n\n"+
          "2. Via Mobilportalen. V\u00e4lj 'Via Mobilportalen' s\u00e5 \u00f6ppnas Exempeltel Mobilportalen automatiskt.";
      }
    } else if (index == 0) {
      if (!expired) actions[0] = MenuCommand.createFull("Skriv in", (short) 61, 1, true, 4);
      message = NavUtils.fillTwoArgs("V\u00e4lkommen till %1.\nSkriv in din licensnyckel och v\u00e4lj sedan '%2'.", "V\u00e4gvisaren", "Skicka");
      // A trial is offered only when ServerRequest reports no valid token.
      if (!ServerRequest.isTokenValid()) {
        String label_trial = NavUtils.fillOneArg("Testa i %1 dagar", trialDays);
        if (expired) {
          addButtons("Skriv in", (short) 61, label_trial, (short) 58);
        } else {
          actions[2] = MenuCommand.create(label_trial, (short) 58, 2);
        }
        message += "\n"+NavUtils.fillThreeArgs("Du kan \u00e4ven testa %1 i %2 dagar gratis genom att v\u00e4lja '%3'.",
                                               "V\u00e4gvisaren", trialDays, label_trial);
      } else {
        addButton("Skriv in", (short) 61);
      }
      if (expired) setFocus(-1);
      // In registration mode, the connection test (command 57) is always in the menu.
      actions[3] = MenuCommand.create("Testa datakom.", (short) 57, 2);
      licenseKey = "";
      String placeholder = Lightpilot.placeholder;
      // A stored placeholder prefills the entry with dashes turned into spaces. Command 15 strips
      // both again before checking the length.
      if (placeholder != null) licenseKey = placeholder.replace('-', ' ');
    } else if (index == 2) {
      if (expired) addButton("Ok", (short) 15);
      else actions[0] = MenuCommand.createFull("Ok", (short) 15, 1, true, 4);
      // The key and text come from the caller. Ok (command 15) submits this key for activation
      // like an entered one.
      licenseKey = label;
      message = text;
    }
    setText(message, 0);
  }

  /** Removes spaces and dashes from a string. */
  private String stripSpaces(String value) {
    // Example: "ABCDE-FGHIJ KLMNO" becomes "ABCDEFGHIJKLMNO". Every other character, including
    // tabs, passes through unchanged.
    int len = value.length();
    StringBuffer sb = new StringBuffer(len);
    for (int i = 0; i < len; i++) {
      char c = value.charAt(i);
      if ((c != ' ') && (c != '-')) sb.append(c);
    }
    return sb.toString();
  }

  // Called when the user presses OK in the license request popup.
  public void onDialogResult(short id, String value) {
    // group a complete key in blocks of five
    licenseKey = stripSpaces(value);
    // Only a 20-character key is regrouped, so "ABCDEFGHIJKLMNOPQRST" becomes "ABCDE FGHIJ KLMNO
    // PQRST". Other lengths stay stripped and are left to command 15, which treats them as an
    // extension code in mode 1 or rejects them otherwise.
    if (licenseKey.length() == 20) {
      StringBuffer sb = new StringBuffer(25);
      sb.append(licenseKey.substring(0,5));
      sb.append(' ');
      sb.append(licenseKey.substring(5,10));
      sb.append(' ');
      sb.append(licenseKey.substring(10,15));
      sb.append(' ');
      sb.append(licenseKey.substring(15,20));
      licenseKey = sb.toString();
    }
    // Submits the entered value at once, as if Ok had been chosen.
    handleCommand((short) 15);
  }

  public void paintExtra(Graphics g) {
    // When the laid-out text is taller than the canvas, the message is rewrapped and the view
    // updated.
    if (height > Lightpilot.getCanvas().getHeight()) {
      setText(message, 0);
      updateView(false);
      return;
    }
  }

  public boolean handleKey(int id, boolean pressed) {
    // key 8 and the digits open the key entry
    if ((id == 8) || ((id >= '0') && (id <= '9'))) {
      if (mode == 2) handleCommand((short) 15);
      else handleCommand((short) 61);
      return false;
    }
    // Only keys 1 and 6 reach the base class; every other key returns false without further
    // handling.
    if ((id == 1) || (id == 6)) return super.handleKey(id, pressed);
    return false;
  }

  public void handleCommand(short command) {
    switch (command) {
    case 0: // back
      // Back closes the overlay only in extension mode, the one mode shown as a popup.
      if (mode == 1) Lightpilot.clearOverlay();
      break;
    case 15:
      // phase 1: license is entered
      String checksum = stripSpaces(licenseKey);
      int len = checksum.length();
      // A full 20-character key goes to activation in every mode. A null request from
      // createActivationRequest leads to the invalid-key dialog instead of a server call.
      if (len == 20) {
        try {
          ServerRequest request;
          request = ServerRequest.createActivationRequest(checksum, this, false);
          if (request == null) {
            Lightpilot.showDialog("Registrering", "Mata in en giltig licensnyckel.", this);
          } else {
            Lightpilot.showDevicePrompt("H\u00e4mtar data", request);
          }
        } catch (Exception ex) {
          // Failures here are only logged; no dialog is shown to the user.
          Lightpilot.logError("loader", ex);
        }
        return;
      }
      // In mode 1, shorter non-empty input is sent as an extension code. Empty input goes through
      // onEvent with id 69, which ends in a CallDialog showing NavUtils.getMessage(69).
      if (mode == 1) { // user extends license
        if (len > 0) Lightpilot.showDevicePrompt("H\u00e4mtar data", ServerRequest.createExtendRequest(licenseKey, this));
        else onEvent(19, 69, null); // no code entered
      } else {
        Lightpilot.showDialog("Registrering", "Mata in en giltig licensnyckel.", this);
      }
      break;
    case 57:
      Lightpilot.showDevicePrompt("H\u00e4mtar data", ServerRequest.createConnectionTestRequest(this));
      break;
    case 58: // phase 2: Trial activation requested
      String label_trial = NavUtils.fillOneArg("Testa i %1 dagar", trialDays);
      String message_trial = NavUtils.fillTwoArgs("Vill du testa %1 i fem dagar? Notera att detta endast fungerar om du har ett telefonabonnemang fr\u00e5n Exempeltel.", "V\u00e4gvisaren", trialDays);
      // Confirmation overlay whose Ok sends command 59 back to this screen.
      Lightpilot.setOverlay(new RouteMenu(label_trial, message_trial, "Ok", "Avbryt", this, (short) 59, this));
      break;
    case 59: // Trial activation confirmed
      // setup scale, request a trial license from server
      Settings.scale = 1;
      Lightpilot.showDevicePrompt("H\u00e4mtar data", ServerRequest.createTrialRequest(this));
      break;
    case 61: // phase 2: Activate License
      // Opens a text popup prefilled with the current key. Its result returns through
      // onDialogResult, which then issues command 15.
      Lightpilot.showPopup(this, (short) 61, title, 0, 24, "Skicka", licenseKey);
      break;
    default:
      // handle menu entries separately
      int idx0 = command - 100; // entry selected
      int idx1 = command - 200; // entry confirmed
      if (menuEntries != null && menuEntries.size() > idx0 && idx0 >= 0) {
        ContactInfo entry = (ContactInfo) menuEntries.elementAt(idx0);
        short cmd = (short) (200 + idx0);
        // Type 0 shows name and phone as a plain dialog. Types 1 to 3 confirm at once when there
        // is no phone text; otherwise they ask through a RouteMenu whose Ok sends the matching
        // 200+ command.
        switch (entry.type) {
        case 0:
          Lightpilot.showDialog(entry.name, entry.phone, this);
          break;
        case 1:
        case 2:
        case 3:
          if (entry.phone == null) {
            // Recursing with 200+idx0 jumps straight to the confirm branch below.
            handleCommand(cmd);
          } else {
            String action = (entry.notes == null) ? "Ok": entry.notes;
            // Type 1 always uses the label "Ange kod", whatever notes holds.
            if (entry.type == 1) action = "Ange kod";
            RouteMenu rm = new RouteMenu(entry.name, entry.phone, action, "Avbryt", this, cmd, this);
            rm.navigating = (entry.type == 1);
            Lightpilot.setOverlay(rm);
          }
          break;
        }
      } else if (menuEntries != null && menuEntries.size() > idx1 && idx1 >= 0) {
        ContactInfo entry = (ContactInfo) menuEntries.elementAt(idx1);
        switch (entry.type) {
        case 1:
          // Confirming a type 1 entry reopens the key popup; its result takes the same
          // onDialogResult path to command 15.
          Lightpilot.showPopup(this, (short) 61, "Ange kod", 0, 24, "Skicka", licenseKey);
          break;
        case 2: // open url
          // Type 2 opens entry.website. Type 3 passes email and website to NavUtils.sendSms, and a
          // failure there is logged without stopping the overlay from closing.
          NavUtils.openUrl(entry.website);
          Lightpilot.clearOverlay();
          break;
        case 3:
          try {
            Lightpilot.log("send: "+entry.email+" to "+entry.website);
            NavUtils.sendSms(entry.email, entry.website, 0);
          } catch (Throwable ex) {
            Lightpilot.logError("Could not send SMS", ex);
          }
          Lightpilot.clearOverlay();
          break;
        }
      }
      break;
    }
  }

  // Called when a request fails or reports an event code.
  public void onEvent(int eventType, int eventId, Object param) {
    // Event id 70 shows the parameter text directly, ahead of every other check.
    if (eventId == 70) {
      Lightpilot.setOverlay(new CallDialog(title, (String) param, this));
      return;
    }
    if (eventType == 16) {
      // Type 16 resets menuEntries and actions 0 and 1 to the two default extension entries (code
      // entry and a web link). Ids 60 and 61 skip dispatch and show this screen; other ids are
      // dispatched first.
      boolean first = (eventId == 60) || (eventId == 61);
      if (!first) Lightpilot.dispatchEvent(eventId, param, this);
      menuEntries = new Vector();
      menuEntries.addElement(new ContactInfo(1, "Ange kod", null, null, null));
      actions[0] = MenuCommand.create("Ange kod", (short) 100, 2);
      menuEntries.addElement(new ContactInfo(2, "Via Mobilportalen", null, "http://navigator.example/customer1/portalRedirect.jsp", null));
      actions[1] = MenuCommand.create("Via Mobilportalen", (short) 101, 2);

      // set menu status
      if (first) Lightpilot.setOverlay(this);
      return;
    } else if ((eventId == 1000) && (mode == 0)) {
      // Event 1000 in registration mode flips gpsOn. If the new value differs from the initial
      // one, the failed request is retried by event type: 12 repeats activation (15), 20 the
      // connection test (57), 21 the trial (58). Flipping back to the initial value, or an
      // unlisted type, falls through to the error dialog.
      Settings.gpsOn = !Settings.gpsOn; // toggle
      if (initialFlag != Settings.gpsOn) { // changed
        int command = -1;
        // repeat the request that failed
        if (eventType == 12) command = 15;
        else if (eventType == 20) command = 57;
        else if (eventType == 21) command = 58;
        if (command != -1) { // execute command
          handleCommand((short) command);
          return;
        }
      }
    }
    Lightpilot.setOverlay(new CallDialog(title, NavUtils.getMessage(eventId), this));
  }

  // Called when the server connection returns with a message,
  // or when the connection test completes successfully.
  public void onNotify(int eventType, Object param) {
    switch (eventType) {
    case 12: // Key has been validated
      // Elements 1 to 4 hold the SMS prompt, extra text, welcome text and EULA, and smsMsg,
      // welcomeMsg and eulaMsg may each be null.
      Object [] data = (Object []) param;
      String smsMsg = (String) data[1]; // sms dialog
      String extraMsg = (String) data[2];
      String welcomeMsg = (String) data[3]; // welcome text
      String eulaMsg = (String) data[4]; // EULA
      Lightpilot.forwardKey(0, 1);

      // Settings are saved only when a retry in onEvent left gpsOn changed.
      if (initialFlag != Settings.gpsOn) Lightpilot.saveSettings();
      if (mode != 0) eulaMsg = null; // terms are shown on registration only
      // Each dialog built below receives the previous one as its last argument, and only the last
      // one built is set as overlay. When none is built, the overlay is cleared.
      MessageScreen o = null;
      if (welcomeMsg != null) o = new CallDialog("V\u00e4lkommen", welcomeMsg, null);
      if (smsMsg != null) {
        String question = NavUtils.fillOneArg("Innan du kan b\u00f6rja anv\u00e4nda %1 m\u00e5ste din licens aktiveras genom att skicka ett SMS med din aktiveringskod till 70000.", "V\u00e4gvisaren")+"\n"+
                          NavUtils.fillOneArg("%1 kan skicka detta SMS automatiskt. Vill du till\u00e5ta detta?", "V\u00e4gvisaren");
        // Ok sends command 44 to screen 0.
        o = new RouteMenu("Licensaktivering", question, "Ok", "Avbryt", Lightpilot.getScreen(0), (short) 44, o);
        Lightpilot.reserved = true;
      }
      if (eulaMsg != null) { // terms to accept
        o = new CallDialog("V\u00e4lkommen", eulaMsg, o);
        o.popup = false;
        o.actions = new MenuCommand[1];
        o.actions[0] = MenuCommand.create("Acceptera villkor", (short) 47, 1);
      }
      if (o != null) Lightpilot.setOverlay(o);
      else Lightpilot.clearOverlay();
      // When there is no SMS step, createMessageRequest is called here.
      if (smsMsg == null) ServerRequest.createMessageRequest();
      // Command 72 goes to screen 14 in every validated case.
      Lightpilot.getScreen(14).handleCommand((short) 72);
      break;
    case 16:
      // Display hyperlinks
      data = (Object []) param;
      // data[1] is the body text and data[2] a Vector of ContactInfo. Entries follow any existing
      // actions[0]; for example, with actions[0] set and three entries, slots 1 to 3 get commands
      // 100 to 102.
      setText((String) data[1], 0);
      menuEntries = (Vector) data[2];
      int offset = (actions[0] == null) ? 0 : 1;
      for (int i = 0; i < menuEntries.size(); i++) {
        ContactInfo entry = (ContactInfo) menuEntries.elementAt(i);
        actions[offset + i] = MenuCommand.create(entry.name, (short) (100 + i), 2);
      }
      // set menu status
      Lightpilot.setOverlay(this);
      break;
    case 20:
      Lightpilot.showDialog("Testa datakom.", "Kommunikationen med servern fungerar.", this);
      break;
    case 19:
      Lightpilot.showDialog("F\u00f6rl\u00e4ng", (String) param, null);
      break;
    case 21: // trial key received
      String key = (String) param;
      try {
        // A received trial key is submitted like an entered one; only IOException is caught here.
        Lightpilot.showDevicePrompt("H\u00e4mtar data", ServerRequest.createActivationRequest(key, this, false));
      } catch (IOException ex) {
        Lightpilot.logError("Failed to register test account", ex);
      }
      break;
    }
  }
}
