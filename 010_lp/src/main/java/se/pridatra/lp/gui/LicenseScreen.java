/*
 * Drives setup screen 14: a connection check on first start, license code entry, trial requests
 * and a manual communication test. The static entry points fill the shared screen object's fields
 * (mode2, title3, message and a working copy of the transport settings), then start a command
 * through handleCommand. Requests run as RequestTask objects that report back through onEvent or
 * onEventValue. A failed connection check is retried by toggleTransport over the transport and
 * alternate combinations, and the first one that works is written to Settings. mode2 picks the
 * follow-up: 0 welcome, 1 license with a message, 2 license without one, 3 communication test.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.ContentWidget;

/**
 * License and welcome screen
 */
public class LicenseScreen extends BottomBarScreen {
	private ContentWidget infoPanel = null;
	public String title3 = null;
	public String message = null;
	public int mode2 = 0;
	/**
	 * Working copies of Settings.useAlternate and Settings.transport; toggleTransport changes only
	 * these, and onEvent copies them back into Settings once a test succeeds.
	 */
	private boolean useAlternate = false;
	private int transportType = 0;
	private ChoiceBox countryField = null;
	private ChoiceBox providerField = null;
	private ChoiceBox licenseField = null;
	private Button trialButton = null;
	private Button confirmButton = null;
	
