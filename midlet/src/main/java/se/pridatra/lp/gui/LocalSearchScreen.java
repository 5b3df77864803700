/*
 * Builds and sends a local POI search from a form of stacked select boxes for group, subcategory,
 * name, brand, search mode and origin, plus a Find button when not in touch mode. openSearch
 * prepares the mode and origin, navigates to view 9 and requests category data if it is not loaded
 * yet. onShow fills the group list and replays codes 801 and 800 with suppressUpdates set, so
 * visibility is updated without redundant redraws. The layout stacks only visible selectors, so
 * hiding one moves the rows below it up. Find builds a SearchQuery and sends it with this screen
 * as receiver, and onData sends the results to a single destination or to list view 10.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

public class LocalSearchScreen extends Page {
	private SelectBox groupSelector,categorySelector,nameSelector,brandSelector,searchModeSelector,originSelector;
	/**
	 * While true, codes 800 and 801 skip redrawing and code 800 also skips layout; onShow sets it
	 * only around its own replay of those codes.
	 */
	private boolean suppressUpdates;
	private Button findButton=null;
	/**
	 * Null means an unfiltered search; the field decides whether the group choice is read from and
	 * saved to searchCategory or filteredSearchCategory.
	 */
	private SearchCategory[] entries=null;

public static void openSearch (int defaultSearchMode, RouteItem defaultOrigin, SearchCategory[] selectableEntries, String message) {
	final LocalSearchScreen localSearchScreen=(LocalSearchScreen)Lightpilot.getView(9);
	// Origin and mode are set up before navigating, so the view shows the right rows when it
	// appears.
	localSearchScreen.setOrigin(defaultSearchMode,defaultOrigin);
	localSearchScreen.entries=selectableEntries;
	localSearchScreen.title=message;
	Lightpilot.navigateTo(9,false);
	// Without loaded categories the favourites screen fetches them; onShow meanwhile hides the
	// name, brand and mode rows.
	if (SearchCategory.searchableCategories==null) {
		Lightpilot.showRequest("Daten laden",((FavouritesScreen)Lightpilot.getView(2)).fetchData(true));
	}
}

public static void refreshSearch () {
	final int currentScreenId=Lightpilot.getViewType();
	// Only acts when view 9 is current: it drops any dialog and repopulates the form through
	// onShow.
	if (currentScreenId==9) {
		Lightpilot.clearDialog();
		Lightpilot.getView(9).onShow();
	}
}

public static void forwardToSearch (int targetScreenId, Object result) {
	final int currentScreenId=Lightpilot.getViewType();
	// When view 9 is current, its history entry is popped before dispatching, so the result goes
	// to targetScreenId in place of the search form.
	if (currentScreenId==9) {
		Lightpilot.popHistory();
		Lightpilot.dispatchCommand(targetScreenId,result);
	}
}

public LocalSearchScreen (MainCanvas display) {
	super(display,9,9);
	scrolling=true;
	
	// Slot 1 is left empty; only Select (22) and Delete (19) are filled.
	menuItems=new ActionCommand[3];
	menuItems[0]=ActionCommand.create("Wählen",(short)22,1);
	menuItems[2]=ActionCommand.create("Löschen",(short)19,3);

	groupSelector=new SelectBox(this,"Gruppe",true);
	addItem(groupSelector);
	categorySelector=new SelectBox(this,"Kategorie",true);
	addItem(categorySelector);
	nameSelector=SelectBox.create(this,"Name",true,SelectBox.CAPS_WORD);
	brandSelector=new SelectBox(this,"blablabla",true);
	addItem(nameSelector);
	addItem(brandSelector);
	searchModeSelector=new SelectBox(this,null,false);
	addItem(searchModeSelector);
	originSelector=new SelectBox(this,null,false);
	addItem(originSelector);
	if (!Lightpilot.touchMode) {
		findButton=new Button(this,"Finden",(short)18);
		addItem(findButton);
	}
}

