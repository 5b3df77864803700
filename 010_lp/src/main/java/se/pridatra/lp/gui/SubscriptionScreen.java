package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.util.Action;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.ActionButton;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.Listener;

public class SubscriptionScreen extends BottomBarScreen implements Listener
{
	public static void show(String selectedAction)
	{
		// Clear the old results before showing, so onShow fetches again instead of showing stale
		// data.
		final SubscriptionScreen screen = (SubscriptionScreen) Lightpilot.getScreen(15);
		screen.selectedAction = selectedAction;
		screen.statusText = null;
		screen.infoText = null;
		screen.actionButtons = null;
		screen.reset();
		Lightpilot.showScreen(15, true);
	}

	private String statusText = null;
	private String infoText = null;
	private TextLayout infoBox = null;
	private TextLayout subscriptionBox = null;
	private int infoY = 0;
	private int subscriptionY = 0;
	private Vector actions = null;
	private String selectedAction = null;
	private String code = null;
	private ActionButton actionButtons[] = null;
	private RequestTask request = null;

	public SubscriptionScreen(final ScreenHost host)
	{
		super(host, 10, 15);
		scrollable = true;
		setTitle("Mijn abonnement", "mySubscription_28x28");
	}

	public void onShow()
	{
		scrollY = 0;
		// Fetch only when nothing is shown yet and no request is pending, so returning to the
		// screen does not start a second request.
		if (statusText == null && request == null) request = RequestTask.fetchSubscription(this);
		layoutContent();
	}

	public boolean layoutContent()
	{
		final int w = getContentWidth();
		int y = topMargin + 10;
		int i;
		int buttonCount = 0;

		// Leaves a 5-pixel left inset, matching the x used in paint, plus the scrollbar. For
		// example, 240 - 5 - 6 - 2 = 227.
		final int boxWidth = w - 5 - ListScreen.scrollbarWidth - 2;

		// Layout the info box
		infoY = y;
		if (infoText != null)
		{
			infoBox = new TextLayout(ListScreen.textFont, boxWidth);
			infoBox.addText(infoText);
			y += infoBox.getHeight() + 5;
		}
		else infoBox = null;

		// Layout action buttons
		if (actionButtons != null)
		{
			buttonCount = actionButtons.length;
			final int inc = ActionButton.getHeight(2);
			for (i = 0; i < buttonCount; i++)
			{
				actionButtons[i].setBounds(0, y, w - ListScreen.scrollbarWidth - 2, inc);
				y += inc + 1;
			}
		}

		subscriptionBox = new TextLayout(ListScreen.textFont, boxWidth);
		// Add a separator only when something is laid out above the subscription text.
		if (buttonCount > 0 || infoBox != null)
		{
			subscriptionBox.addSpace(3);
			subscriptionBox.addSeparator();
			subscriptionBox.addSpace(3);
		}
		subscriptionBox.addText("Huidig abonnement:", ListScreen.boldFont);
		subscriptionBox.addSpace(3);
		subscriptionBox.addText("ID: " + RequestTask.getClientId());
		subscriptionBox.addSpace(5);
		if (statusText != null)
		{
			subscriptionBox.addText(statusText);
		}
		else
		{
			subscriptionBox.addText("Gegevens ophalen...", ListScreen.boldFont);
		}
		subscriptionY = y;
		contentHeight = y + subscriptionBox.getHeight();

		selectFirstFocusable();
		scrollY = 0;

		return true;
	}

