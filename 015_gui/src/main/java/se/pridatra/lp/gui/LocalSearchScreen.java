package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RemoteRequest;
import se.pridatra.lp.localsearch.LocalSearchEntry;
import se.pridatra.lp.localsearch.LocalSearchQuery;
import se.pridatra.lp.util.Favourite;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;

/**
 * Form that builds a LocalSearchQuery from group, category, name, brand, search mode and origin,
 * then sends it with Find.
 */
public class LocalSearchScreen extends BaseScreen {
	private ChoiceBox groupSelector,categorySelector,nameSelector,brandSelector,searchModeSelector,originSelector;
	private boolean suppressUpdates;
	private Button findButton=null;
	private LocalSearchEntry[] entries=null;

public static void openSearch (int defaultSearchMode, Favourite defaultOrigin, LocalSearchEntry[] selectableEntries, String message) {
	final LocalSearchScreen localSearchScreen=(LocalSearchScreen)Lightpilot.getScreen(9);
	localSearchScreen.setOrigin(defaultSearchMode,defaultOrigin);
	localSearchScreen.entries=selectableEntries;
	localSearchScreen.title=message;
	Lightpilot.showScreen(9,false);
	// Groups load lazily: the directory request starts after the screen is shown, and
	// refreshSearch fills the selectors once it returns.
	if (LocalSearchEntry.groups==null) {
		Lightpilot.startRequest("Daten laden",((FavouritesScreen)Lightpilot.getScreen(2)).requestDirectory(true));
	}
}

public static void refreshSearch () {
	final int currentScreenId=Lightpilot.getCurrentScreenId();
	// Acts only while this screen is current; closes the loading dialog before filling the groups.
	if (currentScreenId==9) {
		Lightpilot.closeDialog();
		Lightpilot.getScreen(9).populateGroups();
	}
}

public static void forwardToSearch (int targetScreenId, Object result) {
	final int currentScreenId=Lightpilot.getCurrentScreenId();
	if (currentScreenId==9) {
		Lightpilot.back();
		Lightpilot.handleResult(targetScreenId,result);
	}
}

public LocalSearchScreen (Display display) {
	super(display,9,9);
	scrollable=true;
	
	commands=new Command2[3];
	commands[0]=Command2.create("Wählen",(short)22,1);
	commands[2]=Command2.create("Löschen",(short)19,3);

	groupSelector=new ChoiceBox(this,"Gruppe",true);
	addComponent(groupSelector);
	categorySelector=new ChoiceBox(this,"Kategorie",true);
	addComponent(categorySelector);
	nameSelector=ChoiceBox.create(this,"Name",true,ChoiceBox.textInputMode);
	brandSelector=new ChoiceBox(this,"blablabla",true);
	addComponent(nameSelector);
	addComponent(brandSelector);
	searchModeSelector=new ChoiceBox(this,null,false);
	addComponent(searchModeSelector);
	originSelector=new ChoiceBox(this,null,false);
	addComponent(originSelector);
	if (!Lightpilot.compactLayout) {
		findButton=new Button(this,"Finden",(short)18);
		addComponent(findButton);
	}
}

public void updateLayout() {
	final int leftIndent=6;
	final int rightIndent=12;
	// The first row sits below the 26-pixel title plus one label line; labelled rows advance by
	// rowHeight, label height and 2, e.g. 20+10+2 = 32.
	final int ypos=26+(2+Fonts.labelFont.height);
	final int yspace=2;
	final int rowdiff=Fonts.rowHeight+Fonts.labelFont.height+yspace;
	final int sourceWidth=Fonts.labelFont.stringWidth("zu");

	int xpos=leftIndent;
	int currentYpos=ypos;
	groupSelector.setBounds(xpos,currentYpos,width-rightIndent,Fonts.rowHeight);
	if (categorySelector.visible) {
		currentYpos+=rowdiff;
		categorySelector.setBounds(xpos,currentYpos,width-rightIndent,Fonts.rowHeight);
	}
	currentYpos+=rowdiff;
	nameSelector.setBounds(xpos,currentYpos,width-rightIndent,Fonts.rowHeight);
	if (brandSelector.visible) {
		currentYpos+=rowdiff;
		brandSelector.setBounds(xpos,currentYpos,width-rightIndent,Fonts.rowHeight);
	}
	if (searchModeSelector.visible) {
		// The mode and origin rows have no label, so they advance only rowHeight+3.
		currentYpos+=Fonts.rowHeight+3;
		searchModeSelector.setBounds(xpos,currentYpos,width-rightIndent,Fonts.rowHeight);
	}
	if (originSelector.visible) {
		currentYpos+=Fonts.rowHeight+3;
		// Indented by the width of "zu", which paint draws to the left of this row.
		xpos=leftIndent+sourceWidth;
		originSelector.setBounds(xpos,currentYpos,width-xpos-leftIndent,Fonts.rowHeight);
	}
	if (!Lightpilot.compactLayout) {
		// A third of the screen, or half if the label plus 6 is wider; at width 240 a 90-pixel
		// label gives 120 instead of 80.
		final int findButtonWidth=(((Fonts.dialogFont.stringWidth(findButton.label)+6)>(this.width/3))?(this.width/2):(this.width/3));
		xpos=(this.width-findButtonWidth)/2;
		// Kept 30 pixels above the bottom but at least 6 below the last row; the screen scrolls
		// once the button runs past the bottom.
		int buttonYpos=Math.max(height-Fonts.buttonHeight-30,currentYpos+Fonts.rowHeight+6);
		scrollable=(buttonYpos+Fonts.buttonHeight+3>height);
		findButton.setBounds(xpos,buttonYpos,findButtonWidth,Fonts.buttonHeight);
	}
}

public void populateGroups () {
	int currentIndex=0;
	final Vector groups=LocalSearchEntry.groups;
	final int selectedGroup=Config.localSearchGroup;
	if (groups!=null) {
		for (int i=0;i<groups.size();i++) {
			// Falls back to the first group when the stored group id is absent.
			if (((LocalSearchEntry)groups.elementAt(i)).id==selectedGroup) {
				currentIndex=i;
				break;
			}
		}
		groupSelector.setGroupChoices(groups,currentIndex,(short)801,true);
		// Both handlers are replayed with repaints held back; 801 first sets category and name
		// visibility, then 800 sets origin visibility.
		suppressUpdates=true;
		onCommand((short)801);
		onCommand((short)800);
		suppressUpdates=false;
		setFocus(groupSelector);
	} else {
		nameSelector.visible=false;
		brandSelector.visible=false;
		searchModeSelector.visible=false;
	}
}

public void paint (Graphics g) {
	g.setColor(Colors.palette[3]);
	if (originSelector.visible) Fonts.labelFont.drawString(g,"zu",3,originSelector.y+4-scrollY);
	super.paint(g);
}

public void setOrigin (int defaultSearchMode, Favourite defaultOrigin) {
	final boolean hasRoute=Lightpilot.navigator.hasRoute();

	final Vector searchByEntries=new Vector();
	searchByEntries.addElement("Nächste");
	if (hasRoute) searchByEntries.addElement("Entlang der Route");
	// Any non-zero mode selects the second entry, "Entlang der Route".
	searchModeSelector.setChoices(searchByEntries,(defaultSearchMode==0?0:1),(short)800);
	onCommand((short)800);
	searchModeSelector.visible=(searchModeSelector.getChoiceCount()>1);
	
	final Vector originEntries=new Vector();
	originEntries.addElement("Aktuelle Position");
	if (defaultOrigin!=null) originEntries.addElement(defaultOrigin);
	if (hasRoute) originEntries.addElement("Aktuelles Ziel");
	// Index 1 picks the given origin when there is one; the origin row shows only in nearest mode
	// with more than one choice.
	originSelector.setChoices(originEntries,(defaultOrigin==null?0:1),(short)803);
	originSelector.visible=(defaultSearchMode==0&&originEntries.size()>1);
	updateLayout();
}

public void onCommand (short cmd) {
	// Captured before handling so 802 can lay out again only when name visibility changes.
	final boolean cachedNameSelectorMode=nameSelector.visible;
	switch (cmd) {
		case 0:
			if (popup!=null) {
				popup=null;
				repaint(false);
			} else if (!isFirstScreen()) Lightpilot.back();
			break;
		case 800:
			if (searchModeSelector.getSelectedIndex()==0) originSelector.visible=(originSelector.getChoiceCount()>1);
			else originSelector.visible=false;
			if (!suppressUpdates) {
				updateLayout();
				repaint(false);
			}
			break;
		case 18:
			// Find does nothing while a dropdown is expanded.
			if (groupSelector.isExpanded() || searchModeSelector.isExpanded() || originSelector.isExpanded()) return;
			LocalSearchQuery searchParams=new LocalSearchQuery();
			// Category 0 stands for the whole group, so the group id is used unless a later
			// category is chosen.
			searchParams.categoryId=((LocalSearchEntry)((categorySelector.visible&&categorySelector.getSelectedIndex()>0)?categorySelector.getSelectedItem():groupSelector.getSelectedItem())).id;
			if (nameSelector.visible) searchParams.name=nameSelector.getText();
			switch (searchModeSelector.getSelectedIndex()) {
				case 0:
					searchParams.searchMode=1;
					break;
				case 1:
					searchParams.searchMode=2;
					searchParams.routeData=Lightpilot.navigator.getRouteData();
					break;
			}
			// Settings are saved before validation, so selections persist even when the query is
			// rejected.
			Lightpilot.saveSettings();
			if (!searchParams.isValid()) {
				Lightpilot.showMessage("Information","Geben Sie bitte einen gültigen Markennamen ein.",null);
				break;
			}
			// Origin 0 is the current position; otherwise either the given Favourite or, for
			// "Aktuelles Ziel", the route destination.
			if (originSelector.getSelectedIndex()==0) {
				searchParams.position=Lightpilot.positioning.position;
			} else {
				final Object originObject=originSelector.getSelectedItem();
				if (originObject instanceof Favourite) searchParams.origin=(Favourite)originObject;
				else searchParams.origin=Lightpilot.navigator.getRoute().destination;
				searchParams.position=searchParams.origin.position;
			}
			if (brandSelector.visible) {
				searchParams.brand=brandSelector.getText();
				searchParams.brandIndex=brandSelector.getSelectedIndex();
			}
			Lightpilot.startRequest("Lokale suchen",RemoteRequest.createSearchRequest(searchParams,this));
			break;
		case 801:
		{
			final boolean cachedBrandSelectorMode=brandSelector.visible;
			final boolean categorySelectorMode=categorySelector.visible;
			final LocalSearchEntry selectedGroup=(LocalSearchEntry)groupSelector.getSelectedItem();
			nameSelector.visible=(selectedGroup.hasNameField);
			if (selectedGroup.categories!=null) {
				int selectedCategoryIndex=0;
				Vector items=selectedGroup.categories;
				// Starts at 1 because index 0 is already the fallback when the stored category is
				// absent.
				for (int i=1;i<items.size();i++) {
					if (((LocalSearchEntry)items.elementAt(i)).id==Config.localSearchCategory) {
						selectedCategoryIndex=i;
						break;
					}
				}
				categorySelector.setChoices(selectedGroup.categories,selectedCategoryIndex,(short)802);
				categorySelector.visible=true;
			} else {
				categorySelector.visible=false;
			}
			final int selectedGroupId=selectedGroup.id;
			// Opening with selectable entries stores the group separately from the plain local
			// search.
			if (entries==null) Config.localSearchGroup=selectedGroupId;
			else Config.entrySearchGroup=selectedGroupId;
			brandSelector.visible=false;
			if (cachedBrandSelectorMode!=brandSelector.visible || cachedNameSelectorMode!=nameSelector.visible || categorySelectorMode!=categorySelector.visible) updateLayout();
			if (!suppressUpdates) repaint(false);
			break;
		}
		case 802:
			// Cleared first, so picking category row 0 leaves 0 stored.
			Config.localSearchCategory=0;
			if (categorySelector.getSelectedIndex()>0) {
				final LocalSearchEntry selectedCategory=(LocalSearchEntry)categorySelector.getSelectedItem();
				Config.localSearchCategory=selectedCategory.id;
				nameSelector.visible=(selectedCategory.hasNameField);
				if (cachedNameSelectorMode!=nameSelector.visible && !suppressUpdates) {
					updateLayout();
					repaint(false);
				}
			}
			break;
		case 19:
			nameSelector.setText("");
			repaint(false);
			break;
		case 22:
			switchScreen(8,false);
			break;
	}
}

public void onResult (int requestType, Object result) {
	final PoiList list=(PoiList)result;
	final int listSize=list.size();
	String poiListMessage=list.message;
	if (poiListMessage!=null) {
		// "#destName" in the server message becomes the text of the selected origin.
		poiListMessage=StringUtil.replace(poiListMessage,"#destName",originSelector.getSelectedItem().toString());
		Lightpilot.showMessage("Information",poiListMessage,null);
	}
	if (listSize>0) {
		final ResultListScreen resultListScreen=(ResultListScreen)Lightpilot.getScreen(10);
		resultListScreen.showResultSet(list);
		// A single hit opens its point view directly; the last flag is false when a message is
		// shown.
		if (listSize==1) PointView.showPoint(list.get(0),poiListMessage==null);
		else Lightpilot.showScreen(10,poiListMessage==null);
	} else if (poiListMessage==null) {
		Lightpilot.closeDialog();
	}
}

}
