package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RemoteRequest;
import se.pridatra.lp.util.ColorUtil;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.DetailsWidget;
import se.pridatra.lp.widget.ListListener;

/**
 * Registration flow: network test with fallbacks, code entry, trial account offer and operator
 * setup by SMS. step 1 = testing, 2 = test passed, 3 = code entry, 4 = test failed.
 */
public class RegistrationScreen extends BaseScreen implements ListListener {
	public static int trialDays = 0;
	
	private DetailsWidget contentWidget = null;
	private ChoiceBox countryField = null;
	private ChoiceBox operatorField = null;

	public String registrationCode = "";
	public String headerTitle = null, message = null;
	public int mode = 0;
	
	private int step = 1;
	private boolean altMode = false;
	private int transport = 0;

	/**
	 * Resets the shared screen 18 to step 1. It starts the dot animation (99) at once and the
	 * first connection test (57) after 1500 ms, beginning with the configured transport.
	 */
	public static void show(boolean alt_mode, boolean direct) {
		RegistrationScreen scr = (RegistrationScreen) Lightpilot.getScreen(18);

		scr.mode = 0;
		scr.step = 1;
		scr.altMode = Config.altConnection;
		scr.transport = Config.connectionType;
		scr.headerTitle = "Willkommen bei RoutePlus";
		scr.message = "Um RoutePlus verwenden zu k\u00F6nnen, ist eine korrekte Interneteinstellung erforderlich.\n\nPr\u00FCfung der Netzwerkeinstellungen...";
		scr.backAllowed = alt_mode;
		scr.commands = new MenuItem[3];
		
		// The exit command appears only when back navigation is not allowed.
		if(!alt_mode) {
			scr.commands[1] = MainMenu.exitCommand();
		}

		scr.countryField.visible = false;
		scr.operatorField.visible = false;
		
		scr.layout();
		scr.updateCommands();

		Lightpilot.showScreen(18, direct);
		Lightpilot.timer.schedule(1500, (short) 57, scr);
		
		scr.onCommand((short) 99);
	}
	
	public static Dialog createAcceptDialog(String text, Dialog next) {
		MessageDialog dlg = new MessageDialog("Willkommen", text, "Akzeptieren", (short) 47, next);

		dlg.commands = new MenuItem[2];
		dlg.commands[0] = MenuItem.createButton("Akzeptieren", (short) 47, 1, true, 4);
		dlg.commands[1] = MainMenu.exitCommand();
		dlg.backAllowed = false;
		
		return dlg;
	}
	
	public static void showError(String registrationCode, String msg) {
		RegistrationScreen scr = (RegistrationScreen) Lightpilot.getScreen(18);

		// mode 1 shows msg again after registration, and mode 2 registers silently. show() uses 0
		// and showDatacomTest() uses 3.
		scr.mode = msg != null ? 1 : 2;
		scr.registrationCode = registrationCode;
		scr.headerTitle = null;
		scr.message = msg;
		scr.altMode = Config.altConnection;
		scr.transport = Config.connectionType;
		
		scr.onCommand((short) 15);
	}
	
	public static void showDatacomTest() {
		RegistrationScreen scr = (RegistrationScreen) Lightpilot.getScreen(18);

		scr.mode = 3;
		scr.title = "Test Datacom.";
		scr.altMode = Config.altConnection;
		scr.transport = Config.connectionType;
		
		scr.onCommand((short) 101);
	}
	
	private boolean inlineCommands = false;
	
	private void addCommandSlot(String widgetTitle, short widgetCode, String widgetLabel, short widgetCommand) {
	}
	
	public RegistrationScreen(Display owner) {
		super(owner, 5, 18);

		contentWidget = new DetailsWidget(this);
		
		addWidget(contentWidget);

		countryField = new ChoiceBox(this, "Land", true);
		operatorField = new ChoiceBox(this, "Netzbetreiber", true);

		countryField.visible = false;
		operatorField.visible = false;
		
		addWidget(countryField);
		addWidget(operatorField);

		inlineCommands = false;
	}
	