	public void applyCode(final short command, final String value)
	{
		code = Formatter.removeSpaces(value);

		// Group a full-length code in blocks of five characters
		if (code.length() == 20)
		{
			// The grouped form is 23 characters, e.g. "ABCDE FGHIJ KLMNO PQRST".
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

		// Measure without spaces, so a grouped 20-character code counts as 20. Such a code opens
		// the licence screen without a request, other non-empty codes go to the server, and empty
		// input goes straight to result handling.
		final int len = Formatter.removeSpaces(code).length();

		if (len == 20)
		{
			LicenseScreen.showLicenseMessage(code, null);
		}
		else if (len > 0)
		{
			Lightpilot.showProgress("Gegevens ophalen", RequestTask.submitCode(code, this));
		}
		else onEventValue(null, 19, 69, null);
	}

	public void handleCommand(final short command)
	{
		switch (command)
		{
			case 0:
				Lightpilot.goBack();
				break;

			case 5:
				break;

			case 61:
				// Reopen input with the last code filled in. The 24-character limit fits a grouped
				// code.
				Lightpilot.showTextInput(this, (short) 61, title,
					ChoiceBox.defaultMode, 24, "Bevestigen",
					null, code);
				break;

			case 69:
				super.handleCommand(command);
				break;

			default:
				// Commands 200+ select an action, 300+ confirm it
				final int a = command - 200;
				final int s = command - 300;
				Action action;
				if (actions != null && actions.size() > a &&  a >= 0)
				{
					action = (Action) actions.elementAt(a);
					final short cmd = (short) (300 + a);

					switch (action.type)
					{
						case 0:
							Lightpilot.showMessage(action.title, action.message, null);
							break;

						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							if (action.message != null)
							{
								String okBtn = (action.okLabel == null) ?
									"OK" : action.okLabel;
								final String cancelBtn = (action.cancelLabel == null) ?
									"Annuleren" : action.cancelLabel;

								if (action.type == 1) okBtn = "Code opgeven";

								final ConfirmPopup popup = new ConfirmPopup(
									action.title, action.message, okBtn, cancelBtn, this,
									cmd, (short) -1, (short) -1, null);
								// Only the code-entry action lets a key press dismiss the popup.
								popup.dismissOnKey = (action.type == 1);
								Lightpilot.showPopup(popup);
							}
							else handleCommand(cmd);
							break;
					}

				}
				else if (actions != null && actions.size() > s &&  s >= 0)
				{
					action = (Action) actions.elementAt(s);
					Object arg = null;

					switch (action.type)
					{
						case 1:
							Lightpilot.showTextInput(this, (short) 61, "Code opgeven",
								ChoiceBox.defaultMode, 24, "Bevestigen",
								null, code);
							break;

						case 2:
							Formatter.openUrl(action.data);
							Lightpilot.refresh();
							Lightpilot.goBack();
							break;

						case 3:
							if (Formatter.sendSms(action.number,
								action.data, 0))
							{
								// The send time is recorded only when sending succeeds.
								Lightpilot.smsSentTime = System.currentTimeMillis();
								Lightpilot.goBack();
								if (action.confirmation != null)
									Lightpilot.showMessage(action.title,
										action.confirmation, null);
								else Lightpilot.refresh();
							}
							else
							{
								Lightpilot.showMessage(
									"Informatie", "Failed to send SMS",
									Lightpilot.errorStyle);
							}
							break;

						case 4:
							Lightpilot.showProgress("Gegevens ophalen", RequestTask.submitCode(action.data, this));
							break;
					}
				}
				break;
		}
	}

	public void paint(final Graphics g)
	{
		g.setColor(Colors.palette[3]);
		if (infoBox != null) infoBox.paint(g, 5, infoY - scrollY);
		if (subscriptionBox != null) subscriptionBox.paint(g, 5, subscriptionY - scrollY);
		super.paint(g);
	}

	public void onEventValue(final RequestTask task, final int event,
		final int value, final Object object)
	{
		switch (event)
		{
			case 16:
				request = null;
				if (value == 1003)
				{
					// Leave only if this screen is still the current one.
					if (Lightpilot.getCurrentScreenId() == 15) Lightpilot.goBack();
				}
				else
				{
					// Fall back to offering code entry when the subscription info is unavailable
					String canAddLicense = (Settings.textVariant == 1) ?
						"Geef verlengingscode of licentiecode op om uw abonnement te verlengen of te upgraden." :
						"Geef verlengingscode of licentiecode op om uw abonnement te verlengen of te upgraden.";
					Vector actions = new Vector();
					actions.addElement(new Action(1, "Code opgeven", null, null, null, null, null, null, null));
					// Feed the offline fallback through the normal result path. Its null status
					// makes the next onShow fetch again.
					onEvent(task, event, new Object[]{null, canAddLicense, actions});
				}
				break;
		}
		Lightpilot.handleResult(value, object);
	}

	public void onEvent(final RequestTask task, final int event, final Object object)
	{
		switch (event)
		{
			case 16:
			{
				request = null;
				final Object[] data = (Object[]) object;

				statusText = (String) data[0];
				infoText = (String) data[1];
				actions = (Vector) data[2];

				final int n = actions.size();

				// Drop the buttons from the previous result before adding new ones.
				reset();
				actionButtons = new ActionButton[n];
				short selected = -1;

				for (int i = 0; i < n; i++)
				{
					final Action action = (Action) actions.elementAt(i);
					final short cmd = (short) (200 + i);

					if (selectedAction != null && selectedAction.equals(action.name))
						selected = cmd;

					actionButtons[i] = new ActionButton(
						this, "action_28x28", action.name, null,
						(short) (200 + i), 1);
					addItem(actionButtons[i]);
				}

				layoutContent();

				setBacklight(false);
				// Run the preselected action after layout, which may open its confirmation popup.
				if (selected != -1) handleCommand(selected);
			}
			break;

			case 19:
				((SubscriptionHost) Lightpilot.getScreen(3)).reloadSubscription();
				Lightpilot.goBack();
				Lightpilot.showMessage("Abonnement", (String) object, null);
				break;
		}
	}
}
