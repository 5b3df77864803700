/*
 * Builds the home screen as a column of seven destination entries with a set of soft-key commands,
 * and handles the command codes that come from those entries, from dialogs it opens and from timer
 * callbacks aimed at it. Each time the screen is shown, the server messages queued in
 * RemoteRequest.messages are turned into a chain of dialogs. The constructor starts a five-second
 * poll that re-arms itself under command 60. Commands 73 and 116 re-arm themselves the same way
 * once they run.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RemoteRequest;
import se.pridatra.lp.com.ServerMessage;
import se.pridatra.lp.util.Favourite;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.widget.DestinationItem;
import se.pridatra.lp.widget.ListListener;

public class MainMenu extends BaseScreen implements ListListener
{
	/**
	 * Sized nine but filled with seven. The loops in the constructor and layoutItems stop at the
	 * first null, so at least one trailing slot must stay empty or they run past the end.
	 */
	private DestinationItem[] menuItems = new DestinationItem[9];

	public MainMenu(final Display display)
	{
		super(display, 7, 0);

		cancelable = false;
		persistent = true;

		// Index 3 is the upgrade command. It is created disabled and is enabled in refreshMessages
		// once Config.upgradeLevel is above zero.
		this.commands = new MenuItem[] {
		    MenuItem.create("Wählen", (short)22, 1, true, 4),
			MenuItem.create("Über", (short)36, 3),
			MenuItem.create("Hilfe", (short)65, 3),
			MenuItem.create("Upgrade", (short)42, 2, false, 8),
			null,
			createExitItem(),
			null,
		};

		{ int c = 0;
		  // The trailing short of each entry matches a case in handleCommand: 3 shows the map, 50
		  // and 49 switch screens, 20 opens the nearby menu, 51 and 52 set the directory search
		  // kind, and 108 opens the more menu.
		  menuItems[c++] = new DestinationItem(this, 5, "Karte zeigen", null, (short)3);
		  menuItems[c++] = new DestinationItem(this, 4, "Favoriten", null, (short)50);
		  menuItems[c++] = new DestinationItem(this, 1, "In der Nähe...", null, (short)20);
          menuItems[c++] = new DestinationItem(this, 3, "Firma suchen", null, (short)52);
          menuItems[c++] = new DestinationItem(this, 2, "Person suchen", null, (short)51);
		  menuItems[c++] = new DestinationItem(this, 0, "Adresse suchen", null, (short)49);
		  menuItems[c++] = new DestinationItem(this, 9, "Mehr...", null, (short)108);
		}

		for (int i = 0; menuItems[i] != null; i++) {
		    addItem(menuItems[i]);
		}

		// poll again in five seconds
		if (Lightpilot.timer != null)
			Lightpilot.timer.schedule(5000L, (short)60, this);
	}

	public void layoutItems()
	{
		// Rows start 28 pixels down, each h pixels apart with a one-pixel gap below. For example,
		// an item height of 20 gives h = 21, rows at 28, 49, 70 and so on, and contentHeight = 28
		// + 7*21 = 175.
		int yOffs = 28;
		final int w = width - 3 - 1;
		int h = DestinationItem.itemHeight() + 1; // margin under item

		for (int i = 0; menuItems[i] != null; i++, yOffs += h) {
			menuItems[i].setBounds(0, yOffs, w, h - 1);
		}
		contentHeight = yOffs;
	}

	public static MenuItem createExitItem() {
        return MenuItem.create("Beenden", (short)37, 10, true, 8);
    }

	/**
	 * Rechecks queued server messages whenever the screen becomes visible.
	 */
	public void onShow() {
		this.refreshMessages();
	}

	/**
	 * Turns every queued server message into a dialog, chains the dialogs, shows the last one
	 * built and then drops the messages it read.
	 */
	public void refreshMessages()
	{
        if (Config.upgradeLevel > 0) {
            this.commands[3].enabled = true;
        }

        Vector messages = RemoteRequest.messages;
        int count = messages.size();
        Dialog nextDialog = null;

        if (count > 0) {
        	
	        for (int i = 0; i < count; i++) {
	
	            // Each dialog gets the one built for the previous message as its last argument.
	            // The one built last is the one passed to showDialog.
	            ServerMessage msg = (ServerMessage) messages.elementAt(i);
	            Dialog d = null;
	
	            // Type 4 uses either a URL action (command 25) or a call action (command 24), with
	            // the button label at index 1 and the target at index 0. If neither is set, no
	            // dialog is made and the chain stays as it was.
	            if (msg.type == 4) {
	                // Action alert
	                String actionName = null;
	
	                if (msg.urlAction != null) {
	                    actionName = msg.urlAction[1];
	                    d = new ConfirmDialog(msg.title, msg.text, actionName, "Abbrechen",
	                                          this, (short)25,
	                                          (short)7, (short)7, nextDialog);
	                    ((ConfirmDialog) d).url = msg.urlAction[0];
	                } else if (msg.callAction != null) {
	                    actionName = msg.callAction[1];
	                    d = new ConfirmDialog(msg.title, msg.text, actionName, "Abbrechen",
	                                          this, (short)24,
	                                          (short)7, (short)7, nextDialog);
	                    ((ConfirmDialog) d).phoneNumber = msg.callAction[0];
	                }
	
	            } else if (msg.type == 5) {
	                // Type 5 uses command 45, which handleCommand maps to ExtensionScreen. Type 2
	                // uses 42, the upgrade case. Any other type gets a plain message dialog.
	                d = new ConfirmDialog(msg.title, msg.text, "Verlängern", "Abbrechen", this,
	                		(short)45,
                            (short)7, (short)7, nextDialog);
	            } else if (msg.type == 2) {
	                d = new ConfirmDialog(msg.title, msg.text, "Upgrade", "Abbrechen", this,
	                		(short)42,
                            (short)7, (short)7, nextDialog);
	            } else {
	                d = new MessageDialog(msg.title, msg.text, nextDialog);
	            }
	
	            if (d != null) {
	                nextDialog = d;
	            }
	
	        }
	
	        Lightpilot.showDialog(nextDialog);
	        // Removes the count taken before the loop rather than the current queue size.
	        RemoteRequest.removeMessages(count);
        }
	}

	public void paint(final Graphics graphics)
	{
		super.paint(graphics);
	}

	/**
	 * Dispatches command codes from items, soft keys, dialogs that have this screen as listener,
	 * and timers scheduled with this as target. Codes with no case are ignored.
	 */
	public void handleCommand(short command)
	{
		switch (command) {

		case 42: {
		    StringUtil.openUrl(Config.upgradeUrl);
		    break;
		}

		case 49:
			Lightpilot.showScreen(1, false);
			break;

		case 50:
			Lightpilot.showScreen(2, false);
			break;

		case 51:
			DirectorySearchScreen.setKind(0);
			break;

		case 52:
			DirectorySearchScreen.setKind(1);
			break;

		// The select soft key becomes a simulated key 8, handled by the inherited key logic.
		case 22:
            simulateKey(8, false);
			break;

		case 20:
			MenuScreen.open(0, null, null, "In der Nähe...");
			break;

		case 108:
			MoreMenu.openScreen();
			break;

		case 3: {
			Lightpilot.showScreen(3, false);
			MapScreen mapScreen = (MapScreen) Lightpilot.getScreen(3);
			// Locates only when the map has no position yet, so an existing position is kept.
			if (mapScreen.getPosition() == null)
				mapScreen.locate();
			break;
		}

		case 46:
		    RegistrationScreen.show(true, true);
		    return;

		case 45:
            ExtensionScreen.show((Object[]) null);
            break;

        case 62: {
		    // Shuts down in order: destroyApp, then notifyDestroyed, then System.exit.
		    Lightpilot.instance.destroyApp(true);
		    MIDlet controller = (MIDlet) Lightpilot.instance;
            controller.notifyDestroyed();
		    System.exit(0);
		    break;
		}

		case 36:
		    Lightpilot.showDialog(new AboutDialog());
		    break;

		case 0:
        // Codes 0 and 37 (37 is the exit item from createExitItem) both ask for confirmation,
        // unless a dialog titled Beenden is already current.
        case 37: {
		    Dialog currentDialog = Lightpilot.currentDialog;

		    // an exit question is already showing
		    if (currentDialog != null && currentDialog.title != null && currentDialog.title.equals("Beenden")) {
		        break;
		    }

			String msg = "Wollen Sie Navigator von Beispielnetz beenden?";

			// At most one warning is prepended. An ongoing recording takes precedence over the
			// unsaved-trip note.
			if (Config.tripRecording) {
				msg = "Ihre Fahrt wird gerade aufgezeichnet. Wenn sie beenden , wird diese Fahrt gelöscht.\n\n" + msg;
			} else if (Config.unsavedTrip > 0) {
				msg = "Sie haben die letzte Fahrt nicht gespeichert. Wenn sie beenden wird diese Fahrt gelöscht.\n\n" + msg;
			}

			// Passes the current dialog as the last argument, as refreshMessages does with its
			// chain. Code 62 is the shutdown case.
			Lightpilot.showDialog(new ConfirmDialog("Beenden", msg, "Ja", "Nein", this, (short)62, (short)-1, (short)-1, currentDialog));
			break;
		}
		
		case 44:
			try {
				// Record 258 is read as two UTF strings, brand then model. If the record is
				// missing, READERROR is sent instead. A short or bad record throws inside readUTF
				// and is only logged.
				byte[] prefs = Lightpilot.readRecord(258);
				String brand = "READERROR";
				String model = "";

				if (prefs != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(prefs);
					DataInputStream dis = new DataInputStream(bais);

					brand = dis.readUTF();
					model = dis.readUTF();
				}
				String key = brand + model;

				String message = "reg " + key;
				String to = "+447700900123";

				// A false return shows an error dialog over the current one. Exceptions go to the
				// log instead.
				if (!StringUtil.sendSms(message, to, 0)) {
					Lightpilot.showMessage("Information",
							"Failed to send SMS", Lightpilot.currentDialog);
				}

			} catch (Throwable e) {
				Lightpilot.log("Could not send SMS", e);
			}
			break;

        case 65: {
            // The query holds the language, the fixed value 41 and the URL-encoded platform
            // string, joined by an underscore.
            StringBuffer url = new StringBuffer();
            url.append("http://help.example/app/help.jsp");
            url.append("?lang=");
            url.append("de");
            url.append("&version=");
            url.append(41);
            url.append("_");
            url.append(StringUtil.encode(Lightpilot.platform));
            StringUtil.openUrl(url.toString());
            break;
        }

		case 85: {
			StringUtil.openUrl(Lightpilot.serviceUrl);
			break;
		}

        case 60: {
            if (Lightpilot.service != null) {
                // Each run re-arms itself, so polling goes on every five seconds after the first
                // call.
                Lightpilot.service.poll();
            }

            // poll again in five seconds
            Lightpilot.timer.schedule(5000L, (short)60, this);
            break;
        }

        case 902:
            try {
                // Receives and logs one message. Even if receiving fails, the user is then alerted
                // by signal, vibration and backlight, and an update request for screen 7 is
                // started.
                Message message = Lightpilot.smsConnection.receive();
                if (message instanceof TextMessage) {
                    TextMessage text = (TextMessage) ((Message) message);
                    String body = text.getPayloadText();
                    Lightpilot.log("SMS from " + ((Message) text).getAddress() + ":" + body, (Throwable) null);
                } else {
                    Lightpilot.log("Weird message: " + ((Message) message).toString(), (Throwable) null);
                }

            } catch (Exception e) {
                Lightpilot.log("SMS", e);
            }

            Lightpilot.notifier.signal((byte)41, (byte)0);
            Lightpilot.instance.display.vibrate(1000);
            Lightpilot.instance.display.flashBacklight(3000);

            Lightpilot.showProgress("Daten laden", RemoteRequest.createUpdate(Lightpilot.getScreen(7)));
            break;

        case 76:
            // The favourite is built from the target fields before the fall-through clears them,
            // so the route gets the values. Code 77 alone only clears the target.
            RouteSetupPage.openWithTarget(new Favourite((byte)3, Config.targetName, null, Config.targetPosition));
            // falls through
        case 77:
            Config.targetName = null;
            Config.targetPosition = null;
            Lightpilot.refreshScreen();
            break;

        case 100:
            Lightpilot.showProgress("Daten laden", RemoteRequest.createOperatorInfo(this));
            break;
            
        case 73:
        {
            // Retries every ten seconds until notifier.signal reports success.
            if (!Lightpilot.notifier.signal((byte)-1, (byte)1)) {
                Lightpilot.timer.schedule(10000L, (short)73, this);
            }
            break;
        }

        case 74: {
            // Puts the current screen's canvas back on the display, flashes the backlight and
            // clears the sleeping flag.
            Lightpilot.instance.display.setCurrent(Lightpilot.screen.canvas);
            Lightpilot.instance.display.flashBacklight(1000);

            Lightpilot.sleeping = false;
            break;
        }

        case 116: { // warn once when leaving the home network
            String mcc = System.getProperty("com.sonyericsson.net.isonhomeplmn");

            // Only the exact string true counts as home; null or any other value does not.
            boolean homeNetwork = "true".equals(mcc);

            // Warns when a network code is reported and the device is off its home network, but
            // only if no dialog is open, screen 18 is not current, no warning was given yet and
            // the notifier is idle. Being home again resets the flag. A missing network code
            // leaves the flag unchanged.
            if (System.getProperty("com.sonyericsson.net.cmnc") != null && !homeNetwork) {
                if ((Lightpilot.currentDialog == null) && Lightpilot.currentScreenId() != 18 && !Config.roamingWarned && !Lightpilot.notifier.isBusy()) {
                    Lightpilot.notifier.signal((byte)41, (byte)0);
                    Lightpilot.showMessage("Information", "Du befinner dig inte längre i Sverige vilket innebär att du får betala för data enligt din gällande prislista för utlandstrafik.", null);
                    Config.roamingWarned = true;
                }
            } else if (homeNetwork) {
                Config.roamingWarned = false;
            }

            // Checks again every minute.
            Lightpilot.timer.schedule(60000L, (short)116, this);
            break;
        }
        }
	}

	public void handleResult(final int rc, final Object payload)
	{
		// For code 27, a non-null payload is an error text to show, and null closes the current
		// dialog. Code 29 builds a registration dialog from the payload string.
		if (rc == 27) {
            String errorMessage = (String) payload;
            if (errorMessage != null)
                Lightpilot.showMessage("Information", errorMessage, null);
            else
                Lightpilot.closeDialog();

        } else if (rc == 29) {
            Lightpilot.showDialog(RegistrationScreen
                .createDialog((String) payload, (Dialog) null));
		}
	}

	public void handleIntResult(final int rc, final int aux, final Object button)
	{
		// Code 29 shows the error text for aux in a dialog that cannot be cancelled and carries
		// code 62, the shutdown case. Other codes go to the base class.
		if (rc == 29) {
			String msg = StringUtil.errorText(aux);

			MessageDialog dialog = new MessageDialog("Information", msg, "Ok",
					(short)62, null);
			dialog.cancelable = false;
			Lightpilot.showDialog(dialog);
		} else {
			super.handleIntResult(rc, aux, button);
		}
	}

	public boolean handleKey(final int code, final boolean isRepeat)
	{
	    return super.handleKey(code, isRepeat);
	}

    public void openUrlLater(final short command, final String url) {

        // Only command 24, the call action from refreshMessages, is handled. A new thread waits
        // 300 ms and then passes the string to StringUtil.call, so this method returns at once.
        // Other commands do nothing.
        switch (command) {
        case 24:
            (new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (Exception e) {
                        // ignored
                    }

                    StringUtil.call(url);
                }
            }).start();
            break;
        }
    }
}
