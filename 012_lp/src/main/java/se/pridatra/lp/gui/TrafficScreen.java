package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TrafficMessage;

/**
 * Handler of the traffic details request (ServerRequest.createTrafficDetailsRequest, type 11).
 * The messages are the ones the request was built from; each reply entry fills in the title and
 * text of the message with its id, and the screen is repainted after the last one.
 */
public class TrafficScreen implements Listener {

    private Vector messages = null;

    public TrafficScreen(Vector messages) {
        this.messages = messages;
    }

    public void addTrafficDetails(int messageId, String title, String text, boolean last) {
        for (int i = 0; i < messages.size(); i++) {
            Object obj = messages.elementAt(i);
            if (obj instanceof TrafficMessage && ((TrafficMessage) obj).messageId == messageId) {
                ((TrafficMessage) obj).title = title;
                ((TrafficMessage) obj).detail = text;
            }
        }
        if (last) {
            NavigationUtils.repaintAsync(Lightpilot.currentCanvas());
        }
    }

    public void onEvent(int eventType, int lastBytesRead, Object customStatus) {
    }

    public void onData(int port, Object data) {
    }

    public void onCode(short code) {
    }
}