public void layout() {
	final int leftIndent=6;
	final int rightIndent=12;
	// First row sits below the 26 px title band plus one line of scroll text and 2 px.
	final int ypos=26+(2+ListScreen.scrollMetrics.lineHeight);
	final int yspace=2;
	final int rowdiff=ListScreen.spacing+ListScreen.scrollMetrics.lineHeight+yspace;
	// Reserves room for the "zu" label that paint draws to the left of the origin selector.
	final int sourceWidth=ListScreen.scrollMetrics.measureWidth("zu");

	int xpos=leftIndent;
	int currentYpos=ypos;
	groupSelector.setBounds(xpos,currentYpos,width-rightIndent,ListScreen.spacing);
	// Each visible optional row adds rowdiff; e.g. with category and brand hidden, the name row
	// sits only one rowdiff below the group row.
	if (categorySelector.visible) {
		currentYpos+=rowdiff;
		categorySelector.setBounds(xpos,currentYpos,width-rightIndent,ListScreen.spacing);
	}
	currentYpos+=rowdiff;
	nameSelector.setBounds(xpos,currentYpos,width-rightIndent,ListScreen.spacing);
	if (brandSelector.visible) {
		currentYpos+=rowdiff;
		brandSelector.setBounds(xpos,currentYpos,width-rightIndent,ListScreen.spacing);
	}
	if (searchModeSelector.visible) {
		// Mode and origin rows are spaced more tightly than the main rows, by spacing+3 instead of
		// rowdiff.
		currentYpos+=ListScreen.spacing+3;
		searchModeSelector.setBounds(xpos,currentYpos,width-rightIndent,ListScreen.spacing);
	}
	if (originSelector.visible) {
		currentYpos+=ListScreen.spacing+3;
		xpos=leftIndent+sourceWidth;
		originSelector.setBounds(xpos,currentYpos,width-xpos-leftIndent,ListScreen.spacing);
	}
	if (!Lightpilot.touchMode) {
		// Button width is a third of the screen, or half when the label plus 6 px exceeds a third;
		// e.g. on 240 px a 70 px label (76 px) fits in 80.
		final int findButtonWidth=(((ListScreen.titleStyle.measureWidth(findButton.label)+6)>(this.width/3))?(this.width/2):(this.width/3));
		xpos=(this.width-findButtonWidth)/2;
		// The button sits near the bottom but never above the last row plus 6 px, and scrolling
		// turns on when its bottom would pass the screen height.
		int buttonYpos=Math.max(height-ListScreen.lineHeight-30,currentYpos+ListScreen.spacing+6);
		scrolling=(buttonYpos+ListScreen.lineHeight+3>height);
		findButton.setBounds(xpos,buttonYpos,findButtonWidth,ListScreen.lineHeight);
	}
}

public void onShow () {
	int currentIndex=0;
	final Vector groups=SearchCategory.searchableCategories;
	// When no group matches the saved code, index 0 stays selected.
	final int selectedGroup=(entries==null?Settings.searchCategory:Settings.filteredSearchCategory);
	if (groups!=null) {
		for (int i=0;i<groups.size();i++) {
			if (((SearchCategory)groups.elementAt(i)).code==selectedGroup) {
				currentIndex=i;
				break;
			}
		}
		groupSelector.setItemsSearchable(groups,currentIndex,(short)801,true);
		searchModeSelector.visible=(searchModeSelector.getItemCount()>1);
		suppressUpdates=true;
		// Code 801 fills the subcategories for the selected group, then 800 sets origin visibility
		// for the current mode.
		onCode((short)801);
		onCode((short)800);
		suppressUpdates=false;
		focusItem(groupSelector);
	} else {
		nameSelector.visible=false;
		brandSelector.visible=false;
		searchModeSelector.visible=false;
	}
}

