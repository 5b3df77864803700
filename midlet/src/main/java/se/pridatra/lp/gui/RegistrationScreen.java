/*
 * Runs first-start setup: a network check, then either a trial account or entry of a registration
 * code, and shows the server's replies. show() resets the screen, animates dots on the message
 * through command 99 and schedules command 57, which sends a connection check. onEvent retries
 * failed checks with other transport and alt-port choices through toggleTransport. onData handles
 * the replies: 20 for a working connection, 21 for a new trial account and 12 for a registration
 * result. Typed codes come back through onCommand, which formats them before command 15 sends
 * them. The mode and step fields decide what each reply does next.
 */
package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.Scrollbar;
import se.pridatra.lp.widget.SelectBox;

public class RegistrationScreen extends Page implements ActionHandler {
	/**
	 * This is the trial length offered on the code-entry page; the offer appears only when the
	 * value is above zero.
	 */
	public static int trialDays = 0;
	
	private Scrollbar contentWidget = null;
	private SelectBox countryField = null;
	private SelectBox operatorField = null;

	public String registrationCode = "";
	public String headerTitle = null, message = null;
	/**
	 * Set to 0 by show, to 1 or 2 by showError (with or without a message), and to 3 by
	 * showDatacomTest.
	 */
	public int mode = 0;
	
	private int step = 1;
	private boolean altMode = false;
	/**
	 * These hold the transport and alt-port choice for the next connection check. They start from
	 * Settings and are changed by toggleTransport.
	 */
	private int transport = 0;

	public static void show(boolean alt_mode, boolean direct) {
		RegistrationScreen scr = (RegistrationScreen) Lightpilot.getView(18);

		scr.mode = 0;
		scr.step = 1;
		scr.altMode = Settings.useAltPort;
		scr.transport = Settings.transport;
		scr.headerTitle = "Willkommen bei RoutePlus";
		scr.message = "Um RoutePlus verwenden zu k\u00F6nnen, ist eine korrekte Interneteinstellung erforderlich.\n\nPr\u00FCfung der Netzwerkeinstellungen...";
		scr.closable = alt_mode;
		scr.menuItems = new ActionCommand[3];
		
		if(!alt_mode) {
			scr.menuItems[1] = MainMenu.createExitItem();
		}

		scr.countryField.visible = false;
		scr.operatorField.visible = false;
		
		scr.layout();
		scr.focusFirst();

		Lightpilot.navigateTo(18, direct);
		// Command 57 sends the first connection check later, while command 99 below starts the dot
		// animation at once.
		Lightpilot.controller.schedule(1500, (short) 57, scr);
		
		scr.onCode((short) 99);
	}
	
	public static DialogScreen createAcceptDialog(String text, DialogScreen next) {
		// Accepting sends 47, which turns on Settings.showLabels and saves the settings; closable
		// is false, so the menu offers only accept and exit.
		MessageDialog dlg = new MessageDialog("Willkommen", text, "Akzeptieren", (short) 47, next);

		dlg.menuItems = new ActionCommand[2];
		dlg.menuItems[0] = ActionCommand.create("Akzeptieren", (short) 47, 1, true, 4);
		dlg.menuItems[1] = MainMenu.createExitItem();
		dlg.closable = false;
		
		return dlg;
	}
	
	public static void showError(String registrationCode, String msg) {
		RegistrationScreen scr = (RegistrationScreen) Lightpilot.getView(18);

		// With a message the screen gets mode 1, and that text is shown again once registration
		// data arrives; without one it gets mode 2.
		scr.mode = msg != null ? 1 : 2;
		scr.registrationCode = registrationCode;
		scr.headerTitle = null;
		scr.message = msg;
		scr.altMode = Settings.useAltPort;
		scr.transport = Settings.transport;
		
		// Command 15 checks the given code and sends it for registration again.
		scr.onCode((short) 15);
	}
	
	public static void showDatacomTest() {
		RegistrationScreen scr = (RegistrationScreen) Lightpilot.getView(18);

		scr.mode = 3;
		scr.title = "Test Datacom.";
		scr.altMode = Settings.useAltPort;
		scr.transport = Settings.transport;
		
		scr.onCode((short) 101);
	}
	
