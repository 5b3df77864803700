package se.pridatra.lp.gui;

import java.io.IOException;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Session;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.TextAreaWidget;

public class RegistrationFrame extends TitledScreen
{
	private TextAreaWidget textArea = null;

	public String title = null;
	public String message = null;
	public int mode = 0;

	private boolean altRoute = false;
	private int connType = 0;
	private ChoiceWidget primaryButton = null;
	private ChoiceWidget secondaryButton = null;
	private ChoiceWidget keyField = null;
	private Button infoLabel = null;
	private Button statusLabel = null;
	private int contentHeight = 0;

	public static int failCount = 0;

	public static void showInstallFrame(boolean keepMenu, boolean animate) {
		Lightpilot.log(new StringBuffer().append("showInstallFrame ").append(keepMenu).append(" ").append(animate).toString());

		// Screen 14 is one shared instance. Every entry point resets mode and the connection pair
		// to test, so state from an earlier run does not carry over.
		RegistrationFrame frame = (RegistrationFrame)Lightpilot.getScreen(14);
		frame.mode = 0;
		// The tested pair starts from the saved settings; rotateConnection compares against these
		// to step through alternatives.
		frame.altRoute = Settings.useAltRoute;
		frame.connType = Settings.connectionType;
		frame.title = Strings.text[464];
		frame.message = new StringBuffer().append(Strings.text[460]).append("\n\n").append(Strings.text[461]).append("...").toString();
		frame.keepMenu = keepMenu;
		frame.menuCommands = new MenuCommand[3];

		frame.primaryButton.visible = false;
		frame.secondaryButton.visible = false;
		frame.keyField.visible = false;
		frame.infoLabel.visible = false;
		frame.statusLabel.visible = false;

		frame.layout();
		frame.refresh();

		Lightpilot.showScreen(14, animate);

		// schedule an automatic connection test
		Lightpilot.timer.schedule(1500L, (short)57, frame);

		// There is no case for 99 here, so it goes to TitledScreen's handling.
		frame.handleCommand((short)99, null);
	}

	/**
	 * OK sends 47 to screen 14 and the other choices send 37. DialogFrame routes back and alt for
	 * an okCommand of 47 straight to screen 0. With canGoBack false, the back key does nothing.
	 */
	public static BaseFrame createDialog(String text, BaseFrame nextFrame) {
		DialogFrame frame = new DialogFrame(Strings.text[38], text,
				Strings.text[596],
				Strings.text[30], Lightpilot.getScreen(14), (short)47,
				(short)37,
				(short)37,
				nextFrame);
		frame.prepare();
		frame.canGoBack = false;
		frame.keepMenu = false;

		return frame;
	}

	public static void sendRegistrationKey(String name, String key) {
		Lightpilot.log(new StringBuffer().append("sendRegistrationKey ").append(name).append(" ").append(key).toString());

		RegistrationFrame frame = (RegistrationFrame)Lightpilot.getScreen(14);
		// A null key gives mode 2. Otherwise message keeps the key, so the mode 1 success alert in
		// onData can show it.
		frame.mode = key == null ? 2
				: 1;
		frame.title = null;
		frame.message = key;
		frame.altRoute = Settings.useAltRoute;
		frame.connType = Settings.connectionType;
		// Command 15 reads the key field, so name is the value that gets normalized and sent.
		frame.keyField.setText(name);

		frame.handleCommand((short)15, null);
	}

	public static void startTest() {
		RegistrationFrame frame = (RegistrationFrame)Lightpilot.getScreen(14);
		frame.mode = 3;
		frame.caption = Strings.text[193];
		frame.altRoute = Settings.useAltRoute;
		frame.connType = Settings.connectionType;
		frame.handleCommand((short)101, null);
	}

