/*
 * Runs the registration dialog in three modes. Mode 0 registers a new key, offering a trial and a
 * connection test; mode 1 continues or upgrades a subscription; mode 2 shows a given key and
 * message with OK. A key typed through text input (61) returns through onCommand, is grouped and
 * submitted by onCode(15). Server replies arrive in onData keyed by request code, and failures
 * arrive in onEvent, which in mode 0 retries once on the alternate port. Subscription options from
 * the server become menu commands 100+i, and their actions run as 200+i.
 */
package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.ServiceInfo;

public class ActivationForm extends DialogScreen implements se.pridatra.lp.widget.ActionHandler
{
  public static String trialDays = "5";
  public String keyInput = "";
  public String message = null;
  public int mode = 0;
  /**
   * Settings.useAltPort as it was at construction. onEvent compares against it to retry only once,
   * and case 12 saves settings only when the port actually changed.
   */
  private boolean savedOption = false;
  /**
   * Server-supplied options. Item i is offered as command 100+i and performed as command 200+i.
   */
  private Vector codeItems = null;

  /**
   * Without data it requests subscription info, whose reply reaches onData as code 16. With data
   * it feeds the array straight into that same path.
   */
  public static void open(Object [] data)
  {
    ActivationForm form = new ActivationForm(1, null, null);
    if (data == null) {
      Lightpilot.showRequest("Tietoja haetaan", ServerRequest.createSubscriptionInfoRequest(form));
    } else {
      form.onData(16, data);
    }
  }

  public ActivationForm(int mode, String key, String msg)
  {
    super(2, mode == 1 ? "Jatka tilausta" : "Rekisteröinti");
    this.mode = mode;
    this.closable = mode == 1;
    savedOption = Settings.useAltPort;
    menuItems = new ActionCommand[10];
    // In full-screen mode the actions become on-screen buttons instead of menu items.
    boolean simpleCommands = Lightpilot.isFullScreen();
    width = Lightpilot.mainState.getWidth() - 6;
  
    if (mode == 1) {
      keyInput = "";
      if (Settings.mapType == 1) {
        message = "Kirjaa aktivointikoodisi jatkaessasi tai laajentaessasi liittymää";
      } else {
        message = "Kirjaa aktivointikoodisi jatkaessasi tai laajentaessasi liittymää";
      }
    }
    else if (mode == 0) {
      if (!simpleCommands) menuItems[0] = ActionCommand.create("Kirjoita avain", (short)61, 1, true, 4);
      message = NavigationUtils.fillPlaceholders("Syötä rekisteröintiavain", "Karttaopas", "Lähetä");
      // The trial is offered only when there is no session.
      if (!ServerRequest.checkSession()) {
        String trialButton = NavigationUtils.fillFirstArg("Kokeile", trialDays);
        if (simpleCommands) {
          addButtons("Kirjoita avain", (short)61, trialButton, (short)58);
        } else {
          menuItems[2] = ActionCommand.create(trialButton, (short)58, 2);
        }
        message += "\n" + NavigationUtils.replaceFirst(NavigationUtils.fillPlaceholders("Voit kokeilla ilmaiseksi %1 %2 päivän ajan valitsemalla '%3'.", "Karttaopas", trialDays), "%3", trialButton);
      } else {
        addButton("Kirjoita avain", (short)61);
      }
      if (simpleCommands) setFocus(-1);
      menuItems[3] = ActionCommand.create("Testaa yhteys", (short)57, 2);
      keyInput = "";
      String name = Lightpilot.pendingLicenseKey;
      if (name != null) {
        // Dashes in a pending key are shown as spaces; stripSpaces removes both before submitting.
        keyInput = name.replace('-', ' ');
      }     
    } else if (mode == 2) {
      if (simpleCommands) addButton("OK", (short)15); else menuItems[0] = ActionCommand.create("OK", (short)15, 1, true, 4);
      keyInput = key;
      message = msg;
    }
    addMessage(message, 0);
  }

