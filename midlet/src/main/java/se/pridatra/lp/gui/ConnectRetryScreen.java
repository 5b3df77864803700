package se.pridatra.lp.gui;

import se.pridatra.lp.CommandServer;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;

/**
 * Progress screen that keeps reopening a connection to one host until it connects or the
 * server-given timeout has run out since the screen opened.
 */
public class ConnectRetryScreen extends ProgressForm
{
    private String host;
    private long startTime;

    public static void open (String host)
    {
        ConnectRetryScreen cs = new ConnectRetryScreen (host);
        Lightpilot.showDialog (cs);
    }

    private ConnectRetryScreen (String host)
    {
        super (StringTable.strings[34], null, true, (short) -1, null);

        this.host = host;
        task = ServerRequest.createPurchasePollingRequest (this, host);
        // Taken once, so retries never extend the timeout window that the elapsed check measures
        // from here.
        startTime = System.currentTimeMillis ();
        startProgress ();
    }

    @Override
    public void onData (int event, Object data)
    {
        if (event == 55)
        {
            // Event 55 carries five values: connected flag, error message, timeout in seconds,
            // title and note; e.g. timeout 30 allows 30000 ms of retries.
            Object [] out = (Object []) data;
            boolean connected = (Boolean) out[0];
            String msg = (String) out[1];
            short timeout = (Short) out[2];
            String title = (String) out[3];
            String note = (String) out[4];

            // if connected, show the returned message or restart
            if (connected)
            {
                // AlertScreen gets event 177 and this screen, the same id that onCode treats
                // as restart.
                if (title != null)
                    Lightpilot.showDialog (new AlertScreen (title, note, StringTable.strings[151], (short) 177, this, null));
                else
                {
                    Lightpilot.clearDialog ();
                    // With no title, restart at once through the same event path.
                    onCode ((short) 177);
                }
            }
            
            // if couldn't connect for a while, show an error
            else if (System.currentTimeMillis () - startTime > 1000 * timeout)
                Lightpilot.showMessage (StringTable.strings[5], msg, null);
            
            // try again after a few seconds
            else
            {
                // Blocks the calling thread 3 s between attempts; an interrupted sleep just
                // retries sooner.
                try { Thread.sleep (3000); }
                catch (Exception ex) { }
                task = ServerRequest.createPurchasePollingRequest (this, host);
            }
        }
    }

    public void onCode (short eventId)
    {
        switch (eventId)
        {
            case 177:      // restart
                CommandServer.resendPending ();
                break;
                
            default:
                super.onCode (eventId);
        }
    }
}
