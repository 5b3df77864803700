/*
 * Shows a purchase screen whose text and menu come from a vector of ListEntry items, either passed
 * in or fetched by a server request that reports back through onEvent or onEventWithData. onEvent
 * stores the items and gives item i a menu command with action 200 + i. handleAction then handles
 * each item in two stages: 200 + i shows a message or a confirm dialog, and the dialog's confirm
 * action 300 + i performs the step for that kind, such as code entry, copying text, sending an SMS
 * or a new request. Codes typed by the user go through submitCode.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.util.ListEntry;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.Refreshable;
import se.pridatra.lp.widget.TabButton;
import se.pridatra.lp.widget.TextArea;

public class PurchaseScreen extends BaseScreen implements Refreshable {

	private String title = null, code = null;
	
	private TextArea menuWidget = null;
	
	private TabButton[] rows = null;
	
	private Vector items = null;
	
	private String selectedItem = null;
	
	
	
	/**
	 * When items is null, the data is fetched with the screen as listener. Otherwise it is shown
	 * at once, as if event 16 had arrived.
	 */
	public static void openPurchase(Object[] items, String item) {
	
		PurchaseScreen screen = (PurchaseScreen)Lightpilot.getScreen(19);
		screen.selectedItem = item;
		if (items == null) {
			Lightpilot.startRequest("Hämtar data", ServerRequest.createSubscriptionInfoRequest(screen));
		} else {
			screen.onEvent(16, items);
		}
	}
	
	public PurchaseScreen(GameCanvas canvas) {
		super(canvas, 10, 19);
		heading = "Köp";
		menuWidget = new TextArea(this);
		addWidget(menuWidget);
	}
	
	/**
	 * Any rows are stacked at the bottom of the screen, each one pixel apart. The text area fills
	 * the space from just below the 26-pixel status bar down to those rows.
	 */
	public boolean layout() {
		// Determine row amount and bounds:
		int buttonsHeight = 0;
		if (rows != null) {
			int count = rows.length;
			int rowHeight = TabButton.buttonHeight();
			int rowWidth = width;
			int y = height - count * (rowHeight + 1 );
			for (int index = 0; index < count; ++index)
				rows[index].setBounds(0, y + (rowHeight + 1) * index, rowWidth - 3, rowHeight);
			buttonsHeight = count * (rowHeight + 1) + 3;
		}
		
		// Lay out list and text, if needed:
		if (title != null) {
			// Height is the screen height minus the status bar, the rows and two spacing pixels.
			menuWidget.setBounds(0, 27, width, height - 26 - buttonsHeight - 1 - 1);
			menuWidget.setContent(new TextBlock(title, Fonts.textFont, width - 3 - Fonts.sideMargin - 2), false);
		}

		// Finalize:
		refreshLayout();
		return true;
	}
	/**
	 * A 20-character code is split into four groups of five: "ABCDEFGHIJKLMNOPQRST" becomes "ABCDE
	 * FGHIJ KLMNO PQRST". After a second normalizeCode, a length of 20 goes to ConnectionStatus,
	 * any other non-zero length goes to a customer account request, and zero reports error 69.
	 */
	public void submitCode(short action, String input) {
		code = Format.normalizeCode(input);
		if (code.length() == 5 * 4) {
			StringBuffer buffer = new StringBuffer(5 * 5);
			buffer.append(code.substring(0, 5));
			buffer.append(' ');
			buffer.append(code.substring(5, 10));
			buffer.append(' ');
			buffer.append(code.substring(10, 15));
			buffer.append(' ');
			buffer.append(code.substring(15, 20));
			code = buffer.toString();
		}
		int length = Format.normalizeCode(code).length();
		if (length == 5 * 4) {
			ConnectionStatus.create(code, (String)null);
		} else if (length > 0) {
			Lightpilot.startRequest("Hämtar data", ServerRequest.createCustomerAccountRequest(code, this));
		} else {
			onEventWithData(19, 69, null);
		}
	}
	
	public void handleAction(short action) {
		switch (action) {
			case 0: 
				Lightpilot.closeScreen();
				break;
			case 5:
				break;
			case 61:
				Lightpilot.showInputDialog(this, (short)61, heading, ChoiceField.codeMode, 24, "Skicka", null, code);
				break;
			
			// Actions from 200 are the first stage for item action - 200. Actions from 300 are the
			// second stage for item action - 300.
			default:
				int index = action - 200;	
				int index2 = action - 300;	
				
				if (items != null && items.size() > index && index >=0) {
					ListEntry entry = (ListEntry)items.elementAt(index);
					action = (short)(300 + index);
					switch(entry.kind) {
						case 0:
							Lightpilot.showMessage(entry.title, entry.text, null);
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							if (entry.text != null) {
								String ok = entry.okLabel != null ? entry.okLabel : "Ok";
								String cancel =  entry.cancelLabel != null ? entry.cancelLabel : "Avbryt";
								// Kind 1 labels the confirm button "Ange kod", and codeInput is
								// set to match.
								if (entry.kind == 1) {
									ok = "Ange kod";
								}
									 
								ConfirmDialog dialog = new ConfirmDialog(entry.title, entry.text, ok, cancel, this, action, (short)-1, (short)-1, null);
								dialog.codeInput = entry.kind == 1;
								Lightpilot.showDialog(dialog);
							} else {
								handleAction(action);
							}
							break;
					}
				} else if (items != null && items.size() > index2 && index2 >= 0) {
					ListEntry entry = (ListEntry)items.elementAt(index2);
					switch(entry.kind) {
						case 1:
							Lightpilot.showInputDialog(this, (short)61, "Ange kod", ChoiceField.codeMode, 24, "Skicka", null, code);
							break;
						
						case 2:
							Format.copyText(entry.payload);
							Lightpilot.closePopup();
							Lightpilot.closeScreen();
							// Kind 3 closes the screen only when sending succeeds. It then shows
							// followUp if there is one, or otherwise closes the popup.
							break;
						case 3:
							if(Format.sendSms(entry.recipient, entry.payload, 0)) {
								Lightpilot.closeScreen();
								if(entry.followUp != null) {
									Lightpilot.showMessage(entry.title, entry.followUp, null);
								} else {
									Lightpilot.closePopup();
								}
							} else {
								Lightpilot.showMessage("Information", "Failed to send SMS", Lightpilot.popup);
							}
							
							break;
						
						case 4:
							Lightpilot.startRequest("Hämtar data", ServerRequest.createCustomerAccountRequest(entry.payload, this));
						
							break;
					}
				}
				break;
		}
	}
	
	public void onEvent(int event, Object data) {
		switch (event) {
			case 16:
			case 28: {
				Object[] payload = (Object[])data;
				this.title = (String)payload[1];
				items = (Vector)payload[2];
				int count = items.size();
				// The array has one spare slot. With two or more items, slot 0 holds a "-" entry
				// whose action 5 does nothing and the items are shifted down one slot. With one
				// item, the last slot stays null.
				menuCommands = new MenuCommand[count + 1];
				int startIndex = 0;
				if(count>1) {
					startIndex = 1;
					menuCommands[0] = MenuCommand.create("-", (short)5, 2);
				}
				
				clearItems();
				addWidget(menuWidget);
				short selection = -1;
				for(int i = 0; i < count; i++) {
					ListEntry entry = (ListEntry)items.elementAt(i);
					short action = (short)(200 + i);
					menuCommands[i + startIndex] = MenuCommand.create(entry.label, (short)action, 2);
					if (selectedItem != null && selectedItem.equals(entry.label)) selection = action;
				}
				
				this.layout();
				Lightpilot.showScreen(19, true);
				// An item whose label equals selectedItem is opened straight after the screen is
				// shown.
				if (selection != -1) handleAction(selection);
				break;
			}
			
			// Event 19 reloads map screen 3, closes this screen and shows the data as a message.
			case 19: {
				TiledMapScreen mapScreen = (TiledMapScreen)Lightpilot.getScreen(3);
				mapScreen.reload();
				Lightpilot.closeScreen();
				
				Lightpilot.showMessage("Köp", (String)data, null);
				
				break;
			}
		}
	}

	/**
	 * Apart from error 1003, a failed fetch still shows the screen, with a prompt and a single
	 * kind-1 entry that leads to code entry. In every case the error is reported afterwards.
	 */
	public void onEventWithData(int event, int error, Object data) {
		if (event == 16) {
			if (error == 1003) {
				if (Lightpilot.currentScreenId() == 19) 
					Lightpilot.closeScreen();
			} else {
				String error1 = Settings.language == 1
						? "Skriv in f\u00f6rl\u00e4ngingskod eller licensnyckel f\u00f6r att f\u00f6rl\u00e4nga eller uppgradera din prenumeration"
						: "Skriv in f\u00f6rl\u00e4ngingskod eller licensnyckel f\u00f6r att f\u00f6rl\u00e4nga eller uppgradera din prenumeration";
				
				Vector v=new Vector();
				v.addElement(new ListEntry(1, "Ange kod", null, null, null, null, null, null, null));
				
				onEvent(event, new Object[] { null, error1, v });
			}
		}
		Lightpilot.showError(error, data);
	}
}
