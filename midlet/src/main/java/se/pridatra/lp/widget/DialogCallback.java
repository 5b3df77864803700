/*
 * Receives a dialog's result as its identifier and entered text.
 */
package se.pridatra.lp.widget;

public interface DialogCallback {
	public void onDialogResult(short dialogId, String value);
}
