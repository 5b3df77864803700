package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.widget.ActionButton;
import se.pridatra.lp.widget.ListItem2;
import se.pridatra.lp.widget.WidgetList;

/**
 * Menu screen for starting search procedures.
 * 
 */
public class SearchMenuScreen extends BottomBarScreen {
	private WidgetList menuList = new WidgetList();
	private int targetScreen = 0;
	
	public SearchMenuScreen(ScreenHost parent) {
		super(parent, 10, 36);
		scrollable = true;
		setWrapAround(true);
		setTitle("Zoeken", "find_28x28");
	}
	
	/**
	 * The target screen receives every command the menu does not handle itself. Route mode is
	 * reset to 0 each time the menu opens.
	 */
	public static void openFor(int targetScreen) {
		SearchMenuScreen target = (SearchMenuScreen) Lightpilot
			.getScreen(36);
		target.targetScreen = targetScreen;
		
		Destination.routeMode = 0;
		
		Lightpilot.showScreen(36, true);
	}
	
	public void onShow() {
		// Compose item list
		ListItem2 selItem = (ActionButton)
			getSelectedItem();
		// The selected button's command is remembered so the same entry is selected again after
		// the list is rebuilt.
		short buffer = selItem == null ? (short) -1
			: selItem.command;
		
		menuList.clear();
		reset();
		
		menuList.add(new ActionButton(this,
				"findAddress_28x28", "Adres", null, (short) 49, 1));
		menuList.add(new ActionButton(this,
				"findNearby_28x28", "In mijn nabijheid", null, (short) 158, 1));
		
		if (SearchScreen.hasPersonSearch())
			menuList.add(new ActionButton(this,
					"findPerson_28x28", "Persoon", null, (short) 51, 1));
		
		if (SearchScreen.hasCompanySearch())
			menuList.add(new ActionButton(this,
					"findCompany_28x28", "Bedrijf", null, (short) 52, 1));
		
		menuList.add(new ActionButton(this,
				"findIntersection_28x28", "Kruispunt zoeken", null, (short) 139, 1));
		
		menuList.add(new ActionButton(this,
				"findPosition_28x28", "Positie", null, (short) 48, 1));
		
		// Favourites are offered only when a target screen was given.
		if (targetScreen != 0)
			menuList.add(new ActionButton(this,
					"favourites_28x28", "Favorieten", null, (short) 50, 1));
		
		layoutContent();
		menuList.attach(this);
		
		for (int i = 0; i < menuList.size(); ++i)
			if (menuList.get(i).command == buffer)
				setSelectedIndex(i);
	}
	
	public boolean layoutContent() {
		contentHeight = menuList
			.layout(this);
		return true;
	}
	
	public void handleCommand(short cmd) {
		switch (cmd) {
			case 22:
				dispatchKey(8, false);
				break;
			case 0:
				Lightpilot.goBack();
				break;
			default:
				// Propagate to target screen
				Lightpilot.getScreen(targetScreen).handleCommand(cmd);
				break;
		}
	}
}
