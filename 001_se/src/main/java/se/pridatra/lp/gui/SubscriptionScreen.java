package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.PlaceInfo;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.widget.ActionHandler;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.ChoiceRow;

/**
 * Screen 15 lists subscription items sent by the server. Each item i has two commands: 200 + i
 * selects it and 300 + i runs its action. The two ranges stay apart only while there are at most
 * 100 items.
 */
public class SubscriptionScreen extends BaseScreen implements ActionHandler {
	private String heading = null;
	private String description = null;
	private RichText descriptionText = null;
	private RichText infoText = null;
	private int descriptionY = 0;
	private int infoY = 0;
	private Vector items = null;
	private String selectedKey = null;
	private String formattedCode = null;
	private ChoiceRow[] buttons = null;
	private ServerRequest pendingRequest = null;
	
	
	/**
	 * Opens this screen from outside.
	 * @param key Key to select when displaying this screen.
	 */
	public static void open(String key) {
		SubscriptionScreen ss = (SubscriptionScreen) Lightpilot.getScreen(15);
		ss.selectedKey = key;
		
		// Reset screen.
		ss.heading = null;
		// Clearing heading makes the next onIdle ask the server again.
		ss.description = null;
		ss.buttons = null;
		ss.clearWidgets();
		
		Lightpilot.navigateTo(15, true);
	}
	
	
	public SubscriptionScreen(GameView gv) {
		super(gv, 10, 15);
		this.Layer2 = true;
		setTitle(TextTable.texts[241]);
	}
	
	
	public void onIdle(int counter) {
		// Back at normal view, no matter where we were.
		scrollOffset = 0;
		
		// A null heading means no answer has arrived yet. The pendingRequest check keeps repeated
		// idle calls from starting a second request while one is in flight.
		if (heading == null && pendingRequest == null) {
			// Do the communication.
			pendingRequest = ServerRequest.createSubscriptionInfoRequest(this);
		}

		layoutContent();
	}
	
	
	/** Put widgets in place. */
	public boolean layoutContent() {
		int w = getContentEnd();
		int y = padding + 10;
		int textWidth = w - 5 - WidgetPanel.borderWidth - 2;
		
		// Description text (property).
		descriptionY = y;
		if (description != null) {
			descriptionText = new RichText(WidgetPanel.scrollStyle, textWidth);
			descriptionText.addText(description);
			y += descriptionText.getHeight2() + 5;
		}
		else {
			descriptionText = null;
		}
		
		// Subscriptions.
		int dim = 0;
		if (buttons != null) {
			dim = buttons.length;
			int itemHeight = ChoiceRow.getColumnWidth(3);
			for (int i = 0; i < dim; ++i) {
				buttons[i].setBounds(0, y, w, itemHeight);
				y += itemHeight + 1;
			}
		}
		
		// Info text (status and info line).
		infoText = new RichText(WidgetPanel.scrollStyle, textWidth);
		if (dim > 0 || descriptionText != null) infoText.addSpacer(5);
		if (dim > 0 || descriptionText != null) infoText.addSpacer(5);
		infoText.addLink(TextTable.texts[66], true);
		infoText.addText("ID: " + ServerRequest.getUserNumber());
		infoText.addSpacer(5);
		if (heading != null) {
			infoText.addText(heading);
		}
		else {
			infoText.addFormatted(TextTable.texts[270] + "...", WidgetPanel.buttonStyle);
		}

		// Caption and message.
		if (dim == 0) {
			// No subscriptions.
			setMessage(TextTable.texts[157], (short) 0, null, (short) -1);
		}
		else {
			setCaption(TextTable.texts[157]);
		}

		// The info text follows the buttons, so it moves down as more items are added.
		infoY = y;
		contentSize = y + infoText.getHeight2();
		selectFirstFocusable();
		scrollOffset = 0;
		return true;
	}
	
	
	public void onCommand(short id, String text) {
		formattedCode = DrawUtil.normalizeCode(text);
		
		// Format with spaces if code is 20 digits.
		if (formattedCode.length() == 20) {
			// A 20-digit code is split into groups of five, e.g. "12345678901234567890" becomes
			// "12345 67890 12345 67890".
			StringBuffer sb = new StringBuffer(25);
			sb.append(formattedCode.substring( 0,  5));
			sb.append(' ');
			sb.append(formattedCode.substring( 5, 10));
			sb.append(' ');
			sb.append(formattedCode.substring(10, 15));
			sb.append(' ');
			sb.append(formattedCode.substring(15, 20));
			formattedCode = sb.toString();
		}
		
		// The length is measured on the normalized code, so the spaces added above are not
		// counted.
		int dim = DrawUtil.normalizeCode(formattedCode).length();

		// If 20 digits, send an activation key to the server.
		// If fewer digits, send an upgrade code to the server.
		if (dim == 20) {
			// Send activation request for new subscription.
			RegisterScreen.sendRegistrationKey(formattedCode, null);
		}
		else if (dim > 0) {
			// Send upgrade code.
			ServerRequest req = ServerRequest.createUpgradeRequest(formattedCode, this);
			Lightpilot.showFormDefault(TextTable.texts[270], req);
		}
		else {
			// Length is zero.
			onEventWithCode(null, 19, 69, null);
		}
	}
	
	
	/** Called when widgets issue a command. */
	public void handleCommand(short command, Object param) {
		switch (command) {
			case 0:
				Lightpilot.popHistory();
				break;
				
			case 5:
				break;
				
			case 22:
				handleKey(8, false);
				break;
				
			case 61:
				// The input box is prefilled with the last code entered, and its result comes back
				// through onCommand.
				Lightpilot.showPopup(this, (short) 61, (short) 61, text, ChoiceBox.STYLE_DECIMAL, 24, TextTable.texts[174], null, formattedCode);
				break;
				
			case 69:
				super.handleCommand(command, param);
				break;
				
			default:
				// Commands from 200 select an item, commands from 300 run an item's action.
				final int x = command - 200;
				final int y = command - 300;

				// The select range is tested first, so a command in the 300 range reaches the next
				// branch only when x is past the end of items.
				if (items != null && items.size() > x && x >= 0) {
					PlaceInfo portal = (PlaceInfo) items.elementAt(x);
					
					// Command that runs the action of this item.
					final short portalCommand = (short) (300 + x);
					
					switch (portal.kind) {
						case 0:
							// Show the message dialog.
							Lightpilot.showMessage(portal.subtitle, portal.imageUrl, null);
							break;
							
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							// Ask in a dialog first if the item has a text.
							if (portal.imageUrl != null) {
								String s1 = portal.email != null ? portal.email : TextTable.texts[161];
								String s2 = portal.website != null ? portal.website : TextTable.texts[167];
								
								// For kind 1 the first button always shows the code-entry text,
								// whatever email holds.
								if (portal.kind == 1) {
									s1 = TextTable.texts[205];
								}
								
								MessageDialog md = new MessageDialog(portal.subtitle, portal.imageUrl, s1, s2, this, portalCommand, (short) -1, (short) -1, null);
								
								// Enable keys.
								md.keysEnabled = (portal.kind == 1);
								
								Lightpilot.setScreen(md);
							}
							else {
								// No text, process message immediately.
								handleCommand(portalCommand, param);
							}
							break;
					}
				}
				else if (items != null && items.size() > y && y >= 0) {
					// Handle option.
					PlaceInfo portal = (PlaceInfo) items.elementAt(y);
					PlaceInfo po = portal;
					
					switch (portal.kind) {
						case 1:
							Lightpilot.showPopup(this, (short) 61, (short) 61, TextTable.texts[205], ChoiceBox.STYLE_DECIMAL, 24, TextTable.texts[174], null, formattedCode);
							break;
							
						case 2:
							// Open website.
							DrawUtil.openUrl(po.address);
							Lightpilot.closeCurrentForm();
							Lightpilot.popHistory();
							break;
							
						case 3:
							// Send SMS.
							if (DrawUtil.sendSms(po.phone, po.address, 0)) {
								// The send time is recorded only when the SMS went out.
								Lightpilot.lastAlertTime = System.currentTimeMillis();
								Lightpilot.popHistory();
	
								if (po.extra != null) {
									// Ask server for unlocking message.
									ServerCheckScreen.show(po.extra);
								}
								else if (po.notes != null) {
									// Show custom message.
									Lightpilot.showMessage(po.subtitle, po.notes, null);
								}
								else {
									// Close form without server communication.
									Lightpilot.closeCurrentForm();
								}
							}
							else {
								// Failed to send SMS.
								Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[115], Lightpilot.currentDisplayable);
							}
							break;
	
						case 4:
							// Send unlock request.
							ServerRequest req = ServerRequest.createUpgradeRequest(po.address, this);
							Lightpilot.showFormDefault(TextTable.texts[270], req);
							break;
					}
					
				}
		}
	}
	
	
	/** Paint the screen. */
	public void paintContent(Graphics g) {
		g.setColor(Colors.palette[3]);
		
		if (descriptionText != null) descriptionText.paintItems(g, 5, descriptionY - scrollOffset);
		if (infoText != null) infoText.paintItems(g, 5, infoY - scrollOffset);
		
		// The widgets are painted after the texts, so they draw on top where the two overlap.
		super.paintContent(g);
	}
	
	
	/** Handle events from ServerConnection. */
	public void onEventWithCode(ServerRequest req, int eventId, int code, Object param) {
		if (eventId == 16) {
			pendingRequest = null;
			
			if (code == 1003) {
				if (Lightpilot.getViewType() == 15) {
					// Go back if this screen is still shown.
					Lightpilot.popHistory();
				}
			}
			else {
				Object[] params = null;
				String response = null;
				
				// Make up Info Response.
				Vector infos = new Vector();

				if (Settings.unlockMode == 1) {
					response = TextTable.texts[611];
				}
				else {
					response = TextTable.texts[610];
				}
				
				PlaceInfo pi = new PlaceInfo(1, TextTable.texts[205], null, null, null, null, null, null, null, null);
				
				infos.addElement(pi);
				
				// params is still null at this point, so the heading passed to onEvent is null and
				// the loading text stays in the info block. The item list holds a single kind-1
				// item for code entry.
				params = new Object[] { params, response, infos };
				
				onEvent(req, eventId, params);
			}
		}

		// This runs for every event, including the responses handled above.
		Lightpilot.dispatchCommand(code, param);
	}
	
	
	/** Handle events from ServerConnection. */
	public void onEvent(ServerRequest req, int eventId, Object param) {
		switch (eventId) {
			case 16:
				pendingRequest = null;

				// This is from us.
				Object[] params = (Object[])param;
				// The payload is {heading, description, Vector of PlaceInfo}. items must not be
				// null, because its size is read below.
				this.heading = (String) params[0];
				this.description = (String) params[1];
				this.items = (Vector) params[2];
				
				int dim = items.size();
				
				// Add options.
				clearWidgets();
				buttons = new ChoiceRow[dim];

				short selectedCommand = -1;
				
				for (int i = 0; i < dim; ++i) {
					PlaceInfo pi = (PlaceInfo) items.elementAt(i);
					short command = (short) (200 + i);

					// Was this item selected?
					if (selectedKey != null && selectedKey.equals(pi.title)) {
						selectedCommand = command;
					}
					
					buttons[i] = new ChoiceRow(this, "subscriptionAction_40x40", pi.title, null, (short) (200 + i), 2);
					addWidget(buttons[i]);
					
					// Select first item.
					if (i == 0) buttons[0].selected = true;
				}
				
				layoutContent();
				repaint2(false);

				// Handle selected item.
				if (selectedCommand != -1) {
					// This runs after layout so that any dialog it opens sits over a screen that
					// is already placed. It uses the select command, so an item with text still
					// asks first.
					handleCommand(selectedCommand, (Object) null);
				}
				break;
				
			case 19:
				((TiledMapFrame) Lightpilot.getScreen(3)).clearAndRedraw();
				
				Lightpilot.popHistory();
				Lightpilot.showMessage(TextTable.texts[198], (String) param, null);
				break;
		}
	}
	
}
