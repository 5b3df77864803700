/*
 * Drives registration and connection checks on the single screen held in slot 14. The static entry
 * points configure that screen and then send a command to it. handleCommand builds server requests
 * to register a key, check the connection or open a test account, and shows them in a form.
 * Replies arrive through onEventWithCode for failure codes and through onEvent for results. On a
 * check that cannot connect, changeProtocol steps through the protocol and alternate-mode
 * combinations and retries; a successful check stores the combination that worked. The mode field
 * chooses what follows a successful registration reply.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.CommandServer;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.TextButton;

public class RegisterScreen extends BaseScreen
{
	/**
	 * A shared count used in the text of messages 204, 400 and 478. Command 79 offers the extra
	 * button only while it is above zero and the user code is not valid.
	 */
	public static int attempts;

	private RichText infoText;
	public String title;
	public String message;
	/**
	 * 0 comes from the install frame, 1 from a key sent with a message, 2 from a key sent without
	 * one, and 3 from a test account. onEvent and onEventWithCode branch on it.
	 */
	public int mode;
	/**
	 * Working copies of Settings.altComMode and Settings.protocol that are tried during the
	 * connection check. They are written back to Settings only when callback 20 succeeds.
	 */
	private boolean altMode;
	private int protocol;
	private ChoiceBox keyField;
	private TextButton primaryButton;
	private TextButton secondaryButton;
	private int infoY;


	public static void showInstallFrame(boolean confirm, boolean setScreen)
	{
		Lightpilot.log("showInstallFrame "+confirm+" "+setScreen);
		RegisterScreen register = (RegisterScreen) Lightpilot.getScreen(14);
		register.mode = 0;
		register.altMode = Settings.altComMode;
		register.protocol = Settings.protocol;
		register.title = TextTable.texts[476];
		register.message = TextTable.texts[472] + "\n\n" + TextTable.texts[473] + "...";
		register.canGoBack = confirm;
		register.commands = new MenuCommand[3];
		// The install frame shows only its text while the scheduled check runs.
		register.keyField.visible = false;
		register.primaryButton.visible = false;
		register.secondaryButton.visible = false;
		register.layoutContent();
		register.updateSoftkeys();
		Lightpilot.switchScreen(14, setScreen);
		// Command 57 runs the connection check again after 1500 ms, through the controller.
		Lightpilot.controller.schedule(1500L, (short) 57, register);
		// Command 99 has no case here, so it goes to the base class handler.
		register.handleCommand((short) 99, null);
	}


	public static TitledPanel createDialog(String closeAction, TitledPanel next)
	{
		MessageDialog message = new MessageDialog(TextTable.texts[38], closeAction, TextTable.texts[609], TextTable.texts[30], Lightpilot.getScreen(14), (short) 47, (short) 37, (short) 37, next);
		message.makeModal();
		// Neither dismissable nor back-closable, so it is left only through its button commands,
		// 47 or 37.
		message.dismissable = false;
		// This window can not be closed
		message.canGoBack = false;
		return message;
	}


	public static void sendRegistrationKey(String text, String message)
	{
		Lightpilot.log("sendRegistrationKey "+text+" "+message);
		RegisterScreen register = (RegisterScreen) Lightpilot.getScreen(14);
		// With no message the screen is popped after success (mode 2); with a message, onEvent
		// shows it as a help screen (mode 1).
		register.mode = message == null ? 2 : 1;
		register.title = null;
		register.message = message;
		register.altMode = Settings.altComMode;
		register.protocol = Settings.protocol;
		register.keyField.setText(text);
		register.handleCommand((short) 15, null);
	}


	public static void startTestAccount()
	{
		RegisterScreen register = (RegisterScreen) Lightpilot.getScreen(14);
		register.mode = 3;
		register.caption = TextTable.texts[203];
		register.altMode = Settings.altComMode;
		register.protocol = Settings.protocol;
		// Command 101 runs the check and shows its form. In mode 3, success on callback 20 shows a
		// notice instead of going on to command 59.
		register.handleCommand((short) 101, null);
	}


	public RegisterScreen(GameView owner)
	{
		super(owner, 6, 14);
		// Stays 0 until setButtons switches it to 2.
		clearFlags = 0;
		keyField = ChoiceBox.create(this,"", false, ChoiceBox.STYLE_DECIMAL);
		keyField.visible = false;
		// hint text shows an example registration code
		String hint = TextTable.texts[16];
		keyField.hint = hint + " 57742-49543-NxGjU-BrghE";
		addWidget(keyField);
		primaryButton = new TextButton(this,"",(short)0);
		addWidget(primaryButton);
		secondaryButton = new TextButton(this,"",(short)0);
		addWidget(secondaryButton);
		setSoftkeys(TextTable.texts[30],(short)0, null, (short)-1);
	}

	private void setButtons(String primaryTitle, short primaryCommand, String secondaryTitle, short secondaryCommand)
	{
		if (primaryTitle!=null)
		{
			primaryButton.setCommand(primaryCommand);
			primaryButton.setText(primaryTitle);
		}
		// The primary button is hidden when it has no title; the secondary button is always shown
		// after this call.
		primaryButton.visible = (primaryTitle!=null);
		secondaryButton.setCommand(secondaryCommand);
		secondaryButton.setText(secondaryTitle);
		secondaryButton.visible = true;
		clearFlags = 2;
		layoutContent();
	}


	public boolean layoutContent()
	{
		int width = getContentWidth();
		int top = contentTop + 10;
		int buttonX = 0;
		// Every layout resets the scroll to the top.
		scrollY = 0;

		// Rebuilt on each layout from the current title and message, so it wraps to the current
		// width.
		if (message != null)
			buildInfoText();

		if (infoText!=null)
		{
			top += infoText.getHeight2();
			top += 10;
		}
		if (keyField.visible)
		{
			keyField.setBounds(10, top, width-20, WidgetPanel.screenWidth);
			top += WidgetPanel.screenWidth + WidgetPanel.bodyStyle.padding + 10;
		}

		// The buttons stack upward from just above the bottom bar. Each visible button refits the
		// width, starting from a third of the content width. With screenHeight 320, bar 40 and
		// lineHeight 20, buttonY drops 275 → 250 → 225, so primary is at 225, secondary at 250,
		// and contentHeight ends at 280.
		int buttonWidth = width / 3;
		int buttonY = screenHeight - bottomBarHeight - 5;
		if (secondaryButton.visible)
		{
			buttonY -= (WidgetPanel.lineHeight + 5);
			buttonWidth = secondaryButton.fitWidth(buttonWidth);
		}
		if (primaryButton.visible)
		{
			buttonY -= (WidgetPanel.lineHeight + 5);
			buttonWidth = primaryButton.fitWidth(buttonWidth);
		}
		// On short screens the buttons are pushed below the text and key field instead of
		// overlapping them.
		if (buttonY < top)
			buttonY = top;
		// Both buttons share the last fitted width and the same centred x.
		buttonX = (width - buttonWidth)/2;

		if (primaryButton.visible)
		{
			primaryButton.setBounds(buttonX,buttonY,buttonWidth,WidgetPanel.lineHeight);
			buttonY += (WidgetPanel.lineHeight + 5);
		}
		if (secondaryButton.visible)
		{
			secondaryButton.setBounds(buttonX,buttonY,buttonWidth,WidgetPanel.lineHeight);
			buttonY += (WidgetPanel.lineHeight + 5);
		}
		if (primaryButton.visible || secondaryButton.visible)
			buttonY += 5;

		contentHeight = buttonY;
		scrollable = contentHeight > screenHeight - bottomBarHeight;

		return true;
	}


	public void paintContent(Graphics g)
	{
		super.paintContent(g);
		g.setColor(Colors.palette[3]);
		if (infoText != null)
			infoText.paint(g, 10, contentTop + 10 - scrollY);
	}


	private void buildInfoText()
	{
		int width = getContentWidth();
		infoText = new RichText(WidgetPanel.scrollStyle, width - 20);
		if (title!=null)
		{
			infoText.append(title, WidgetPanel.buttonStyle);
			infoText.addGap(10);
		}
		infoText.append(message, WidgetPanel.scrollStyle);
	}


	public boolean handleAction(int key, boolean repeated)
	{
		switch(key)
		{
		case 1:
		case 6:
		case 268435203:
		case 268435204:
		case 268435205:
			return super.handleAction(key, repeated);
		// Key 8 runs the first command if there is one. Any key not listed above is consumed,
		// because the method returns true.
		case 8:
			if (commands != null && commands[0] != null)
				handleCommand(commands[0].commandId, null);
			break;
		}

		return true;
	}


	public void handleCommand(short command, Object data)
	{
		switch(command)
		{
		case 0:
			if (closeOverlay())
				return;
			// When back is not allowed, closing is forwarded to screen 0 as command 37.
			if (canGoBack)
				Lightpilot.popHistory();
			else
				handleCommand((short) 37, data);
			break;
		case 6:
			SubscriptionScreen.open((String) null);

		default:
			super.handleCommand(command, data);
			break;
		case 15:
			{
				// The key is cleaned first and must then be exactly 20 characters. Otherwise the
				// same message is shown as when no request can be built.
				String keyText = DrawUtil.cleanKey(keyField.getText());
				if (keyText.length()==20)
				{
					try
					{
						ServerRequest request = ServerRequest.createRegisterRequest(keyText, this, false);
						if (request==null)
							Lightpilot.showMessage(TextTable.texts[471], TextTable.texts[363], null);
						else
							Lightpilot.showFormDefault(TextTable.texts[270], request);
					}
					catch (Exception ex)
					{
						Lightpilot.logError("loader", ex);
					}
				}
				else
				{
					Lightpilot.showMessage(TextTable.texts[471],TextTable.texts[363], null);
				}
			}
			break;
		case 57:
		case 101:
			{
				// Command 57 only builds the request, whose reply comes back through the
				// callbacks; command 101 also shows it in a form.
				Lightpilot.log("Test " + (protocol==1 ? "sock" : "http") + (altMode ? " alt" : ""));
				ServerRequest request = ServerRequest.createComCheckRequest(this, protocol, altMode);
				if (command==101)
				{
					Lightpilot.showFormDefault(TextTable.texts[270], request);
				}
			}
			break;
		case 58:
			{
				String attemptNum = Integer.toString(attempts);
				String s = DrawUtil.formatMessage(204, attemptNum);
				String dialogText = DrawUtil.formatMessage(400, attemptNum);
				MessageDialog dialog = new MessageDialog(s, dialogText, TextTable.texts[159], TextTable.texts[160], this, (short) 59, (short) -1, (short) -1, null);
				Lightpilot.setScreen(dialog);
			}
			break;
		case 59:
			{
				// accountMode is set before the test account request is made.
				Settings.accountMode = 1;
				ServerRequest request = ServerRequest.createTestAccountRequest(this);
				Lightpilot.showFormDefault(TextTable.texts[270], request);
			}
			break;
		case 62:
			Lightpilot.getScreen(0).handleCommand((short) 62, null);
			break;
		case 22:
			sendKey(8, false);
			break;
		case 37:
			Lightpilot.getScreen(0).handleCommand((short) 37, null);
			break;
		case 47:
			Settings.popupAccepted = true;
			Lightpilot.saveSettings();
			break;
		case 79:
			title = TextTable.texts[476];
			{
				message = DrawUtil.formatMessage(477, TextTable.texts[174]);
				keyField.visible = true;
				// Only the send-key button is shown when the user code is valid or no attempts
				// remain. Otherwise a primary button opens the command 58 dialog, and the count is
				// added to the message.
				if (ServerRequest.isUserCodeValid() || attempts<=0)
				{
					setButtons(null, (short) 0, TextTable.texts[174], (short) 15);
				}
				else
				{
					String attemptsTemplate = DrawUtil.formatMessage(204, Integer.toString(attempts));
					setButtons(attemptsTemplate, (short) 58, TextTable.texts[174], (short) 15);
					message += "\n\n" + DrawUtil.formatMessage2(478, Integer.toString(attempts), attemptsTemplate);
				}
				updateSoftkeys();
				// Populate the keyfield with name of the device from jar file if available
				keyField.setText((Lightpilot.defaultTitle!=null) ? Lightpilot.defaultTitle.replace('-',' ') : "");
			}
			layoutContent();
			invalidate(false);
			break;
		}
	}


	public void onEventWithCode(ServerRequest request, int callback, int code, Object data)
	{
		// Callback 20 is the connection check; codes 1000 and 1002 are handled as a failure to
		// connect.
		if (callback == 20)
		{
			// cannot connect - revert automatically to other settings
			if (code==1000 || code==1002)
			{
				// if when switching to alternative way of communicating it works then continue as normal
				if (changeProtocol())
				{
					handleCommand((short) 57, null);
					return;
				}
				else if (mode!=3)
				{
					message = DrawUtil.errorMessage(1001);
					title = null;
					commands = new MenuCommand[3];
					// Every combination has failed, so a single visible retry button running
					// command 101 is offered. Mode 3 skips this and gets the generic error below.
					setButtons(null, (short) 0, TextTable.texts[212], (short) 101);
					layoutContent();
					updateSoftkeys();
					Lightpilot.closeCurrentForm();
					return;
				}
			}
		}
		if (code==70)
		{
			Lightpilot.setScreen(new MessageScreen(caption, (String) data, null));
			return;
		}
		if (code==74)
		{
			DrawUtil.openLink((String) data);
			Lightpilot app = Lightpilot.instance;
			// After the link is opened, the application shuts itself down.
			app.destroyApp(true);
			app.notifyDestroyed();
			return;
		}
		if (code==1003)
		{
			Lightpilot.closeCurrentForm();
		}
		else if (code==60)
		{
			// stored registration key
			byte[] key = Lightpilot.loadRecord(257);
			// A key counts as present unless the record is missing or holds the single zero byte
			// written below as the cleared marker.
			boolean changed = (key!=null) && !(key.length==1 && key[0]==0);
			Lightpilot.log("Clear key data");
			try
			{
				// Each record is overwritten with one zero byte rather than deleted, and the
				// favourites screen is reset.
				byte[] clear = new byte[] { 0 };
				Lightpilot.saveRecord(257, clear, true);
				Lightpilot.saveRecord(1, clear, true);
				Lightpilot.saveRecord(258, clear, true);
				Lightpilot.saveRecord(8, clear, true);
				Lightpilot.saveRecord(3, clear, true);
				((FavouritesScreen) Lightpilot.getScreen(2)).reset();
			}
			catch (Exception ex)
			{
			}
			// If a key had been stored, the install frame is shown again; otherwise the error text
			// is shown.
			if (changed)
				showInstallFrame(false, true);
			else
				Lightpilot.setScreen(new MessageScreen(caption, DrawUtil.errorMessage(code), null));
		}
		else
			Lightpilot.setScreen(new MessageScreen(caption, DrawUtil.errorMessage(code), null));
	}


	/**
	 * @return false if both protocol and com mode already differ from the settings
	 */
	private boolean changeProtocol()
	{
		// Each call moves to the next combination, starting from Settings (protocol 0, alt off):
		// first protocol 1 with alt off, then protocol 0 with alt on, then protocol 1 with alt on.
		// The fourth call finds both values different, resets them to Settings and returns false,
		// which ends the retries.
		boolean changed = false;
		if (Settings.protocol==protocol && Settings.altComMode==altMode)
		{
			// swap protocol
			protocol = (protocol==0 ? 1 : 0);
			changed = true;
		}
		else if (Settings.protocol!=protocol && Settings.altComMode==altMode)
		{
			// restore same protocol swap alt mode
			protocol = Settings.protocol;
			altMode = !altMode;
			changed = true;
		}
		else if (Settings.protocol==protocol && Settings.altComMode!=altMode)
		{
			// swap protocol but retain com mode
			protocol = (protocol==0 ? 1 : 0);
			changed = true;
		}
		if (!changed)
		{
			// back to start
			protocol = Settings.protocol;
			altMode = Settings.altComMode;
		}
		return changed;
	}


	public void onEvent(ServerRequest request, int callback, Object data)
	{
		switch (callback)
		{
		case 12:
			{
				// The reply is a fixed array: index 0 is a display flag, 2 is message text, 4–7
				// are two title/text pairs and 8 is the third popup text.
				Object[] elements = (Object[]) data;
				boolean display = ((Byte) elements[0]).byteValue() == 1;
				String messageText = (String) elements[2];
				String firstTitle = (String) elements[4];
				String firstText = (String) elements[5];
				String secondTitle = (String) elements[6];
				String secondText = (String) elements[7];
				String textThirdPopup = (String) elements[8];

				Lightpilot.forwardClick(0, 1);

				// The third popup is kept only for the install-frame mode.
				if (mode!=0)
					textThirdPopup = null;

				// The chain is built from last to first. The screen shown first is the third
				// popup, then the message dialog, then the first text, then the second text.
				TitledPanel next = null;

				if (secondText != null)
					next = new MessageScreen(secondTitle, secondText, null);
				if (firstText != null)
					next = new MessageScreen(firstTitle, firstText, next);
				if (messageText != null)
				{
					next = new MessageDialog(
						TextTable.texts[377],
						DrawUtil.formatMessage(378, "+447700900123")+"\n\n"+TextTable.texts[376],
						TextTable.texts[161], TextTable.texts[167], Lightpilot.getScreen(0), (short) 44, (short) -1, (short) -1, next);
					Lightpilot.errorCount = 1;
				}
				if (textThirdPopup!=null)
				{
					next = createDialog(textThirdPopup, next);
				}

				Lightpilot.log("deliverData REGISTER mode="+mode);

				switch(mode)
				{
				case 0:
				case 2:
					// After the first pop, if slot 14 is still on top it is popped too and pending
					// commands are resent.
					Lightpilot.popHistory();
					if (Lightpilot.getViewType()==14)
					{
						Lightpilot.popHistory();
						CommandServer.resendPending();
					}
					break;
				case 1:
					// Mode 1 puts the caller's message in front of the rest of the chain.
					MessageScreen helpScreen = new MessageScreen(TextTable.texts[5], message, next);
					next = helpScreen;
					break;
				}
				if (next!=null)
					Lightpilot.setScreen(next);
				else
					Lightpilot.closeCurrentForm();

				// A separate message request is made only when the reply carried no message text.
				if (messageText==null)
					ServerRequest.createMessageRequest();
				((FavouritesScreen) Lightpilot.getScreen(2)).getOrCreateRequest(true, true);
			}
			break;
		case 20:
			// The combination that worked is stored, and settings are saved only if it differs.
			if (altMode != Settings.altComMode || protocol != Settings.protocol)
			{
				Settings.altComMode = altMode;
				Settings.protocol = protocol;
				Lightpilot.saveSettings();
			}
			// A plain check in test mode only shows a notice; any other mode goes on to the test
			// account request through command 59.
			if (mode==3)
			{
				Lightpilot.showMessage(TextTable.texts[203], TextTable.texts[391], null);
			}
			else
				handleCommand((short) 59, null);

			break;
		case 21:
			// The data is a registration key, which is sent as a new register request.
			String key = (String) data;
			try
			{
				ServerRequest request2 = ServerRequest.createRegisterRequest(key, this, false);
				Lightpilot.showFormDefault(TextTable.texts[270], request2);
			}
			catch (IOException ex)
			{
				Lightpilot.logError("Failed to register test account", ex);
			}
			break;
		}
	}

}