	/**
	 * Fields are stacked upward from the bottom edge, operator lowest. Each one takes the field
	 * height + 3 plus a title-font label line. Example: height 320, field 30, title 20 puts
	 * operator at y=287 and country at y=234, and the content gets 320-26-106-2=186 px.
	 */
	public void layout() {
		int h = 0;
		
		if(!Lightpilot.midp2) {
		}
		
		if(operatorField.visible) {
			h += Fonts.fieldHeight + 3;
			
			operatorField.setBounds(6, height - h, width - 12, Fonts.fieldHeight);
			
			h += Fonts.titleFont.height;
		}
		
		if(countryField.visible) {
			h += Fonts.fieldHeight + 3;
			
			countryField.setBounds(6, height - h, width - 12, Fonts.fieldHeight);
			
			h += Fonts.titleFont.height;
		}
		
		// When message is null the content widget keeps its previous bounds and text.
		if(message != null) {
			contentWidget.setBounds(0, 26 + 1, width, height - 26 - h - 2);
			
			drawMessage(true); 
		}
	}

	private void drawMessage(boolean resize) {
		TextLayout layout = new TextLayout(Fonts.boldFont, width - 6 - Fonts.scrollbarWidth);
		
		if(headerTitle != null) {
			layout.addStyledText(headerTitle, Fonts.titleFont);
			layout.addSpace(Fonts.boldFont.height);
		}
		
		layout.addStyledText(message, Fonts.boldFont);
		
		contentWidget.setContent(layout, resize);
	}
	
	public void onTextEntered(short msgRef, String regCode) {
		registrationCode = StringUtil.stripSpaces(regCode);

		// A 20-character code is shown as four space-separated groups of 5 (23 characters). Case
		// 15 strips the spaces again before sending.
		if(registrationCode.length() == 20) {
			StringBuffer buf = new StringBuffer(25);

			buf.append(registrationCode.substring(0, 5));
			buf.append(' ');
			buf.append(registrationCode.substring(5, 10));
			buf.append(' ');
			buf.append(registrationCode.substring(10, 15));
			buf.append(' ');
			buf.append(registrationCode.substring(15, 20));
			
			registrationCode = buf.toString();
		}
		
		onCommand((short) 15);
	}
	
	public boolean onKey(int code, boolean s) {
		String ch = StringUtil.keyChar(code);

		// During code entry, key 8 or any printable key opens the input box prefilled with the
		// current code plus the typed character.
		if(step == 3 && (code == 8 || ch != null)) {
			String c = registrationCode == null ? "" : registrationCode;
			c += (ch == null ? "" : ch);
			
			Lightpilot.showInput(this, (short) 61, title, ChoiceBox.TYPE_CODE, 24, "Best\u00E4tigen", null, c);
		}
		else
		if(code == 1 || code == 6) {
			return super.onKey(code, s);
		}
		else
		if(code == 8 && commands != null && commands[0] != null) {
			onCommand(commands[0].command);
		}
		
		return false;
	}
	
