/*
 * A reusable native text box that asks the user for text on behalf of a ScreenListener. open sets
 * the title, limits, constraints and commands, then makes the box current. commandAction passes
 * the text to the listener's onTextEntered with the target id given to open, then shows the
 * previous context again.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.ScreenListener;

public class TextInputScreen extends TextBox implements CommandListener {
	private ScreenListener listener = null; 
	private short target = 0;

	private String lastLabel = "tmp";
	
	private Command cmds[] = null;
	
	public TextInputScreen() {
		super("title", "text", 40, TextField.ANY);
		setCommandListener(this);
	}
		
	public void open(ScreenListener source, short idx, String title, int style, 
			int maxSize, String label, String text) {
		this.listener = source;
		this.target = idx;
		
		setTitle(title);
		setMaxSize(maxSize);
		
		// The text is cleared before the constraints change, so the old content does not have to
		// satisfy the new constraints.
		if (getConstraints() != style) {
			setString("");
			setConstraints(style);
		}
		
		setString(text);
		
		// Set context command 
		if (!lastLabel.equals(label)) {
			if (cmds == null) {
				cmds = new Command[3];
				cmds[0] = MenuCommand.createCommand("Avbryt", (short) 7, 1, true, Command.BACK);
				cmds[2] = MenuCommand.createCommand("Rensa",  (short) 19, 2, true, Command.ITEM);
			} else {
				for (int i = 0; i < cmds.length; i++)
					removeCommand(cmds[i]);
			}
			
			cmds[1] = MenuCommand.createCommand(label, (short) 6, 1, true, Command.OK);
			
		    for (int i = 0; i < cmds.length; i++)
		    	addCommand(cmds[i]);
		}
		
	    Lightpilot.instance.display.setCurrent(this);		
	}

	/**
	 * Id 6 delivers the text and id 19 clears it while the box stays open. Id 37 is forwarded to
	 * screen 0. Cancel and errors, which are logged, also lead to the previous context being
	 * restored.
	 */
	public void commandAction(Command cmd, Displayable component) {
		try {
			// Cancel or OK?
			MenuCommand myCmd = (MenuCommand)cmd;
			
			if (myCmd.id == 6)  
				listener.onTextEntered(target, getString());
			else if (myCmd.id == 19) {
				setString("");
				return;
			} else if (myCmd.id == 37)  
				Lightpilot.getScreen(0).onCommand((short) 37);
			
		} catch (Throwable t) { 
			Lightpilot.logError("commandAction", t);
		}
		
		// Restore context
		Lightpilot.instance.display.setCurrent(Lightpilot.getContext());
	}
}
