/*
 * Dialog of stacked action buttons for a chosen POI: each button is placed at the dialog's current
 * height, then growHeight extends the dialog so the next button lands below it. The map button
 * appears only when hasMap is set. Button commands stop navigation and are passed on to screen 11,
 * while the menu command is turned into key 8.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.Widget;

public class PoiActionScreen extends DialogScreen {
	  
	public PoiActionScreen(String title, boolean hasMap) {
		super(3, title);

		menuItems = new ActionCommand[1];
		menuItems[0] = ActionCommand.create("Välj", (short) 22, 1);
		
		int buttonWidth = width - 3;
		
	    Widget button = new Button(this, "Navigera", (short) 2);
	    button.setBounds(1, height, buttonWidth, ListScreen.lineHeight);
	    addItem(button);
	    growHeight(ListScreen.lineHeight + 1);
	    
	    if (hasMap) {
		    button = new Button(this, "Visa karta", (short) 3);
		    button.setBounds(1, height, buttonWidth, ListScreen.lineHeight);
		    addItem(button);
		    growHeight(ListScreen.lineHeight + 1);
	    }
	    
	    button = new Button(this, "Sök POI", (short) 20);
	    button.setBounds(1, height, buttonWidth, ListScreen.lineHeight);
	    addItem(button);
	    // Three extra pixels leave a margin under the last button.
	    growHeight(ListScreen.lineHeight + 3);
	}
	public void paintExtra(Graphics g) {}
	
	public void onCode(short command) {
		if (command == 22) handleKey(8, false);
		else { 
			Lightpilot.navigator.stop(false);
			// Command 0 only stops navigation and is not forwarded.
			if (command != 0) Lightpilot.getScreen(11).onCode(command);
		}
	}
}