  /**
   * Drops every space and dash, so "ABCDE-FGHIJ KLM" becomes "ABCDEFGHIJKLM".
   */
  private String stripSpaces(String key)
  {
    int len = key.length();
    StringBuffer s = new StringBuffer(len);
    for (int i = 0; i < len; i++) {
      char c = key.charAt(i);
      if (c != ' ' && c != '-') s.append(c);
    }
    return s.toString();
  }

  /**
   * Receives the text typed under command 61. A 20-character key becomes e.g. "AAAAA BBBBB CCCCC
   * DDDDD"; other lengths stay stripped. The key is always submitted right away.
   */
  public void onCommand(short id, String value)
  {
    keyInput = stripSpaces(value);
    // a complete key is shown in four groups of five characters
    if (keyInput.length() == 20) {
      StringBuffer s = new StringBuffer(25);
      s.append(keyInput.substring(0, 5));
      s.append(' ');
      s.append(keyInput.substring(5, 10));
      s.append(' ');
      s.append(keyInput.substring(10, 15));
      s.append(' ');
      s.append(keyInput.substring(15, 20));
      keyInput = s.toString();
    }    
    onCode((short)15);
  }

  public void paintExtra(Graphics g)
  {
    if (contentHeight > ((Displayable)Lightpilot.currentCanvas()).getHeight()) {
      addMessage(message, 0);
      updateDisplay(false);
      return;
    }
  }

  public boolean handleKey(int keyCode, boolean shift)
  {
    // The digits '0' to '9' and key 8 open key entry, or submit in mode 2. Keys 1 and 6 go to the
    // base dialog, and every other key is swallowed.
    if ((keyCode >= 48 && keyCode <= 57) || keyCode == 8) {      
      if (mode == 2) {
        onCode((short)15);
      } else {
        onCode((short)61);
      }
      return false;
    }
    if (keyCode == 1 || keyCode == 6) return super.handleKey(keyCode, shift);
    return false;
  }