	private boolean inlineCommands = false;
	
	private void addCommandSlot(String widgetTitle, short widgetCode, String widgetLabel, short widgetCommand) {
	}
	
	public RegistrationScreen(MainCanvas owner) {
		super(owner, 5, 18);

		contentWidget = new Scrollbar(this);
		
		addItem(contentWidget);

		countryField = new SelectBox(this, "Land", true);
		operatorField = new SelectBox(this, "Netzbetreiber", true);

		countryField.visible = false;
		operatorField.visible = false;
		
		addItem(countryField);
		addItem(operatorField);

		inlineCommands = false;
	}
	
	public void layout() {
		int h = 0;
		
		if(!Lightpilot.highResolution) {
		}
		
		// Fields are stacked upward from the bottom edge, with the operator field lowest. With
		// height 320, spacing 30 and a title line of 18, the operator field sits at 287, the
		// country field at 236, and h ends at 102.
		if(operatorField.visible) {
			h += ListScreen.spacing + 3;
			
			operatorField.setBounds(6, height - h, width - 12, ListScreen.spacing);
			
			h += ListScreen.titleStyle.lineHeight;
		}
		
		if(countryField.visible) {
			h += ListScreen.spacing + 3;
			
			countryField.setBounds(6, height - h, width - 12, ListScreen.spacing);
			
			h += ListScreen.titleStyle.lineHeight;
		}
		
		if(message != null) {
			// The message area runs from just below the top 26 pixels down to the fields; with the
			// numbers above, that gives 320 - 26 - 102 - 2 = 190 pixels.
			contentWidget.setBounds(0, 26 + 1, width, height - 26 - h - 2);
			
			drawMessage(true); 
		}
	}

	private void drawMessage(boolean resize) {
		// Text width leaves room for the scroll stripe and a 6-pixel margin, and a header title is
		// followed by one blank line of body height.
		TextBlock layout = new TextBlock(ListScreen.scrollMetrics, width - 6 - ListScreen.stripeWidth);
		
		if(headerTitle != null) {
			layout.layout(headerTitle, ListScreen.titleStyle);
			layout.addSpacing(ListScreen.scrollMetrics.lineHeight);
		}
		
		layout.layout(message, ListScreen.scrollMetrics);
		
		contentWidget.setContent(layout, resize);
	}
	
	public void onCommand(short msgRef, String regCode) {
		// A 20-character code such as ABCDE-FGHIJ-KLMNO-PQRST becomes four space-separated groups
		// of five. Codes of other lengths stay stripped and fail the length check in command 15.
		registrationCode = NavigationUtils.removeSeparators(regCode);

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
		
		onCode((short) 15);
	}
	
	public boolean handleKey(int code, boolean s) {
		String ch = NavigationUtils.digitPrefix(code);

		// During code entry, key 8 or any key for which digitPrefix returns text opens the text
		// input, prefilled with the code so far plus that text.
		if(step == 3 && (code == 8 || ch != null)) {
			String c = registrationCode == null ? "" : registrationCode;
			c += (ch == null ? "" : ch);
			
			Lightpilot.showTextInput(this, (short) 61, title, SelectBox.MODE_COMPACT, 24, "Best\u00E4tigen", null, c);
		}
		else
		if(code == 1 || code == 6) {
			return super.handleKey(code, s);
		}
		else
		if(code == 8 && menuItems != null && menuItems[0] != null) {
			// Otherwise key 8 fires the command of the first menu item.
			onCode(menuItems[0].actionCode);
		}
		
		return false;
	}
	
