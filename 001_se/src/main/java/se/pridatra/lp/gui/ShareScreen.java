/*
 * Sends destination data to the server, addressed either to a phone number or to one of three
 * fixed accounts, depending on the share type. open and openForType set the target and type, show
 * the recipient list only for type 0, set the title and layout, then switch to screen 46. onIdle
 * fills the recipient list and, on tick 0, presets the message. Command 148 builds a server
 * request with this screen as listener, and onEvent handles the reply, sending an SMS when the
 * reply carries a number. setPendingTarget stores a contact in pendingItem and pendingText, which
 * feed the next list fill and the choice of favourite.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.NavigationState;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.CommListener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.ContactBookManager;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.Graph;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.util.StringPair;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.TextButton;

public class ShareScreen extends BaseScreen implements CommListener {

	private ChoiceBox shareList;
	private ChoiceBox messageWidget;
	private RichText hintLabel;
	private int hintY;
	
	/**
	 * When null, command 148 uses the last node of the current route instead.
	 */
	private MapItem shareTarget = null; // either user/static target or current route destination
	/**
	 * Set from a reply title in onEvent and opened as a URL by command 25.
	 */
	private String pendingTitle = null;
	private String pendingText = null;
	/**
	 * The text most recently put into the list, either from pendingText when the list is filled or
	 * from a picked pair's key. Command 148 compares against it to decide which favourite to
	 * store.
	 */
	private String lastText = "";
	private TextButton previewWidget;
	/**
	 * 0 means sharing to a phone number. 1 and 3 select fixed account names in command 148, and
	 * any other value selects a third.
	 */
	private int shareType;
	
	/**
	 * The pair last picked from the list. It is stored as a favourite when the sent number equals
	 * lastText.
	 */
	private StringPair selectedItem = null;
	private StringPair pendingItem = null;
	private StringPair cbItem = null;
	
	public ShareScreen(GameView parent) {
		// cacheMode 46 is non-zero, so drawBackground uses the second background cache.
		super(parent, 4, 46);
		shareList = ChoiceBox.create(this, TextTable.texts[536], true, ChoiceBox.STYLE_LIST);
		addWidget(shareList);
		messageWidget = ChoiceBox.create(this, TextTable.texts[724], true, ChoiceBox.STYLE_NUMERIC);
		addWidget(messageWidget);
		// Built once. Command 1 recognises it by the key "$CB$" and opens the contact book instead
		// of using it as a number.
		cbItem = new StringPair(TextTable.texts[533], "$CB$");
		setMessage(TextTable.texts[157], (short) 0, TextTable.texts[211], (short) 148);
		repaint2(false);
	}
	
	/**
	 * Shows message share screen.
	 * @param shareTarget either MapItem for target destination or null for current route destination
	 * @param type share type
	 */
	public static void open(MapItem shareTarget, int type) {
		ShareScreen shareScreen = (ShareScreen)Lightpilot.getScreen(46);
		shareScreen.shareTarget = shareTarget;
		shareScreen.shareType = type;
		String title = titleForType(type);
		// Hiding the list makes layoutContent skip it and onIdle stop refilling it.
		shareScreen.shareList.visible = type == 0;
		shareScreen.setTitle(title);
		shareScreen.layoutContent();
		shareScreen.selectFirstFocusable();
		Lightpilot.switchScreen(46, true);
	}

	/**
	 * Shows message share screen for the current route destination.
	 * @param type share type
	 */
	public static void openForType(int type) {
		// Same steps as open, but with a null target, so the current route's destination is
		// shared.
		ShareScreen shareScreen = (ShareScreen)Lightpilot.getScreen(46);
		shareScreen.shareTarget = null; // current route destination
		shareScreen.shareType = type;
		String title = titleForType(type);
		shareScreen.shareList.visible = type == 0;
		shareScreen.setTitle(title);
		shareScreen.layoutContent();
		shareScreen.selectFirstFocusable();
		Lightpilot.switchScreen(46, true);
	}
	
	private static String titleForType(int type) {
		if (type == 0) {
			return TextTable.texts[732];
		} else if (type == 1) {
			return TextTable.texts[727];
		} else if (type == 3) {
			// Type 3 uses this literal title rather than a TextTable entry.
			return "Delen via Hyves";
		} else {
			return TextTable.texts[726];
		}
	}	
	
	public void onIdle(int tickCount) {
		// The list is rebuilt on each idle call while it is visible: the pending text if any, then
		// an empty entry, the contact-book entry, then every recent item. pendingText stays set
		// until a send or close clears it, so it is re-added each time.
		if (shareList.visible) {
			// preload with recently selected phone numbers and contact book
			Vector items = Settings.recentItems;
			
			if (items.size() <= 0) {
			}
			
			// A new Vector is filled, so Settings.recentItems is only read and is not changed
			// here.
			items = new Vector();
			
			if (pendingText != null) {
				items.addElement(pendingText);
				lastText = pendingText;
			}
				
			items.addElement("");				
			items.addElement(cbItem);
			
			Vector recentItems = Settings.recentItems;
			for (int i = 0; i < recentItems.size(); i++) {
				items.addElement(recentItems.elementAt(i));
			}
			
			shareList.setItems(items, 0, (short) 1);
		}
		
		// preload with status message
		if (0 == tickCount) {
			if (shareTarget == null && Lightpilot.navigation.getRoute() != null) {
				NavigationState navigator = Lightpilot.navigation;
				String msgFormat = TextTable.texts[733];
				String lastStr = String.valueOf(navigator.getRoute().lastNode());
				String estTimeStr = DrawUtil.formatTimeOffset(navigator.getTimeOffset());
				messageWidget.setText(DrawUtil.replacePlaceholders(msgFormat, lastStr, estTimeStr));
			} else {
				messageWidget.setText("");
			}
		}
	}
			
	public void handleCommand(short command, Object param) {
		
		switch (command) {

		case 148: {
			String destText = messageWidget.getText();
			String accountId;
			// For type 0, the list value is either a pair, whose key is used, or typed text that
			// must pass isPhoneNumber. Invalid text shows an error for 4 seconds and nothing is
			// sent.
			if (shareType == 0) {
				Object destData = shareList.getValue();
				if (destData instanceof StringPair) {
					accountId = ((StringPair)destData).key;
				} else {
					String destId = destData.toString().trim();
					if (!DrawUtil.isPhoneNumber(destId)) {
						Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[737], null).postDelayed(4000L);
						break;
					}
					// add number to favourites when used
					if (destId.equals(pendingText)) {
						Settings.addFavourite(pendingItem);
					} else if (!"".equals(destId) && lastText.trim().equals(destId)) {
						Settings.addFavourite(selectedItem);
					} else if (!"".equals(destId)) {
						Settings.addFavourite(new StringPair(destId, destId));
					}
					accountId = destId;
				}
				// The pending contact is used up once a number has been accepted.
				pendingItem = null;
				pendingText = null;
			} else if (shareType == 1) {
				accountId = "twitter";
			} else if (shareType == 3) {
				accountId = "hyves";
			} else {
				accountId = "facebook";
			}

			Route route = null;
			NavigationState navigator;
			GpsPosition userPos = null;
			String estTime = null;
			int mode = 0;
			int destType = 0;
			
			MapItem destination = shareTarget;
			String messageDest = TextTable.texts[734];
			
			// With no explicit target, a route is required; without one the screen closes and no
			// request is sent. With an explicit target, position and time stay null and mode and
			// selection stay 0.
			if (destination == null) {
				messageDest = TextTable.texts[734];
				navigator = Lightpilot.navigation;
				route = navigator.getRoute();
				if (route == null) {
					Lightpilot.popHistory(); // if no route, then close
					break;
				}
				destination = route.lastNode();
				userPos = Lightpilot.locator.currentPosition;
				destType = navigator.getSelection();
				
				estTime = DrawUtil.formatTimeOffset(navigator.getTimeOffset());
				mode = navigator.getMode();
			}
						
			// This screen is the request's listener, so the reply arrives in onEvent.
			Lightpilot.showFormDefault(messageDest, ServerRequest.createTransferDestSendRequest(this, destination, userPos, estTime, accountId, destText, mode, destType));
			break;
		}

		case 25: {
			// Reached from the dialog onEvent opens, and uses the title saved there.
			DrawUtil.openUrl(pendingTitle);
			break;
		}
		
		// Picking the "$CB$" entry opens contact screen 10 when there are contacts, or shows a
		// message otherwise, and clears the field either way. Any other pair puts its key in the
		// field and is remembered for the favourite choice.
		case 1: {
			Object selectedId = shareList.getValue();
			if (selectedId instanceof StringPair && ((StringPair)selectedId).key.equals("$CB$")) {
				Graph graph = ContactBookManager.getInstance().getContacts2(0);
				if (graph.pointCount() > 0) {
					SelectionScreen selScreen = (SelectionScreen)Lightpilot.getScreen(10);
					selScreen.showList(graph, this);
					Lightpilot.switchScreen(10, false);
				} else {
					Lightpilot.showMessage(TextTable.texts[526], TextTable.texts[534], null);
				}
				shareList.setText("");
			} else if (selectedId instanceof StringPair) {
				lastText = ((StringPair)selectedId).key;
				selectedItem = (StringPair)selectedId;
				shareList.setText(((StringPair)selectedId).key);
			}	
			break;
		}
		
		// Back first closes an open extra widget. Otherwise goBack gets the first chance, and if
		// it declines, history is popped. The pending contact is cleared in every case.
		case 0: {
			pendingItem = null;
			pendingText = null;
			if (extraWidget != null) {
				extraWidget = null;
				repaint2(false);
				return;
			} else {
				// close this dialog
				if (goBack()) {
					return;
				}
			}
			Lightpilot.popHistory();
			break;
		}
		default:
			super.handleCommand(command, param);
			break;
		}
	}
	
	public boolean layoutContent() {
		int maxX = getContentEnd();
		int dlgWidth = maxX - 20;
		// Leaves one scrollStyle line above the first field. Each field takes screenWidth as its
		// setBounds height and is followed by a 10-pixel gap.
		int contentTop = padding + 10 + WidgetPanel.scrollStyle.lineHeight;
		
		if (shareList.visible) { // first item
			shareList.setBounds(10, contentTop, dlgWidth, screenWidth);
			contentTop += (screenWidth + 10) + WidgetPanel.scrollStyle.lineHeight; // skip to next item
		}
	
		messageWidget.setBounds(10, contentTop, dlgWidth, screenWidth);
		contentTop += (screenWidth + 10);
		String hintText;
		if (shareTarget != null) {
			hintText = TextTable.texts[736];
		} else {
			hintText = TextTable.texts[735];
		}
		// Rebuilt on every layout, so layoutContent must run before paintContent draws it; both
		// open methods call it first.
		hintLabel = new RichText(hintText, WidgetPanel.scrollStyle, dlgWidth);
		hintY = contentTop;
		contentTop += (hintLabel.getHeight2() + 10);
		
		// preview button
		if (previewWidget != null) {
			int btnWidth = previewWidget.getPreferredWidth(maxX/3);
			// The button sits 50 pixels plus one line above the bottom margin, but never above the
			// end of the content.
			int btnTop = Math.max(viewHeight - bottomMargin - lineHeight - 50, contentTop);
			previewWidget.setBounds((maxX - btnWidth) / 2, btnTop, btnWidth, lineHeight);
			contentTop = previewWidget.originY + lineHeight + 10;
		}
		
		contentSize = contentTop;
		// Scrolling is enabled only when the content is taller than the view minus the bottom
		// margin.
		scrollable = contentSize > (viewHeight - bottomMargin);
		
		return true;
	}

	public void paintContent(Graphics g) {
		super.paintContent(g);
		// draw hint text below the input fields
		g.setColor(Colors.palette[3]);
		hintLabel.paintItems(g, 10, hintY - scrollOffset);
	}

	public void onEvent(ServerRequest req, int event, Object param) {
		// param must be an Object[] holding, in order: code, title, body, error text, message
		// text, phone number and destination type. Any other shape fails the casts.
		Object[] args = (Object[])param;
		int code = ((Integer)args[0]).intValue();
		String title = (String)args[1];
		String body = (String)args[2];
		String errorText = (String)args[3];
		String messageText = (String)args[4];
		String phoneNumber = (String)args[5];
		int destType = ((Integer)args[6]).intValue();
		// send sms if a phone number was given
		boolean smsOk = true;
		// With no phone number, smsOk stays true, so closing depends on the code alone.
		if (phoneNumber != null) {
			smsOk = DrawUtil.sendSms(phoneNumber, messageText, destType);
		}
		// hide on success
		if (smsOk && code == 0) {
			Lightpilot.popHistory();
		}
		String msgText;
		if (smsOk) {
			msgText = body;
		} else {
			msgText = errorText;
		}
		if (msgText != null) {
			// With a title, a two-button dialog is shown whose command 25 opens the title.
			// Otherwise a plain message is shown, and it closes by itself after 4 seconds only
			// when the code is 0.
			if (title != null) {
				pendingTitle = title;
				Lightpilot.setScreen(new MessageDialog(TextTable.texts[5], msgText, 
						TextTable.texts[4], TextTable.texts[167], this, (short) 25, (short) 7, (short) 7, null));
			} else {
				TitledPanel messageDlg = Lightpilot.showMessage(TextTable.texts[5], msgText, null);
				if (code == 0) {
					messageDlg.postDelayed(4000L);
				}
			}
		} else {
			// nothing to show, close all
			Lightpilot.closeCurrentForm();
		}
	}

	public void setPendingTarget(MapItem item) {
		// item.links serves as the key and is also shown in parentheses after the name. The next
		// onIdle puts it at the top of the list.
		pendingItem = new StringPair(item.getName() + " (" + item.links + ")", item.links);
		pendingText = item.links;
	}
}
