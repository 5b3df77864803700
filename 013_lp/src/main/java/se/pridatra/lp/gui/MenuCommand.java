/*
 * Wraps an LCDUI Command with a numeric command id and an enabled flag; the three-argument factory
 * always sets enabled to true and the type to ITEM, while the longer one takes both.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;

public final class MenuCommand
	extends Command {

	public short commandId = 0;
	public boolean enabled = true;

	public static MenuCommand create(String label, short commandId, int priority) {
		return new MenuCommand(label, commandId, priority, true, MenuCommand.ITEM);
	}
	
	public static MenuCommand create(String label, short commandId,
			int priority, boolean enabled, int type) {

		return new MenuCommand(label, commandId, priority, enabled, type);
	}
	
	private MenuCommand(String label, short commandId, int priority, boolean enabled, int type) {
		
		super(label, type, priority);
		this.enabled = enabled;
		this.commandId = commandId;
	}
}
