/*
 * Runs the start-up connection check and the license activation flow on the shared view 18. The
 * static entry points showActivation, showMessage and showTestConnection reset that instance's
 * fields from Settings and then fire a handler code through onCode, which acts as the central
 * state machine. Server results come back through onEvent for failures and through onData for
 * successes. A failed communications check is retried over other transport and port combinations
 * chosen by toggleTransport, and a successful one saves the working combination. Each state change
 * rewrites message and menuItems before layout() recomputes bounds and re-wraps the text.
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

/**
 * The screen which opens at start-up
 *
 */
public class ActivationScreen extends Page implements ActionHandler
{

	/**
	 * Shared by all callers; code 79 offers the trial option only when this is above zero and no
	 * session exists.
	 */
	public static int trialDays = 0;
	private Scrollbar scrollbar = null;
	/**
	 * Stored as typed or regrouped with spaces; code 15 strips separators again and accepts
	 * exactly 20 characters.
	 */
	public String licenseKey = "";
	public String title2 = null;
	public String message = null;
	/** 0 = start-up check, 1 = registration with message, 2 = registration
	without message, 3 = connection test **/
	public int screenType = 0;
	/**
	 * 1 while the start-up dots animate (code 99 loops only in this step), 2 after a successful
	 * check, 3 while awaiting key entry (handleKey opens text input), 4 after all connection
	 * attempts failed.
	 */
	private int step = 1;
	/**
	 * The port and transport pair currently being tried; both start as copies of Settings,
	 * toggleTransport walks them, and onData writes a working pair back.
	 */
	private boolean altServer = false;
	private int transport = 0;
	private SelectBox countryChooser = null;
	private SelectBox operatorChooser = null;
	/**
	 * Set false in the constructor; when true, the buttons go through addButton instead of
	 * menuItems.
	 */
	private boolean compact = false;

	/**
	 * @param enableCancel whether the screen may be closed using a cancel
	 * button
	 */
	public static void showActivation(boolean enableCancel, boolean addToHistory)
	{
		ActivationScreen screen =
				(ActivationScreen) Lightpilot.getView(18);
		screen.screenType = 0;
		screen.step = 1;
		screen.altServer = Settings.useAltPort;
		screen.transport = Settings.transport;
		screen.title2 = "Välkommen till Nordvik Navigation";
		screen.message = "För att använda Nordvik Navigation krävs korrekta inställningar för Internet.\n\nKontrollerar inställningar för Internet...";
		screen.closable = enableCancel;
		screen.menuItems = new ActionCommand[3];
		// Without cancel, an exit item is the user's only way off this screen.
		if (!enableCancel)
		{
			screen.menuItems[1] = MainMenu.createExitItem();
		}
		screen.countryChooser.visible = false;
		screen.operatorChooser.visible = false;
		screen.layout();
		screen.focusFirst();
		Lightpilot.navigateTo(18, addToHistory);
		// The communications check (code 57) starts after 1500 ms, while code 99 starts the dot
		// animation at once.
		Lightpilot.controller.schedule(1500L,
				(short) 57,
				screen);
		screen.onCode((short) 99);
	}

	/**
	 * Not closable, so the only ways out are the accept command (code 47) and exit.
	 */
	public static DialogScreen buildTermsScreen(String terms,
											DialogScreen subScreen)
	{
		MessageDialog dialog = new MessageDialog(
				"Välkommen",
				terms,
				"Acceptera villkor",
				(short) 47,
				subScreen);
		dialog.menuItems = new ActionCommand[2];
		dialog.menuItems[0] = ActionCommand.create("Acceptera villkor",
				(short) 47,
				1,
				true,
				4);
		dialog.menuItems[1] = MainMenu.createExitItem();
		dialog.closable = false;
		return dialog;
	}

	public static void showMessage(String licenseKey, String message)
	{
		ActivationScreen screen =
				(ActivationScreen) Lightpilot.getView(18);
		// Type 1 later puts this message in an Information dialog in front of the server's dialogs
		// in onData event 12.
		screen.screenType = message == null ? 2 : 1;
		screen.licenseKey = licenseKey;
		screen.title2 = null;
		screen.message = message;
		screen.altServer = Settings.useAltPort;
		screen.transport = Settings.transport;
		screen.onCode((short) 15);
	}

	public static void showTestConnection()
	{
		ActivationScreen screen =
				(ActivationScreen) Lightpilot.getView(18);
		screen.screenType = 3;
		screen.title = "Testa datakom.";
		screen.altServer = Settings.useAltPort;
		screen.transport = Settings.transport;
		// Code 101 runs the same check as 57 but also shows the progress dialog.
		screen.onCode((short) 101);
	}

