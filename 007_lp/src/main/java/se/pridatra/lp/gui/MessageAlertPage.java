package se.pridatra.lp.gui;

import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.util.TextBlock;

public class MessageAlertPage extends Panel
{
	public String phoneNumber       = null;
	public String clipboardText     = null;
	
	public MessageAlertPage(String title, TextBlock msg, Panel prevPanel)
	{
		super(1, title);
		previous = prevPanel;
		addTextBlock(msg, 0);
		
		// The button is added only when isLit returns true; otherwise key 8 closes the panel
		// through handleKey.
		if (Lightpilot.isLit()) {
			addButton("Ok", (short) 0);
		}
		layout();
	}
	
	public MessageAlertPage(String title, String msg, Panel prevPanel )
	{
		this(title, msg, "Ok", (short) 0, prevPanel);
	}
	
	public MessageAlertPage(String title, String msg, String ok, short cmd, Panel prevPanel )
	{
		super(1, title);
		previous = prevPanel;
		addText(msg, 0);

		if (Lightpilot.isLit()) {
			addButton(ok, cmd);
		}
		layout();
	}

	public boolean handleKey(int keyCode, boolean pressed)
	{
		switch (keyCode) {
			case 8: {
				// Key 8 closes the panel only when it is closable. It returns false either way.
				if (closable) {
					onCommand((short) 0);
				}
				return false;
			}
			default:
				return super.handleKey(keyCode, pressed);
		}
	}

	/**
	 * Runs the command specified. The user has selected it from the screen's
	 * command menu or panel buttons.
	 */
	public void onCommand(short id)
	{
		// Cases that return leave panel handling to the called code. The rest fall through to
		// restore the previous panel.
		switch (id) {
			case 2: {
				Lightpilot.clearPanel();
				Lightpilot.getScreen(5).onCommand((short) 2);
				return;
			}

			case 22: {
				sendKey(8, false);
				return;
			}

			case 24: {
				try {
					((MIDlet) Lightpilot.instance).platformRequest("tel:" + phoneNumber);
				}
				catch (Throwable e) {
					Lightpilot.logError("Call", e);
				}
				break;
			}

			case 25: {
				StringUtil.copyToClipboard(clipboardText);
				break;
			}

			case 45: {
				ExtendScreen.loadData((Object[]) null);
				return;
			}

			case 46: {
				LicenseScreen.showWelcome(true, true);
				return;
			}

			case 701: {
				// A late 701 is dropped if another panel has already replaced this one.
				if (Lightpilot.currentPanel != this) {
					// If a new panel has been set after this one then just
					// discard the confirm event
					return;
				}
				break;
			}
		}
		
		if (previous != null) {
			Lightpilot.setPanel(previous);
		}
		else {
			Lightpilot.clearPanel();
		}
	}
}
