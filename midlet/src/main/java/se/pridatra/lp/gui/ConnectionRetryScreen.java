/*
 * A progress dialog that polls a purchase server request for a URL until the server reports it
 * active or the timeout runs out. Each reply that is neither active nor timed out starts a new
 * poll after a 3 s pause. An active reply shows an alert when a URL comes with it, and its code
 * 177 resends pending commands; otherwise the resend happens at once.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.CommandServer;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;

public class ConnectionRetryScreen extends ProgressScreen {
    private String url;
    /**
     * Set once in the constructor, so the timeout counts from when the dialog opened, not from the
     * latest poll.
     */
    private long lastAttemptTime;
    
    public static void show (String url) {
        Lightpilot.showDialog(new ConnectionRetryScreen(url));
    }
    
    private ConnectionRetryScreen (String url) {
        super(StringTable.strings[34], null, true, (short) -1, null);
        this.url = url;
        pendingRequest = ServerRequest.createPurchasePollingRequest(this, url);
        lastAttemptTime = System.currentTimeMillis();
        startProgress();
    }
    
    /**
     * Reply array: active flag, message text, timeout in seconds, URL to show and image URL. With
     * timeout 20, an inactive reply after 20000 ms shows the text and stops polling.
     */
    public void onData (int eventid, Object result) {
        if (eventid == 55) {
            Object [] retryInfo = (Object []) result;
            boolean active = ((Boolean) retryInfo[0]).booleanValue();
            String text = (String) retryInfo[1];
            short timeout = ((Short) retryInfo[2]).shortValue();
            String showUrl = (String) retryInfo[3];
            String imageUrl = (String) retryInfo[4];
            
            if (active) {
                if (showUrl != null) {
                    Lightpilot.showDialog(new AlertScreen(showUrl, imageUrl, StringTable.strings[151], (short) 177, this, null));
                } else {
                    Lightpilot.clearDialog();
                    onCode((short) 177);
                }
            } else if (System.currentTimeMillis() - lastAttemptTime > timeout * 1000) {
                Lightpilot.showMessage(StringTable.strings[5], text, null);
            } else {
                // Wait a little before retrying the request
                try {Thread.sleep(3000);} catch (Exception e) {};
                pendingRequest = ServerRequest.createPurchasePollingRequest(this, url);
            }
        }
    }
    
    /**
     * 177 resends pending commands; every other code goes to ProgressScreen.
     */
    public void onCode (short eventid) {
        switch (eventid) {
            case 177:
                CommandServer.resendPending();
                break;
            default:
                super.onCode(eventid);
        }
    }
}
