package se.pridatra.lp.gui;

import se.pridatra.lp.CommandServer;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;

/**
* Displays progress bar while polling the server until a purchase completes.
*/
public class ServerCheckScreen extends ProgressScreen {
	
	private String url;
	private long startedAt;
	
	public static void show(String url) {
		Lightpilot.showDialog(new ServerCheckScreen(url));
	}

	/** Creates a new instance of the class and starts polling the specified URL. */
	private ServerCheckScreen(String url) {
		super(TextTable.texts[34], null, true, (short) -1, null);
		this.url = url;
		pendingRequest = ServerRequest.createPurchasePollingRequest(this, url);
		startedAt = System.currentTimeMillis();
		startProgress();
	}
	
	public void onData(int event, Object data) {
		switch (event) {
			case 55 :
				// Event 55 result layout: [0] Boolean complete, [1] message, [2] Short timeout in
				// seconds, [3] URL or null, [4] caption.
				Object[] result = (Object[]) data;
				boolean purchaseComplete = ((Boolean) result[0]).booleanValue();
				String purchaseMessage = (String) result[1];
				short purchaseTimeout = ((Short) result[2]).shortValue();
				String stargazerURL = (String) result[3];
				String stargazerCaption = (String) result[4];
				if (purchaseComplete) {
					if (stargazerURL != null) {
						// The message screen is given command 177, so the completion handling runs
						// after it.
						Lightpilot.showDialog(new AlertScreen(stargazerURL, stargazerCaption, TextTable.texts[161], (short) 177, this, null));
					} else {
						Lightpilot.clearDialog();
						onCode((short) 177);
					}
				} else {
					// The timeout is in seconds, counted from construction. For example, 60 means
					// 60000 ms.
					if (System.currentTimeMillis() - startedAt > purchaseTimeout * 1000) {
						Lightpilot.showMessage(TextTable.texts[5], purchaseMessage, null);
					} else {
						try {
							// Waits 3 s between polls. This blocks the thread delivering the
							// event.
							Thread.sleep(3000);
						} catch (Exception e) {
							// Keep going
						}
						// Each poll replaces the previous request. Polling stops only on
						// completion or timeout.
						pendingRequest = ServerRequest.createPurchasePollingRequest(this, url);
					}
				}
				break;
		}
	}
	
	public void onCode(short commandId) {
	  switch (commandId) {
		case 177 : // Purchase completed
			// A completed purchase flushes the commands still pending on the server side.
			CommandServer.resendPending();
			break;
		default :
			super.onCode(commandId);
	  }
	}
}
