/*
 * Main menu screen: four ChoiceRow entries sit in a CellLayout, and most behaviour runs through
 * numeric action codes handled in handleEvent. On each frame, onFrame turns pending
 * ServerRequest.messages into a chain of popups and sets the soft keys. Timed work schedules
 * action codes back into handleEvent through Lightpilot.uiState, such as the 5-second GPS refresh
 * loop started in the constructor. Exit is a chain of actions: 0 or 37 shows a confirm dialog, its
 * action 62 shows a splash canvas and schedules 172 after 200 ms, and 172 destroys the midlet.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerMessage;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.CellLayout;
import se.pridatra.lp.widget.ChoiceRow;

/**
 * HomeScreen — main menu.
 *
 * Layout:
 *   - Scrollable list of ChoiceRow items (Find, Favourites, Map, Services)
 */
public class HomeScreen extends BaseScreen implements ActionHandler
{
	/**
	 * Holds the menu rows; the constructor hands them to this screen through addAllTo, and
	 * shouldRebuild lays them out.
	 */
	private CellLayout menu  = new CellLayout(true);
	/**
	 * When true, collectCommands adds the middle command, with action 45.
	 */
	private boolean hasExtraItem = true;

	// Key sequence that opens screen 30 when typed on this screen.
	private String pinCode = "1234";
	/**
	 * Number of pinCode characters matched by consecutive key presses, from 0 up to
	 * pinCode.length() - 1; handleKey sets it back to 0 on a mismatch or after a full match.
	 */
	private int    pinIndex = 0;

	public HomeScreen( GameScreen display)
	{
		super( display, 10, 0);

		enabled = false;
		smoothScroll = true;
		mode = 2;
		setWrapAround( true);

		// Section: Find
		menu.addItem( new ChoiceRow( this, "find_96x96", "find_83x83", StringTable.strings[147], null, (short) 18, 0));

		// Section: Favourites
		menu.addItem( new ChoiceRow( this, "favourites_96x96", "favourites_83x83", StringTable.strings[127], null, (short) 50, 0));

		// Section: Map
		menu.addItem( new ChoiceRow( this, "map_96x96", "map_83x83", StringTable.strings[128], null, (short) 3, 0));

		// Section: Services
		menu.addItem( new ChoiceRow( this, "services_96x96", "services_83x83", StringTable.strings[216], null, (short) 108, 0));

		menu.addAllTo( this);

		// Starts the self-rescheduling action 60 loop: handleEvent case 60 updates the GPS
		// receiver and schedules itself again 5000 ms later. The loop is not started when uiState
		// is null at construction.
		if( Lightpilot.uiState != null)
			Lightpilot.uiState.schedule( 5000L, (short) 60, this);
	}

	/**
	 * Builds the options command list in display order; it holds three items when hasExtraItem is
	 * set and two otherwise.
	 */
	public Vector collectCommands()
	{
		Vector commands = new Vector();

		commands.addElement( new MenuItem( StringTable.strings[172], (short) 31));
		if( hasExtraItem)
			commands.addElement( new MenuItem( StringTable.strings[223], (short) 45));
		commands.addElement( new MenuItem( StringTable.strings[177], (short) 36));

		return commands;
	}

	/**
	 * Lays the menu rows out from y = 0 and keeps their total height in contentHeight for
	 * scrolling; it always asks for a rebuild.
	 */
	public boolean shouldRebuild()
	{
		contentHeight = menu.layoutItems( this, 0);

		return true;
	}

	public void onFrame( int elapsedTime)
	{
		// Runs the server message check on every frame, so popups appear as soon as
		// ServerRequest.messages gains entries.
		onResume();

		boolean showSoftkeys = collectCommands().size() > 0;

		// With action 0, the left soft key leads to the exit confirmation in handleEvent.
		if( showSoftkeys)
			setSoftKeys( StringTable.strings[28], (short) 0, StringTable.strings[145], (short) 66);
		else
			setLeftCommand( StringTable.strings[28]);
	}