	public void onCommand(short cmd) {
		switch(cmd) {
		case 0:
			if(backAllowed) {
				Lightpilot.goBack();
			}
			else {
				onCommand((short) 37);
			}
			break;
			
		case 37:
			Lightpilot.getScreen(0).onCommand((short) 37);
			break;
			
		case 22:
			pressKey(8, false);
			break;
			
		case 15:
			String reg = StringUtil.stripSpaces(registrationCode);
			
			// Only the length is checked here. A null request from register() gets the same
			// message as a wrong length.
			if(reg.length() != 20) {
				Lightpilot.showMessage("Registrierung", "Geben Sie bitte einen g\u00FCltigen Registrierungscode ein.\n\nBitte kontrollieren Sie, ob der Code korrekt mit Gro\u00DF- und Kleinbuchstaben eingegeben wurde.", null);
			}
			else {
				try {
					RemoteRequest r = RemoteRequest.register(reg, this, false);
	
					if(r != null) {
						Lightpilot.startRequest("Daten laden", r);
					}
					else {
						Lightpilot.showMessage("Registrierung", "Geben Sie bitte einen g\u00FCltigen Registrierungscode ein.\n\nBitte kontrollieren Sie, ob der Code korrekt mit Gro\u00DF- und Kleinbuchstaben eingegeben wurde.", null);
					}
				}
				catch(Exception ex) {
					// Failures are only logged and the user sees no message.
					Lightpilot.logError("loader", ex);
				}
			}
			break;
			
		case 47://accept
			Config.licenseAccepted = true;
			Lightpilot.saveSettings();
			break;
			
		case 61:
			Lightpilot.showInput(this, (short) 61, "Code eingeben", ChoiceBox.TYPE_CODE, 24, "Best\u00E4tigen", null, registrationCode);
			break;

		case 62:
			Lightpilot.getScreen(0).onCommand((short) 62);
			break;
			
		case 701://selected country => list its operators
			ColorUtil country = (ColorUtil) countryField.getSelected();
			Vector operators = new Vector();
			String[] operatorsArray = country.operators;
			
			// A country without operators gets one placeholder entry so the operator list is never
			// empty.
			if(operatorsArray != null) {
				for(int i = 0; i < operatorsArray.length; i++) {
					operators.addElement(operatorsArray[i]);
				}
			}
			else {
				operators.addElement("No operators");
			}
			
			operatorField.setChoices(operators, 0, (short) 702);
			
			repaint(false);
			
			break;
			
		case 44://setup selected operator
			String c = ((ColorUtil) countryField.getSelected()).code;
			String o = (String) operatorField.getSelected();
			
			// The SMS body is "setup <country code>%<operator>%".
			if(!StringUtil.sendSms("setup " + c + "%" + o + "%", "+15550100123", 0)) {
				Lightpilot.showMessage("Information", "Failed to send SMS", Lightpilot.currentDialog);
			}
			
			countryField.visible = false;
			operatorField.visible = false;
			
			headerTitle = null;
			message = "SMS have been sent to the server... blablabla....";
			
			if(inlineCommands) {
				addCommandSlot(null, (short) 0, "Ok", (short) 62);
			}
			else {
				commands = new MenuItem[1];
				commands[0] = MenuItem.create("Ok", (short) 62, 2);
				display.updateMenu();
			}
			
			layout();
			
			updateCommands();
			
			this.repaint(false);
			
			break;
			
		case 57:
		case 101:
			Lightpilot.log("Test " + (transport == 1 ? "sock" : "http") + (altMode ? " alt" : ""));
			
			RemoteRequest r = RemoteRequest.testConnection(this, transport, altMode);
			
			// Only 101 shows the progress dialog. The timer-started 57 builds the request without
			// startRequest.
			if(cmd == 101) {
				Lightpilot.startRequest("Daten laden", r);
			}
			
			break;

		case 59://create test account
			// trialMode is set before the request, so it stays set even if the request fails.
			Config.trialMode = 1;
			
			r = RemoteRequest.createTrialAccount(this);
			
			Lightpilot.startRequest("Daten laden", r);
			
			break;
			
		case 58://confirm create test account
			String title = StringUtil.format("%1 Tage Test", Integer.toString(trialDays));
			
			String msg = StringUtil.format("W\u00FCrden Sie gerne RoutePlus %1 Tage kostenlos testen?", Integer.toString(trialDays));
			
			Lightpilot.showDialog(new ConfirmDialog(title, msg, "Ja", "Nein", this, (short) 59, (short) -1, (short) -1, null));
			
			break;

		case 79:
			// step 3 makes onKey open code entry on any printable key.
			step = 3;
			commands = new MenuItem[4];

			if(!inlineCommands) {
				commands[0] = MenuItem.createButton("Code eingeben", (short) 61, 1, true, 4);
			}
			
			headerTitle = "Willkommen bei RoutePlus";

			message = StringUtil.format("Geben Sie bitte den Registrierungscode ein", "Best\u00E4tigen");
			
			// The trial offer appears only without an existing account and when trialDays is
			// positive.
			if(!RemoteRequest.hasAccount() && trialDays > 0) {
				String del = StringUtil.format("%1 Tage Test", Integer.toString(trialDays));

				if(inlineCommands) {
					addCommandSlot(del, (short) 58, "Code eingeben", (short) 61);
				}
				else {
					commands[1] = MenuItem.create(del, (short) 58, 2);
				}
				
				message = message + "\n\n" + StringUtil.formatTwo("Sie k\u00F6nnen auch RoutePlus %1 Tage kostenlos testen in dem Sie '%2' w\u00E4hlen.", Integer.toString(trialDays), del);
			}
			else {
				addCommandSlot(null, (short) 0, "Code eingeben", (short) 61);
			}

			if(!backAllowed) {
				commands[2] = MainMenu.exitCommand();
			}
			
			updateCommands();
			
			if(Lightpilot.savedCode != null) {
				// A saved code uses '-' separators, and these are turned into the spaces used for
				// display.
				registrationCode = Lightpilot.savedCode.replace('-', ' ');
			}
			else {
				registrationCode = "";
			}
			
			display.updateMenu();
			
			layout();
			repaint(false);
			
			break;
			
		case 99://animate the trailing dots
			// Cycles the trailing dots (none, ".", "..", "...") every 500 ms. The cycle stops by
			// itself once step leaves 1, after a test success (2) or failure (4).
			if(step == 1) {
				if(message.endsWith("...")) {
					message = message.substring(0, message.length() - 3);
				}
				else {
					message = message + '.';
				}
				
				drawMessage(false);
				repaint(false);
				
				Lightpilot.timer.schedule(500, (short) 99, this);
			}
			break;
			
		case 78://show operator chooser
			countryField.visible = true;
			operatorField.visible = true;
			
			Vector v = ColorUtil.list();
			int def = 0;
			
			// The default selection is the country with code "aut", falling back to index 0.
			for(int i = 0; i < v.size(); i++) {
				if("aut".equals(((ColorUtil) v.elementAt(i)).code)) {
					def = i;
					break;
				}
			}
			
			countryField.setItems(v, def, (short) 701, true);
			
			headerTitle = null;
			message = "Bitte w\u00E4hlen Sie Land und Telefonanbieter und w\u00E4hlen Sie '%1'.";
			message = StringUtil.format(message, "Einstellungen laden");
			
			if(inlineCommands) {
				addCommandSlot(null, (short) 0, "Einstellungen laden", (short) 44);
			}
			else {
				commands = new MenuItem[1];
				commands[0] = MenuItem.create("Einstellungen laden", (short) 44, 2);
				display.updateMenu();
			}
			
			layout();

			updateCommands();
			
			// Fills the operator list for the default country right away instead of waiting for a
			// selection.
			onCommand((short) 701);
			
			break;
		}
	}

