/*
 * Builds the start menu and acts as the dispatcher for most app-wide commands: opening search,
 * favourites, map, about, update, help and activation screens, quitting, and several timed
 * background tasks. The constructor lays out five MenuButton widgets and starts a 5-second timer
 * that handleAction keeps re-arming. onShow and onHide both run the same routine, which reveals
 * the update command and turns any pending InfoClient messages into a chain of alert popups before
 * consuming them. handleKey takes the '*' key itself and passes every other key to BaseScreen.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.InfoClient;
import se.pridatra.lp.com.InfoMessage;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.widget.MenuButton;

public class MainMenu
extends BaseScreen
{
      
	private MenuButton searchAddressButton = null;
	private MenuButton searchServiceButton = null;
	private MenuButton searchCompanyButton = null;
	private MenuButton favoritesButton = null;
	private MenuButton showMapButton = null;
	private MenuButton unusedButton = null;

	public MainMenu(MapCanvas mapCanvas)
	{
		super(mapCanvas, 6, 0);
		// Only slots 0, 1, 3, 5 and 6 are filled here, and slot 3 is shown later by onHide.
		commands = new Command2[7];
		commands[0] =
		Command2.createWithShortcut("Valitse", (short) 22, 1, true, 4);
		commands[1] =
		Command2.create(Formatter.format("Tietoa palvelusta", "Tieopas"), (short) 36, 3);
		commands[3] =
		Command2.createWithShortcut("Päivitä Tieopas", (short) 42, 2, false, 8);

		commands[5] =
		Command2.createWithShortcut("Lopetus", (short) 37, 3, true, 2);
		commands[6] = Command2.create("Jatka tilausta", (short) 45, 3);

		searchAddressButton = new MenuButton(this, "Hae osoite", (short) 49);
		addWidget(searchAddressButton);
		searchServiceButton = new MenuButton(this, "Hae palvelu", (short) 20);
		addWidget(searchServiceButton);
		searchCompanyButton = new MenuButton(this, "Hae yritys", (short) 52);
		addWidget(searchCompanyButton);
		favoritesButton = new MenuButton(this, "Suosikit", (short) 50);
		addWidget(favoritesButton);
		showMapButton = new MenuButton(this, "Näytä kartta", (short) 3);
		addWidget(showMapButton);
		
		// Arms action 60 after 5000 ms. Case 60 in handleAction schedules it again, so this
		// becomes a repeating 5-second check for as long as the app runs.
		Lightpilot.timer.schedule(5000L, (short) 60, this);
	}

	public void layout()
	{
		int x = 0;
		int y = 17;
		int spacing = 3;
		// Buttons stack downward starting at y = 20, each one barHeight + 3 below the last. With
		// buttonHeight 20, the tops land at 20, 43, 66, 89 and 112, and every bar leaves 3 pixels
		// free on the right.
		int barWidth = width - 3;

		int barHeight = MenuButton.buttonHeight;
		int totalHeight = barHeight + 1 + 2;

		y += spacing;
		searchAddressButton.setBounds(x, y, barWidth, barHeight);
		y += totalHeight;
		searchServiceButton.setBounds(x, y, barWidth, barHeight);
		y += totalHeight;
		searchCompanyButton.setBounds(x, y, barWidth, barHeight);
		y += totalHeight;
		favoritesButton.setBounds(x, y, barWidth, barHeight);
		y += totalHeight;
		showMapButton.setBounds(x, y, barWidth, barHeight);
	}

	public void onShow()
	{
		// Showing and hiding run the same routine, so pending messages are picked up whenever the
		// menu appears or goes away.
		onHide();
	}

	public void onHide()
	{
		if (Settings.width > 0)
		{
			commands[3].visible = true;
		}

		Vector messages = InfoClient.messages;
		int messageCount = messages.size();

		if (messageCount > 0)
		{
			StringBuffer buffer = new StringBuffer();
			String[] lines = null;

			// Each alert is chained to the previous one
			MessageAlert dialog = null;
			// Only the last alert built is passed to showPopup. Each earlier one is handed to the
			// constructor of the alert after it.
			for (int i = 0; i < messageCount; i++)
			{
				InfoMessage info = (InfoMessage) messages.elementAt(i);
				dialog = new MessageAlert(info.title, info.text, dialog);

				// Type 4 messages get two command slots. In each action array, [0] is the text or
				// number to use and [1] is the button label. A slot stays null when its array is
				// null.
				if (info.type == 4)
				{
					dialog.commands = new Command2[2];
					if (info.messageAction != null)
					{
						dialog.messageText = info.messageAction[0];
						dialog.commands[0] =
						Command2.create(info.messageAction[1], (short) 25, 2);
					}
					if (info.callAction != null)
					{
						dialog.phoneNumber = info.callAction[0];
						dialog.commands[1] =
						Command2.create(info.callAction[1], (short) 24, 2);
					}
				}
			}

			Lightpilot.showPopup(dialog);
			// Exactly the number of messages turned into alerts is consumed, so messages that
			// arrive after the count was taken remain queued for the next call.
			InfoClient.consumeMessages(messageCount);
		}
	}

	public void paint(Graphics g)
	{
		super.paint(g);
	}

	public void handleAction(short action)
	{
		switch (action)
		{
			case 3:
				Lightpilot.showScreen(4, false);
				DestinationDatabase database =
				(DestinationDatabase) Lightpilot.getScreen(4);
				// The map centre is set only the first time, so a position the user already has is
				// kept when they return to the map.
				if (database.getMapCenter() == null)
				{
					database.initMapCenter();
				}
				break;

			case 20:
				PoiSearchForm.openWithLocation(0, null);
				break;

			case 22:
				openScreen(8, false);
				break;

			case 36:
				Lightpilot.showPopup(new AboutScreen());
				break;
				
			case 37:
				// If the popup on screen is already the quit confirmation, nothing happens.
				// Otherwise the confirmation is told to answer with action 62 and is given the
				// current popup.
				PopupDialog platestDialog = Lightpilot.currentPopup;
				if (platestDialog == null ||
				platestDialog.title == null ||
				!platestDialog.title.equals("Lopetus"))
				{
					ConfirmScreen confirmScreen = new ConfirmScreen
					(
					    "Lopetus",
					    Formatter.format("Haluatko lopettaa?", "Tieopas"),
					    "OK", "Keskeytä", this, (short) 62, platestDialog
					);
					Lightpilot.showPopup(confirmScreen);
				}
				break;

			case 62:
				// Shutdown runs destroyApp, then notifyDestroyed, then System.exit.
				Lightpilot.midlet.destroyApp(true);
				((MIDlet)Lightpilot.midlet).notifyDestroyed();
				System.exit(0);
				break;

			case 65:
			{
				// The help address is a fixed base plus language, version and the URL-encoded
				// build info.
				StringBuffer helpUrl = new StringBuffer();

				helpUrl.append("http://navi.example/");
				helpUrl.append("app1");
				helpUrl.append("/help.jsp");
				helpUrl.append("?lang=");
				helpUrl.append("fi");
				helpUrl.append("&version=");
				helpUrl.append(15);
				helpUrl.append("_");
				helpUrl.append(Formatter.encode(Lightpilot.buildInfo));

				Formatter.openUrl
				(helpUrl.toString());
			}
			break;

			case 42:
				Formatter.openUrl(Settings.updateUrl);
				break;

			case 56:
				MenuUpdater.update();
				break;

			case 44:
			{
				byte[] nokiaData = null;
				try
				{
					// Record 258 is read as two UTF strings that are concatenated into the SMS
					// text. A missing record sends "READERROR" with empty data, and any failure
					// during read or send is only logged.
					nokiaData = Lightpilot.readRecord(258);
					String userDataLength = "READERROR";
					String userData = "";
					
					if (nokiaData != null)
					{
						ByteArrayInputStream inputStream = new ByteArrayInputStream(nokiaData);
						DataInputStream dataInputStream = new DataInputStream(inputStream);
						userDataLength = dataInputStream.readUTF();
						userData = dataInputStream.readUTF();
					}

					String userDataStripped = userDataLength + userData;
					Formatter.sendSms("koodi " + userDataStripped, "99999", 0);
				}
				catch( Throwable t )
				{
					Lightpilot.logError("Could not send SMS", t );
				}
				break;
			}
			
			case 45:
				ActivationForm.open((Object[]) null);
				break;

			case 60:
				if (Lightpilot.gpsReader != null)
				{
					Lightpilot.gpsReader.check();
				}
				// The timer is re-armed even when no GPS reader exists, which keeps the 5-second
				// cycle alive.
				Lightpilot.timer.schedule(5000L, (short) 60, this);
				break;
				
			case 73:
				// The check is retried every 10 seconds until verify returns true.
				if (!Lightpilot.simChecker.verify((byte) -1, (byte) 1))
				{
					Lightpilot.timer.schedule(10000L, (short) 73, this);
				}
				break;
				
			case 74:
				// Puts the canvas back on the display, flashes the backlight for one second and
				// leaves demo mode.
				Lightpilot.midlet.display.setCurrent(Lightpilot.canvas.displayable);
				Lightpilot.midlet.display.flashBacklight(1000);
				Lightpilot.demoMode = false;
				break;
				
			case 49:
				Lightpilot.showScreen(1, false);
				break;
				
			case 50:
				Lightpilot.showScreen(3, false);
				break;
	
			case 52:
				DirectorySearchScreen.setSearchType(Destination.PHONE_NUMBER);
				break;
				
			case 51:
				DirectorySearchScreen.setSearchType(Destination.CONTACT);
				break;
		}
	}

	public boolean handleKey(int keyCode, boolean alpha)
	{
		switch (keyCode)
		{
			case 42:
				// '*' is handled here and false is returned without asking BaseScreen.
				Lightpilot.handleStarKey();
				return false;
		}

		return super.handleKey(keyCode, alpha);
	}

}