	public void onResume()
	{
		Vector messages = ServerRequest.messages;
		// The count is taken once, so only the messages present now are turned into popups and
		// passed on to deleteMessages.
		int count = messages.size();

		// Show any messages from the server.
		if( count > 0)
		{
			// Each new popup takes the previous one as its last argument, so the messages form a
			// chain that ends with the last message's popup, the one passed to showPopup.
			PopupScreen dialog = null;

			for( int i=0; i<count; i++)
			{
				ServerMessage message = (ServerMessage)messages.elementAt( i);

				// Kind 4 uses options first, then alternatives; index 0 becomes the action
				// argument and index 1 the button label. If both are null, the message adds no
				// popup and dialog keeps its previous value.
				if( message.kind == 4)
				{
					if( message.options != null)
					{
						MessageDialog messageDialog = new MessageDialog( message.title, message.text, message.options[1], StringTable.strings[149], this, (short) 25, (short) 7, (short) 7, dialog);
						messageDialog.actionArgument = message.options[0];
						dialog = messageDialog;
					}
					else if( message.alternatives != null)
					{
						// Action 24 is the one onCommand handles by dialing.
						MessageDialog messageDialog = new MessageDialog( message.title, message.text, message.alternatives[1], StringTable.strings[149], this, (short) 24, (short) 7, (short) 7, dialog);
						messageDialog.actionArgument = message.alternatives[0];
						dialog = messageDialog;
					}
				}
				else if( message.kind == 5)
				{
					// Kind 5 offers a button with action 45, which opens the subscription screen
					// in handleEvent.
					dialog = new MessageDialog( message.title, message.text, StringTable.strings[180], StringTable.strings[149], this, (short) 45, (short) 7, (short) 7, dialog);
				}
				else if( message.kind == 2)
				{
					// Kind 2 offers action 42, which opens a URL for Settings.regionName.
					dialog = new MessageDialog( message.title, message.text, StringTable.strings[178], StringTable.strings[149], this, (short) 42, (short) 7, (short) 7, dialog);
				}
				else
				{
					// Any other kind becomes a plain MessageScreen with no action.
					dialog = new MessageScreen( message.title, message.text, dialog);
				}
			}

			Lightpilot.showPopup( dialog);
			ServerRequest.deleteMessages( count);
		}
	}

	public void paintItems( Graphics g)
	{
		super.paintItems( g);
	}

