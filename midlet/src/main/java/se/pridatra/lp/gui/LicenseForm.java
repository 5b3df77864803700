/*
 * Shows a license dialog whose menu commands and text are chosen in the constructor by mode: key
 * entry, prolonging or a plain information message. Menu commands and key presses all end in
 * onCode, which opens the key input popup, starts server requests with this form as listener, or
 * opens a web portal. Popup text comes back through onCommand, which normalizes the key and
 * submits it through onCode(15). Server results arrive in onData, and message ids arrive in
 * onEvent. onEvent can flip Settings.useAltPort once against the value saved at construction and
 * repeat the request. After a registration, onData chains the follow-up screens.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.ActionHandler;

/**
 * Shows the license form.
 * The first constructor parameter selects the mode:
 * 0 registration, 1 prolong, 2 information.
 */
public class LicenseForm extends DialogScreen implements ActionHandler, Listener
{
	/** Number of days free account */
	public static String trialDays = "5";

	/**
	 * Holds the key as displayed, possibly with spaces between groups. onCode(15) strips
	 * separators again before sending it.
	 */
	public String licenseKey = "";
	public String messageText = null;

	/**
	 * Mode 2 makes digit keys act as Ok. Only mode 1 clears the dialog on close, and only mode 0
	 * retries on message 1000.
	 */
	public int mode = 0;

	/** Remember metric flag setting on activation since
	 * if it changes we need to refresh the data */
	private boolean previousFlag = false;

	public LicenseForm(int formMode, String licenseKey, String message)
	{
		super(2, (formMode == 1) ? "F\u00f6rl\u00e4ng" : "Registrering");
		mode = formMode;
		closable = (formMode == 1);

		// Save metric flag to detect a change later
		previousFlag = Settings.useAltPort;

		// Mode 1 fills slots 0 and 1, mode 0 fills slots 0, 2 (only without an account record) and
		// 3, and mode 2 fills slot 0.
		menuItems = new ActionCommand[5];
		// nokiaUI is fixed at 0, so the ActionCommand branches below are the ones taken.
		int nokiaUI = 0;
		final boolean fs = Lightpilot.getCanvas().fullScreen;
		width = Lightpilot.activeScreen.width - 6;

		if (formMode == 1) {
			if (nokiaUI == 0) menuItems[0] = ActionCommand.create("Ange kod", (short) 61, 1, true, 4);

			this.licenseKey = "";

			if (Settings.mapType == 1) {
				messageText = "S\u00e5 h\u00e4r f\u00f6rl\u00e4nger du Nordcom Guide:\n\n" +
					"1. Med 12-m\u00e5naders f\u00f6rl\u00e4ngningskod. V\u00e4lj 'Ange kod' och mata in din kod.\n\n" +
					"2. Med licensnyckel fr\u00e5n Nordcom Guide startpaket med GPS-mottagare. V\u00e4lj 'Ange kod' och mata in ny licensnyckel.\n\n" +
					"3. Via WebbPortal. V\u00e4lj 'Via WebbPortal' s\u00e5 \u00f6ppnas Nordcom WebbPortal automatiskt\n\n" +
					"F\u00f6rl\u00e4ngningskoder och startpaket s\u00e4ljs i Nordcoms butiker och \u00e5terf\u00f6rs\u00e4ljare.";

			} else {
				messageText = "S\u00e5 h\u00e4r f\u00f6rl\u00e4nger du Nordcom Guide:\n\n" +
					"1. Med 12-m\u00e5naders f\u00f6rl\u00e4ngningskod. Koder s\u00e4ljs i Nordcoms butiker och hos \u00e5terf\u00f6rs\u00e4ljare. V\u00e4lj 'Ange kod' och mata in din kod.\n\n" +
					"2. Via WebbPortal. V\u00e4lj 'Via WebbPortal' s\u00e5 \u00f6ppnas Nordcom WebbPortal automatiskt.";
			}

			if (nokiaUI != 0) {
				addButtons("Ange kod", (short) 61, "Via WebbPortal", (short) 68);
			} else {
				menuItems[1] = ActionCommand.create("Via WebbPortal", (short) 68, 2);
			}

		} else if (formMode == 0) {
			if (nokiaUI == 0) menuItems[0] = ActionCommand.create("Skriv in", (short) 61, 1, true, 4);

			messageText = NavigationUtils.fillPlaceholders(
				"V\u00e4lkommen till %1.\nSkriv in din licensnyckel och v\u00e4lj sedan '%2'.",
				"Nordcom Guide", "Skicka");

			// Check for active account
			if (Lightpilot.readRecord(258) == null) {
				// The label is built from trialDays, so the default "5" fills %1. The same label
				// is later written into the help text, so the text always matches the command.
				final String testLabel = NavigationUtils.fillFirstArg("Testa i %1 dagar", trialDays);
				if (nokiaUI != 0) {
					addButtons("Skriv in", (short) 61,
						testLabel, (short) 58);
				} else {
					menuItems[2] = ActionCommand.create(testLabel, (short) 58, 2);
				}

				// Only %1 and %2 are filled here. %3 is then replaced separately with the trial
				// label built above.
				messageText += "\n" + NavigationUtils.replaceFirst(NavigationUtils.fillPlaceholders(
					"Du kan \u00e4ven testa %1 i %2 dagar gratis genom att v\u00e4lja '%3'.",
					"Nordcom Guide", trialDays), "%3", testLabel);
			} else {
				addButton("Skriv in", (short) 61);
			}
			if (nokiaUI != 0) setFocus(-1);
			menuItems[3] = ActionCommand.create("Testa datakom.", (short) 57, 2);

			this.licenseKey = "";
			// A pending key is prefilled with its dashes turned into spaces, so "ABCDE-FGHIJ"
			// shows as "ABCDE FGHIJ".
			String savedKey = se.pridatra.lp.Lightpilot.pendingLicenseKey;
			if (savedKey != null) {
				this.licenseKey = savedKey.replace('-', ' ');
			}
		} else if (formMode == 2) {
			if (nokiaUI != 0) {
				addButton("Ok", (short) 15);
			} else {
				menuItems[0] = ActionCommand.create("Ok", (short) 15, 1, true, 4);
			}

			// The key and message passed by the caller are shown as given, and no server command
			// is offered.
			this.licenseKey = licenseKey;
			this.messageText = message;
		}

		addMessage(messageText, 0);
	}