	public RegistrationFrame(Display d) {
		super(d, 6, 14);
		scrollMode = 0;

		keyField = ChoiceWidget.create(this, "", false, ChoiceWidget.TYPE_KEY);
		keyField.visible = false;
		// The hint shows the expected four groups of five; command 15 accepts only 20 characters
		// after normalizing.
		keyField.hint = new StringBuffer().append(Strings.text[16]).append(" 57742-49543-NxGjU-BrghE").toString();

		textArea = new TextAreaWidget(this);
		textArea.visible = true;

		add(textArea);
		add(keyField);

		primaryButton = new ChoiceWidget(this, Strings.text[0], true);
		primaryButton.visible = false;
		add(primaryButton);

		secondaryButton = new ChoiceWidget(this, Strings.text[54], true);
		secondaryButton.visible = false;
		add(secondaryButton);

		infoLabel = new Button(this, "", (short)0);
		add(infoLabel);

		statusLabel = new Button(this, "", (short)0);
		add(statusLabel);

		setSoftKeys(Strings.text[30], (short)0, null, (short)-1);
	}

	/**
	 * With a null infoCaption the info label is only hidden and keeps its previous command and
	 * label. The status label is always shown.
	 */
	private void setButtons(String infoCaption, short infoCmd, String statusCaption, short statusCmd) {
		if (infoCaption != null) {
			infoLabel.setCommand(infoCmd);
			infoLabel.setLabel(infoCaption);
		}

		infoLabel.visible = infoCaption != null;

		statusLabel.setCommand(statusCmd);
		statusLabel.setLabel(statusCaption);
		statusLabel.visible = true;

		scrollMode = 2;
		layout();
	}

	public boolean layout() {
		int w = frameWidth();
		int buttonH = ScreenUtils.fieldHeight;
		int padding = 4;
		int buttonW = Math.max(infoLabel.visible ? ScreenUtils.boldFont.stringWidth(infoLabel.label) : 0, statusLabel.visible ? ScreenUtils.boldFont.stringWidth(statusLabel.label) : 0) + 8;
		buttonW = Math.max(w / 3, buttonW);
		int x = (w - buttonW) / 2;

		// Layout works upward from the bottom margin. Labels come first, then the secondary and
		// primary buttons, each adding its height, padding and one bold line to bottomSpace.
		int y = height - bottomMargin;

		// reserve room for the labels at the bottom
		if (infoLabel.visible || statusLabel.visible) {
			// With labelHeight 20, one label lifts y by 32 and two labels lift it by 56.
			y -= ScreenUtils.labelHeight + 8 + padding;

			if (infoLabel.visible && statusLabel.visible)
				y -= ScreenUtils.labelHeight + padding;
		}

		int bottomSpace = height - bottomMargin - y + 2; // height of controls at the bottom

		if (infoLabel.visible) {
			infoLabel.setBounds(x, y, buttonW, ScreenUtils.labelHeight);
			y += ScreenUtils.labelHeight + padding;
		}

		if (statusLabel.visible)
			statusLabel.setBounds(x, y, buttonW, ScreenUtils.labelHeight);

		// Without labels nothing is reserved, not even the 2-pixel gap.
		if (!infoLabel.visible && !statusLabel.visible)
			bottomSpace = 0;

		if (secondaryButton.visible) {
			bottomSpace += buttonH + padding;
			secondaryButton.setBounds(8, height - bottomSpace, w - 16, buttonH);
			bottomSpace += ScreenUtils.boldFont.height;
		}

		if (primaryButton.visible) {
			bottomSpace += buttonH + padding;
			primaryButton.setBounds(8, height - bottomSpace, w - 16, buttonH);
			bottomSpace += ScreenUtils.boldFont.height;
		}

		if (keyField.visible) {
			bottomSpace += buttonH + padding;

			// Wide enough for a full key in wide digits and letters, capped at the frame width
			// minus 8.
			buttonW = Math.min(w - 8,
					ScreenUtils.boldFont.stringWidth("00000-00000-MMMMM-MMMMM") + 8);
			x = (w - buttonW) / 2;

			// place in the middle
			keyField.setBounds(x, height / 2, buttonW, buttonH);
		}

		if (message != null) {
			// fit textArea in remaining space
			int textH = keyField.visible ? Math.min(height - bottomMargin - topMargin
					- bottomSpace - 2 - (buttonH + padding), height / 2 - topMargin + 1) : height - bottomMargin - topMargin - bottomSpace
					- 2 - (buttonH + padding);

			textArea.setBounds(0, topMargin + 1, w, textH);
			updateText(true);
		}

		return true;
	}