  public void onCode(short id)
  {
    switch (id) {
      case 15:
      {
        String key = stripSpaces(keyInput);
        int len = key.length();
        // Only a 20-character key is registered. A null loader from register means the key was
        // rejected locally.
        if (len == 20) {
          try {
            ServerRequest loader = ServerRequest.register(key, this, false);
            if (loader == null) {
              Lightpilot.showMessage("Rekisteröinti", "Syötä voimassa oleva rekisteröintiavain.", this);
            } else {
              Lightpilot.showRequest("Tietoja haetaan", loader);
            }
          } catch (Exception e) {
            Lightpilot.logError("loader", e);
          }
        } else {
          // In mode 1 a shorter, non-empty key is sent as an upgrade code. An empty key calls
          // onEvent(19, 69, null), which falls through to the generic message for code 69.
          if (mode == 1) {
            if (len > 0) {
              Lightpilot.showRequest("Tietoja haetaan", ServerRequest.createUpgradeRequest(keyInput, this));
            } else {
              onEvent(19, 69, null);
            }
          } else {
            Lightpilot.showMessage("Rekisteröinti", "Syötä voimassa oleva rekisteröintiavain.", this);
          }
        }
        break;
      }
      case 57:
        Lightpilot.showRequest("Tietoja haetaan", ServerRequest.createComCheckRequest(this, Settings.transport, Settings.useAltPort));
        break;
      
      case 58:
      {
        String title = NavigationUtils.fillFirstArg("Kokeile", trialDays);
        String msg = NavigationUtils.fillPlaceholders("Haluatko kokeilla %1 ilmaiseksi %2:n päivän ajan?", "Karttaopas", trialDays);
        Lightpilot.showDialog(new ConfirmScreen(title, msg, "OK", "Keskeytä", this, (short)59, this));
        break;
      }
      
      case 59:
        Settings.mapType = 1;
        Lightpilot.showRequest("Tietoja haetaan", ServerRequest.createCustomerAccountRequest(this));
        break;
      
      case 61:
        // Key entry is prefilled with the current key. Its 24-character limit fits a grouped
        // 20-character key (23 characters).
        Lightpilot.showTextInput(this, (short)61, title, //title,
            0, //type,
            24, //len,
            "Lähetä", //okstr,
            null,
            keyInput //key
        );
        break;
      case 0:
        // Back closes only the mode 1 dialog; registration modes stay open.
        if (mode == 1) Lightpilot.clearDialog();
        break;
    
      default:
      {
        // Ids from 100 select option i, and ids from 200 perform option k. For id 202, i is 102,
        // which fails the first test unless there are over 102 items, so k = 2 is used. Categories
        // 1 to 3 show a confirm screen first when the item has website text; its OK posts 200+i.
        int i = id - 100;
        int k = id - 200;
        if (codeItems != null && codeItems.size() > i && i >= 0) {
          ServiceInfo item = (ServiceInfo)codeItems.elementAt(i);
          short cmd = (short)(200 + i);
          switch (item.category) {
            case 1:
            case 2:
            case 3:
              // Category 1 uses "Kirjoita koodi" as its OK label. The others use the item's fax
              // text, or "OK" when that is null.
              String okstr = item.category == 1 ? "Kirjoita koodi" : item.fax == null ? "OK" : item.fax;
              if (item.website != null) {
                ConfirmScreen confirm = new ConfirmScreen(item.phone, item.website,
                  okstr,
                  "Keskeytä", this, cmd, this);
                confirm.dismissable2 = item.category == 1;
                Lightpilot.showDialog(confirm);
              } else {
                onCode(cmd);
              }
              break;
            
            case 0:
            {
              Lightpilot.showMessage(item.phone, item.website, this);
              break;
            }
          }
        } else if (codeItems != null && codeItems.size() > k && k >= 0) {
          ServiceInfo item = (ServiceInfo)codeItems.elementAt(k);
          switch (item.category) {
            // Reopens key entry under command 61, so the typed code returns through onCommand.
            case 1: // Text entry form
            {
              Lightpilot.showTextInput(this, (short)61,
              "Kirjoita koodi",
              0, // inputMode
              24, //len,
              "Lähetä", //okstr,
              null,
               keyInput //key
              );
              break;
            }

            case 2:
            {
              // Category 2 dials the number in openingHours and then closes the dialog.
              String phone = item.openingHours;
              NavigationUtils.dialNumber(phone);
              Lightpilot.clearDialog();
              break;
            }

            // Category 3 sends an SMS built from the email and openingHours fields. A failure is
            // only logged, and the dialog is cleared either way.
            case 3: // Send SMS message
              try {
                Lightpilot.log("send: "+item.email+" to "+item.openingHours);
                NavigationUtils.sendSms(item.email, item.openingHours, 0);
              } catch (Throwable e) {
                Lightpilot.logError("Could not send SMS", e);
              }
              Lightpilot.clearDialog();
              break;
          }
        }
        break;
      }
    }
  }

  public void onEvent(int command, int code, Object data)
  {
    // Code 70 carries text to show as-is.
    if (code == 70) {
      Lightpilot.showDialog(new MessageAlert(title, (String)data, this));
      return;
    }

    // A failed subscription-info request leaves a single "Kirjoita koodi" option. Command 100
    // leads to category 1 with no website, so onCode(200) opens key entry. Codes 60 and 61 are not
    // dispatched; instead they show this dialog.
    if (command == 16) {
      boolean error = false;
      if (code == 60 || code == 61) {
        error = true;
      } else {
        Lightpilot.dispatchCommand(code, data, this);
      }
      codeItems = new Vector();
      codeItems.addElement(new ServiceInfo(1, "Kirjoita koodi", null, null, null, null, null, null, null));
      menuItems[0] = ActionCommand.create("Kirjoita koodi", (short)100, 2);
      if (error) Lightpilot.showDialog(this);
      return;
    }
    // In mode 0, code 1000 flips the port. On the first failure it then differs from savedOption,
    // and the failed request is retried: 12 through 15, 20 through 57, 21 through 59. A second
    // failure flips it back, so no retry happens and the message is shown.
    if (code == 1000 && mode == 0) {
      Settings.useAltPort = !Settings.useAltPort;
      if (savedOption != Settings.useAltPort) {
        short next = -1;
        if (command == 12) next = 15;
        else if (command == 20) next = 57;
        else if (command == 21) next = 59;
        if (next != -1) {
          onCode(next);
          return;
        }
      }
    }    
    Lightpilot.showDialog(new MessageAlert(title, NavigationUtils.getMessage(code), this));
  }