	public void handleEvent( short action, Object attached)
	{
		switch( action)
		{
			// Only one exit confirmation is shown at a time: nothing new appears if the current
			// dialog already has the strings[28] title. Otherwise the text gets a prefix,
			// strings[402] while recording or else strings[403] when startTime is positive.
			// Confirming sends action 62, and the dialog stacks on the current one.
			case 0:
			case 37:
			{
				PopupScreen current = Lightpilot.currentDialog;
				if( current == null || current.title == null || !current.title.equals( StringTable.strings[28]))
				{
					String message = StringTable.strings[326];

					// Prepend current state (if any).
					if( Settings.recording)
						message = StringTable.strings[402] + "\n\n" + message;
					else if( Settings.startTime > 0)
						message = StringTable.strings[403] + "\n\n" + message;

					Lightpilot.showPopup( new MessageDialog( StringTable.strings[28], message, StringTable.strings[141], StringTable.strings[142], this, (short) 62, (short) -1, (short) -1, current));
				}
				break;
			}
			// Opens the map screen, sets its mode to 0 and re-centres it only when it is not
			// already centred.
			case 3:
			{
				Lightpilot.showScreen( 3, false);
				MapScreen mapScreen = (MapScreen)Lightpilot.getScreen( 3);
				mapScreen.mode = 0;
				if( !mapScreen.isCentered())
					mapScreen.center();
				break;
			}
			case 22:
			{
				// Turns action 22 into key 8 through dispatchKey.
				dispatchKey( 8, false);
				break;
			}
			case 31:
			{
				SettingsScreen.openSettingsTab( display);
				break;
			}
			case 36:
			{
				Lightpilot.showAbout();
				break;
			}
			case 42:
			{
				MapUtil.openUrl( Settings.regionName);
				break;
			}
			case 44:
			{
				try
				{
					// Record 258 holds two UTF strings, prefix then platform, read in that order.
					// With no record, the text becomes "reg READERROR", since platform stays
					// empty.
					byte buffer[] = Lightpilot.readRecord( 258);

					String prefix = "READERROR";
					String platform = "";
					if( buffer != null)
					{
						ByteArrayInputStream is = new ByteArrayInputStream( buffer);
						DataInputStream dis = new DataInputStream( is);
						prefix = dis.readUTF();
						platform = dis.readUTF();
					}

					String transferDest = prefix + platform;
					String message = "reg " + transferDest;
					String number = "+440000000000";

					// The SMS body is the message with a "wse:" prefix. On success, lastBadTime is
					// stamped and the activation retry screen is shown; on failure, an alert is
					// shown. Any exception, including one from a malformed record, is only logged.
					boolean success = MapUtil.sendSms( "wse:" + message, number, 0);
					if(! success)
						Lightpilot.showAlert( StringTable.strings[3], "Failed to send SMS", Lightpilot.currentDialog);
					else
					{
						Lightpilot.lastBadTime = System.currentTimeMillis();
						ConnectionRetryScreen.show( "activation");
					}
				}
				catch( Throwable t)
				{
					Lightpilot.log( "Could not send SMS", t);
				}
				break;
			}
			case 45:
			{
				SubscriptionScreen.showWithAction( (String) null);
				break;
			}
			case 46:
			{
				RegistrationScreen.open( true, true);
				return;
			}
			case 60:
			{
				if( Lightpilot.gpsReceiver != null)
					Lightpilot.gpsReceiver.update();

				// Reschedules itself, which keeps the 5-second loop from the constructor going.
				Lightpilot.uiState.schedule( 5000L, (short) 60, this);
				break;
			}
			case 62:
			{
				try
				{
					// Swaps the display to a splash canvas; any failure is ignored, so the exit
					// scheduled below still happens.
					Lightpilot lpMidlet = Lightpilot.instance;
					lpMidlet.displayable = new SplashCanvas();
					MapUtil.onCanvasNoop2( lpMidlet.displayable, "Wisepilot");
					lpMidlet.display.setCurrent( lpMidlet.displayable);
					((Canvas)lpMidlet.displayable).repaint();
				}
				catch( Throwable t)
				{
				}

				// Action 172 runs 200 ms later, which gives the splash time to paint before the
				// app is destroyed.
				Lightpilot.uiState.schedule( 200L, (short) 172, this);
				break;
			}
			case 65:
			{
				MapUtil.showLog();
				break;
			}
			case 73:
			{
				// Retries every 10 s for as long as deviceTimer.request returns false.
				if( !Lightpilot.deviceTimer.request( (byte)-1, (byte)1))
					Lightpilot.uiState.schedule( 10000L, (short) 73, this);
				break;
			}
			case 74:
			{
				// Restores the current screen's displayable, flashes the backlight for 1 s and
				// clears lightsOn.
				Lightpilot.instance.display.setCurrent( Lightpilot.currentScreen.displayable);
				Lightpilot.instance.display.flashBacklight( 1000);
				Lightpilot.lightsOn = false;
				break;
			}
			case 76:
			{
				ProgressScreen2.show( Settings.waypoints, Settings.zoneIndex);
			}
			case 77:
			{
				Settings.waypoints = null;
				Lightpilot.saveSettings();
				break;
			}
			case 85:
			{
				MapUtil.openUrl( Lightpilot.defaultPlatform);
				break;
			}
			case 100:
			{
				ServerRequest request = ServerRequest.createActivationFallbackRequest( this);
				Lightpilot.startRequest( StringTable.strings[250], request);
				break;
			}
			case 116:
			{
				// Only reschedules itself every 60 s.
				Lightpilot.uiState.schedule( 60000L, (short) 116, this);
				break;
			}
			case 172:
			{
				Lightpilot lpMidlet = Lightpilot.instance;
				lpMidlet.destroyApp( true);
				lpMidlet.notifyDestroyed();
				break;
			}
			case 902:
			{
				try
				{
					// Receives one message and logs it, with sender and payload for text messages.
					// Failures are only logged and do not stop the steps below.
					Message smsMessage = Lightpilot.smsConnection.receive();

					if( smsMessage instanceof TextMessage)
					{
						TextMessage textMessage = (TextMessage)smsMessage;

						String text = textMessage.getPayloadText();
						Lightpilot.log( "SMS from " + textMessage.getAddress() + ":" + text, (Throwable) null);
					}
					else
						Lightpilot.log( "Weird message: " + smsMessage.toString(), (Throwable) null);
				}
				catch( Exception e)
				{
					Lightpilot.log( "SMS", e);
				}

				// Whatever the receive result, signals with a 1 s vibration and a 3 s backlight
				// flash, then starts a transfer-destination request whose results go to screen 6.
				Lightpilot.deviceTimer.request( (byte)50, (byte)0);
				Lightpilot.instance.display.vibrate( 1000);
				Lightpilot.instance.display.flashBacklight( 3000);

				ServerRequest request = ServerRequest.createTransferDestGetRequest( Lightpilot.getScreen( 6));
				Lightpilot.startRequest( StringTable.strings[250], request);

				break;
			}
			case 1102:
			{
				Lightpilot.updateCoordinates();
				break;
			}
			default:
			{
				super.handleEvent( action, attached);
				break;
			}
		}
	}

