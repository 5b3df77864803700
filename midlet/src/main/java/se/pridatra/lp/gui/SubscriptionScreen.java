/*
 * Shows the user's subscription details, an optional info text and one button per action returned
 * by a subscription-info server request. show() resets the cached reply and navigates here, and
 * onShow starts the request if none is pending. onData stores the reply, builds buttons sending
 * commands 200+i and lays the page out. A button press goes through onCode, which may show a
 * confirm popup that sends 300+i. That confirmation runs the action's category: code entry
 * (answered through onCommand), opening a URL, sending an SMS or an upgrade request.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.ServiceInfo;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.IconMenuItem;
import se.pridatra.lp.widget.SelectBox;

public class SubscriptionScreen extends Page implements ActionHandler
{
	/**
	 * Clearing statusText makes the next onShow fetch fresh data, unless an earlier request is
	 * still pending.
	 */
	public static void show(String selectedAction)
	{
		final SubscriptionScreen screen = (SubscriptionScreen) Lightpilot.getView(15);
		screen.selectedAction = selectedAction;
		screen.statusText = null;
		screen.infoText = null;
		screen.actionButtons = null;
		screen.clearItems();
		Lightpilot.navigateTo(15, true);
	}

	private String statusText = null;
	private String infoText = null;
	private TextBlock infoBox = null;
	private TextBlock subscriptionBox = null;
	private int infoY = 0;
	private int subscriptionY = 0;
	private Vector actions = null;
	private String selectedAction = null;
	private String code = null;
	private IconMenuItem actionButtons[] = null;
	private ServerRequest request = null;

	public SubscriptionScreen(final MainCanvas host)
	{
		super(host, 10, 15);
		scrolling = true;
		title = "Mijn abonnement";
		menuItems = new ActionCommand[] { ActionCommand.create("Terug", (short) 0, 1) };
	}

	public void onShow()
	{
		scrollOffset = 0;
		// request stays non-null until onData or onEvent handles event 16, so only one fetch runs
		// at a time.
		if (statusText == null && request == null) request = ServerRequest.createSubscriptionInfoRequest(this);
		layout();
	}

	public void layout()
	{
		final int w = width;
		int y = 26 + 10;
		int i;
		int buttonCount = 0;

		// Leaves the 5 px left margin that paint uses, plus the scroll bar and 2 px.
		final int boxWidth = w - 5 - ListScreen.scrollBarWidth - 2;

		// Layout the info box
		infoY = y;
		if (infoText != null)
		{
			infoBox = new TextBlock(ListScreen.scrollMetrics, boxWidth);
			infoBox.layoutText(infoText);
			y += infoBox.getHeight() + 5;
		}
		else infoBox = null;

		// Layout action buttons
		if (actionButtons != null)
		{
			buttonCount = actionButtons.length;
			final int inc = IconMenuItem.getRowHeight();
			for (i = 0; i < buttonCount; i++)
			{
				// Each button gets a full row plus a 1 px gap, so with a row height of 20 two
				// buttons move y down by 42.
				actionButtons[i].setBounds(0, y, w - ListScreen.scrollBarWidth - 2, inc);
				y += inc + 1;
			}
		}

		subscriptionBox = new TextBlock(ListScreen.scrollMetrics, boxWidth);
		// Add a gap only when something is laid out above the subscription text (TextBlock draws
		// no separator line).
		if (buttonCount > 0 || infoBox != null)
		{
			subscriptionBox.addSpacing(3);
			subscriptionBox.addSpacing(3);
		}
		subscriptionBox.layout("Huidig abonnement:", ListScreen.titleStyle);
		subscriptionBox.addSpacing(3);
		subscriptionBox.layoutText("ID: " + ServerRequest.getUserNumber());
		subscriptionBox.addSpacing(5);
		if (statusText != null)
		{
			subscriptionBox.layoutText(statusText);
		}
		else
		{
			subscriptionBox.layout("Gegevens ophalen...", ListScreen.titleStyle);
		}
		// The subscription text sits below every button, so its top also sets the total scroll
		// height.
		subscriptionY = y;
		contentHeight = y + subscriptionBox.getHeight();

		focusFirst();
		scrollOffset = 0;
	}

	public void onCommand(final short command, final String value)
	{
		// value is the text typed after command 61; the grouped form is kept in code so that the
		// input can be reopened prefilled.
		code = NavigationUtils.removeSeparators(value);

		// Group a full-length code in blocks of five characters
		if (code.length() == 20)
		{
			final StringBuffer buf = new StringBuffer(25);

			buf.append(code.substring(0, 5));
			buf.append(' ');
			buf.append(code.substring(5, 10));
			buf.append(' ');
			buf.append(code.substring(10, 15));
			buf.append(' ');
			buf.append(code.substring(15, 20));

			code = buf.toString();
		}

		final int len = NavigationUtils.removeSeparators(code).length();

		// A full 20-character code goes to the activation screen; shorter non-empty codes are sent
		// as an upgrade request.
		if (len == 20)
		{
			ActivationScreen.showMessage(code, null);
		}
		else if (len > 0)
		{
			Lightpilot.showRequest("Gegevens ophalen", ServerRequest.createUpgradeRequest(code, this));
		}
		else onEvent(19, 69, null);
	}

	public void onCode(final short command)
	{
		switch (command)
		{
			// 0 is the "Terug" menu command.
			case 0:
				Lightpilot.popHistory();
				break;

			case 5:
				break;

			case 61:
				// Input is limited to 24 characters, room for 20 characters plus separators.
				Lightpilot.showTextInput(this, (short) 61, title,
					SelectBox.MODE_COMPACT, 24, "Bevestigen",
					null, code);
				break;

			case 69:
				updateDisplay(false);
				break;

			default:
				// Commands 200+ select an action, 300+ confirm it
				final int a = command - 200;
				final int s = command - 300;
				ServiceInfo action;
				if (actions != null && actions.size() > a &&  a >= 0)
				{
					action = (ServiceInfo) actions.elementAt(a);
					final short cmd = (short) (300 + a);

					switch (action.category)
					{
						case 0:
							Lightpilot.showMessage(action.phone, action.website, null);
							break;

						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							if (action.website != null)
							{
								String okBtn = (action.fax == null) ?
									"OK" : action.fax;
								final String cancelBtn = (action.description == null) ?
									"Annuleren" : action.description;

								// A category 1 popup always labels its confirm button "Code
								// opgeven".
								if (action.category == 1) okBtn = "Code opgeven";

								final ConfirmPopup popup = new ConfirmPopup(
									action.phone, action.website, okBtn, cancelBtn, this,
									cmd, (short) -1, (short) -1, null);
								popup.dismissOnKey = (action.category == 1);
								Lightpilot.showDialog(popup);
							}
							else onCode(cmd);
							break;
					}

				}
				else if (actions != null && actions.size() > s &&  s >= 0)
				{
					action = (ServiceInfo) actions.elementAt(s);
					Object arg = null;

					switch (action.category)
					{
						case 1:
							Lightpilot.showTextInput(this, (short) 61, "Code opgeven",
								SelectBox.MODE_COMPACT, 24, "Bevestigen",
								null, code);
							break;

						case 2:
							// openingHours holds the URL here; the dialog is closed and the page
							// left afterwards.
							NavigationUtils.openUrl(action.openingHours);
							Lightpilot.clearDialog();
							Lightpilot.popHistory();
							break;

						case 3:
							// On success the page is left and notes, if set, are shown; on failure
							// the error is shown over the current dialog.
							if (NavigationUtils.sendSms(action.email,
								action.openingHours, 0))
							{
								Lightpilot.popHistory();
								if (action.notes != null)
									Lightpilot.showMessage(action.phone,
										action.notes, null);
								else Lightpilot.clearDialog();
							}
							else
							{
								Lightpilot.showMessage(
									"Informatie", "Failed to send SMS",
									Lightpilot.currentDialog);
							}
							break;

						case 4:
							// openingHours is sent as the upgrade code.
							Lightpilot.showRequest("Gegevens ophalen", ServerRequest.createUpgradeRequest(action.openingHours, this));
							break;
					}
				}
				break;
		}
	}

	public void paint(final Graphics g)
	{
		g.setColor(Colors.palette[3]);
		// Both text blocks are drawn 5 px from the left and shifted by the scroll offset.
		if (infoBox != null) infoBox.paintItems(g, 5, infoY - scrollOffset);
		if (subscriptionBox != null) subscriptionBox.paintItems(g, 5, subscriptionY - scrollOffset);
		super.paint(g);
	}

	public void onEvent(final int event,
		final int value, final Object object)
	{
		switch (event)
		{
			case 16:
				request = null;
				if (value == 1003)
				{
					// 1003 leaves the page, but only while view 15 (this screen) is on top.
					if (Lightpilot.getViewType() == 15) Lightpilot.popHistory();
				}
				else
				{
					// Fall back to offering code entry when the subscription info is unavailable
					String canAddLicense = (Settings.mapType == 1) ?
						"Geef verlengingscode of licentiecode op om uw abonnement te verlengen of te upgraden." :
						"Geef verlengingscode of licentiecode op om uw abonnement te verlengen of te upgraden.";
					// Builds a one-action reply with no status and routes it through onData, so
					// the user still gets a code-entry button.
					Vector actions = new Vector();
					actions.addElement(new ServiceInfo(1, "Code opgeven", null, null, null, null, null, null, null));
					onData(event, new Object[]{null, canAddLicense, actions});
				}
				break;
		}
		// Runs for every event, including event 16 after it is handled above.
		Lightpilot.dispatchCommand(value, object);
	}

	public void onData(final int event, final Object object)
	{
		switch (event)
		{
			case 16:
			{
				request = null;
				// Reply layout: status text, info text, Vector of ServiceInfo.
				final Object[] data = (Object[]) object;

				statusText = (String) data[0];
				infoText = (String) data[1];
				actions = (Vector) data[2];

				final int n = actions.size();

				clearItems();
				actionButtons = new IconMenuItem[n];
				short selected = -1;

				for (int i = 0; i < n; i++)
				{
					final ServiceInfo action = (ServiceInfo) actions.elementAt(i);
					final short cmd = (short) (200 + i);

					// If several actions share the preselected name, the last one wins.
					if (selectedAction != null && selectedAction.equals(action.name))
						selected = cmd;

					actionButtons[i] = new IconMenuItem(
						this, -1, action.name, null,
						(short) (200 + i));
					addItem(actionButtons[i]);
				}

				layout();

				updateDisplay(false);
				// Acts as if the preselected button had been pressed, after layout so that its
				// bounds are set.
				if (selected != -1) onCode(selected);
			}
			break;

			case 19:
				// The server's message replaces this page.
				Lightpilot.popHistory();
				Lightpilot.showMessage("Abonnement", (String) object, null);
				break;
		}
	}
}