  public void onData(int code, Object data)
  {
    switch (code) {
      case 16: {
        Object [] response = (Object [])data;
        addMessage((String)response[1], 0);
        codeItems = (Vector)response[2];
        // Items follow an existing first command; menuItems has 10 slots, so at most 10 items fit,
        // or 9 after one.
        int startId = menuItems[0] == null ? 0 : 1;
        for (int i = 0; i < codeItems.size(); i++) {
          ServiceInfo item = (ServiceInfo)codeItems.elementAt(i);
          menuItems[startId + i] = ActionCommand.create(item.name, (short)(100 + i), 2);
        }
        Lightpilot.showDialog(this);
        break;
      }
    
      case 19: {
        String msg = (String)data;
        Lightpilot.showMessage("Jatka tilausta", msg, null);
        break;
      }  
    
      case 20: {
        Lightpilot.showMessage("Testaa yhteys", "Palvelimen tietoliikenne toimii.", this);
        break;
      }
    
      case 21: {
        // test account
        String key = (String)data;
        try {
          Lightpilot.showRequest("Tietoja haetaan", ServerRequest.register(key, this, false));
        } catch (IOException ex) {
          Lightpilot.logError("Failed to register test account", ex);
        }
        break;
      }
      
      // Each later dialog gets the earlier one as its last constructor argument, so the terms wrap
      // the activation prompt, which wraps the welcome. Terms appear only in mode 0; they cannot
      // be closed and must be accepted (47).
      case 12: {
        Object [] values = (Object [])data;
        String activationMessage = (String)values[1];
        String serviceDetailsMessage = (String)values[2];
        String serviceWelcomeMessage = (String)values[3];
        String serviceTermsMessage = (String)values[4];
    
        Lightpilot.forwardKey(0, 1);
        
        // Settings are saved only when an alternate-port retry changed the port.
        if (savedOption != Settings.useAltPort) Lightpilot.saveSettings();
        
        if (mode != 0) serviceTermsMessage = null;
        
        DialogScreen nextAlert = null;
        if (serviceWelcomeMessage != null) {
          nextAlert = new MessageAlert("Tervetuloa", serviceWelcomeMessage, null);
        }
        if (activationMessage != null) {
          nextAlert = new ConfirmScreen("Lisenssin aktivointi",
            NavigationUtils.fillFirstArg("Ennen kuin voit aloittaa %1 n käytön, sinun on aktivoitava lisenssisi lähettämällä aktivointikoodisi tekstiviestinä numeroon 12345.", "Karttaopas") +
            "\n" + NavigationUtils.fillFirstArg("Saako %1 lähettää tekstiviestin automaattisesti?", "Karttaopas"),
            "OK", "Keskeytä",
            Lightpilot.getView(0),
            (short)44,
            nextAlert
            );
          // Set only when activation by SMS is requested.
          Lightpilot.licenseRequests = 1;
        }
        
        if (serviceTermsMessage != null) {
          nextAlert = new MessageAlert("Tervetuloa", serviceTermsMessage, nextAlert);
          nextAlert.closable = false;
          nextAlert.menuItems = new ActionCommand[1];
          nextAlert.menuItems[0] = ActionCommand.create("Hyväksy ehdot", (short)47, 1);
        }
    
        if (nextAlert != null) Lightpilot.showDialog(nextAlert); else Lightpilot.clearDialog();
    
        // The message request is made only when no activation is pending.
        if (activationMessage == null) ServerRequest.createMessageRequest();
        
        Lightpilot.getView(12).onCode((short)72);
        break;
      }
    }
  }
}
