/*
 * Callback for events and notifications with int and object arguments.
 */
package se.pridatra.lp.com;

public interface Listener {

	void onEvent(int eventType, int arg0, Object arg1);

	void onNotify(int arg0, Object arg1);

}
