/*
 * Builds an about popup with the app version, user number, received-data total and optional build
 * info, then asks the server for account details. Until a reply comes, the text ends with a
 * fetching notice. onDataReceived replaces that notice with the first element of the returned
 * array and keeps the array for the subscription action. onResult shows the request error and
 * drops the notice.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Format;

public class AboutScreen extends PopupPanel {
	
	/**
	 * Base text, built once in the constructor; each later addText call appends a new tail to it,
	 * so the status line can be swapped without rebuilding it.
	 */
	private String text = null;
	/**
	 * Stays null until onDataReceived runs, so choosing Prenumeration before the reply passes null
	 * to openPurchase.
	 */
	private Object[] messageArgs = null;
	
	public AboutScreen() {
		super(2, "Om Roadly Maps");

		text = "";
		text += Format.format("Roadly Maps version %1", Lightpilot.version);
		text += "\n\nID: " + ServerRequest.getUserNumber();
		text += "\nMottagen data: " + ServerRequest.formatBytes();
		
		String builtInfo = Format.getBuildInfo();
		if (builtInfo != null)
			text += "\n\n" + builtInfo;
		
		addText(text + "\n\nHämtar data...", 0);

		// Add menu items
		menuItems = new MenuItem[3];
		menuItems[0] = MenuItem.create("Ok", (short) 0, 1, true,
				4);
		menuItems[1] = MenuItem.create("Prenumeration", (short) 45, 2);
		
		// Initial layout until data has been received
		updateLayout();
		
		// Sent after the initial layout, so the placeholder text is already laid out when a reply
		// updates it.
		ServerRequest.requestAccountInfo(this);
	}
	
	public boolean handleKey(int key, boolean repeatEvent) {
		switch (key) {
			// Key 8 takes the same path as the Ok item (event 0), which reaches the default branch
			// and closes the popup.
			case 8:
				 onAction((short)0);
				break;
			default:
				super.handleKey(key, repeatEvent);
				break;
		}
		
		return false;
	}
	
	public void onAction(short event) {
		switch (event) {
			case 45:
				PurchaseScreen.openPurchase(messageArgs, null);
				break;
			case 80:
				Lightpilot.showPopup(new ConfirmDialog("Byt tfn-nummer", "Om det telefonnummer som är registrerat på din licens inte längre är korrekt, kan Roadly Maps skicka ett SMS och och registrera ditt nya nummer på din licens.\n\nVill du byta telefonnummer på din licens?", "Ja", "Nej", Lightpilot.getScreen(0), 
						(short) 44, (short) -1, (short) -1, null));
				break;
			default:
				Lightpilot.closePopup();
				break;
		}
	}
	
	public void onResult(int type, int result, Object data) {
		Lightpilot.showRequestError(result, data, this);
		
		// Reset layout
		addText(text + "\n\n", 0);
		
		updateLayout();
		refresh(false);
	}

	public void onDataReceived(int type, Object data) {
		// Expects an Object[] whose first element is a String; any other shape throws a
		// ClassCastException.
		messageArgs = (Object[])data;
		
		addText(text + "\n\n" + (String)messageArgs[0], 0);
		
		// Reset layout
		updateLayout();
		refresh(false);
	}
}