	// Number of days for trial licenses
	public static int trialDays = 0;
	
	
	/**
	 * Show welcome page
	 */
	public static void showWelcome(boolean dismiss, boolean back) {
		LicenseScreen welcomeScreen = (LicenseScreen) Lightpilot.getScreen(14);
		welcomeScreen.mode2 = 0;
		welcomeScreen.useAlternate = Settings.useAlternate;
		welcomeScreen.transportType = Settings.transport;
		welcomeScreen.title3 = "Welkom bij NaviGo";
		welcomeScreen.message = "Om NaviGo correct te gebruiken moeten de internetinstellingen geconfigureerd zijn.\n\n" +
				"Controleren van de internetinstellingen.......";
		// visible decides command 0: when true the exit command finishes setup, otherwise it
		// forwards 37 to the main screen.
		welcomeScreen.visible = dismiss;
		welcomeScreen.extraCommands = new MenuCommand[3];
		// Only the info panel stays; the buttons reappear later through setTrialOption.
		welcomeScreen.countryField.visible = false;
		welcomeScreen.providerField.visible = false;
		welcomeScreen.licenseField.visible = false;
		welcomeScreen.trialButton.visible = false;
		welcomeScreen.confirmButton.visible = false;
		welcomeScreen.layoutContent();
		welcomeScreen.selectFirstFocusable();
		Lightpilot.showScreen(14, back);
		// Command 57 is scheduled on this screen after 1.5 s; case 57 starts the connection test
		// without a progress dialog.
		Lightpilot.timer.schedule(1500L, (short) 57, welcomeScreen);
		welcomeScreen.handleCommand((short) 99);
	}
	
	
	/**
	 * Create welcome message
	 */
	public static DialogScreen buildWelcomePopup(String text, DialogScreen origin) {
		// Accepting sends 47, which records EULA acceptance; declining and the default path send
		// 37 to the main screen. ConfirmPopup also sends cancel and back for okAction 47 straight
		// to the main view without closing.
		ConfirmPopup popup = new ConfirmPopup("Welkom", text, "Accepteren", "Afsluiten", Lightpilot.getScreen(14), (short) 47, (short) 37, (short) 37, origin);
		popup.expand();
		// The back key does not close it, so a button must be chosen.
		popup.dismissOnBack = false;
		popup.visible = false;
		return popup;
	}
	
	
	/**
	 * Submit a license code
	 */
	public static void showLicenseMessage(String title, String text) {
		LicenseScreen licenseScreen = (LicenseScreen) Lightpilot.getScreen(14);
		// A null text gives mode 2, which after a successful result skips the extra information
		// popup that mode 1 shows.
		licenseScreen.mode2 = text == null ? 2 : 1;
		licenseScreen.title3 = null;
		licenseScreen.message = text;
		licenseScreen.useAlternate = Settings.useAlternate;
		licenseScreen.transportType = Settings.transport;
		// The title argument is used as the license code: it goes into the field and command 15
		// reads it from there.
		licenseScreen.licenseField.setText(title);
		licenseScreen.handleCommand((short) 15);
	}
	
	
	/**
	 * Start COM test
	 */
	public static void startComTest() {
		LicenseScreen licenseScreen = (LicenseScreen) Lightpilot.getScreen(14);
		// Mode 3 makes a successful test show a confirmation instead of requesting a trial, and
		// makes exhausted retries fall through to a plain error popup.
		licenseScreen.mode2 = 3;
		licenseScreen.title = "Test com.";
		licenseScreen.useAlternate = Settings.useAlternate;
		licenseScreen.transportType = Settings.transport;
		// Command 101 runs the test with a progress dialog.
		licenseScreen.handleCommand((short) 101);
	}

	
	/**
	 * Constructor
	 */
	public LicenseScreen(ScreenHost user) {
		super(user, 6, 14);
		scrollStep = 0;
		
		// Every input widget starts hidden; showWelcome and command 79 decide which ones appear.
		licenseField = ChoiceBox.create(this, "", false, ChoiceBox.TYPE_CODE);
		licenseField.visible = false;
		licenseField.hint = "B.v. 12345-67890-AbCdE-FgHiJ";
		addItem(licenseField);
		infoPanel = new ContentWidget(this);
		addItem(infoPanel);
		countryField = new ChoiceBox(this, "Land", true);
		countryField.visible = false;
		addItem(countryField);
		providerField = new ChoiceBox(this, "Aanbieder", true);
		providerField.visible = false;
		addItem(providerField);
		trialButton = new Button(this, "", (short) 0);
		addItem(trialButton);
		confirmButton = new Button(this, "", (short) 0);
		addItem(confirmButton);
		
		// Exit sends command 0 to handleCommand.
		setLeftCommand("Afsluiten", (short) 0, null, (short) -1);
	}
	
	
	/**
	 * Configure options
	 */
	private void setTrialOption(String trialLabel, short trialCommand, String confirmLabel, short confirmCommand) {
		// A null trialLabel hides the trial button and leaves its old command and label in place;
		// the confirm button is always shown.
		if (trialLabel != null) {
			trialButton.setCommand(trialCommand);
			trialButton.setLabel(trialLabel);
		}
		trialButton.visible = trialLabel != null;
		confirmButton.setCommand(confirmCommand);
		confirmButton.setLabel(confirmLabel);
		confirmButton.visible = true;
		scrollStep = 2;
		// Relays out so the button stack fits the new labels.
		layoutContent();
	}
	
	
	/**
	 * Layout UI components
	 */
	public boolean layoutContent() {
		int pos = 0;
		int width = getContentWidth();
		// Both buttons share one width: the wider visible label plus 8, but at least a third of
		// the content width. Example: width 240 and labels 60 and 90 wide give max(80, 98) = 98,
		// centred at x 71.
		int minButtonWidth = Math.max(trialButton.visible ? Theme.font.stringWidth(trialButton.label) : 0,
				confirmButton.visible ? Theme.font.stringWidth(confirmButton.label) : 0) + 8;
		int buttonWidth = Math.max(width / 3, minButtonWidth);
		int buttonX = (width - buttonWidth) / 2;

		// Buttons stack upward from the bottom margin: one button reserves headerHeight + 15, two
		// reserve another headerHeight + 5.
		int buttonY = viewHeight - bottomMargin;
		if (trialButton.visible || confirmButton.visible) {
			buttonY -= Theme.headerHeight + 10 + 5;
			if (trialButton.visible && confirmButton.visible)
				buttonY -= Theme.headerHeight + 5;
		}

		// bottomPos is the height used from the bottom so far; each visible field below is placed
		// above it and adds its height, a 5 pixel gap and a font line for its label.
		int bottomPos = viewHeight - bottomMargin - buttonY + 2;
		
		if (trialButton.visible) {
			trialButton.setBounds(buttonX, buttonY, buttonWidth, Theme.headerHeight);
			buttonY += Theme.headerHeight + 5;
		}
		
		if (confirmButton.visible)
			confirmButton.setBounds(buttonX, buttonY, buttonWidth, Theme.headerHeight);

		// Without buttons nothing is reserved at the bottom.
		if (!trialButton.visible && !confirmButton.visible)
			bottomPos = 0;

		if (providerField.visible) {
			bottomPos += Theme.statusBarHeight + 5;
			providerField.setBounds(10, viewHeight - bottomPos, width - 20, Theme.statusBarHeight);
			bottomPos += Theme.font.height;
		}

		if (countryField.visible) {
			bottomPos += Theme.statusBarHeight + 5;
			countryField.setBounds(10, viewHeight - bottomPos, width - 20, Theme.statusBarHeight);
			bottomPos += Theme.font.height;
		}

		if (licenseField.visible) {
			bottomPos += Theme.statusBarHeight + 5;
			// The license field is not stacked: it is centred at half the view height, sized to a
			// full sample code plus 10 but never wider than the content minus 10.
			int fieldWidth = Math.min(width - 10, Theme.font.stringWidth("00000-00000-MMMMM-MMMMM")+10);
			int fieldX = (width - fieldWidth) / 2;
			licenseField.setBounds(fieldX, viewHeight / 2, fieldWidth, Theme.statusBarHeight);
		}

		// Update info panel
		if (message != null) {
			// The panel fills from just below the top margin down to the stacked elements, and is
			// refreshed only when there is a message.
			infoPanel.setBounds(0, topMargin+1, width, viewHeight - bottomMargin - topMargin - bottomPos - 2);
			updateInfoPanel(true);
		}
		
		return true;
	}
	
	
	/**
	 * Update info panel
	 */
	private void updateInfoPanel(boolean modal) {
		// Wraps to the content width minus padding and scrollbar; a title, when set, uses the main
		// font and is followed by a one-line gap.
		TextLayout layout = new TextLayout(Theme.scrollUnits, getContentWidth() - 10 - Theme.scrollbarWidth);
		if (title3 != null) {
			layout.append(title3, Theme.font);
			layout.addGap(Theme.scrollUnits.height);
		}
		layout.append(message, Theme.scrollUnits);
		infoPanel.setContent(layout, modal);
	}
	
	
	/**
	 * Handle key event
	 */
	public boolean handleKey(int key, boolean down) {
		// Keys 1, 6 and the three large codes go to the base class, key 8 runs the first extra
		// command, and every other key is consumed here.
		switch (key) {
		case 1:
		case 6:
		case 268435203:
		case 268435204:
		case 268435205:
			return super.handleKey(key, down);
		case 8:
			if (extraCommands != null)
				handleCommand(extraCommands[0].command);
		}
		
		return true;
	}