	/**
	 * Removes every space and dash and keeps all other characters, so "AB-C D" becomes "ABCD". An
	 * empty string gives an empty result.
	 */
	private String stripSeparators(String text)
	{
		int len = text.length();
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; ++i) {
			char c = text.charAt(i);
			if (c != ' ' && c != '-') sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A 20-character result is regrouped into four blocks of five, giving 25 characters such as
	 * "ABCDE FGHIJ KLMNO PQRST". Any other length stays stripped. The key is then submitted
	 * immediately in every mode.
	 */
	public void onCommand(short inputMode, String data)
	{
		licenseKey = stripSeparators(data);
		if (licenseKey.length() == 20) {
			// Insert spaces between groups of five
			StringBuffer sb = new StringBuffer(25);
			sb.append(licenseKey.substring(0, 5));
			sb.append(' ');
			sb.append(licenseKey.substring(5, 10));
			sb.append(' ');
			sb.append(licenseKey.substring(10, 15));
			sb.append(' ');
			sb.append(licenseKey.substring(15, 20));
			licenseKey = sb.toString();
		}
		onCode((short) 15);
	}

	public void paintExtra(Graphics g)
	{
		// The laid-out height is compared with the canvas height on every paint. When the message
		// is taller, it is laid out again and the screen redrawn.
		if (height > ((Displayable) Lightpilot.getCanvas()).getHeight()) {
			// Message taller than the screen: lay it out again
			addMessage(messageText, 0);
			updateDisplay(false);
		}
	}

	/**
	 * Activate the default command when a number is pressed
	 */
	public boolean handleKey(int key, boolean longPress)
	{
		// Codes 48 to 57 are the digit characters. A digit confirms in mode 2 and otherwise opens
		// key entry, and the method still returns false for it. Keys 1 and 6 go to the superclass,
		// and every other key is left unhandled.
		if (key == 8 || (key >= 48 && key <= 57)) {
			if (mode == 2) {
				onCode((short) 15);
			} else {
				onCode((short) 61);
			}
		} else if ((key == 1 || key == 6)) {
			return super.handleKey(key, longPress);
		}
		return false;
	}

	public void onCode(short id)
	{
		switch (id) {
		case 0:
			// close
			if (mode == 1) se.pridatra.lp.Lightpilot.clearDialog();
			break;

		case 61:
			// Opens the input popup with id 61, prefilled with the current key.
			Lightpilot.showPopup(this, (short) 61, title, 0, 24,
				"Skicka", licenseKey);
			break;

		case 58:
			String title = NavigationUtils.fillFirstArg("Testa i %1 dagar", trialDays);

			String confirm = NavigationUtils.fillPlaceholders("Vill du testa %1 i fem dagar? " +
				"Notera att detta endast fungerar om du har ett telefonabonnemang " +
				"fr\u00e5n Nordcom.", "Nordcom Guide", trialDays);

			// The confirm dialog is given id 59 for its first button, which leads to the trial
			// request below.
			se.pridatra.lp.Lightpilot.showDialog(new ConfirmDialog(title, confirm,
				"Ok", "Avbryt", this, (short) 59, (short) -1, (short) -1, this));
			break;

		case 59:
			// Sets mapType to 1 before requesting a customer account. A reply in onData case 21
			// then registers with the key it carries.
			Settings.mapType = 1;
			se.pridatra.lp.Lightpilot.showRequest("H\u00e4mtar data", ServerRequest.createCustomerAccountRequest(this));
			break;

		case 57:
			// Sends the current useAltPort value. A message 1000 reply can flip it and repeat this
			// check through onEvent.
			se.pridatra.lp.Lightpilot.showRequest("H\u00e4mtar data", ServerRequest.createComCheckRequest(this, 0, Settings.useAltPort));
			break;

		case 15: {
			// A key of exactly 20 characters after stripping is registered, and a null request
			// from register shows the invalid-key message. In mode 1, any shorter or longer
			// non-empty input is sent as an upgrade code with its spaces kept. Empty input raises
			// message 69 through onEvent. Other modes show the invalid-key message.
			String key = stripSeparators(licenseKey);
			int len = key.length();
			if (len == 20) {
				try {
					ServerRequest request = ServerRequest.register(key, this, false);
					if (request != null) {
						se.pridatra.lp.Lightpilot.showRequest("H\u00e4mtar data", request);
					} else {
						se.pridatra.lp.Lightpilot.showMessage("Registrering", "Mata in en giltig " +
							"licensnyckel.", this);
					}
				} catch (Exception ex) {
					Lightpilot.logError("loader", ex);
				}
			} else if (mode == 1) {
				if (len > 0) {
					// Prolong with the entered code
					se.pridatra.lp.Lightpilot.showRequest("H\u00e4mtar data", ServerRequest.createUpgradeRequest(licenseKey, this));
				} else {
					// No code entered
					onEvent(19, 69, null);
				}
			} else {
				se.pridatra.lp.Lightpilot.showMessage("Registrering", "Mata in en giltig " +
					"licensnyckel.", this);
			}
			break;
		}
		case 68:
			// Any failure to open the portal is ignored, and the form stays as it is.
			try {
				((MIDlet) Lightpilot.instance).platformRequest("http://portal.example/operator1/portalRedirect.jsp");
			} catch (Throwable ignore) {
			}
			break;
		} // switch
	}

	public void onEvent(int serverRequestId, int messageId, Object arg)
	{
		// For message 70 the argument itself is the text to show. Every other id is turned into
		// text by NavigationUtils.getMessage.
		if (messageId == 70) {
			se.pridatra.lp.Lightpilot.showDialog(new ActionScreen(title, (String) arg, this));
		} else if (messageId == 1000
			&& mode == 0)
		{
			// Message 1000 flips useAltPort. The first flip differs from previousFlag and retries
			// the request: 12 as register, 20 as com check, 21 as trial. A second 1000 flips it
			// back, so there is no retry and the message is shown.
			Settings.useAltPort = !Settings.useAltPort;

			if (previousFlag != Settings.useAltPort) {
				// Metric setting changed, repeat the request
				int command = -1;
				// Maps the failed request id back to the command that sent it, so the same action
				// runs again with the flipped flag.
				if (serverRequestId == 12) {
					command = 15;
				} else if (serverRequestId == 20) {
					command = 57;
				} else if (serverRequestId == 21) {
					command = 58;
				}
				// An unknown request id has no command to repeat, so the message is shown even
				// though the flag changed.
				if (command != -1) {
					onCode((short) command);
					return;
				}
			}
			se.pridatra.lp.Lightpilot.showDialog(new ActionScreen(title, NavigationUtils.getMessage(messageId), this));
		} else {
			se.pridatra.lp.Lightpilot.showDialog(new ActionScreen(title, NavigationUtils.getMessage(messageId), this));
		}
	}

	public void onData(int messageId, Object arg)
	{
		switch (messageId) {
		case 12: {
			// Entries 1 to 4 of the result array are read here, and any of them may be null.
			Object result[] = (Object[]) arg;

			String smsToken = (String) result[1];
			String infoMessage = (String) result[2];
			String welcome = (String) result[3];
			String gtc = (String) result[4];

			se.pridatra.lp.Lightpilot.forwardKey(0, 1);

			// Refresh data if metric/non-metric setting changed
			if (previousFlag != Settings.useAltPort) {
				Lightpilot.saveSettings();
			}

			// Show gtc only on registration
			if (mode != 0) {
				gtc = null;
			}

			// Screens are chained: license terms first,
			// then SMS approval and finally the welcome message
			DialogScreen returnScreen = null;

			// The chain is built from last to first so that each screen gets the next one as its
			// return screen. With all three present the order is terms, then SMS approval, then
			// welcome. Without a token, terms lead straight to welcome.
			if (welcome != null) {
				returnScreen = new ActionScreen("V\u00e4lkommen", welcome, null);
			}
			if (smsToken != null) {
				String body = NavigationUtils.fillFirstArg("Innan du kan b\u00f6rja anv\u00e4nda %1 m\u00e5ste din licens aktiveras genom att skicka ett SMS med din aktiveringskod till 70000.", "Nordcom Guide") + "\n" +
					NavigationUtils.fillFirstArg("%1 kan skicka detta SMS automatiskt. Vill du till\u00e5ta detta?", "Nordcom Guide");
				returnScreen = new ConfirmDialog("Licensaktivering", body, "Ok", "Avbryt",
					Lightpilot.getScreen(0),
					(short) 44, (short) -1, (short) -1, returnScreen);
				// The reserved flag is set only when the SMS approval dialog is created.
				Lightpilot.reserved = true;
			}

			if (gtc != null) {
				returnScreen = new ActionScreen("V\u00e4lkommen", gtc, returnScreen);
				returnScreen.closable = false;
				returnScreen.menuItems = new ActionCommand[1]; // disable 'back'
				returnScreen.menuItems[0] = ActionCommand.create("Acceptera villkor", (short) 47, 1);
			}

			// With no welcome, token or terms, the dialog is simply cleared.
			if (returnScreen != null) {
				se.pridatra.lp.Lightpilot.showDialog(returnScreen);
			} else {
				se.pridatra.lp.Lightpilot.clearDialog();
			}

			// Without an SMS token, ask for new messages
			if (smsToken == null) ServerRequest.createMessageRequest();

			// Screen 14 receives code 72 after every successful registration, whatever screens
			// were shown.
			Lightpilot.getScreen(14).onCode((short) 72);

			break;
		}
		case 19:
			// The prolong reply is shown with no return screen.
			se.pridatra.lp.Lightpilot.showMessage("F\u00f6rl\u00e4ng", (String) arg, null);
			break;

		case 20:
			se.pridatra.lp.Lightpilot.showMessage("Testa datakom.", "Kommunikationen med servern fungerar.", this);
			break;

		case 21:
			// The argument carries the key received for the trial account, which is registered at
			// once. An IOException is only logged.
			String key = (String) arg;
			try {
				// Login with received key
				se.pridatra.lp.Lightpilot.showRequest("H\u00e4mtar data", ServerRequest.register(key, this, false));
			} catch (IOException ex) {
				Lightpilot.logError("Failed to register test account", ex);
			}
			break;
		} // switch
	}
}
