/*
 * Shows the user's subscription status and lists the offers the server returns as menu rows. open
 * resets the screen and shows it, and onTick then requests the status once while no title has
 * arrived and no request is pending. onCallback for type 16 stores the title, subtitle and
 * entries, builds one DetailMenuItem per entry, lays them out, and may open the entry named by
 * selectedId. isDirty computes the layout: the subtitle, then the item rows, then a detail block
 * with the client ID. Row ids 200+i open an entry according to its type, and ids 300+i run its
 * action: entering a code, sending an SMS, submitting a code or opening a URL.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.util.ListEntry;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.DetailMenuItem;
import se.pridatra.lp.widget.MenuHandler;

public class SubscriptionScreen extends TitleBarScreen implements MenuHandler
{
	private String	title3		= null;
	private String	subtitle2	= null;
	private TextBlock	subtitleBlock	= null;
	private TextBlock	detailBlock		= null;
	private int			subtitleY		= 0;
	private int			detailY			= 0;

	/**
	 * ListEntry objects from the status reply; row id minus 200 is the index.
	 */
	private Vector entries = null;
	/**
	 * Entry name to open on its own once the status arrives.
	 */
	private String selectedId = null;
	private String accountNumber = null;
	private DetailMenuItem[] itemWidgets = null;

	private Connection pendingRequest = null;

	public static void open(final String id)
	{
		SubscriptionScreen scr = (SubscriptionScreen)Lightpilot.getScreen(15);
		scr.selectedId = id;
		scr.title3 = null;
		scr.subtitle2 = null;
		// Clearing title3 makes the next onTick request fresh status.
		scr.itemWidgets = null;
		scr.removeAllWidgets();
		Lightpilot.showScreen(15, true);
	}

	public SubscriptionScreen(final Context ctx)
	{
		super(ctx, 10, 15);
		scrollable = true;
		setTitle(Strings.texts[220]);
	}

	public void onTick(final int tick)
	{
		scrollY = 0;
		// The pendingRequest check keeps ticks from starting a second request while one runs.
		if (title3 == null && pendingRequest == null)
			pendingRequest = Connection.requestSubscriptionStatus(this);
		isDirty();
	}

	public boolean isDirty()
	{
		int w = getContentWidth();

		int y = contentTop + 8;

		// Text width leaves 4 pixels at the left plus one line height and 2 pixels.
		final int contentWidth = w - 4 - ListScreen.lineHeight - 2;

		subtitleY = y;
		if (subtitle2 != null)
		{
			subtitleBlock = new TextBlock(ListScreen.styleMetrics, contentWidth);
			subtitleBlock.addText(subtitle2);
			y += subtitleBlock.getHeight() + 4;
		}
		else
			subtitleBlock = null;

		int itemCount = 0;
		if (itemWidgets != null)
		{
			itemCount = itemWidgets.length;
			// Every row gets the type-3 height, with a 1-pixel gap between rows.
			final int h = DetailMenuItem.getTypeHeight(3);
			for (int i = 0; i < itemCount; ++i)
			{
				itemWidgets[i].setBounds(0, y, w, h);
				y += h + 1;
			}
		}

		detailY = y;
		detailBlock = new TextBlock(ListScreen.styleMetrics, contentWidth);
		// The separator is added only when a subtitle or item rows lie above it.
		if (itemCount > 0 || subtitleBlock != null)
		{
			detailBlock.addSpace(4);
			detailBlock.addSeparator();
			detailBlock.addSpace(4);
		}

		detailBlock.addText(Strings.texts[63] + ":", ListScreen.hintStyle);
		detailBlock.addSpace(3);
		detailBlock.addText("ID: " + Connection.getClientId());
		detailBlock.addSpace(4);

		if (title3 != null)
			detailBlock.addText(title3);
		else
			detailBlock.addText(Strings.texts[244] + "...", ListScreen.hintStyle);

		// With no rows, soft button 137 sends event 0, which goes back.
		if (itemCount == 0)
			setSoftButton(Strings.texts[137], (short)0, null, (short)-1);
		else
			removeSoftButton(Strings.texts[137]);

		y += detailBlock.getHeight();

		contentHeight = y;
		updateLayout();

		scrollY = 0;

		return true;
	}

	public void onTextEntered(final short actionId, final String submitted)
	{
		accountNumber = UiUtil.stripPhoneSeparators(submitted);
		// Reformat if it looks like an account number.
		if (accountNumber.length() == 20)
		{
			final StringBuffer buf = new StringBuffer(25);
			buf.append(accountNumber.substring(0, 5));
			buf.append(' ');
			buf.append(accountNumber.substring(5, 10));
			buf.append(' ');
			buf.append(accountNumber.substring(10, 15));
			buf.append(' ');
			buf.append(accountNumber.substring(15, 20));
			accountNumber = buf.toString();
		}
		// The length is recomputed without separators. Twenty digits go to submitKey, other input
		// to submitCode with progress, and empty input reports type 19 with code 69.
		final int len = UiUtil.stripPhoneSeparators(accountNumber).length();
		if (len == 20)
		{
			RegistrationScreen.submitKey(accountNumber, null);
		}
		else if (len > 0)
		{
			final Connection c = Connection.submitCode(accountNumber, this);
			Lightpilot.showProgress(Strings.texts[244], c);
		}
		else
		{
			// No input.
			onCallbackWithValue(null, 19, 69, null);
		}
	}

	public void handleEvent(final short eventId, final Object eventData)
	{
		switch (eventId)
		{
		case 69:
			super.handleEvent(eventId, eventData);
			break;
		case 0:
			Lightpilot.goBack();
			break;
		case 61:
			// The input box allows 24 characters and starts with the last number entered.
			Lightpilot.showInputBox(this, (short)61, titleText, ChoiceField.INPUT_CONSTRAINTS, 24, Strings.texts[153], null, accountNumber);
			break;
		case 5:
			break;
		case 22:
			openMenu(8, false);
			break;
		default:
			// Ids from 200 select an entry, ids from 300 run its action.
			final int idx = eventId - 200;
			final int idx2 = eventId - 300;
			if (entries != null && entries.size() > idx && idx >= 0)
			{
				ListEntry e = (ListEntry)entries.elementAt(idx);
				final short btnId = (short)(300 + idx);
				switch (e.type)
				{
				case 0:
					Lightpilot.showAlert(e.title, e.message, null);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					// With a message, a dialog asks first and its OK button sends btnId (300+idx),
					// which runs the action; without one, the action runs at once.
					if (e.message != null)
					{
						String title = e.okText == null ? Strings.texts[141] : e.okText;
						final String cancel = e.cancelText == null ? Strings.texts[147] : e.cancelText;
						if (e.type == 1)
							title = Strings.texts[184];
						AlertDialog dialog = new AlertDialog(e.title, e.message, title, cancel, this, btnId, (short)-1, (short)-1, null);
						// Key input in the dialog is enabled only for type 1.
						dialog.keysEnabled = (e.type == 1);
						Lightpilot.showDialog(dialog);
					}
					else
						handleEvent(btnId, eventData);
					break;
				}
			}
			else if (entries != null && entries.size() > idx2 && idx2 >= 0)
			{
				ListEntry e = (ListEntry)entries.elementAt(idx2);
				switch (e.type)
				{
				case 1:
					Lightpilot.showInputBox(this, (short)61, Strings.texts[184], ChoiceField.INPUT_CONSTRAINTS, 24, Strings.texts[153], null, accountNumber);
					break;
				case 3:
					// On success the send time is recorded and the screen is left, followed by the
					// next action, the done message or a refresh, in that order of preference.
					if (UiUtil.sendSms(e.phoneNumber, e.data, 0))
					{
						Lightpilot.smsSentTime = System.currentTimeMillis();
						Lightpilot.goBack();
						if (e.nextAction != null)
							Dispatcher.execute(e.nextAction);
						else if (e.doneMessage != null)
							Lightpilot.showAlert(e.title, e.doneMessage, null);
						else
							Lightpilot.refresh();
					}
					else
						Lightpilot.showAlert(Strings.texts[3], "Failed to send SMS", Lightpilot.errorIcon);
					break;
				case 4:
					final Connection c = Connection.submitCode(e.data, this);
					Lightpilot.showProgress(Strings.texts[244], c);
					break;
				case 2:
					UiUtil.openUrl(e.data);
					Lightpilot.refresh();
					Lightpilot.goBack();
					break;
				}
			}
			break;
		}
	}

	public void paint(final Graphics g)
	{
		g.setColor(Colors.palette[3]);
		if (subtitleBlock != null)
			subtitleBlock.paint(g, 4, subtitleY - scrollY);
		if (detailBlock != null)
			detailBlock.paint(g, 4, detailY - scrollY);

		super.paint(g);
	}

	public void onCallbackWithValue(Connection connection, int requestType,
			int resultCode, Object data)
	{
		if (requestType == 16)
		{
			pendingRequest = null;
			// Code 1003 leaves the screen if it is showing. Other failures feed in an empty reply
			// so the loading text goes and no rows appear. handleResult runs in every case.
			if (resultCode == 1003)
			{
				if (Lightpilot.getCurrentScreenId() == 15)
					Lightpilot.goBack();
			}
			else
			{
				Vector values = new Vector();
				// { title, subtitle, entries }
				Object sim = new Object[] { "", null, values };
				onCallback(connection, requestType, sim);
			}
		}
		Lightpilot.handleResult(resultCode, data);
	}

	public void onCallback(final Connection c, final int cid, Object o)
	{
		switch (cid)
		{
		case 16:
			pendingRequest = null;
			// The reply must be { title, subtitle, entries } with entries a non-null Vector.
			Object[] v = (Object[])o;
			title3 = (String)v[0];
			subtitle2 = (String)v[1];
			entries = (Vector)v[2];
			final int n = entries.size();
			removeAllWidgets();
			itemWidgets = new DetailMenuItem[n];
			short idToOpen = -1;
			for (int i=0; i < n; ++i)
			{
				final ListEntry e = (ListEntry)entries.elementAt(i);
				
				final short id = (short)(200 + i);
				// When several entries match, the last one is opened.
				if (selectedId != null && selectedId.equals(e.name))
					idToOpen = id;
				itemWidgets[i] = new DetailMenuItem(this, "subscriptionAction_28x28", e.name, null, 
						(short)(200 + i), 2);
				addWidget(itemWidgets[i]);
				if (i == 0)
					itemWidgets[0].selected = true;
			}
			isDirty();
			relayout(false);
			// Runs after layout so the opened entry's row already exists.
			if (idToOpen != -1)
				handleEvent(idToOpen, null);
			break;
		case 19:
			// A code was accepted: the main screen reloads, this screen is left, and the server's
			// text is shown.
			MainScreen ms = (MainScreen)Lightpilot.getScreen(3);
			ms.reload();
			Lightpilot.goBack();
			Lightpilot.showAlert(Strings.texts[177], (String)o, null);
			break;
		}
	}
}