	public void onResult( ServerRequest request, int operation, Object response)
	{
		// Operation 27 yields a platform string, which is shown in an alert when present and
		// otherwise handled by onPlatformMissing. Operation 29 opens the registration popup with
		// the response, and other operations are ignored.
		if( operation == 27)
		{
			String platform = (String)response;

			if( platform != null)
				Lightpilot.showAlert( StringTable.strings[3], platform, null);
			else // platform == null
			{
				Lightpilot.onPlatformMissing();
			}
		}
		else if( operation == 29)
		{
			Lightpilot.showPopup( RegistrationScreen.create( (String)response, (PopupScreen) null));
		}
	}

	public void showMessage( ServerRequest request, int operation, int code, Object attached)
	{
		// For operation 29, every code except 60 shows an error whose command is action 62, the
		// splash-and-exit step in handleEvent. Code 60 and all other operations go to the base
		// class.
		if( operation == 29 && code != 60)
		{
			String message = MapUtil.getMessage( code);
			MessageScreen msg = new MessageScreen( StringTable.strings[3], message, StringTable.strings[143], (short) 62, null, null);
			msg.enabled = false;
			Lightpilot.showPopup( msg);
		}
		else
			super.showMessage( request, operation, code, attached);
	}

	public boolean handleKey( int keycode, boolean b)
	{
		// Track the key sequence in pinCode.
		if( keycode == pinCode.charAt( pinIndex))
		{
			pinIndex++;
			if( pinIndex == pinCode.length())
			{
				pinIndex = 0;

				Lightpilot.getScreen( 30).handleEvent( (short) 57, null);
				return false;
			}
		}
		else
			pinIndex = 0;

		// Key 2 is consumed here and never reaches the base handler.
		switch( keycode)
		{
			case 2:
				return true;
		}
		return super.handleKey( keycode, b);
	}

	// Dials the given number on a separate thread after a short delay.
	public void onCommand( short action, final String text)
	{
		if( action == 24)
		{
			new Thread()
			{
				public void run()
				{
					try { Thread.sleep( 300); } catch( Exception e) { }

					MapUtil.dialNumber( text);
				}
			}.start();
		}
	}
}
