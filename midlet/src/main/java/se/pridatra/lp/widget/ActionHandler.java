/*
 * Callback that receives a command id with optional string data.
 */
package se.pridatra.lp.widget;

public interface ActionHandler
{
	public void onCommand(short cmd, String data);
}
