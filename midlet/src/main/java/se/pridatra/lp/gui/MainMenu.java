/*
 * Builds the start page: eight icon rows in a scrolling list plus soft-key commands, each carrying
 * a short code that has a case in onCode. onCode is the central switch, opening search, map,
 * favourite and service screens, dialogs, web pages and SMS, and confirming exit through code 62.
 * The constructor also schedules codes 60 and 116 five seconds ahead; their cases reschedule
 * themselves, so the locator is refreshed every 5 seconds and the network code checked every 60.
 * Each time onShow or onHide runs, queued server messages become a chain of dialogs.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.Command2;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.IconMenuItem;

public class MainMenu extends Page implements ActionHandler {
  /**
   * Nine slots for eight rows: the null left in the last slot ends the loops that add and lay out
   * the rows, so the array must keep at least one null.
   */
  private IconMenuItem[] menuButtons = new IconMenuItem[9];
  public MainMenu(MainCanvas owner) {
    super(owner, 8, 0);
    closable = false;
    scrolling = true;
    menuItems = new ActionCommand[7];
    menuItems[0] = ActionCommand.create("Välj", (short) 22, 1, true, Command.OK);
    menuItems[1] = ActionCommand.create("Om Fjordnet Vägvisare", (short) 36, 3);
    menuItems[2] = ActionCommand.create("Hjälp", (short) 65, 3);

    // Its enabled flag is set by onHide once Settings.xOffset is positive; code 42 opens
    // Settings.serverUrl.
    menuItems[3] = ActionCommand.create("Uppgradera", (short) 42, 2, false, 8);
    menuItems[5] = createExitItem();
    menuItems[6] = ActionCommand.create("Prenumeration", (short) 45, 3);

    int offset = 0;
    // Each row's last argument matches a case in onCode.
    menuButtons[offset++] = new IconMenuItem(this, 0, "Sök adress", null, (short) 49);
    menuButtons[offset++] = new IconMenuItem(this, 2, "Sök person", null, (short) 51);
    menuButtons[offset++] = new IconMenuItem(this, 3, "Sök företag", null, (short) 52);
    menuButtons[offset++] = new IconMenuItem(this, 1, "Sök i närheten", null, (short) 20);
    menuButtons[offset++] = new IconMenuItem(this, 4, "Favoriter", null, (short) 50);
    menuButtons[offset++] = new IconMenuItem(this, 5, "Karta", null, (short) 3);
    menuButtons[offset++] = new IconMenuItem(this, 9, "Tjänster", null, (short) 108);
    // The later find menu (view 36) hands its other rows back here: 158 nearby, 139 intersection, 48 position
    menuButtons[offset++] = new IconMenuItem(this, 0, "Sök", null, (short) 18);
    for (int i = 0; menuButtons[i] != null; i++) {
      addItem(menuButtons[i]);
    }
    // Codes 60 and 116 start two repeating timers, since their onCode cases reschedule themselves
    // after 5 and 60 seconds. Without a controller neither timer starts.
    if (Lightpilot.controller != null) {
      Lightpilot.controller.schedule(5000L, (short) 60, this);
      Lightpilot.controller.schedule(5000L, (short) 116, this);
    }
  }

  public void layout() {
    int y = 28;
    int width = this.width - 3 - 1;
    int height = IconMenuItem.getRowHeight();
    // Rows are stacked from y = 28 with a 1-pixel gap. With 20-pixel rows the eight buttons end at
    // 28 + 8 * 21 = 196, which becomes contentHeight for scrolling.
    int off = height + 1;
    for (int i = 0; menuButtons[i] != null; i++) {
      menuButtons[i].setBounds(0, y, width, height);
      y += off;
    }
    contentHeight = y;
  }

  public static ActionCommand createExitItem() {
    return ActionCommand.create("Avsluta", (short) 37, 10, true, Command.ITEM);
  }

  public void onShow() {
    // Showing the page runs the same steps as hiding it: the upgrade check and the message
    // dialogs.
    onHide();
  }

  // Shows the messages the server has queued for the user
  public void onHide() {
    if (Settings.xOffset > 0) {
      menuItems[3].enabled = true;
    }
    Vector messages = ServerRequest.messages;
    int count = messages.size();
    if (count > 0) {
      DialogScreen dialog = null;
      // Each new dialog receives the previous one as its last constructor argument, so the
      // messages form a chain and only the dialog built last is passed to showDialog. Type 5
      // offers a purchase (code 45), type 2 an upgrade (code 42), and other types get a plain
      // MessageDialog.
      for (int i = 0; i < count; i++) {
        Command2 c = (Command2) messages.elementAt(i);
        if (c.type == 4) {
          // A type 4 message offers a link (code 25) when primaryPair is set, else a number to
          // dial (code 24) when secondaryPair is set; element 1 labels the button and element 0 is
          // stored on the dialog. With neither pair it adds no dialog.
          if (c.primaryPair != null) {
            ConfirmDialog d =
                new ConfirmDialog(c.value, c.key, c.primaryPair[1], "Avbryt", this, (short) 25,
                    (short) 7, (short) 7, dialog);
            d.link = c.primaryPair[0];
            dialog = d;
          } else if (c.secondaryPair != null) {
            ConfirmDialog d =
                new ConfirmDialog(c.value, c.key, c.secondaryPair[1], "Avbryt", this, (short) 24,
                    (short) 7, (short) 7, dialog);
            d.phoneNumber = c.secondaryPair[0];
            dialog = d;
          }
        } else if (c.type == 5) {
          dialog =
              new ConfirmDialog(c.value, c.key, "Köp", "Avbryt", this, (short) 45,
                  (short) 7, (short) 7, dialog);
        } else if (c.type == 2) {
          dialog =
              new ConfirmDialog(c.value, c.key, "Uppgradera", "Avbryt", this, (short) 42,
                  (short) 7, (short) 7, dialog);
        } else {
          dialog = new MessageDialog(c.value, c.key, dialog);
        }
      }
      Lightpilot.showDialog(dialog);
      // Only the count read before the loop is deleted from the queue.
      ServerRequest.deleteMessages(count);
    }
  }

  public void paint(Graphics g) {
    super.paint(g);
  }

  public void onCode(short code) {
    switch (code) {
    case 0:
    case 37: {
      DialogScreen current = Lightpilot.currentDialog;
      // Skips a second exit question while one titled Avsluta is already open.
      if ((current != null) && (current.title != null) && current.title.equals("Avsluta")) {
        break;
      }
      String question = "Vill du avsluta Fjordnet Vägvisare?";
      // An active trip report, or one started but not saved (tripStartTime > 0), adds a warning
      // that it will be deleted.
      if (Settings.tripActive) {
        question = "Du har en pågående reserapport som raderas  om du avslutar programmet.\n\n"
            + question;
      } else if (Settings.tripStartTime > 0L) {
        question = "Du har en osparad reserapport som raderas  om du avslutar programmet.\n\n"
            + question;
      }
      // Answering yes produces code 62, which destroys the application; the open dialog is passed
      // on as the previous one.
      Lightpilot.showDialog(new ConfirmDialog("Avsluta", question, "Ja", "Nej", this, (short) 62,
          (short) -1, (short) -1, current));
      break;
    }
    case 42:
      NavigationUtils.openUrl(Settings.serverUrl);
      break;
    case 44:
      try {
        // Reads two UTF strings, an e-mail and a key, from record 258 and sends them joined after
        // "reg " by SMS. With no record the text becomes READERROR with an empty key; a false from
        // sendSms shows a message, and any exception is only logged.
        byte[] data = Lightpilot.loadRecord(258);
        String email = "READERROR";
        String key = "";
        if (data != null) {
          ByteArrayInputStream bai = new ByteArrayInputStream(data);
          DataInputStream dis = new DataInputStream(bai);
          email = dis.readUTF();
          key = dis.readUTF();
        }
        String code2 = (email + key);
        String text = "reg " + code2;
        if (!NavigationUtils.sendSms("fjordnet:" + text, "+440000000000", 0)) {
          Lightpilot.showMessage("Information", "Failed to send SMS", Lightpilot.currentDialog);
        }
      } catch (Throwable t) {
        Lightpilot.logError("Could not send SMS", t);
      }
      break;
    case 22:
      // Key 8 is Canvas.FIRE, so the select command feeds a fire press through dispatchKey to the
      // overlay or focused row.
      dispatchKey(8, false);
      break;
    case 51:
      DirectorySearchForm.setSearchType(0);
      break;
    case 52:
      DirectorySearchForm.setSearchType(1);
      break;
    case 18:
      FindMenuScreen.openFrom(0);
      break;
    case 139:
      RoutePlannerScreen.open(0);
      break;
    case 48:
      CredentialsScreen.open(0);
      break;
    case 158:
    case 20:
      RouteSearchScreen.open(0, null, null, "Sök POI");
      break;
    case 49:
      Lightpilot.navigateTo(1, false);
      break;
    case 50:
      Lightpilot.navigateTo(2, false);
      break;
    case 3:
      Lightpilot.navigateTo(3, false);
      MapScreen map = (MapScreen) Lightpilot.getView(3);
      // The cast expects view 3 to be a MapScreen; without a stored map state the map starts
      // following the position.
      if (map.getMapState() == null) {
        map.followPosition();
      }
      break;
    case 108:
      ServicesScreen.openServices();
      break;
    case 74:
      Lightpilot.instance.display.setCurrent(Lightpilot.currentView.midlet);
      Lightpilot.instance.display.flashBacklight(1000);
      Lightpilot.lightsActive = false;
      break;
    case 85:
      NavigationUtils.openUrl(Lightpilot.linkUrl);
      break;
    case 100:
      Lightpilot.showRequest("Hämtar data", ServerRequest.createActivationFallbackRequest(this));
      break;
    case 73:
      // When sendCode returns false the same code is retried in 10 seconds.
      if (!Lightpilot.audio.sendCode((byte) -1, (byte) 1)) {
        Lightpilot.controller.schedule(10000L, (short) 73, this);
      }
      break;
    case 76:
      // Falls through to 77: the route is opened with the stored name and position, and then
      // both are cleared and saved.
      RouteNavigateScreen.openFor(new RouteItem((byte) 3, Settings.resumeName, null,
          Settings.resumePosition));
    case 77:
      Settings.resumeName = null;
      Settings.resumePosition = null;
      Lightpilot.saveSettings();
      break;
    case 116:
      boolean homePlmn = "true".equals(System.getProperty("com.sonyericsson.net.isonhomeplmn"));
      String cmnc2 = System.getProperty("com.sonyericsson.net.cmnc");
      // These system properties give the network code; only 08 and 04 count as home. Where the
      // property is null neither branch runs and the flag keeps its value. The warning also waits
      // while a dialog is open or view type 18 is showing.
      boolean cmnc = "08".equals(cmnc2) || "04".equals(cmnc2);
      // Warn once when the network code is no longer a home one
      if ((cmnc2 != null) && !cmnc) {
        if ((Lightpilot.currentDialog == null) && !(Lightpilot.getViewType() == 18)
            && !Settings.roamingWarned) {
          Lightpilot
              .showMessage("Information",
                  "Du befinner dig inte längre i Sverige vilket innebär att du får betala för data enligt din gällande prislista för utlandstrafik.",
                  null);
          // roamingWarned marks the warning as given. It is cleared again on a home code, so a later
          // departure warns again.
          Settings.roamingWarned = true;
        }
      } else if (cmnc) {
        Settings.roamingWarned = false;
      }
      Lightpilot.controller.schedule(60000L, (short) 116, this);
      break;
    case 60:
      if (Lightpilot.locator != null) {
        Lightpilot.locator.refresh();
      }
      Lightpilot.controller.schedule(5000L, (short) 60, this);
      break;
    case 62:
      Lightpilot application = Lightpilot.instance;
      application.destroyApp(true);
      application.notifyDestroyed();
      System.exit(0);
      break;
    case 36:
      Lightpilot.showDialog(new AboutScreen());
      break;
    case 65:
      StringBuffer url2 = new StringBuffer();
      url2.append("http://help.fjordnet.example/fjordnet/help.jsp");
      url2.append("?lang=");
      url2.append("sv");
      url2.append("&version=");
      url2.append(41);
      url2.append("_");
      url2.append(NavigationUtils.urlEncode(Lightpilot.appVersion));
      NavigationUtils.openUrl(url2.toString());
      break;
    case 45:
      PurchaseScreen.showLoading((Object[]) null);
      break;
    case 902:
      try {
        // receive blocks until a message arrives, and its text is only logged. Whether or not
        // reading succeeds, audio code 41 is sent, the phone vibrates for 1 s and flashes the
        // backlight for 3 s, and a transfer request for view 7 starts.
        Message message = Lightpilot.smsConnection.receive();
        if (message instanceof TextMessage) {
          TextMessage textMessage = (TextMessage) message;
          String payloadText = textMessage.getPayloadText();
          String title = "SMS from " + textMessage.getAddress() + ":" + payloadText;
          Lightpilot.logError(title, (Throwable) null);
        } else {
          Lightpilot.logError("Weird message: " + message.toString(), (Throwable) null);
        }
      } catch (Exception e) {
        Lightpilot.logError("SMS", e);
      }
      Lightpilot.audio.sendCode((byte) 41, (byte) 0);
      Lightpilot.instance.display.vibrate(1000);
      Lightpilot.instance.display.flashBacklight(3000);
      Lightpilot.showRequest("Hämtar data",
          ServerRequest.createTransferGetRequest(Lightpilot.getView(7)));
      return;
    case 46:
      ActivationScreen.showActivation(true, true);
      return;
    default:
    }
  }

  public void onData(int subject, Object data) {
    // Subject 27 shows the received string as a message, or clears the dialog when it is null;
    // subject 29 shows the text as a terms screen.
    if (subject == 27) {
      String verificationUrl = (String) data;
      if (verificationUrl != null) {
        Lightpilot.showMessage("Information", verificationUrl, null);
      } else {
        Lightpilot.clearDialog();
      }
    } else if (subject == 29) {
      DialogScreen d = ActivationScreen.buildTermsScreen((String) data, null);
      Lightpilot.showDialog(d);
    }
  }

  public void onEvent(int event, int status, Object data) {
    if (event == 29) {
      String message = NavigationUtils.getMessage(status);
      // The dialog cannot be closed, and its button gives code 62, which exits the application.
      MessageDialog dialog = new MessageDialog("Information", message, "Ok", (short) 62, null);
      dialog.closable = false;
      Lightpilot.showDialog(dialog);
    } else {
      super.onEvent(event, status, data);
    }
  }

  public boolean handleKey(int keyCode, boolean repeat) {
    return super.handleKey(keyCode, repeat);
  }

  public void onCommand(final short action, final String url) {
    // Action 24 is the code given to the dial dialogs built in onHide. Dialing runs on a new
    // thread after a 300 ms pause; an interrupted sleep still dials.
    if (action == 24) {
      new Thread() {
        public void run() {
          try {
            Thread.sleep(300);
          } catch (Exception ex) {
          }
          NavigationUtils.dialNumber(url);
        }
      }.start();
    }
  }
}
