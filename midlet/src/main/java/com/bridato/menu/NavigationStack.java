package com.bridato.menu;

import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.localisation.Localisation;
import com.bridato.ui.Widget;
import com.bridato.ui.command.Command2;

import java.util.Stack;

/*
* Keeps a map of named screens and a history of the screens shown.
* The back command, active while the history holds more than one screen,
* returns to the previous screen.
*/
public final class NavigationStack extends ScreenNavigator {

	Stack history = new Stack();
	private Command2 backCommand = new Command2(Localisation.translate("command.back"), 4, 0, new BackCommandListener(this));

	public NavigationStack() {
		// The back command stays off until the history holds two entries.
		backCommand.setCondition( new MultiItemCondition(this) );
		addDetail(backCommand);
	}
	

	/* 
	 * Show a screen and add it to the history.
	 */
	public final void showScreen(String aName) {
		super.showScreen(aName);
		// ScreenNavigator.addScreen() calls this override too, so a screen shown on add is pushed
		// as well.
		history.push(aName);
	}
	
	/*
	 * Pop the current screen of the stack. The current screen set to the value of the
	 * rest of the stack.
	 */
	public final void popScreen() {
		// Guards against popping an empty Stack, which throws EmptyStackException.
		if (history.size() > 0) {
			history.pop();
		}
		// Calls the ScreenNavigator version so the screen is not pushed a second time.
		super.showScreen(currentScreen());
	}
	
	public final String currentScreen() {
		String result = "";
		if (history.size() > 0) {
			result = (String) history.peek();
		}
		return result;
	}
	
	public final boolean hasScreen(String aName) {
		return screens.containsKey(aName);
	}
	
	public final void pushScreenLoaded(String event) {
		// The event's data text names the screen to show.
		EventBus.addListener(event, new ScreenSetListener(this));
	}
	
	public final void popScreenLoaded(String event) {
		EventBus.addListener(event, new BackToScreenListener(this));
	}

	public final Widget childAt(int pointerX, int aY) {
		// Pointer hits go to the current screen only.
		return this.shownScreen.childAt(pointerX, aY);
	}
}