	public ActivationScreen(MainCanvas midlet)
	{
		super(midlet, 5, 18);
		scrollbar = new Scrollbar(this);
		addItem(scrollbar);
		countryChooser = new SelectBox(this,
				"Land",
				true);
		// Both choosers stay hidden until code 78 asks for country and operator.
		countryChooser.visible = false;
		addItem(countryChooser);
		operatorChooser = new SelectBox(this,
				"Operatör",
				true);
		operatorChooser.visible = false;
		addItem(operatorChooser);
		compact = false;
	}

	private void addButton(String leftTitle,
			short leftCommand,
			String rightTitle,
			short rightCommand)
	{
	}

	public void layout()
	{
		// Visible choosers are stacked upward from the bottom edge, operator lowest, and bottom
		// accumulates their space so the scrollbar ends above them.
		int bottom = 0;
		if (!Lightpilot.highResolution)
		{
		}
		int spaceY = 3;
		if (operatorChooser.visible)
		{
			bottom += spaceY + ListScreen.spacing;
			operatorChooser.setBounds(6,
					height - bottom,
					width - 12,
					ListScreen.spacing);
			bottom += ListScreen.titleStyle.lineHeight;
		}
		if (countryChooser.visible)
		{
			bottom += spaceY + ListScreen.spacing;
			countryChooser.setBounds(6,
					height - bottom,
					width - 12,
					ListScreen.spacing);
			bottom += ListScreen.titleStyle.lineHeight;
		}
		if (message != null)
		{
			// Example with both choosers visible, spacing s and title line height L: operator at
			// height-(3+s), country at height-(6+2s+L), bottom ends at 6+2s+2L, and the scrollbar
			// gets height-28-bottom pixels starting at y=27.
			scrollbar.setBounds(0,
					27,
					width,
					height - 26 - bottom - 2);
			updateMessage(true);
		}
	}

	private void updateMessage(boolean first)
	{
		// The wrap width leaves room for the stripe and a 6 pixel margin; title2, when present,
		// goes in title style followed by one blank line of spacing.
		TextBlock block =
				new TextBlock(ListScreen.scrollMetrics,
						width - 6 - ListScreen.stripeWidth);

		if (title2 != null)
		{
			block.layout(title2, ListScreen.titleStyle);
			block.addSpacing(ListScreen.scrollMetrics.lineHeight);
		}
		block.layout(message, ListScreen.scrollMetrics);
		scrollbar.setContent(block, first);
	}

	/**
	 * Callback of the text input opened with code 61. Example: "ABCDE12345FGHIJ67890" becomes
	 * "ABCDE 12345 FGHIJ 67890"; any other length is kept without separators, and code 15 then
	 * rejects it.
	 */
	public void onCommand(short handlerId, String data)
	{
		licenseKey = NavigationUtils.removeSeparators(data);
		if (licenseKey.length() == 20)
		{
			StringBuffer newLicenseKey = new StringBuffer(25);
			newLicenseKey.append(licenseKey.substring(0, 5));
			newLicenseKey.append(' ');
			newLicenseKey.append(licenseKey.substring(5, 10));
			newLicenseKey.append(' ');
			newLicenseKey.append(licenseKey.substring(10, 15));
			newLicenseKey.append(' ');
			newLicenseKey.append(licenseKey.substring(15, 20));
			licenseKey = newLicenseKey.toString();
		}
		onCode((short) 15);
	}

	public boolean handleKey(int code, boolean longPress)
	{
		String key = NavigationUtils.digitPrefix(code);
		// In key entry, a digit key opens the input already holding that digit, so typing is not
		// lost; a null key counts as empty.
		if (step == 3 && (code == 8 || key != null))
		{
			String value = (licenseKey == null ? "" : licenseKey)
					+ (key == null ? "" : key);
			Lightpilot.showTextInput(this,
					(short) 61,
					title,
					SelectBox.MODE_COMPACT,
					24,
					"Skicka",
					null,
					value);
		}
		else if (code == 1 || code == 6)
		{
			return super.handleKey(code, longPress);
		}
		else if (code == 8 && menuItems != null && menuItems[0] != null)
		{
			onCode(menuItems[0].actionCode);
		}
		return false;
	}