	/**
	 * Steps through the other transport/alt combinations, starting from Config (T, A) and going to
	 * (!T, A), (T, !A), (!T, !A). After the fourth attempt it restores Config's values and returns
	 * false. This assumes transport is 0 or 1.
	 */
	private boolean toggleTransport() {
		boolean success = true;
		
		if(Config.connectionType == transport && Config.altConnection == altMode) {
			transport = transport == 0 ? 1 : 0;
		}
		else
		if(Config.connectionType != transport && Config.altConnection == altMode) {
			transport = Config.connectionType;
			altMode = !altMode;
		}
		else
		if(Config.connectionType == transport && Config.altConnection != altMode) {
			transport = transport == 0 ? 1 : 0;
		}
		else {
			success = false;
		}
		
		if(!success) {
			transport = Config.connectionType;
			altMode = Config.altConnection;
		}
		
		return success;
	}
	
	public void onRequestError(int msgRef, int code, Object arg) {
		// Only connection-test errors 1000 and 1002 are retried. Mode 3 falls through to the
		// generic error dialog.
		if(msgRef == 20 &&
			(code == 1000 || code == 1002)) {
			
			if(toggleTransport()) {
				onCommand((short) 57);//retry with a different transport method and/or altmode
				
				return;
			}
			else 
			if(mode != 3) {
				step = 4;
				headerTitle = null;
				message = StringUtil.errorText(1001);
				commands = new MenuItem[3];
				
				if(inlineCommands) {
					addCommandSlot(null, (short) 0, "Neuer Versuch", (short) 101);
				}
				else {					
					commands[0] = MenuItem.create("Neuer Versuch", (short) 101, 2);
				}
				
				if(!backAllowed) {
					commands[1] = MainMenu.exitCommand();
				}
				
				layout();
				updateCommands();
				display.updateMenu(); //update menu
				
				Lightpilot.closeDialog();
				
				return;
			}
		}
		
		// For code 70, arg is the message text itself. Code 1003 only closes the dialog.
		if(code == 70) {
			Lightpilot.showDialog(new MessageDialog(title, (String) arg, null));
		}
		else 
		if(code == 1003) {
			Lightpilot.closeDialog();
		}
		else {
			Lightpilot.showDialog(new MessageDialog(title, StringUtil.errorText(code), null));
		}
	}
	