	public void onCode(short cmd) {
		switch(cmd) {
		case 0:
			// A screen that cannot be closed passes the request to view 0 as command 37 instead of
			// leaving the history.
			if(closable) {
				Lightpilot.popHistory();
			}
			else {
				onCode((short) 37);
			}
			break;
			
		case 37:
			Lightpilot.getView(0).onCode((short) 37);
			break;
			
		case 22:
			dispatchKey(8, false);
			break;
			
		case 15:
			// Separators are stripped again because the stored code may hold the spaces added by
			// onCommand or by the pending-key prefill.
			String reg = NavigationUtils.removeSeparators(registrationCode);
			
			if(reg.length() != 20) {
				Lightpilot.showMessage("Registrierung", "Geben Sie bitte einen g\u00FCltigen Registrierungscode ein.\n\nBitte kontrollieren Sie, ob der Code korrekt mit Gro\u00DF- und Kleinbuchstaben eingegeben wurde.", null);
			}
			else {
				try {
					ServerRequest r = ServerRequest.register(reg, this, false);
	
					// A null request is treated as a bad code, and exceptions are only logged.
					if(r != null) {
						Lightpilot.showRequest("Daten laden", r);
					}
					else {
						Lightpilot.showMessage("Registrierung", "Geben Sie bitte einen g\u00FCltigen Registrierungscode ein.\n\nBitte kontrollieren Sie, ob der Code korrekt mit Gro\u00DF- und Kleinbuchstaben eingegeben wurde.", null);
					}
				}
				catch(Exception ex) {
					Lightpilot.logError("loader", ex);
				}
			}
			break;
			
		case 47://accept
			Settings.showLabels = true;
			Lightpilot.saveSettings();
			break;
			
		case 61:
			Lightpilot.showTextInput(this, (short) 61, "Code eingeben", SelectBox.MODE_COMPACT, 24, "Best\u00E4tigen", null, registrationCode);
			break;

		case 62:
			Lightpilot.getView(0).onCode((short) 62);
			break;
			
		case 701://selected country => list its operators
			Country country = (Country) countryField.getValue();
			Vector operators = new Vector();
			// The operator list is the country's aliases, and a country without aliases gets a
			// single placeholder entry; choosing an operator sends 702.
			String[] operatorsArray = country.aliases;
			
			if(operatorsArray != null) {
				for(int i = 0; i < operatorsArray.length; i++) {
					operators.addElement(operatorsArray[i]);
				}
			}
			else {
				operators.addElement("No operators");
			}
			
			operatorField.setItems(operators, 0, (short) 702);
			
			updateDisplay(false);
			
			break;
			
		case 44://setup selected operator
			String c = ((Country) countryField.getValue()).code;
			String o = (String) operatorField.getValue();
			
			// The SMS body is "setup", the country code and the operator, each followed by %. The
			// fields are hidden and the Ok page shown even when sending fails.
			if(!NavigationUtils.sendSms("setup " + c + "%" + o + "%", "+15550100123", 0)) {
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
				menuItems = new ActionCommand[1];
				menuItems[0] = ActionCommand.create("Ok", (short) 62, 2);
				midlet.refreshCommands();
			}
			
			layout();
			
			focusFirst();
			
			this.updateDisplay(false);
			
			break;
			
		case 57:
		case 101:
			// Command 57, from the timer or a retry, sends the check without a progress view;
			// command 101, from the retry command or the connection test, also shows the request.
			Lightpilot.log("Test " + (transport == 1 ? "sock" : "http") + (altMode ? " alt" : ""));
			
			ServerRequest r = ServerRequest.createComCheckRequest(this, transport, altMode);
			
			if(cmd == 101) {
				Lightpilot.showRequest("Daten laden", r);
			}
			
			break;

		case 59://create test account
			Settings.mapType = 1;
			
			r = ServerRequest.createCustomerAccountRequest(this);
			
			Lightpilot.showRequest("Daten laden", r);
			
			break;
			
		case 58://confirm create test account
			String title = NavigationUtils.fillFirstArg("%1 Tage Test", Integer.toString(trialDays));
			
			String msg = NavigationUtils.fillFirstArg("W\u00FCrden Sie gerne RoutePlus %1 Tage kostenlos testen?", Integer.toString(trialDays));
			
			// Yes sends 59 to create the account; no sends -1, which does nothing.
			Lightpilot.showDialog(new ConfirmDialog(title, msg, "Ja", "Nein", this, (short) 59, (short) -1, (short) -1, null));
			
			break;

		case 79:
			// step 3 makes handleKey open code entry on any printable key.
			step = 3;
			menuItems = new ActionCommand[4];

			if(!inlineCommands) {
				menuItems[0] = ActionCommand.create("Code eingeben", (short) 61, 1, true, 4);
			}
			
			headerTitle = "Willkommen bei RoutePlus";

			message = NavigationUtils.fillFirstArg("Geben Sie bitte den Registrierungscode ein", "Best\u00E4tigen");
			
			// The trial offer appears only when there is no session and trialDays is above zero.
			if(!ServerRequest.checkSession() && trialDays > 0) {
				String del = NavigationUtils.fillFirstArg("%1 Tage Test", Integer.toString(trialDays));

				if(inlineCommands) {
					addCommandSlot(del, (short) 58, "Code eingeben", (short) 61);
				}
				else {
					menuItems[1] = ActionCommand.create(del, (short) 58, 2);
				}
				
				message = message + "\n\n" + NavigationUtils.fillPlaceholders("Sie k\u00F6nnen auch RoutePlus %1 Tage kostenlos testen in dem Sie '%2' w\u00E4hlen.", Integer.toString(trialDays), del);
			}
			else {
				addCommandSlot(null, (short) 0, "Code eingeben", (short) 61);
			}

			if(!closable) {
				menuItems[2] = MainMenu.createExitItem();
			}
			
			focusFirst();
			
			if(Lightpilot.pendingLicenseKey != null) {
				// A pending key is prefilled with its dashes turned into spaces, and command 15
				// strips those again.
				registrationCode = Lightpilot.pendingLicenseKey.replace('-', ' ');
			}
			else {
				registrationCode = "";
			}
			
			midlet.refreshCommands();
			
			layout();
			updateDisplay(false);
			
			break;
			
		case 99://animate the trailing dots
			// While step is 1, the dots cycle on each tick rescheduled with 500: "x..." becomes
			// "x", then "x.", "x.." and "x...". Once step changes, the loop stops.
			if(step == 1) {
				if(message.endsWith("...")) {
					message = message.substring(0, message.length() - 3);
				}
				else {
					message = message + '.';
				}
				
				drawMessage(false);
				updateDisplay(false);
				
				Lightpilot.controller.schedule(500, (short) 99, this);
			}
			break;
			
		case 78://show operator chooser
			countryField.visible = true;
			operatorField.visible = true;
			
			Vector v = Country.getWithAliases();
			int def = 0;
			
			for(int i = 0; i < v.size(); i++) {
				// The country with code "aut" is preselected; if none has it, the first country is
				// used.
				if("aut".equals(((Country) v.elementAt(i)).code)) {
					def = i;
					break;
				}
			}
			
			countryField.setItemsSearchable(v, def, (short) 701, true);
			
			headerTitle = null;
			message = "Bitte w\u00E4hlen Sie Land und Telefonanbieter und w\u00E4hlen Sie '%1'.";
			message = NavigationUtils.fillFirstArg(message, "Einstellungen laden");
			
			if(inlineCommands) {
				addCommandSlot(null, (short) 0, "Einstellungen laden", (short) 44);
			}
			else {
				menuItems = new ActionCommand[1];
				menuItems[0] = ActionCommand.create("Einstellungen laden", (short) 44, 2);
				midlet.refreshCommands();
			}
			
			layout();

			focusFirst();
			
			// Fills the operator list for the preselected country.
			onCode((short) 701);
			
			break;
		}
	}