	public void onCode(short handlerId)
	{
		switch (handlerId)
		{
			case 0:
			{
				// A non-closable screen hands the close to view 0 through code 37 instead of
				// popping history.
				if (closable)
				{
					Lightpilot.popHistory();
				}
				else
				{
					onCode((short) 37);
				}
				break;
			}
			case 15:
			{
				String digits = NavigationUtils.removeSeparators(licenseKey);
				if (digits.length() == 20)
				{
					try
					{
						// A null request means the key was refused, which gets the same wrong-key
						// message as a wrong length; exceptions are only logged.
						ServerRequest request = ServerRequest.register(digits,
								this,
								false);
						if (request == null)
						{
							Lightpilot.showMessage("Registrering",
									"Du har skrivit in en felaktig licensnyckel.\n\nVar god kontrollera att nyckeln skrivits in exakt som den anges med stora och små bokstäver.",
									null);
						}
						else
						{
							Lightpilot.showRequest("Hämtar data", request);
						}
					}
					catch (Exception e)
					{
						Lightpilot.logError("loader", e);
					}
				}
				else
				{
					Lightpilot.showMessage("Registrering",
							"Du har skrivit in en felaktig licensnyckel.\n\nVar god kontrollera att nyckeln skrivits in exakt som den anges med stora och små bokstäver.",
							null);
				}
				break;
			}
			case 22:
			{
				// Code 22 acts as if key 8 were pressed.
				dispatchKey(8, false);
				break;
			}
			case 37:
			{
				Lightpilot.getView(0).onCode((short) 37);
				break;
			}
			case 47:
			{
				Settings.showLabels = true;
				Lightpilot.saveSettings();
				break;
			}
			case 61:
			{
				Lightpilot.showTextInput(this,
						(short) 61,
						"Skriv in",
						SelectBox.MODE_COMPACT,
						24,
						"Skicka",
						null,
						licenseKey);
				break;
			}
			case 62:
			{
				Lightpilot.getView(0).onCode((short) 62);
				break;
			}
			case 78:
			{
				// Preselects "swe" when present, otherwise the first country.
				int country = 0;
				Vector countries = Country.getWithAliases();
				for (int i = 0; i < countries.size(); i++)
				{
					if ("swe".equals(((Country) countries.elementAt(i)).code))
					{
						country = i;
						break;
					}
				}
				countryChooser.visible = true;
				operatorChooser.visible = true;
				countryChooser.setItemsSearchable(countries,
						country,
						(short) 701,
						true);
				title2 = null;
				message = NavigationUtils.fillFirstArg("Välj land och tele-operatör, och välj sedan '%1'.", "Hämta inst.");
				if (compact)
				{
					addButton(null, (short) 0, "Hämta inst.", (short) 44);
				}
				else
				{
					menuItems =
							new ActionCommand[]{
						ActionCommand.create("Hämta inst.", (short) 44, 2)
					};
					midlet.refreshCommands();
				}
				layout();
				focusFirst();
				// Fills the operator list for the preselected country at once.
				onCode((short) 701);
				break;
			}
			case 701:
			{
				Country country = (Country) countryChooser.getValue();
				Vector sstr = new Vector();
				// A country's aliases serve as its operator list; a country without aliases gets a
				// single placeholder entry.
				String[] aliases = country.aliases;
				if (aliases != null)
				{
					for (int i = 0; i < aliases.length; i++)
					{
						sstr.addElement(aliases[i]);
					}
				}
				else
				{
					sstr.addElement("No operators");
				}
				operatorChooser.setItems(sstr, 0, (short) 702);
				updateDisplay(false);
				break;
			}
			case 44:
			{
				String country = ((Country) countryChooser.getValue()).code;
				String operator = (String) operatorChooser.getValue();
				// The text is "setup " followed by the country code and operator, each ending in
				// '%'; a failed send shows a notice but the screen still moves on.
				if (!NavigationUtils.sendSms("setup " + country + "%" + operator + "%",
						"+440000000000",
						0))
				{
					Lightpilot.showMessage("Information",
							"Failed to send SMS",
							Lightpilot.currentDialog);
				}
				countryChooser.visible = false;
				operatorChooser.visible = false;
				title2 = null;
				message =
						"SMS have been sent to the server... blablabla....";
				if (compact)
				{
					addButton(null, (short) 0, "Ok", (short) 62);
				}
				else
				{
					// Ok sends code 62, which view 0 handles.
					menuItems = new ActionCommand[]{
								ActionCommand.create("Ok", (short) 62, 2)
							};
					midlet.refreshCommands();
				}
				layout();
				focusFirst();
				updateDisplay(false);
				break;
			}
			case 57:
			case 101:
			{
				// Logs the pair being tried, such as "Test sock alt" for transport 1 on the
				// alternate port.
				Lightpilot.log("Test "
						+ (transport == 1
								? "sock"
								: "http")
						+ (altServer ? " alt" : ""));
				ServerRequest request =
						ServerRequest.createComCheckRequest(this,
						transport,
						altServer);
				// Code 57 runs silently in the background; either way the outcome arrives in
				// onEvent or onData.
				if (handlerId == 101)
				{
					Lightpilot.showRequest("Hämtar data", request);
				}
				break;
			}
			case 58:
			{
				//Testa i %1 dagar
				String t =
						NavigationUtils.fillFirstArg("Testa i %1 dagar", Integer.toString(trialDays));

				String m =
						NavigationUtils.fillFirstArg("Vill du prova Nordvik Navigation i %1 dagar?", Integer.toString(trialDays));
				// Yes sends code 59; the two -1 codes make cancel and any other close return
				// without notifying this screen.
				Lightpilot.showDialog(new ConfirmDialog(t,
						m,
						"Ja",
						"Nej",
						this,
						(short) 59,
						(short) -1,
						(short) -1,
						null));
				break;
			}
			case 59:
			{
				// Selects map type 1 before asking the server for a customer account.
				Settings.mapType = 1;

				Lightpilot.showRequest("Hämtar data",
						ServerRequest.createCustomerAccountRequest(this));
				break;
			}
			case 99:
			{
				if (step == 1)
				{
					// Cycles the trailing dots: a message ending in "..." loses them, otherwise
					// one dot is added. The loop stops by itself once onData or onEvent changes
					// step.
					if (message.endsWith("..."))
					{
						message = message.substring(0, message.length() - 3);
					}
					else
					{
						message += '.';
					}
					updateMessage(false);
					updateDisplay(false);
					Lightpilot.controller.schedule(500L,
							(short) 99,
							this);
				}
				break;
			}
			case 79:
			{
				step = 3;
				menuItems = new ActionCommand[4];
				if (!compact)
				{
					menuItems[0] =
							ActionCommand.create("Skriv in",
							(short) 61,
							1,
							true,
							4);
				}
				title2 = "Välkommen till Nordvik Navigation";
				message = NavigationUtils.fillFirstArg("Skriv in din licensnyckel och välj sedan '%1'.", "Skicka");

				// The trial offer appears only without a session and with trialDays above zero.
				if (ServerRequest.checkSession() || trialDays <= 0)
				{
					addButton(null, (short) 0, "Skriv in", (short) 61);
				}
				else
				{
					String id_ = NavigationUtils.fillFirstArg("Testa i %1 dagar",
							Integer.toString(trialDays));

					if (compact)
					{
						addButton(id_, (short) 58, "Skriv in", (short) 61);
					}
					else
					{
						menuItems[1] = ActionCommand.create(id_,
								(short) 58,
								2);
					}
					message += "\n\n"
							+ NavigationUtils.fillPlaceholders("Du kan även testa Nordvik Navigation i %1 dagar gratis genom att välja '%2'.",
							Integer.toString(trialDays),
							id_);
				}
				if (!this.closable)
				{
					menuItems[2] = MainMenu.createExitItem();
				}
				focusFirst();

				// A pending key is shown with its dashes turned into spaces; without one, entry
				// starts empty.
				licenseKey = Lightpilot.pendingLicenseKey != null ? Lightpilot.pendingLicenseKey.replace('-',
						' ') : "";
				midlet.refreshCommands();
				layout();
				updateDisplay(false);
				break;
			}
			default:
				break;
		}
	}

