package se.pridatra.lp.gui;

import se.pridatra.lp.CommandServer;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;

/**
 * Keeps re-sending the retry request to the same URL until the server reports the connection
 * active or the timeout runs out.
 */
public class ConnectionRetryScreen extends ProgressScreen {
    private String url;
    private long lastAttemptTime;
    
    public static void show (String url) {
        Lightpilot.showScreen(new ConnectionRetryScreen(url));
    }
    
    private ConnectionRetryScreen (String url) {
        super(StringTable.strings[32], null, true, (short) -1, null);
        this.url = url;
        pendingRequest = ServerRequest.createRetryRequest(this, url);
        // Set only here, so the timeout counts from when the screen opened, not from the latest
        // retry.
        lastAttemptTime = System.currentTimeMillis();
        startProgress();
    }
    
    public void onResult (ServerRequest request, int eventid, Object result) {
        if (eventid == 35) {
            Object [] retryInfo = (Object []) result;
            boolean active = ((Boolean) retryInfo[0]).booleanValue();
            String text = (String) retryInfo[1];
            short timeout = ((Short) retryInfo[2]).shortValue();
            String showUrl = (String) retryInfo[3];
            String imageUrl = (String) retryInfo[4];
            
            if (active) {
                if (showUrl != null) {
                    // When the server supplies a page URL it is shown first; without one, event
                    // 177 runs straight away.
                    Lightpilot.showScreen(new MessageScreen(showUrl, imageUrl, StringTable.strings[143], (short) 177, this, null));
                } else {
                    Lightpilot.clearDialog();
                    handleEvent((short) 177, null);
                }
            } else if (System.currentTimeMillis() - lastAttemptTime > timeout * 1000) {
                Lightpilot.showDialog(StringTable.strings[3], text, null);
            } else {
                // Wait a little before retrying the request
                try {Thread.sleep(3000);} catch (Exception e) {};
                pendingRequest = ServerRequest.createRetryRequest(this, url);
            }
        }
    }
    
    public void handleEvent (short eventid, Object eventdata) {
        switch (eventid) {
            case 177:
                // Runs the command that was waiting for the connection.
                CommandServer.runPendingCommand();
                break;
            default:
                super.handleEvent(eventid, eventdata);
        }
    }
}