	/**
	 * Steps through the other transport/alt combinations, starting from Settings (T, A) and going to
	 * (!T, A), (T, !A), (!T, !A). After the fourth attempt it restores Settings' values and returns
	 * false. This assumes transport is 0 or 1.
	 */
	private boolean toggleTransport() {
		boolean success = true;
		
		if(Settings.transport == transport && Settings.useAltPort == altMode) {
			transport = transport == 0 ? 1 : 0;
		}
		else
		if(Settings.transport != transport && Settings.useAltPort == altMode) {
			transport = Settings.transport;
			altMode = !altMode;
		}
		else
		if(Settings.transport == transport && Settings.useAltPort != altMode) {
			transport = transport == 0 ? 1 : 0;
		}
		else {
			success = false;
		}
		
		if(!success) {
			transport = Settings.transport;
			altMode = Settings.useAltPort;
		}
		
		return success;
	}
	
	public void onEvent(int msgRef, int code, Object arg) {
		// A failed check (codes 1000 or 1002 for request 20) tries the next transport combination.
		// After the fourth, the retry page appears, unless this is the connection test, which
		// falls through to the error dialog below.
		if(msgRef == 20 &&
			(code == 1000 || code == 1002)) {
			
			if(toggleTransport()) {
				onCode((short) 57);//retry with a different transport method and/or altmode
				
				return;
			}
			else 
			if(mode != 3) {
				step = 4;
				headerTitle = null;
				message = NavigationUtils.getMessage(1001);
				menuItems = new ActionCommand[3];
				
				if(inlineCommands) {
					addCommandSlot(null, (short) 0, "Neuer Versuch", (short) 101);
				}
				else {					
					menuItems[0] = ActionCommand.create("Neuer Versuch", (short) 101, 2);
				}
				
				if(!closable) {
					menuItems[1] = MainMenu.createExitItem();
				}
				
				layout();
				focusFirst();
				midlet.refreshCommands(); //update menu
				
				Lightpilot.clearDialog();
				
				return;
			}
		}
		
		// Code 70 carries its own text in arg, code 1003 only closes the dialog, and other codes
		// are looked up as messages.
		if(code == 70) {
			Lightpilot.showDialog(new MessageDialog(title, (String) arg, null));
		}
		else 
		if(code == 1003) {
			Lightpilot.clearDialog();
		}
		else {
			Lightpilot.showDialog(new MessageDialog(title, NavigationUtils.getMessage(code), null));
		}
	}
	