public void paint (Graphics g) {
	g.setColor(Skin.palette[3]);
	// The label y subtracts scrollOffset so it moves with the scrolled origin selector.
	if (originSelector.visible) ListScreen.scrollMetrics.drawText(g,"zu",3,originSelector.posY+4-scrollOffset);
	super.paint(g);
}

public void setOrigin (int defaultSearchMode, RouteItem defaultOrigin) {
	final boolean hasRoute=Lightpilot.navigation.isNavigating();

	final Vector searchByEntries=new Vector();
	searchByEntries.addElement("Nächste");
	if (hasRoute) searchByEntries.addElement("Entlang der Route");
	// Mode 0 preselects "Nächste" and any other value preselects the route entry, which only
	// exists while navigating.
	searchModeSelector.setItems(searchByEntries,(defaultSearchMode==0?0:1),(short)800);
	onCode((short)800);
	searchModeSelector.visible=(searchModeSelector.getItemCount()>1);
	
	final Vector originEntries=new Vector();
	originEntries.addElement("Aktuelle Position");
	if (defaultOrigin!=null) originEntries.addElement(defaultOrigin);
	if (hasRoute) originEntries.addElement("Aktuelles Ziel");
	// A supplied default origin is inserted at index 1 and preselected; otherwise the current
	// position is.
	originSelector.setItems(originEntries,(defaultOrigin==null?0:1),(short)803);
	// The origin row shows only in nearest mode and when there is more than the current position
	// to choose; e.g. no default and no route gives one entry and hides it.
	originSelector.visible=(defaultSearchMode==0&&originEntries.size()>1);
	layout();
}