	public void onEvent(int event, int code, Object data)
	{
		// Event 20 with code 1000 or 1002 is a failed communications check; each failure first
		// retries silently through code 57 with the next pair.
		if (event == 20 && (code == 1000 || code == 1002))
		{
			// retry with the other transport before giving up
			if (toggleTransport())
			{
				onCode((short) 57);
				return;
			}
			else if (screenType != 3)
			{
				step = 4;
				title2 = null;
				message = NavigationUtils.getMessage(1001);
				menuItems = new ActionCommand[3];
				if (compact)
				{
					addButton(null, (short) 0, "Försök igen", (short) 101);
				}
				else
				{
					menuItems[0] =
							ActionCommand.create("Försök igen",
							(short) 101,
							2);
				}
				if (!closable)
				{
					menuItems[1] = MainMenu.createExitItem();
				}
				layout();
				focusFirst();
				midlet.refreshCommands();
				Lightpilot.clearDialog();
				return;
			}
		}
		// Code 70 carries its own text in data; 1003 only closes the dialog; any other code is
		// looked up as a message.
		if (code == 70)
		{
			Lightpilot.showDialog(new MessageDialog(title,
					(String) data,
					null));
		}
		else if (code == 1003)
		{
			Lightpilot.clearDialog();
		}
		else
		{
			Lightpilot.showDialog(new MessageDialog(title,
					NavigationUtils.getMessage(code),
					null));
		}
	}

