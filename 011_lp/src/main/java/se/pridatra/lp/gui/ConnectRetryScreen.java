package se.pridatra.lp.gui;

import se.pridatra.lp.AppControl;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;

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
        Lightpilot.openScreen (cs);
    }

    private ConnectRetryScreen (String host)
    {
        super (Strings.table[32], null, true, (short) -1, null);

        this.host = host;
        task = Connection.open (this, host);
        // Taken once, so retries never extend the timeout window that the elapsed check measures
        // from here.
        startTime = System.currentTimeMillis ();
        startProgress ();
    }

    @Override
    public void onCallback (Connection connection, int event, Object data)
    {
        if (event == 35)
        {
            // Event 35 carries five values: connected flag, error message, timeout in seconds,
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
                // TextScreen gets event 177 and this screen, the same id that handleEvent treats
                // as restart.
                if (title != null)
                    Lightpilot.openScreen (new TextScreen (title, note, Strings.table[141], (short) 177, this, null));
                else
                {
                    Lightpilot.closeDialogs ();
                    // With no title, restart at once through the same event path.
                    handleEvent ((short) 177, null);
                }
            }
            
            // if couldn't connect for a while, show an error
            else if (System.currentTimeMillis () - startTime > 1000 * timeout)
                Lightpilot.showDialog (Strings.table[3], msg, null);
            
            // try again after a few seconds
            else
            {
                // Blocks the calling thread 3 s between attempts; an interrupted sleep just
                // retries sooner.
                try { Thread.sleep (3000); }
                catch (Exception ex) { }
                task = Connection.open (this, host);
            }
        }
    }

    public void handleEvent (short eventId, Object eventData)
    {
        switch (eventId)
        {
            case 177:      // restart
                AppControl.restart ();
                break;
                
            default:
                super.handleEvent (eventId, eventData);
        }
    }
}
