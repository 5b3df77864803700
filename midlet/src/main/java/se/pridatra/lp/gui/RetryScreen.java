/*
 * A progress dialog that polls the server about a purchase until it is validated or a timeout
 * passes. Each poll's answer arrives in onData, which either finishes, reports the error, or
 * starts the next poll after a pause. Validation ends in onCode(177), which resends pending
 * commands.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.CommandServer;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;

public class RetryScreen extends ProgressDialog {

private String serverUrl;
private long startTime;

public static void show(String agentUrl) {
	Lightpilot.showDialog(new RetryScreen(agentUrl));
}

private RetryScreen(String serverUrl) {
	super(StringTable.strings[34], null, true, (short) -1, null);
	this.serverUrl = serverUrl;
	connection = ServerRequest.createPurchasePollingRequest(this, serverUrl);
	// Start of the timeout window that onData measures against.
	startTime = System.currentTimeMillis();
	start();
}

public void onData(int result, Object data) {

	// Only result 55 is handled. Any other result is ignored.
	if (result != 55) return;

	// Status layout: validated flag, error text, timeout in seconds, optional alert title, and
	// alert message.
	Object[] status = (Object[]) data;
	boolean validated = (Boolean) status[0];
	String errorMessage = (String) status[1];
	int timeout = (Short) status[2];
	String title = (String) status[3];
	String message = (String) status[4];

	if (validated) {
		// With a title, the alert's button sends event 177 back here. Without one, the waiting command
		// runs at once.
		if (title != null)
			Lightpilot.showDialog(new AlertScreen(title, message, StringTable.strings[151], (short) 177, this, null));
		else {
			Lightpilot.clearDialog();
			onCode((short) 177);
		}
	}
	else
	if (System.currentTimeMillis() - startTime > timeout * 1000) {
		Lightpilot.showMessage(StringTable.strings[5], errorMessage, null);
	}
	else {
		// A pause of about three seconds before the next poll; it blocks whichever thread delivers
		// onData.
		try { Thread.sleep(3000L); } catch (Exception ignore) {}
		connection = ServerRequest.createPurchasePollingRequest(this, serverUrl);
	}
}

public void onCode(short type) {

	switch (type) {
	case 177:
		CommandServer.resendPending();
		break;

	default:
		super.onCode(type);
		break;
	}
}

}
