package se.pridatra.lp.gui;

/**
 * Receives the texts of a traffic details request (type 11), one call per message.
 */
public interface TrafficScreen {
	public void addTrafficDetails(int messageId, String title, String text, boolean last);
}