	public void onData(int modal, Object result) {
		switch(modal) {
		case 12://registration
			Object[] details = (Object[]) result;
			
			String code = (String) details[1];
			String subject1 = (String) details[3];
			String text1 = (String) details[4];
			String subject2 = (String) details[5];
			String text2 = (String) details[6];
			String license = (String) details[7];
			DialogScreen parent = null;

			Lightpilot.forwardKey(0, 1);

			//only show License message on a regular registration screen
			if(mode != 0) {
				license = null;
			}
			
			// Dialogs are built last to first, and each new one gets the one built before it as
			// its last argument, so showDialog receives the last one built.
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
				// In mode 0 this screen is left once the registration data arrives.
				Lightpilot.popHistory();
			}
			else	
			if(mode == 1) {
				parent = new MessageDialog("Information", message, parent);
			}
			
			if(parent != null) {
				Lightpilot.showDialog(parent);
			}
			else {
				Lightpilot.clearDialog();
			}
			
			// A reply without a code resets the stored registration.
			if(code == null) {
				ServerRequest.resetRegistration();
			}

			Lightpilot.getView(12).onCode((short) 72);

			break;
			
		case 20://connection test succeeded
			step = 2;
			
			// Saves the transport that just worked, but only when it differs from Settings.
			if(altMode != Settings.useAltPort || transport != Settings.transport) {
				Settings.useAltPort = altMode;
				Settings.transport = transport;
				Lightpilot.saveSettings();
			}
			
			// The connection test only reports success and stops here. Otherwise a working
			// connection goes straight to creating a trial account with 59, without the 58
			// confirmation.
			if(mode == 3) {
				Lightpilot.showMessage("Test Datacom.", "Kommunikation mit Server in Funktion.", null);
				
				return;
			}
			
			onCode((short) 59);
			
			break;
			
		case 21://register test account
			String logonCode = (String) result;

			try {
				// The logon code of the new account is registered the same way as a typed code.
				ServerRequest r = ServerRequest.register(logonCode, this, false);

				Lightpilot.showRequest("Daten laden", r);
			}
			catch(IOException ex) {
				Lightpilot.logError("Failed to register test account", ex);
			}

			break;
		}
	}
}
