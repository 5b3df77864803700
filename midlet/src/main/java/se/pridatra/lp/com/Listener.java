/*
 * Callbacks for events, data arriving on a port, and short codes.
 */
package se.pridatra.lp.com;

public interface Listener {

  public void onEvent(int eventType, int lastBytesRead, Object customStatus);

  public void onData(int port, Object data);

  public void onCode(short code);

}