	private void updateText(boolean fixupScroll) {
		TextBlock block = new TextBlock(ScreenUtils.textFont, frameWidth()
				- 8 - ScreenUtils.scrollbarWidth);

		if (title != null) {
			block.append(title, ScreenUtils.boldFont);
			// One text-line gap separates the bold title from the message.
			block.addSpace(ScreenUtils.textFont.height);
		}

		block.append(message, ScreenUtils.textFont);

		textArea.setText(block, fixupScroll);
	}

	public boolean handleKey(int code, boolean repeated) {
		switch (code) {
		case 1:
		case 6:
		case 268435203:
		case 268435204:
		case 268435205:
			return super.handleKey(code, repeated);

		// Key 8 runs the first menu command. Every key not listed here is consumed by returning
		// true.
		case 8:
			if (menuCommands != null)
				handleCommand(menuCommands[0].command, null);

			break;
		}

		return true;
	}

	public void handleCommand(short cmd, Object payload) {
		switch (cmd) {
		case 0:
			if (keepMenu)
				Lightpilot.closeScreen();
			else
				handleCommand((short)37, payload);

			break;

		case 6:
			SubscriptionView.open((String)null);
			// falls through to the default handling

		default:
			// Default sits between cases. Java still matches the cases below first, so only
			// unlisted commands and 6 reach it.
			super.handleCommand(cmd, payload);
			break;

		case 15:
			{
				String entered = TextUtil.normalizeKey(keyField.getText());

				// A wrong length and a null request show the same alert; an exception is only
				// logged.
				if (entered.length() == 20) {
					try {
						Request req = Request.register(entered, this, false);

						if (req != null)
							Lightpilot.showProgress(Strings.text[260], req);
						else
							Lightpilot.showAlert(Strings.text[459],
									Strings.text[353], null);
					} catch (Exception e) {
						Lightpilot.logError("loader", e);
					}
				} else
					Lightpilot.showAlert(Strings.text[459],
							Strings.text[353], null);
			}

			break;

		case 22:
			scroll(8, false);
			break;

		case 37:
			Lightpilot.getScreen(0).handleCommand((short)37, null);
			break;

		case 47:
			Settings.subscribe = true;
			Lightpilot.saveSettings();

			break;

		case 57:
		case 101:
			{
				Lightpilot.log(new StringBuffer().append("Test ").append(
						connType == 1 ? "sock" : "http").append(
						altRoute ? " alt" : "").toString());

				Request req = Request.testConnection(this, connType, altRoute);

				// 101 shows progress. 57 comes from the timer and from rotation retries and runs
				// without a progress screen. The result arrives in onConnectResult or onData type
				// 20.
				if (cmd == 101) {
					Lightpilot.showProgress(Strings.text[260], req);
				}
			}

			break;

		case 58:
			{
				String yesText = TextUtil.format(194, Integer.toString(failCount));
				String noText = TextUtil.format(390, Integer.toString(failCount));

				// Yes sends 59 to start verification; No sends nothing.
				Lightpilot.show(new DialogFrame(yesText, noText, Strings.text[149], Strings.text[150], this, (short)59,
						(short)-1, (short)-1, null));
			}

			break;

		case 59:
			{
				Settings.verifyMode = 1;

				Request req = Request.verify(this);
				Lightpilot.showProgress(Strings.text[260], req);
			}

			break;

		case 62:
			Lightpilot.getScreen(0).handleCommand((short)62, null);
			break;

		case 79:
			title = Strings.text[464];
			message = TextUtil.format(465, Strings.text[164]);
			keyField.visible = true;

			// After failures, except in a Wi-Fi install, an extra button (command 58) offers
			// verification.
			if (!Request.isWifiInstall() && failCount > 0)
			{
				String okButtonText = TextUtil.format(194, Integer.toString(failCount));

				setButtons(okButtonText, (short)58, Strings.text[164],
						(short)15);
				message += "\n\n" + TextUtil.formatPair(466, Integer.toString(failCount), okButtonText);
			}
			else
				setButtons(null, (short)0, Strings.text[164], (short)15);

			if (textArea.hasFocus)
				refresh();
			else
				focusWidget(1);

			// The saved key is shown with spaces in place of dashes.
			keyField.setText(Lightpilot.savedKey != null ? Lightpilot.savedKey
					.replace('-', ' ') : "");

			layout();

			setBusy(false);
			break;
		}
	}

