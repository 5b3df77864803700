package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Session;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;

public class RetryScreen extends ProgressDialog {

private String serverUrl;
private long startTime;

public static void show(String agentUrl) {
	Lightpilot.showDialog(new RetryScreen(agentUrl));
}

private RetryScreen(String serverUrl) {
	super(Strings.text[34], null, true, (short) -1, null);
	this.serverUrl = serverUrl;
	connection = Request.validate(this, serverUrl);
	startTime = System.currentTimeMillis();
	start();
}

public void onConnectionResult(Request request, int result, Object data) {

	// Only result 35 is handled. Any other result is ignored.
	if (result != 35) return;

	// The data holds, in order, the validated flag, the error text, the timeout in seconds, the
	// alert title and the alert message.
	Object[] status = (Object[]) data;
	boolean validated = (Boolean) status[0];
	String errorMessage = (String) status[1];
	int timeout = (Short) status[2];
	String title = (String) status[3];
	String message = (String) status[4];

	if (validated) {
		// With a title, the alert's button sends event 177 back here. Without one, the session
		// starts at once.
		if (title != null)
			Lightpilot.showDialog(new AlertScreen(title, message, Strings.text[151], (short) 177, this, null));
		else {
			Lightpilot.dismissDialog();
			onEvent((short) 177, null);
		}
	}
	else
	if (System.currentTimeMillis() - startTime > timeout * 1000) {
		Lightpilot.showMessage(Strings.text[5], errorMessage, null);
	}
	else {
		// Waits 3 seconds on the calling thread before asking again.
		try { Thread.sleep(3000L); } catch (Exception ignore) {}
		connection = Request.validate(this, serverUrl);
	}
}

public void onEvent(short type, Object data) {

	switch (type) {
	case 177:
		Session.start();
		break;

	default:
		super.onEvent(type, data);
		break;
	}
}

}