	/**
	 * Handle command
	 */
	public void handleCommand(short c) {
		switch (c) {
		case 0:
			// visible comes from the dismiss flag given to showWelcome.
			if (visible)
				Lightpilot.finishSetup();
			else
				handleCommand((short) 37);
			break;
			
		case 62:
			// Forward to main screen
			Lightpilot.getScreen(0).handleCommand((short) 62);
			break;
			
		case 37:
			Lightpilot.getScreen(0).handleCommand((short) 37);
			break;

		case 57:
		// 57 runs the test quietly (from the timer and from retries); 101 also shows a progress
		// dialog bound to the task.
		case 101:
			// Test data communication
			Lightpilot.log("Test " + (transportType == 1 ? "sock" : "http") + (useAlternate ? " alt" : ""));
			// The outcome arrives later in onEvent or onEventValue.
			RequestTask requestTask = RequestTask.testConnection(this, transportType, useAlternate);
			if (c == 101) {
				Lightpilot.showProgress("Gegevens ophalen", requestTask);
			}
			break;
			
		case 79:
			title3 = "Welkom bij NaviGo";
			message = Formatter.format("Geef uw licentiecode op en selecteer '%1'.", "Bevestigen");
			licenseField.visible = true;
			// A trial is offered only while no license is held and trialDays is positive; confirm
			// always submits command 15.
			if (!RequestTask.hasLicense() && trialDays > 0) {
				String trialText = Formatter.format("%1-daagse test", Integer.toString(trialDays));
				setTrialOption(trialText, (short) 58, "Bevestigen", (short) 15);
				message = message + "\n\n" + Formatter.format("U kunt NaviGo ook %1 dagen gratis proberen als u '%2' selecteert.", Integer.toString(trialDays), trialText);
			} else
				setTrialOption(null, (short) 0, "Bevestigen", (short) 15);
			selectFirstFocusable();
			// A stored code is shown with its dashes turned into spaces.
			licenseField.setText(Lightpilot.licenseCode != null ? Lightpilot.licenseCode.replace('-', ' ') : "");

			layoutContent();
			setBacklight(false);
			break;
			
		case 58:
			// Ask for trial license
			String trialTitle = Formatter.format("%1-daagse test", Integer.toString(trialDays));
			String text = Formatter.format("Wilt u NaviGo gratis %1 dagen proberen?", Integer.toString(trialDays));
			// Yes sends 59 back here; No and the default path send -1, so nothing happens.
			Lightpilot.show(new ConfirmPopup(trialTitle, text, "Ja", "Nee", this, (short) 59, (short) -1, (short) -1, null));
			break;

		case 47:
			Settings.eulaAccepted = true;
			Lightpilot.saveSettings();
			break;

		case 59:
			// Request trial license
			Settings.registrationType = 1;
			Lightpilot.showProgress("Gegevens ophalen", RequestTask.requestTrial(this));
			break;

		case 15:
			// Send license request
			String licenseCode = Formatter.normalizeCode(licenseField.getText());
			// The code must be exactly 20 characters after normalizeCode; any other length shows
			// the error and sends no request.
			if (licenseCode.length() != 20) {
				Lightpilot.showMessage("Registratie", "U hebt een onjuiste licentiecode opgegeven.\n\n" + "Controleer of u de code correct hebt opgegeven met hoofd- en kleine letters.", null);
				break;
			}
			
			// Send access request
			try {
				requestTask = RequestTask.requestLicense(licenseCode, this, false);
				// A null task from requestLicense is treated like a malformed code.
				if (requestTask == null) {
					Lightpilot.showMessage("Registratie", "U hebt een onjuiste licentiecode opgegeven.\n\n" + "Controleer of u de code correct hebt opgegeven met hoofd- en kleine letters.", null);
					break;
				}
				Lightpilot.showProgress("Gegevens ophalen", requestTask);
			} catch (Exception e) {
				// Other failures are only logged, with no message for the user.
				Lightpilot.logError("loader", e);
			}
			break;
			
		case 22:
			// Simulates key 8, which runs the first extra command.
			dispatchKey(8, false);
			break;
		}
	}

	
	/**
	 * Handle request error
	 */
	public void onEventValue(RequestTask task, int src, int code, Object value) {
		// Codes 1000 and 1002 from source 20, the source onEvent treats as a working connection,
		// mean the test failed; while toggleTransport finds an untried combination, command 57
		// retries quietly without a new progress dialog.
		if (src == 20 && (code == 1000 || code == 1002)) {
			if (toggleTransport()) {
				// Retry with the next transport setting
				handleCommand((short) 57);
				return;
			}
				
			// In the setup modes the screen switches to a help text with a retry button (command
			// 101); in mode 3 the code falls through to the generic error popup below.
			if (mode2 != 3) {
				title3 = null;
				message = Formatter.getErrorText(1001);
				message = "Uw internetinstellingen zijn niet correct voor NaviGo.\n\n" +
						"Sluit de installatie af en SMS \"ja\" naar 1111 om gratis de juiste instellingen te ontvangen.\n\n" +
						"Hiervoor zijn enkele handelingen nodig.\n\n" +
						"Open daarna NaviGo opnieuw om de installatie af te ronden.";
				extraCommands = new MenuCommand[3];
				setTrialOption(null, (short) 0, "Probeer het opnieuw", (short) 101);
				layoutContent();
				selectFirstFocusable();
				Lightpilot.back();
				return;
			}
		}
		
		if (code == 70) {
			// Code 70 carries its own text in value.
			Lightpilot.show(new InfoPopup(title, (String)value, null));
			return;
		}
		
		if (code == 1003) {
			Lightpilot.back();
		} else if (code == 60) {
			// A key counts as present when record 257 exists and holds anything other than a
			// single zero byte, the marker written below when clearing.
			byte[] keydata = Lightpilot.readData(257);
			boolean disableCurrentKey = keydata != null && (keydata.length != 1 || keydata[0] != 0);
			
			// Clear stored key data
			Lightpilot.log("Clear key data");
			// Records 257, 1, 258, 8 and 3 get that marker and the dispatcher is reset; any
			// failure is ignored so the user still gets feedback.
			try {
				byte[] dummy = new byte[1];
				Lightpilot.writeData(257, dummy, true);
				Lightpilot.writeData(1, dummy, true);
				Lightpilot.writeData(258, dummy, true);
				Lightpilot.writeData(8, dummy, true);
				Lightpilot.writeData(3, dummy, true);
				((Dispatcher)Lightpilot.getScreen(2)).reset();
			} catch (Exception e) {}
			
			if (disableCurrentKey) {
				// If a key was removed the welcome flow restarts; otherwise the error text is
				// shown.
				showWelcome(false, true);
			} else {
				Lightpilot.show(new InfoPopup(title, Formatter.getErrorText(code), null));
			}
		} else {
			Lightpilot.show(new InfoPopup(title, Formatter.getErrorText(code), null));
		}
	}
	
	
	/**
	 * Toggle transport
	 */
	private boolean toggleTransport() {
		// Starting from Settings (T, A), successive calls give (T', A), (T, !A) and (T', !A); on
		// the next call no branch matches, the copies are restored and false ends the retries. T'
		// swaps 0 and 1, and any other value becomes 0.
		boolean updated = true;
		
		if (Settings.transport == transportType && Settings.useAlternate == useAlternate) {
			// Toggle transport
			transportType = transportType == 0 ? 1 : 0;
		} else if (Settings.transport != transportType && Settings.useAlternate == useAlternate) {
			// Restore transport and toggle alternate
			transportType = Settings.transport;
			useAlternate = !useAlternate;
		} else if (Settings.transport == transportType && Settings.useAlternate != useAlternate) {
			// Toggle transport
			transportType = transportType == 0 ? 1 : 0;
		} else {
			updated = false;
		}

		// All combinations tried => Restore settings
		if (!updated) {
			transportType = Settings.transport;
			useAlternate = Settings.useAlternate;
		}
						
		return updated;
	}

	
	/**
	 * Handle request event
	 */
	public void onEvent(RequestTask task, int src, Object value) {
		switch (src) {
		case 20:
			// Only a combination found by toggleTransport differs from Settings, so a working
			// fallback is kept for later starts.
			if (useAlternate != Settings.useAlternate || transportType != Settings.transport) {
				Settings.useAlternate = useAlternate;
				Settings.transport = transportType;
				Lightpilot.saveSettings();
			}
			if (mode2 == 3) {
				Lightpilot.showMessage("Test com.", "Data communicatie functioneert.", null);
				break;
			}
			// Outside mode 3 a working connection leads straight to a trial request.
			handleCommand((short) 59);
			break;
			
		case 12:
			// Handle request result
			Object[] values = (Object[]) value;
			// The result array holds country info at 1, message title and text at 3 and 4, error
			// title and text at 5 and 6, and welcome text at 7.
			String countryInfo = (String)values[1];
			String messageTitle = (String)values[3];
			String message = (String)values[4];
			String txtError2 = (String)values[5];
			String txtError = (String)values[6];
			String welcomePopup = (String)values[7];
			Lightpilot.setStatus(0, 1);

			if (mode2 != 0)
				welcomePopup = null;
			
			// Popups are chained: each new one gets the previous as its parent, so the last one
			// built is shown first; ConfirmPopup reopens its parent when closed.
			DialogScreen popup = null;
			if (txtError != null)
				popup = new InfoPopup(txtError2, txtError, null);
			
			if (message != null)
				popup = new InfoPopup(messageTitle, message, popup);
			
			if (countryInfo != null) {
				popup = new ConfirmPopup("Licentie activeren", Formatter.format("Er wordt nu een SMS verstuurd naar 2222 om uw licentie voor NaviGo te activeren.", "2222") + "\n\n" +
						"Deze SMS is gratis.", "OK", "Annuleren", Lightpilot.getScreen(0), (short) 44, (short) -1, (short) -1, popup);
				// With country info an activation confirmation is queued and activationState
				// becomes 1; finishRegistration below is then skipped.
				Lightpilot.activationState = 1;
			}
			
			if (welcomePopup != null)
				popup = buildWelcomePopup(welcomePopup, popup);
			
			// Handle message action
			if (mode2 == 0)
				Lightpilot.finishSetup();
			else if (mode2 == 1)
				popup = new InfoPopup("Informatie", this.message, popup);
			
			// With no popup to show, back is called instead.
			if (popup != null)
				Lightpilot.show(popup);
			else
				Lightpilot.back();
			
			if (countryInfo == null)
				RequestTask.finishRegistration();
			
			((Dispatcher)Lightpilot.getScreen(2)).refresh(true, true);
			break;
			
		case 21:
			// License request for the received code
			String ssID = (String)value;
			try {
				// The received code string is submitted like a typed license code; an I/O failure
				// is only logged.
				Lightpilot.showProgress("Gegevens ophalen", RequestTask.requestLicense(ssID, this, false));
			} catch (IOException e) {
				Lightpilot.logError("Failed to register test account", e);
			}
			break;
		}
	}
}