	/**
	 * Starting from the Settings pair (T, A), successive calls try (other T, A), then (T, other
	 * A), then (other T, other A); the fourth call returns false and resets both to Settings, so
	 * four pairs are tried in all.
	 */
	private boolean toggleTransport()
	{
		boolean newSession = true;

		if (Settings.transport == transport
				&& Settings.useAltPort == altServer)
		{
			transport = transport == 0 ? 1 : 0;
		}
		else if (Settings.transport != transport
				&& Settings.useAltPort == altServer)
		{
			transport = Settings.transport;
			altServer = altServer ? false : true;
		}
		else if (Settings.transport == transport
				&& Settings.useAltPort != altServer)
		{
			transport = transport == 0 ? 1 : 0;
		}
		else
		{
			newSession = false;
		}
		if (!newSession)
		{
			transport = Settings.transport;
			altServer = Settings.useAltPort;
		}
		return newSession;
	}

	public void onData(int event, Object data)
	{
		switch (event)
		{
			case 20:
			{
				// Step 2 stops the dot animation, and a pair found by retrying is saved as the new
				// default.
				step = 2;
				if (altServer != Settings.useAltPort
						|| transport != Settings.transport)
				{
					Settings.useAltPort = altServer;
					Settings.transport = transport;
					Lightpilot.saveSettings();
				}
				if (screenType == 3)
				{
					Lightpilot.showMessage("Testa datakom.", "Anslutningen till internet fungerar.", null);
				}
				else
				{
					onCode((short) 59);
				}
				break;
			}
			case 21:
			{
				String key = (String) data;
				try
				{
					Lightpilot.showRequest("Hämtar data",
							ServerRequest.register(key,
							this,
							false));
				}
				catch (IOException e)
				{
					Lightpilot.logError("Failed to register test account", e);
				}
				break;
			}
			case 12:
			{
				// Slots 1 and 3 to 7 hold the SMS number, two titled messages and the terms text.
				// The dialog chain is built inside out, so terms show first, then the SMS
				// confirmation, then message one, then message two.
				Object[] values = (Object[]) data;
				String smsNumber = (String) values[1];
				String messageTitle = (String) values[3];
				String messageText = (String) values[4];
				String messageTitle2 = (String) values[5];
				String messageText2 = (String) values[6];
				String tou = (String) values[7];
				Lightpilot.forwardKey(0, 1);

				// Terms are shown only on the start-up screen (type 0).
				if (screenType != 0)
				{
					tou = null;
				}
				DialogScreen subScreen = null;
				if (messageText2 != null)
				{
					subScreen = new MessageDialog(messageTitle2,
							messageText2,
							null);
				}
				if (messageText != null)
				{
					subScreen = new MessageDialog(messageTitle,
							messageText,
							subScreen);
				}
				if (smsNumber != null)
				{
					// The confirmation is owned by view 0, so Ok sends code 44 there.
					subScreen = new ConfirmDialog("Licensaktivering",
							NavigationUtils.fillFirstArg("Innan du kan börja använda Nordvik Navigation måste din licens "
							+ "aktiveras genom att skicka ett SMS med din aktiveringskod till %1.",
							"+440000000000")
							+ "\n\n"
							+ "Nordvik Navigation kan skicka detta SMS automatiskt. Vill du tillåta detta?",
							"Ok",
							"Avbryt",
							Lightpilot.getView(0),
							(short) 44,
							(short) -1,
							(short) -1,
							subScreen);
					Lightpilot.licenseRequests = 1;
				}
				if (tou != null)
				{
					subScreen = buildTermsScreen(tou, subScreen);
				}
				if (screenType == 0)
				{
					Lightpilot.popHistory();
				}
				else if (screenType == 1)
				{
					subScreen = new MessageDialog("Information", message, subScreen);
				}
				if (subScreen != null)
				{
					Lightpilot.showDialog(subScreen);
				}
				else
				{
					Lightpilot.clearDialog();
				}
				// A new message request is made only when no SMS activation is pending.
				if (smsNumber == null)
				{
					ServerRequest.createMessageRequest();
				}

				(Lightpilot.getView(12)).onCode((short) 72);
				break;
			}
			default:
				break;
		}
	}
}