	public void onConnectResult(Request r, int what, int err, Object extra) {
		// A failed test (what 20 with error 1000 or 1002) first retries with the next connection
		// pair through the silent command 57.
		if (what == 20 && (err == 1000 || err == 1002)) {

			if (rotateConnection()) {
				handleCommand((short)57, null);
				return;
			}

			// Once all pairs are tried, a frame outside test mode shows error 1001 with a retry
			// button (101). In test mode it falls through to the generic alert.
			if (mode != 3) {
				title = null;
				message = TextUtil.errorMessage(1001);
				menuCommands = new MenuCommand[3];
				setButtons(null, (short)0, Strings.text[202], (short)101);
				layout();
				refresh();

				Lightpilot.showCurrentScreen();

				return;
			}
		}

		if (err == 70) {
			Lightpilot.show(new AlertScreen(caption, (String) extra, null));
			return;
		} else if (err == 74) {
			TextUtil.launchUrl((String) extra);
			Lightpilot midlet = Lightpilot.instance;
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}

		if (err == 1003) {
			Lightpilot.showCurrentScreen();
		} else if (err == 60) {
			// A record holding only one zero byte counts as cleared, so keyExists is true only for
			// other data.
			byte[] key = Lightpilot.readRecord(257);
			boolean keyExists = key != null
					&& (key.length != 1 || key[0] != 0);

			Lightpilot.log("Clear key data");

			try {
				// Each listed record is overwritten with that single zero byte; failures here are
				// ignored.
				key = new byte[] { 0 };
				Lightpilot.writeRecord(257, key, true);
				Lightpilot.writeRecord(1, key, true);
				Lightpilot.writeRecord(258, key, true);
				Lightpilot.writeRecord(8, key, true);
				Lightpilot.writeRecord(3, key, true);

				((FavouritesScreen) Lightpilot.getScreen(2)).reloadFavourites();
			} catch (Exception e) {
			} // ignore

			// Only a device that had a key goes back to the install flow; otherwise the error is
			// shown.
			if (keyExists)
				showInstallFrame(false, true);
			else
				Lightpilot.show(new AlertScreen(caption, TextUtil.errorMessage(err), null));
		} else {
			Lightpilot.show(new AlertScreen(caption, TextUtil.errorMessage(err), null));
		}
	}

	/** Cycle through the available connection types and attempt to automatically find it correct 
	 * for this device. */
	private boolean rotateConnection() {
		// Steps through four pairs starting from the saved (type, alt): flip type, then restore
		// type and flip alt, then flip type again, then restore both and return false. From (0,
		// false) it tries (1, false), (0, true) and (1, true).
		if (Settings.connectionType == connType && Settings.useAltRoute == altRoute) {
			connType = connType == 0 ? 1 : 0;
		} else if (Settings.connectionType != connType && Settings.useAltRoute == altRoute) {
			connType = Settings.connectionType;
			altRoute = !altRoute;
		} else if (Settings.connectionType == connType && Settings.useAltRoute != altRoute) {
			connType = connType == 0 ? 1 : 0;
		} else {
			connType = Settings.connectionType;
			altRoute = Settings.useAltRoute;

			return false;
		}

		return true;
	}

