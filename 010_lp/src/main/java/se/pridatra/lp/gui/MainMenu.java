/*
 * Builds the main menu screen: five action buttons in a widget list, an exit/options bar and extra
 * commands. This object is the listener for those buttons, for the popups it creates, for timer
 * callbacks and for request-task events. All behaviour goes through handleCommand, which maps
 * short command ids to screens, dialogs, links and app shutdown. Several ids re-arm themselves on
 * the shared timer, which makes them periodic jobs. Pending network messages queued in RequestTask
 * are turned into a chain of popups whenever the screen is shown or hidden. A digit sequence typed
 * in handleKey fires a command on another screen.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.NetMessage;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.widget.ActionButton;
import se.pridatra.lp.widget.Listener;
import se.pridatra.lp.widget.WidgetList;

public class MainMenu extends BottomBarScreen implements Listener {
   private WidgetList widgetList = new WidgetList();
   // hidden key sequence that triggers command 57 on screen 30
   private String unlockCode = "1234";
   /**
    * Number of unlockCode characters matched so far; it goes back to 0 on a wrong key or after a
    * full match.
    */
   private int unlockIndex = 0;

   public MainMenu(ScreenHost host) {
      super(host, 10, 0);
      super.visible = false;
      super.scrollable = true;
      super.scrollStep = 2;
      this.setWrapAround(true);
      MenuCommand searchCommand = MenuCommand.searchMenu(super.mode);
      MenuCommand settingsCommand = MenuCommand.settingsMenu();
      this.widgetList.add(new ActionButton(this, searchCommand.iconName, ((Command)searchCommand).getLabel(), (String)null, searchCommand.commandId, searchCommand.enabled, searchCommand.subItems, searchCommand.flags, "find_28x28", 0));
      this.widgetList.add(new ActionButton(this, "favourites_28x28", "Favorieten", (String)null, (short)50, 0));
      this.widgetList.add(new ActionButton(this, "map_28x28", "Kaart weergeven", (String)null, (short)3, 0));
      this.widgetList.add(new ActionButton(this, "services_28x28", "Meer", (String)null, (short)108, 0));
      this.widgetList.add(new ActionButton(this, settingsCommand.iconName, ((Command)settingsCommand).getLabel(), (String)null, settingsCommand.commandId, settingsCommand.enabled, settingsCommand.subItems, settingsCommand.flags, "settings_28x28", 0));
      this.widgetList.setListener(this);
      // The left command Afsluiten uses id 0, which handleCommand turns into the exit prompt;
      // Opties uses id 66, which is not handled here and so goes to the superclass.
      this.setLeftCommand("Afsluiten", (short)0, "Opties", (short)66);
      // Arms the first 5-second tick of command 60, which then schedules itself again each time it
      // runs in handleCommand.
      if(Lightpilot.timer != null) {
         Lightpilot.timer.schedule(5000L, (short)60, this);
      }

   }

   /**
    * The subscription entry (45) is always offered; Upgrade (42) is added only when
    * Settings.upgradeLevel is positive.
    */
   public Vector getExtraCommands() {
      Vector commands = new Vector();
      commands.addElement(new MenuCommand("Mijn abonnement", (short)45, "mySubscription_28x28"));
      if(Settings.upgradeLevel > 0) {
         commands.addElement(new MenuCommand("Upgrade", (short)42));
      }

      return commands;
   }

   public boolean layoutContent() {
      // The widget list positions the buttons against this screen and returns their total height,
      // which is stored as contentHeight.
      super.contentHeight = this.widgetList.layout(this);
      return true;
   }

   public void onShow() {
      // Showing the menu runs the same pending-message handling as hiding it, so queued server
      // messages appear on either transition.
      this.onHide();
   }

   public void onHide() {
      Vector messages = RequestTask.pendingMessages;
      // Only the first count entries are read, and that same count is passed to
      // removePendingMessages afterwards.
      int count = messages.size();
      if(count > 0) {
         // each popup is chained to the one built before it
         DialogScreen dialog = null;

         for(int i = 0; i < count; ++i) {
            NetMessage message = (NetMessage)messages.elementAt(i);
            byte type = message.type;
            // Type 4 offers a copy action if one is present, otherwise a call action; each array
            // holds the payload at [0] and the button label at [1]. A type 4 message with neither
            // action adds no popup but is still counted for removal.
            if(type == 4) {
               if(message.copyAction != null) {
                  // Command 25 carries copyText, while command 24 carries phoneNumber; showDelayed
                  // below dials the text for command 24.
                  ConfirmPopup copyPopup = new ConfirmPopup(message.title, message.text, message.copyAction[1], "Annuleren", this, (short)25, (short)7, (short)7, dialog);
                  copyPopup.copyText = message.copyAction[0];
                  dialog = copyPopup;
               } else if(message.callAction != null) {
                  ConfirmPopup callPopup = new ConfirmPopup(message.title, message.text, message.callAction[1], "Annuleren", this, (short)24, (short)7, (short)7, dialog);
                  callPopup.phoneNumber = message.callAction[0];
                  dialog = callPopup;
               }
            } else if(type == 5) {
               // Types 5 and 2 map to the subscription command (45) and the upgrade command (42),
               // which handleCommand handles; every other type gets a plain info popup.
               dialog = new ConfirmPopup(message.title, message.text, "Abonnement", "Annuleren", this, (short)45, (short)7, (short)7, dialog);
            } else if(type == 2) {
               dialog = new ConfirmPopup(message.title, message.text, "Upgrade", "Annuleren", this, (short)42, (short)7, (short)7, dialog);
            } else {
               dialog = new InfoPopup(message.title, message.text, dialog);
            }
         }

         // dialog now holds the popup for the last message, and that popup links back through the
         // earlier ones. For example, types 5 then 2 give an upgrade popup whose previous dialog
         // is the subscription popup.
         Lightpilot.showDialog(dialog);
         RequestTask.removePendingMessages(count);
      }

   }

   public void paint(Graphics g) {
      super.paint(g);
   }

   public void handleCommand(short command) {
      switch(command) {
      case 0:
      case 37:
         // The exit prompt is skipped when the current dialog is already titled Afsluiten, so
         // repeated exit keys do not stack copies of it.
         if(Lightpilot.currentDialog == null || Lightpilot.currentDialog.title == null || !Lightpilot.currentDialog.title.equals("Afsluiten")) {
            String question = "Wilt u TrailMate afsluiten?";
            if(Settings.routeActive) {
               // A running route takes priority over an unsaved old trip report; only one warning
               // text is put in front of the question.
               question = "Er is een route actief. Als u afsluit, wordt deze route niet opgeslagen.\n\n" + question;
            } else if(Settings.oldTripReportTime > 0L) {
               question = "U heeft een oud reisrapport dat nog niet is opgeslagen. Als u afsluit wordt deze route niet opgeslagen.\n\n" + question;
            }

            // Ja sends 62, which shows the splash screen and then shuts down; the new popup keeps
            // the current dialog as its predecessor.
            Lightpilot.showDialog(new ConfirmPopup("Afsluiten", question, "Ja", "Nee", this, (short)62, (short)-1, (short)-1, Lightpilot.currentDialog));
         }

         return;
      case 3:
         Lightpilot.showScreen(3, false);
         NavigationScreen navigationScreen = (NavigationScreen)Lightpilot.getScreen(3);
         // The navigation screen is started only on the first visit; later visits reuse the
         // running screen.
         if(!navigationScreen.isStarted()) {
            navigationScreen.start();
         }

         return;
      case 22:
         this.dispatchKey(8, false);
         return;
      case 31:
         SettingsPage.openSettingsSection(super.mode);
         return;
      case 42:
         Formatter.openLink(Settings.upgradeLink);
         return;
      case 44:
         try {
            // Record 258 holds two UTF strings that are joined into the registration code; if the
            // record is missing, the code is READERROR. Any exception from reading or sending is
            // only logged.
            byte[] data = Lightpilot.readRecord(258);
            String first = "READERROR";
            String second = "";
            if(data != null) {
               ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
               DataInputStream dataStream = new DataInputStream(byteStream);
               first = dataStream.readUTF();
               second = dataStream.readUTF();
            }

            String code = first + second;
            if(!Formatter.sendSms("reg " + code, "5550", 0)) {
               Lightpilot.showMessage("Informatie", "Failed to send SMS", Lightpilot.currentDialog);
            } else {
               // lastRegistrationTime is updated only when sendSms reports success.
               Lightpilot.lastRegistrationTime = System.currentTimeMillis();
            }
         } catch (Throwable e) {
            Lightpilot.log("Could not send SMS", e);
         }

         return;
      case 45:
         SubscriptionScreen.show((String)null);
         return;
      case 46:
         LicenseScreen.showWelcome(true, true);
         return;
      case 60:
         // Periodic job: it refreshes night mode if present and re-arms itself every 5000 ms.
         if(Lightpilot.nightMode != null) {
            Lightpilot.nightMode.update();
         }

         Lightpilot.timer.schedule(5000L, (short)60, this);
         return;
      case 62:
         try {
            Lightpilot app = Lightpilot.instance;
            // Replaces the display with a splash canvas. A failure here is caught, so the 200 ms
            // timer for command 172 is still scheduled and shutdown still goes ahead.
            app.canvas = new SplashCanvas();
            Formatter.setTitle(app.canvas, "TrailMate");
            ((Canvas)app.canvas).setFullScreenMode(true);
            app.display.setCurrent(app.canvas);
            ((Canvas)app.canvas).repaint();
         } catch (Throwable e) {
            ;
         }

         Lightpilot.timer.schedule(200L, (short)172, this);
         return;
      case 73:
         // If the sound cannot play, the same command retries in 10 s; after a successful play
         // nothing is re-armed.
         if(!Lightpilot.soundPlayer.play((byte)-1, (byte)1)) {
            Lightpilot.timer.schedule(10000L, (short)73, this);
            return;
         }

         return;
      case 74:
         // Brings the main view back to the front, flashes the backlight for one second and clears
         // the background flag.
         Lightpilot.instance.display.setCurrent(Lightpilot.mainView.displayable);
         Lightpilot.instance.display.flashBacklight(1000);
         Lightpilot.inBackground = false;
         return;
      case 76:
         // There is no return here, so this falls through to 77: the pending route target is
         // cleared and saved after the route starts, just as when 77 is sent alone.
         RouteStartScreen.startRouteFromList(Settings.pendingRouteTarget, Settings.pendingRouteMode);
      case 77:
         Settings.pendingRouteTarget = null;
         Lightpilot.saveSettings();
         return;
      case 85:
         Formatter.openLink(Lightpilot.externalLink);
         return;
      case 100:
         Lightpilot.showProgress("Gegevens ophalen", RequestTask.fetchData(this));
         return;
      case 108:
         Navigation.showMore();
         return;
      case 116:
         // warn once when the phone leaves its home network
         boolean onHomeNetwork = "true".equals(System.getProperty("com.sonyericsson.net.isonhomeplmn"));
         // Roaming counts only when the operator-code property exists and the home-network
         // property is not "true". The warning waits while a dialog is open, while screen 14 is
         // current or while a sound plays, and the next 60 s check tries again.
         if(System.getProperty("com.sonyericsson.net.cmnc") != null && !onHomeNetwork) {
            if(Lightpilot.currentDialog == null && Lightpilot.getCurrentScreenId() != 14 && !Settings.roamingWarningShown && !Lightpilot.soundPlayer.isPlaying()) {
               Lightpilot.soundPlayer.play((byte)54, (byte)0);
               Lightpilot.showMessage("Informatie", "Du befinner dig inte längre i Sverige vilket innebär att du får betala för data enligt din gällande prislista för utlandstrafik.", (DialogScreen)null);
               Settings.roamingWarningShown = true;
            }
         } else if(onHomeNetwork) {
            // Returning to the home network clears the flag, so a later departure warns again.
            Settings.roamingWarningShown = false;
         }

         Lightpilot.timer.schedule(60000L, (short)116, this);
         return;
      case 172:
         Lightpilot app = Lightpilot.instance;
         // destroyApp(true) runs the app's own cleanup before notifyDestroyed ends the MIDlet.
         app.destroyApp(true);
         app.notifyDestroyed();
         return;
      case 902:
         try {
            // Reads one incoming SMS and logs it; whether or not this succeeds, the alert and data
            // fetch below still run.
            Message message = Lightpilot.smsConnection.receive();
            if(message instanceof TextMessage) {
               TextMessage textMessage = (TextMessage)message;
               String payload = textMessage.getPayloadText();
               Lightpilot.log("SMS from " + textMessage.getAddress() + ":" + payload, (Throwable)null);
            } else {
               Lightpilot.log("Weird message: " + message.toString(), (Throwable)null);
            }
         } catch (Exception e) {
            Lightpilot.log("SMS", e);
         }

         // Alerts the user with a sound, a 1 s vibration and a 3 s backlight flash, then fetches
         // data for screen 6 under a progress dialog.
         Lightpilot.soundPlayer.play((byte)41, (byte)0);
         Lightpilot.instance.display.vibrate(1000);
         Lightpilot.instance.display.flashBacklight(3000);
         Lightpilot.showProgress("Gegevens ophalen", RequestTask.fetchDataFor(Lightpilot.getScreen(6)));
         return;
      default:
         super.handleCommand(command);
         return;
      }
   }

   public void onEvent(RequestTask task, int event, Object data) {
      // Event 27 shows its text as info, or closes the current dialog when the text is null; event
      // 29 shows the welcome popup built from the data string.
      if(event == 27) {
         String text = (String)data;
         if(text != null) {
            Lightpilot.showMessage("Informatie", text, (DialogScreen)null);
         } else {
            Lightpilot.closeDialog();
         }
      } else if(event == 29) {
         Lightpilot.showDialog(LicenseScreen.buildWelcomePopup((String)data, (DialogScreen)null));
      }

   }

   public void onEventValue(RequestTask task, int event, int value, Object data) {
      // For event 29, any value other than 60 becomes an error popup whose OK sends 62 and ends
      // the app; value 60 and all other events go to the superclass.
      if(event == 29 && value != 60) {
         String text = Formatter.errorText(value);
         InfoPopup popup = new InfoPopup("Informatie", text, "OK", (short)62, (DialogScreen)null);
         popup.visible = false;
         Lightpilot.showDialog(popup);
      } else {
         super.onEventValue(task, event, value, data);
      }
   }

   public boolean handleKey(int key, boolean repeated) {
      // Key codes are compared with the characters of unlockCode, so digit keys match because
      // Canvas.KEY_NUM1 to KEY_NUM9 equal the character codes of '1' to '9'. A wrong key resets
      // the count without being tried again as a first key, so the keys 1,1,2,3,4 do not unlock.
      if(key == this.unlockCode.charAt(this.unlockIndex)) {
         ++this.unlockIndex;
         if(this.unlockIndex == this.unlockCode.length()) {
            this.unlockIndex = 0;
            // On a full match the key is not passed on to the superclass.
            Lightpilot.getScreen(30).handleCommand((short)57);
            return false;
         }
      } else {
         this.unlockIndex = 0;
      }

      switch(key) {
      // Key 2 returns true without calling the superclass.
      case 2:
         return true;
      default:
         return super.handleKey(key, repeated);
      }
   }

   public void showDelayed(final short command, final String text) {
      // Only command 24 acts: the text is dialled on a new thread after a 300 ms pause, so the
      // caller returns at once.
      if(command == 24) {
         (new Thread() {
            public void run() {
               try {
                  Thread.sleep(300L);
               } catch (Exception e) {
                  ;
               }

               Formatter.dial(text);
            }
         }).start();
      }

   }
}