	public void onRequestDone(int modal, Object result) {
		switch(modal) {
		case 12://registration
			Object[] details = (Object[]) result;
			
			// Indices 1 and 3 to 7 of the result are read as strings, and index 0 and 2 are unused
			// here.
			String code = (String) details[1];
			String subject1 = (String) details[3];
			String text1 = (String) details[4];
			String subject2 = (String) details[5];
			String text2 = (String) details[6];
			String license = (String) details[7];
			Dialog parent = null;

			Lightpilot.setState(0, 1);

			//only show License message on a regular registration screen
			if(mode != 0) {
				license = null;
			}
			
			// Dialogs are chained in reverse, so the last one built appears first: information
			// (mode 1), then license, then text1, then text2.
			if(text2 != null) {
				parent = new MessageDialog(subject2, text2, null);
			}

			if(text1 != null) {
				parent = new MessageDialog(subject1, text1, parent);
			}
			
			if(license != null) {
				parent = createAcceptDialog(license, parent);
			}
			
			if(mode == 0) {
				Lightpilot.goBack();
			}
			else	
			if(mode == 1) {
				parent = new MessageDialog("Information", message, parent);
			}
			
			if(parent != null) {
				Lightpilot.showDialog(parent);
			}
			else {
				Lightpilot.closeDialog();
			}
			
			// A null code in the reply drops the stored registration.
			if(code == null) {
				RemoteRequest.resetRegistration();
			}

			Lightpilot.getScreen(12).onCommand((short) 72);

			break;
			
		case 20://connection test succeeded
			step = 2;
			
			// Saves the transport that just worked, but only when it differs from Config.
			if(altMode != Config.altConnection || transport != Config.connectionType) {
				Config.altConnection = altMode;
				Config.connectionType = transport;
				Lightpilot.saveSettings();
			}
			
			if(mode == 3) {
				Lightpilot.showMessage("Test Datacom.", "Kommunikation mit Server in Funktion.", null);
				
				return;
			}
			
			// Outside the Datacom test, a passed test leads straight to requesting a trial
			// account.
			onCommand((short) 59);
			
			break;
			
		case 21://register test account
			// The reply holds a logon code, which is registered at once as if entered by hand.
			String logonCode = (String) result;

			try {
				RemoteRequest r = RemoteRequest.register(logonCode, this, false);

				Lightpilot.startRequest("Daten laden", r);
			}
			catch(IOException ex) {
				Lightpilot.logError("Failed to register test account", ex);
			}

			break;
		}
	}
}