	public void onData(Request req, int type, Object payload) {
		switch (type) {
		case 12:
			{
				Object[] tokens = (Object[])payload;
				int dataComplete = ((Byte) tokens[0]).byteValue() == 1 ? 1 : 0;

				String regMsg = (String) tokens[2];
				String regErrTitle = (String) tokens[4];
				String regErrMsg = (String) tokens[5];
				String infoTitle = (String) tokens[6];
				String infoMsg = (String) tokens[7];
				String regRouteMsg = (String) tokens[8];

				Lightpilot.setIndicator(0, 1);

				// Only the install flow (mode 0) shows the route dialog.
				if (mode != 0)
					regRouteMsg = null;

				// The chain is built from the last frame backward. The route dialog, if any, shows
				// first, then the registration dialog, the error alert and the info alert.
				BaseFrame nextFrame = null;

				if (infoMsg != null)
					nextFrame = new AlertScreen(infoTitle, infoMsg,
							null);

				if (regErrMsg != null) {
					nextFrame = new AlertScreen(regErrTitle,
							regErrMsg, nextFrame);
				}

				if (regMsg != null) {
					nextFrame = new DialogFrame(Strings.text[367],
							new StringBuffer().append(TextUtil.format(368, "+15555550100")).append("\n\n").append(Strings.text[366]).toString(),
							Strings.text[151], Strings.text[157], Lightpilot.getScreen(0),
							(short)44, (short)-1, (short)-1, nextFrame);
					Lightpilot.dialogMode = 1;
				}

				if (regRouteMsg != null)
					nextFrame = createDialog(regRouteMsg, nextFrame);

				Lightpilot.log(new StringBuffer().append("deliverData REGISTER mode=").append(mode).toString());

				// Install mode closes this screen, and closes again if screen 14 is still on top,
				// before the session starts. Mode 1 puts a success alert with the key in front of
				// the chain.
				if (mode == 0) {
					Lightpilot.closeScreen();

					if (Lightpilot.currentScreenId() == 14) {
						Lightpilot.closeScreen();
						Session.start();
					}
				} else if (mode == 1)
					nextFrame = new AlertScreen(Strings.text[5], message, nextFrame);

				if (nextFrame != null)
					Lightpilot.show(nextFrame);
				else
					Lightpilot.showCurrentScreen();

				// Registration is finished here only when no regMsg dialog was built.
				if (regMsg == null)
					Request.finishRegistration();

				((FavouritesScreen)Lightpilot.getScreen(2)).openConnection(true, true);
			}

			break;

		case 20:
			// Saves the pair that passed, but only if it differs from the saved one.
			if (altRoute != Settings.useAltRoute || connType != Settings.connectionType) {
				Settings.useAltRoute = altRoute;
				Settings.connectionType = connType;

				Lightpilot.saveSettings();
			}

			// Test mode only reports success; other modes go on to verification.
			if (mode == 3) {
				Lightpilot.showAlert(Strings.text[193],
						Strings.text[381], null);

				return;
			}

			handleCommand((short)59, null);

			break;
		case 21:
			String alias = (String) payload;

			try {
				Request req2;

				// Errors here are only logged, and no alert is shown.
				req2 = Request.register(alias, this,
						false);

				Lightpilot.showProgress(Strings.text[260], req2);
			} catch (IOException e) {
				Lightpilot.logError("Failed to register test account", e);
			}
			break;

		default:
			break;
		}
	}
}