public void onCode (short cmd) {
	// Captured before any change so codes 801 and 802 can tell whether the name row toggled and a
	// new layout is needed.
	final boolean cachedNameSelectorMode=nameSelector.visible;
	switch (cmd) {
		case 0:
			// Back first closes an open overlay; only without one does it leave the screen, and
			// only when the screen is not closable.
			if (overlay!=null) {
				overlay=null;
				updateDisplay(false);
			} else if (!isClosable()) Lightpilot.popHistory();
			break;
		case 800:
			// Along-route mode always hides the origin row; nearest mode shows it when there is
			// more than one origin.
			if (searchModeSelector.getSelectedIndex()==0) originSelector.visible=(originSelector.getItemCount()>1);
			else originSelector.visible=false;
			if (!suppressUpdates) {
				layout();
				updateDisplay(false);
			}
			break;
		case 18:
			// A Find press while a dropdown is expanded commits it and searches nothing.
			if (groupSelector.commitSelection() || searchModeSelector.commitSelection() || originSelector.commitSelection()) return;
			SearchQuery searchParams=new SearchQuery();
			// A subcategory beyond index 0 is more specific and wins over the group; index 0 falls
			// back to the group's code.
			searchParams.count=((SearchCategory)((categorySelector.visible&&categorySelector.getSelectedIndex()>0)?categorySelector.getValue():groupSelector.getValue())).code;
			if (nameSelector.visible) searchParams.pattern=nameSelector.getText();
			// Mode index 0 sends index 1; mode index 1 sends index 2 with the navigation node
			// index in type.
			switch (searchModeSelector.getSelectedIndex()) {
				case 0:
					searchParams.index=1;
					break;
				case 1:
					searchParams.index=2;
					searchParams.type=Lightpilot.navigation.getNodeIndex();
					break;
			}
			// Settings are saved before validation, so the selections persist even when the query
			// is rejected.
			Lightpilot.saveSettings();
			// A query that fails isPlainText shows a message and sends nothing.
			if (!searchParams.isPlainText()) {
				Lightpilot.showMessage("Information","Geben Sie bitte einen gültigen Markennamen ein.",null);
				break;
			}
			if (originSelector.getSelectedIndex()==0) {
				searchParams.position=Lightpilot.locator.position;
			} else {
				final Object originObject=originSelector.getValue();
				if (originObject instanceof RouteItem) searchParams.target=(RouteItem)originObject;
				else searchParams.target=Lightpilot.navigation.getRoute().destination;
				searchParams.position=searchParams.target.location;
			}
			if (brandSelector.visible) {
				searchParams.title=brandSelector.getText();
				searchParams.radius=brandSelector.getSelectedIndex();
			}
			// This screen is the receiver, so results arrive in onData.
			Lightpilot.showRequest("Lokale suchen",ServerRequest.createLocalSearchRequest(searchParams,this));
			break;
		case 801:
		{
			// Visibilities before the change are cached so layout runs only when the brand, name
			// or category row actually toggles.
			final boolean cachedBrandSelectorMode=brandSelector.visible;
			final boolean categorySelectorMode=categorySelector.visible;
			final SearchCategory selectedGroup=(SearchCategory)groupSelector.getValue();
			nameSelector.visible=(selectedGroup.isSelectable);
			if (selectedGroup.subcategories!=null) {
				int selectedCategoryIndex=0;
				Vector items=selectedGroup.subcategories;
				// The search starts at 1, so a saved subcategory of 0 or one not found keeps index
				// 0.
				for (int i=1;i<items.size();i++) {
					if (((SearchCategory)items.elementAt(i)).code==Settings.searchSubcategory) {
						selectedCategoryIndex=i;
						break;
					}
				}
				categorySelector.setItems(selectedGroup.subcategories,selectedCategoryIndex,(short)802);
				categorySelector.visible=true;
			} else {
				categorySelector.visible=false;
			}
			final int selectedGroupId=selectedGroup.code;
			if (entries==null) Settings.searchCategory=selectedGroupId;
			else Settings.filteredSearchCategory=selectedGroupId;
			brandSelector.visible=false;
			if (cachedBrandSelectorMode!=brandSelector.visible || cachedNameSelectorMode!=nameSelector.visible || categorySelectorMode!=categorySelector.visible) layout();
			if (!suppressUpdates) updateDisplay(false);
			break;
		}
		case 802:
			// The saved subcategory resets to 0, and a specific one is stored only for index above
			// 0; index 0 leaves the name row's visibility unchanged.
			Settings.searchSubcategory=0;
			if (categorySelector.getSelectedIndex()>0) {
				final SearchCategory selectedCategory=(SearchCategory)categorySelector.getValue();
				Settings.searchSubcategory=selectedCategory.code;
				nameSelector.visible=(selectedCategory.isSelectable);
				if (cachedNameSelectorMode!=nameSelector.visible && !suppressUpdates) {
					layout();
					updateDisplay(false);
				}
			}
			break;
		case 19:
			nameSelector.setValue("");
			updateDisplay(false);
			break;
		case 22:
			// Select is forwarded as key code 8 to the focused item.
			dispatchKey(8,false);
			break;
	}
}

public void onData (int requestType, Object result) {
	final PoiGroup list=(PoiGroup)result;
	final int listSize=list.size();
	String poiListMessage=list.sortLabel;
	// A non-null sortLabel becomes a message with "#destName" replaced by the selected origin's
	// text.
	if (poiListMessage!=null) {
		poiListMessage=NavigationUtils.replaceFirst(poiListMessage,"#destName",originSelector.getValue().toString());
		Lightpilot.showMessage("Information",poiListMessage,null);
	}
	if (listSize>0) {
		final ResultListScreen resultListScreen=(ResultListScreen)Lightpilot.getView(10);
		resultListScreen.showLocationList(list);
		// A single result opens the destination directly and several open list view 10; the flag
		// is true only when no message was shown.
		if (listSize==1) DestinationScreen.showDestination(list.getItem(0),poiListMessage==null);
		else Lightpilot.navigateTo(10,poiListMessage==null);
	} else if (poiListMessage==null) {
		Lightpilot.clearDialog();
	}
}

}
