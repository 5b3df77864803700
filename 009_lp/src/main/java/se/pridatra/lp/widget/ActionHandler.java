package se.pridatra.lp.widget;

/**
 * Interface for handling widget actions.
 */
public interface ActionHandler {

	/** Called when a widget action occurs. */
	public void onAction(short actionCode, String param);
}
