/*
 * Runs the shared registration and connection-test screen, view 14. Static entry points set its
 * mode (0 from showInstallFrame, 1 or 2 from sendRegistrationKey, 3 from startTest) and copy the
 * connection settings, then send a command to onCode, which starts a ServerRequest with this frame
 * as listener. A failed check comes back through onEvent, which walks the transport and port
 * combinations with rotateConnection and retries with command 57 until all have been tried. A
 * successful check (onData 20) saves the combination that worked, and a registration reply (onData
 * 12) builds a chain of alert and dialog screens. layout stacks the controls from the bottom up,
 * and the text area takes the space left.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import se.pridatra.lp.CommandServer;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.Scrollbar;
import se.pridatra.lp.widget.SelectBox;

public class RegistrationFrame extends Page
{
	/**
	 * Shows the title and message that updateText builds into one text block.
	 */
	private Scrollbar textArea = null;

	/**
	 * Hides Page's field of the same name: this one is drawn in the text area, while startTest's
	 * ((Page) frame).title and onEvent's super.title use the inherited one.
	 */
	public String title = null;
	public String message = null;
	public int mode = 0;

	/**
	 * The combination under test: copied from Settings on entry, changed by rotateConnection, and
	 * written back to Settings in onData 20 once a check gets through.
	 */
	private boolean altRoute = false;
	private int connType = 0;
	private SelectBox primaryButton = null;
	private SelectBox secondaryButton = null;
	private SelectBox keyField = null;
	private Button infoLabel = null;
	private Button statusLabel = null;
	private int contentHeight = 0;

	/**
	 * Shown in the dialogs of commands 58 and 79; nothing in this class changes it.
	 */
	public static int failCount = 0;

	/**
	 * Resets view 14 to mode 0 with every control hidden, shows it, schedules command 57 for 1500
	 * ms later, and then sends 99, which the default branch passes to Lightpilot.dispatchCommand.
	 */
	public static void showInstallFrame(boolean keepMenu, boolean animate) {
		Lightpilot.log(new StringBuffer().append("showInstallFrame ").append(keepMenu).append(" ").append(animate).toString());

		RegistrationFrame frame = (RegistrationFrame)Lightpilot.getView(14);
		frame.mode = 0;
		frame.altRoute = Settings.useAltPort;
		frame.connType = Settings.transport;
		frame.title = StringTable.strings[464];
		frame.message = new StringBuffer().append(StringTable.strings[460]).append("\n\n").append(StringTable.strings[461]).append("...").toString();
		frame.closable = keepMenu;
		// Three null slots; key 8 in handleKey checks menuItems[0] for null, so that shortcut does
		// nothing here.
		frame.menuItems = new ActionCommand[3];

		frame.primaryButton.visible = false;
		frame.secondaryButton.visible = false;
		frame.keyField.visible = false;
		frame.infoLabel.visible = false;
		frame.statusLabel.visible = false;

		frame.layout();
		frame.updateDisplay(false);

		Lightpilot.navigateTo(14, animate);

		// schedule an automatic connection test
		Lightpilot.controller.schedule(1500L, (short)57, frame);

		frame.onCode((short)99);
	}

	/**
	 * OK sends 47 to view 14, which sets Settings.showLabels and saves. Because the OK code is 47,
	 * DialogFrame sends its alternate button and command 0 straight to view 0 as 37, while any
	 * other command reaches view 14 as 37, which forwards it to view 0 as well.
	 */
	public static DialogScreen createDialog(String text, DialogScreen nextFrame) {
		DialogFrame frame = new DialogFrame(StringTable.strings[38], text,
				StringTable.strings[596],
				StringTable.strings[30], Lightpilot.getView(14), (short)47,
				(short)37,
				(short)37,
				nextFrame);
		frame.layoutText();
		frame.canGoBack = false;
		frame.closable = false;

		return frame;
	}

	/**
	 * Mode is 1 when a key is given and 2 when it is null. The key becomes message, which mode 1
	 * later shows in the confirmation alert, and name goes into keyField, which command 15 reads
	 * back and checks.
	 */
	public static void sendRegistrationKey(String name, String key) {
		Lightpilot.log(new StringBuffer().append("sendRegistrationKey ").append(name).append(" ").append(key).toString());

		RegistrationFrame frame = (RegistrationFrame)Lightpilot.getView(14);
		frame.mode = key == null ? 2
				: 1;
		frame.title = null;
		frame.message = key;
		frame.altRoute = Settings.useAltPort;
		frame.connType = Settings.transport;
		frame.keyField.setValue(name);

		frame.onCode((short)15);
	}

	/**
	 * Mode 3 makes a successful check end with a message, with no account request; command 101
	 * also shows the request screen.
	 */
	public static void startTest() {
		RegistrationFrame frame = (RegistrationFrame)Lightpilot.getView(14);
		frame.mode = 3;
		((Page) frame).title = StringTable.strings[193];
		frame.altRoute = Settings.useAltPort;
		frame.connType = Settings.transport;
		frame.onCode((short)101);
	}

	public RegistrationFrame(MainCanvas d) {
		super(d, 6, 14);
		// setButtons turns scrolling on once controls are added at the bottom.
		scrolling = false;

		keyField = SelectBox.create(this, "", false, SelectBox.MODE_COMPACT);
		keyField.visible = false;
		keyField.hint = new StringBuffer().append(StringTable.strings[16]).append(" 57742-49543-NxGjU-BrghE").toString();

		textArea = new Scrollbar(this);
		textArea.visible = true;

		addItem(textArea);
		// keyField is the second item added; command 79 calls setFocus(1) when textArea does not
		// have focus.
		addItem(keyField);

		primaryButton = new SelectBox(this, StringTable.strings[0], true);
		primaryButton.visible = false;
		addItem(primaryButton);

		secondaryButton = new SelectBox(this, StringTable.strings[54], true);
		secondaryButton.visible = false;
		addItem(secondaryButton);

		infoLabel = new Button(this, "", (short)0);
		addItem(infoLabel);

		statusLabel = new Button(this, "", (short)0);
		addItem(statusLabel);

		// The single menu action sends 0, which handleKey's key 8 also triggers.
		menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[30], (short) 0, 2) };
	}

	/**
	 * A null infoCaption hides infoLabel and keeps its old action and label; statusLabel is shown
	 * on every call, and every call relays out the screen.
	 */
	private void setButtons(String infoCaption, short infoCmd, String statusCaption, short statusCmd) {
		if (infoCaption != null) {
			infoLabel.setAction(infoCmd);
			infoLabel.setLabel(infoCaption);
		}

		infoLabel.visible = infoCaption != null;

		statusLabel.setAction(statusCmd);
		statusLabel.setLabel(statusCaption);
		statusLabel.visible = true;

		scrolling = true;
		layout();
	}

	public void layout() {
		int w = width;
		int buttonH = ListScreen.spacing;
		int padding = 4;
		// Both labels share one width: the widest visible caption plus 8, but at least a third of
		// the screen.
		int buttonW = Math.max(infoLabel.visible ? ListScreen.titleStyle.measureWidth(infoLabel.label) : 0, statusLabel.visible ? ListScreen.titleStyle.measureWidth(statusLabel.label) : 0) + 8;
		buttonW = Math.max(w / 3, buttonW);
		int x = (w - buttonW) / 2;

		int y = height;

		// reserve room for the labels at the bottom
		if (infoLabel.visible || statusLabel.visible) {
			// Example: spacing 20, height 300, both labels shown: y = 300 − 32 − 24 = 244, the
			// info label at 244 and the status label at 268.
			y -= ListScreen.spacing + 8 + padding;

			if (infoLabel.visible && statusLabel.visible)
				y -= ListScreen.spacing + padding;
		}

		// Continuing the example, bottomSpace = 300 − 244 + 2 = 58.
		int bottomSpace = height - y + 2; // height of controls at the bottom

		if (infoLabel.visible) {
			infoLabel.setBounds(x, y, buttonW, ListScreen.spacing);
			y += ListScreen.spacing + padding;
		}

		if (statusLabel.visible)
			statusLabel.setBounds(x, y, buttonW, ListScreen.spacing);

		// With no label shown, the 2 px margin is dropped as well.
		if (!infoLabel.visible && !statusLabel.visible)
			bottomSpace = 0;

		if (secondaryButton.visible) {
			bottomSpace += buttonH + padding;
			secondaryButton.setBounds(8, height - bottomSpace, w - 16, buttonH);
			// Each select box also reserves one title line above its bounds.
			bottomSpace += ListScreen.titleStyle.lineHeight;
		}

		if (primaryButton.visible) {
			bottomSpace += buttonH + padding;
			primaryButton.setBounds(8, height - bottomSpace, w - 16, buttonH);
			bottomSpace += ListScreen.titleStyle.lineHeight;
		}

		if (keyField.visible) {
			bottomSpace += buttonH + padding;

			// The width of a sample key string plus 8, capped at w − 8.
			buttonW = Math.min(w - 8,
					ListScreen.titleStyle.measureWidth("00000-00000-MMMMM-MMMMM") + 8);
			x = (w - buttonW) / 2;

			// place in the middle
			keyField.setBounds(x, height / 2, buttonW, buttonH);
		}

		if (message != null) {
			// fit textArea in remaining space
			int textH = keyField.visible ? Math.min(height - 26
					- bottomSpace - 2 - (buttonH + padding), height / 2 - 26 + 1) : height - 26 - bottomSpace
					- 2 - (buttonH + padding);

			textArea.setBounds(0, 26 + 1, w, textH);
			updateText(true);
		}
	}

	private void updateText(boolean fixupScroll) {
		TextBlock block = new TextBlock(ListScreen.scrollMetrics, width
				- 8 - ListScreen.scrollBarWidth);

		if (title != null) {
			block.layout(title, ListScreen.titleStyle);
			block.addSpacing(ListScreen.scrollMetrics.lineHeight);
		}

		block.layout(message, ListScreen.scrollMetrics);

		textArea.setContent(block, fixupScroll);
	}

	/**
	 * Only keys 1, 6 and the three codes from 268435203 to 268435205 reach the base handler; key 8
	 * runs the first menu action, and every other key returns true with no other effect.
	 */
	public boolean handleKey(int code, boolean repeated) {
		switch (code) {
		case 1:
		case 6:
		case 268435203:
		case 268435204:
		case 268435205:
			return super.handleKey(code, repeated);

		case 8:
			if (menuItems != null && menuItems[0] != null)
				onCode(menuItems[0].actionCode);

			break;
		}

		return true;
	}

	public void onCode(short cmd) {
		switch (cmd) {
		// A closable screen goes back in history; otherwise 37 is passed to view 0.
		case 0:
			if (closable)
				Lightpilot.popHistory();
			else
				onCode((short)37);

			break;

		// After opening the subscription screen, 6 also goes to dispatchCommand.
		case 6:
			SubscriptionScreen.show((String)null);
			// falls through to the default handling

		default:
			Lightpilot.dispatchCommand(cmd, null);
			break;

		// The entry must be exactly 20 characters once separators are removed; otherwise, or when
		// register returns null, the same error message is shown.
		case 15:
			{
				String entered = NavigationUtils.removeSeparators(keyField.getText());

				if (entered.length() == 20) {
					try {
						ServerRequest req = ServerRequest.register(entered, this, false);

						if (req != null)
							Lightpilot.showRequest(StringTable.strings[260], req);
						else
							Lightpilot.showMessage(StringTable.strings[459],
									StringTable.strings[353], null);
					} catch (Exception e) {
						// A failure while registering is only logged.
						Lightpilot.logError("loader", e);
					}
				} else
					Lightpilot.showMessage(StringTable.strings[459],
							StringTable.strings[353], null);
			}

			break;

		case 22:
			dispatchKey(8, false);
			break;

		case 37:
			Lightpilot.getView(0).onCode((short)37);
			break;

		case 47:
			Settings.showLabels = true;
			Lightpilot.saveSettings();

			break;

		// 57 (scheduled or a retry) sends the check without a progress screen; 101 also shows one.
		case 57:
		case 101:
			{
				Lightpilot.log(new StringBuffer().append("Test ").append(
						connType == 1 ? "sock" : "http").append(
						altRoute ? " alt" : "").toString());

				ServerRequest req = ServerRequest.createComCheckRequest(this, connType, altRoute);

				if (cmd == 101) {
					Lightpilot.showRequest(StringTable.strings[260], req);
				}
			}

			break;

		// OK sends 59; the -1 codes mean no other button or default is passed on.
		case 58:
			{
				String yesText = NavigationUtils.fillFirstArg(StringTable.strings[194], Integer.toString(failCount));
				String noText = NavigationUtils.fillFirstArg(StringTable.strings[390], Integer.toString(failCount));

				Lightpilot.showDialog(new DialogFrame(yesText, noText, StringTable.strings[149], StringTable.strings[150], this, (short)59,
						(short)-1, (short)-1, null));
			}

			break;

		// Also reached after every successful check outside mode 3.
		case 59:
			{
				Settings.mapType = 1;

				ServerRequest req = ServerRequest.createCustomerAccountRequest(this);
				Lightpilot.showRequest(StringTable.strings[260], req);
			}

			break;

		case 62:
			Lightpilot.getView(0).onCode((short)62);
			break;

		// Switches to key entry and shows keyField. Without a session and after earlier failures,
		// it adds a button for 58 showing failCount and mentions it in the message. The status
		// button sends 15 to submit.
		case 79:
			title = StringTable.strings[464];
			message = NavigationUtils.fillFirstArg(StringTable.strings[465], StringTable.strings[164]);
			keyField.visible = true;

			if (!ServerRequest.checkSession() && failCount > 0)
			{
				String okButtonText = NavigationUtils.fillFirstArg(StringTable.strings[194], Integer.toString(failCount));

				setButtons(okButtonText, (short)58, StringTable.strings[164],
						(short)15);
				message += "\n\n" + NavigationUtils.fillPlaceholders(StringTable.strings[466], Integer.toString(failCount), okButtonText);
			}
			else
				setButtons(null, (short)0, StringTable.strings[164], (short)15);

			// Moves focus to keyField unless textArea holds it, in which case it only redraws.
			if (getFocusedItem() == textArea)
				updateDisplay(false);
			else
				setFocus(1);

			// Prefills any pending key, with dashes replaced by spaces.
			keyField.setValue(Lightpilot.pendingLicenseKey != null ? Lightpilot.pendingLicenseKey
					.replace('-', ' ') : "");

			layout();

			midlet.refreshCommands();
			break;
		}
	}

	public void onEvent(int what, int err, Object extra) {
		// Error 1000 or 1002 on event 20 retries with the next combination. After all have been
		// tried, modes other than 3 show message 1001 with a retry button for 101; mode 3 falls
		// through to the generic alert.
		if (what == 20 && (err == 1000 || err == 1002)) {

			if (rotateConnection()) {
				onCode((short)57);
				return;
			}

			if (mode != 3) {
				title = null;
				message = NavigationUtils.getMessage(1001);
				menuItems = new ActionCommand[3];
				setButtons(null, (short)0, StringTable.strings[202], (short)101);
				layout();
				updateDisplay(false);

				Lightpilot.clearDialog();

				return;
			}
		}

		if (err == 70) {
			Lightpilot.showDialog(new AlertScreen(super.title, (String) extra, null));
			return;
		} else if (err == 74) {
			NavigationUtils.openUrl((String) extra);
			Lightpilot midlet = Lightpilot.instance;
			// notifyDestroyed does not call destroyApp, so cleanup runs first.
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
			return;
		}

		if (err == 1003) {
			Lightpilot.clearDialog();
		} else if (err == 60) {
			// A key counts as present unless the record is missing or is exactly the one-byte
			// array {0} that this branch then writes into records 257, 1, 258, 8 and 3; failures
			// while clearing are ignored.
			byte[] key = Lightpilot.loadRecord(257);
			boolean keyExists = key != null
					&& (key.length != 1 || key[0] != 0);

			Lightpilot.log("Clear key data");

			try {
				key = new byte[] { 0 };
				Lightpilot.saveRecord(257, key, true);
				Lightpilot.saveRecord(1, key, true);
				Lightpilot.saveRecord(258, key, true);
				Lightpilot.saveRecord(8, key, true);
				Lightpilot.saveRecord(3, key, true);

				((FavouritesScreen) Lightpilot.getView(2)).reset();
			} catch (Exception e) {
			} // ignore

			// If a key was stored, the install screen reopens; otherwise only an alert is shown.
			if (keyExists)
				showInstallFrame(false, true);
			else
				Lightpilot.showDialog(new AlertScreen(super.title, NavigationUtils.getMessage(err), null));
		} else {
			Lightpilot.showDialog(new AlertScreen(super.title, NavigationUtils.getMessage(err), null));
		}
	}

	/** Cycle through the available connection types and attempt to automatically find it correct 
	 * for this device. */
	private boolean rotateConnection() {
		// From settings (T, A) the calls move to (other T, A), (T, other A) and (other T, other
		// A), and the fourth call restores (T, A) and returns false. For example, with 0 and
		// false: (1,false), (0,true), (1,true), then false.
		if (Settings.transport == connType && Settings.useAltPort == altRoute) {
			connType = connType == 0 ? 1 : 0;
		} else if (Settings.transport != connType && Settings.useAltPort == altRoute) {
			connType = Settings.transport;
			altRoute = !altRoute;
		} else if (Settings.transport == connType && Settings.useAltPort != altRoute) {
			connType = connType == 0 ? 1 : 0;
		} else {
			connType = Settings.transport;
			altRoute = Settings.useAltPort;

			return false;
		}

		return true;
	}

	public void onData(int type, Object payload) {
		switch (type) {
		case 12:
			{
				Object[] tokens = (Object[])payload;
				int dataComplete = ((Byte) tokens[0]).byteValue() == 1 ? 1 : 0;

				String regMsg = (String) tokens[1];
				String regErrTitle = (String) tokens[3];
				String regErrMsg = (String) tokens[4];
				String infoTitle = (String) tokens[5];
				String infoMsg = (String) tokens[6];
				String regRouteMsg = (String) tokens[7];

				Lightpilot.forwardKey(0, 1);

				// The route dialog is offered only in mode 0.
				if (mode != 0)
					regRouteMsg = null;

				// Each new screen wraps the previous one as its follow-up, so screens appear in
				// the order: mode 1 confirmation or route dialog, registration dialog, error
				// alert, info alert.
				DialogScreen nextFrame = null;

				if (infoMsg != null)
					nextFrame = new AlertScreen(infoTitle, infoMsg,
							null);

				if (regErrMsg != null) {
					nextFrame = new AlertScreen(regErrTitle,
							regErrMsg, nextFrame);
				}

				if (regMsg != null) {
					// OK sends 44 to view 0; no other button or default is passed on.
					nextFrame = new DialogFrame(StringTable.strings[367],
							new StringBuffer().append(NavigationUtils.fillFirstArg(StringTable.strings[368], "+15555550100")).append("\n\n").append(StringTable.strings[366]).toString(),
							StringTable.strings[151], StringTable.strings[157], Lightpilot.getView(0),
							(short)44, (short)-1, (short)-1, nextFrame);
					Lightpilot.licenseRequests = 1;
				}

				if (regRouteMsg != null)
					nextFrame = createDialog(regRouteMsg, nextFrame);

				Lightpilot.log(new StringBuffer().append("deliverData REGISTER mode=").append(mode).toString());

				// Leaves this screen, and if view 14 is still on top, leaves it again and resends
				// pending commands.
				if (mode == 0) {
					Lightpilot.popHistory();

					if (Lightpilot.getViewType() == 14) {
						Lightpilot.popHistory();
						CommandServer.resendPending();
					}
				} else if (mode == 1)
					nextFrame = new AlertScreen(StringTable.strings[5], message, nextFrame);

				if (nextFrame != null)
					Lightpilot.showDialog(nextFrame);
				else
					Lightpilot.clearDialog();

				// Messages are requested only when there was no regMsg; favourites are refetched
				// in every case.
				if (regMsg == null)
					ServerRequest.createMessageRequest();

				((FavouritesScreen)Lightpilot.getView(2)).fetchData(true);
			}

			break;

		case 20:
			// Saves the combination that got through, and only when it differs from the stored
			// one.
			if (altRoute != Settings.useAltPort || connType != Settings.transport) {
				Settings.useAltPort = altRoute;
				Settings.transport = connType;

				Lightpilot.saveSettings();
			}

			if (mode == 3) {
				Lightpilot.showMessage(StringTable.strings[193],
						StringTable.strings[381], null);

				return;
			}

			onCode((short)59);

			break;
		case 21:
			String alias = (String) payload;

			try {
				ServerRequest req2;

				// Registers the alias from the payload and shows the request; an IOException is
				// only logged.
				req2 = ServerRequest.register(alias, this,
						false);

				Lightpilot.showRequest(StringTable.strings[260], req2);
			} catch (IOException e) {
				Lightpilot.logError("Failed to register test account", e);
			}
			break;

		default:
			break;
		}
	}
}
