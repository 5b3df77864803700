/*
 * Form for a points-of-interest search: category, optional free text, optional cost band, a
 * nearest-count or radius mode with its distance, and a target. onShow fills the category choices
 * and then runs change handlers 801 and 800 with updatingChoices set, so they adjust fields
 * without repainting. Event 18 builds a PoiRequest from the fields, saves settings and sends a
 * local-search request. onDataReceived then shows a message, opens the single hit directly or
 * opens the result list. Chosen indexes are stored in Settings, so they are restored on the next
 * show.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.poi.PoiRequest;
import se.pridatra.lp.util.BaseItem;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.widget.ButtonWidget;
import se.pridatra.lp.widget.ChoiceField;

public class PoiSearchScreen extends BaseScreen {

	private ChoiceField poiField = null;
	private ChoiceField searchText = null;
	private ChoiceField costField = null;
	private ChoiceField unitField = null;
	private ChoiceField distanceField = null;
	private ChoiceField targetField = null;
	
	/**
	 * True only while onShow drives the change handlers; it suppresses their refresh calls.
	 */
	private boolean updatingChoices = false;
	
	private String customLabel;
	private ButtonWidget searchButton;

	/**
	 * When non-null, the category list holds only these categories and their direct children, and
	 * the choice is stored in Settings.poiFilterCategory instead of Settings.poiCategory.
	 */
	private PoiCategory[] poiFilter = null;
    
	/**
	 * Opens the search screen through SearchScreen.openScreen with the given screen id and
	 * destination, under the "Sök i närheten" title.
	 */
	public static void startSearch(int screenId, Destination destination, PoiCategory[] poiFilter, String customLabel) {
		SearchScreen.openScreen(screenId, destination, null, "Sök i närheten");
	}
	
	/**
	 * Constructor
	 */
	public PoiSearchScreen(GameCanvas canvas) {
		super(canvas, Lightpilot.SCREEN_POISEARCH, SCREEN_FOCUS); 
	 
		// Controls
		poiField = ChoiceField.createTextField(this, "Typ", false, ChoiceField.TYPE_PHONE);
		searchText = ChoiceField.createTextField(this, "Sök text", false, ChoiceField.TYPE_TEXT);
		costField = new ChoiceField(this, "Kostnad", false);
		unitField = ChoiceField.createTextField(this, "Sök radie", false, ChoiceField.TYPE_PHONE);
		distanceField = new ChoiceField(this, "Avstånd", false);
		targetField = new ChoiceField(this, "Destination", false);
		
		add(poiField);
		add(searchText);
		add(costField);
		add(unitField);
		add(distanceField);
		add(targetField);

		searchButton = new ButtonWidget(this, "Sök", (short) 18);
		add(searchButton); 
	} 
	 
	/**
	 * layout screen contents
	 */
	public boolean layout() {
		final int ys = 28 + Fonts.labelFont.height;
		
		// Destination choices
		int ds = (4 + Fonts.labelFont.stringWidth("till")) + 2;
		// Start x of the distance field, leaving room for "100 yds" plus 27 px. With width 240 and
		// a string width of 45, dl is 168, the unit field gets 159 px and the distance field gets
		// 66 px.
		int dl = width - Fonts.textFont.stringWidth("100 yds") - 24 - 3;
		
		poiField.setBounds(4 + 2, ys, width - (4 + 2) * 2, Fonts.fieldHeight);
		
		// Fields with a label above advance by field height + label height + 2; the unit and
		// target rows advance only by field height + 3.
		int y = ys + Fonts.fieldHeight + Fonts.labelFont.height + 2 + 0;
		searchText.setBounds(4 + 2, y, width - (4 + 2) * 2, Fonts.fieldHeight);
	
		if (costField.visible) {
			y += Fonts.fieldHeight + Fonts.labelFont.height + 2 + 0;
			costField.setBounds(2 + 4, y, width - (2 + 4) * 2, Fonts.fieldHeight);
		}
		
		y += Fonts.fieldHeight + 3 + 0;
		unitField.setBounds(4 + 2, y, dl - 9, Fonts.fieldHeight);
		distanceField.setBounds(dl, y, width - 6 - dl, Fonts.fieldHeight);

		y += Fonts.fieldHeight + 3 + 0;
		targetField.setBounds(ds, y, width - ds - 6, Fonts.fieldHeight);

		if (!Lightpilot.hideButtons) {
			// The button takes a third of the width, or half when its caption plus 6 exceeds a
			// third. At width 240 that is 80 px, but a 78 px caption gives 84 > 80, so 120 px.
			int bw = (Fonts.textFont.stringWidth(searchButton.caption) + 6 > width / 3)? width / 2 : width / 3;
			// The button sits 30 px above the bottom unless that would overlap the target field,
			// in which case it goes 6 px below it; scrolling is flagged when it then passes the
			// screen height.
			int by = Math.max(height - Fonts.buttonHeight - 30, targetField.y + targetField.height + 6);
			
			needsScroll = (by + Fonts.buttonHeight + 3 > height);
			
			searchButton.setBounds((width - bw) / 2, by, bw, Fonts.buttonHeight);
		}
		
		return true;
	}
	
	public void onShow() {
		// Add POI choices
		Vector poiChoices;
		int poiSelected;
		
		if (poiFilter != null) {
			Vector poiCategories = PoiCategory.getAll();
			poiChoices = new Vector();
			for (int i = 0; i < poiCategories.size(); i++) {
				PoiCategory category = (PoiCategory)poiCategories.elementAt(i);
				
				for (int j = 0; j < poiFilter.length; j++) {
					// Add category if it is a filter category, or if its
					// parent is one.
					if (category == poiFilter[j] || category.getParent() == poiFilter[j]) {
						poiChoices.addElement(category);
						break;
					}
				}
			}
			
			poiSelected = Settings.poiFilterCategory;
		} else {
			poiChoices = PoiCategory.getSearchList();
			poiSelected = Settings.poiCategory;
		}
		
		// Prepare selected index
		int selectedIndex = -1;
		// Looks up the stored category id; selectedIndex stays -1 when it is absent.
		for (int i = 0; i < poiChoices.size(); i++) {
			if (((PoiCategory)poiChoices.elementAt(i)).id == poiSelected) {
				selectedIndex = i;
				break;
			}
		}
		
		if (poiFilter == null) {
			// Fill up POI search options
			poiChoices.insertElementAt("<Anpassa>", 0);
			poiChoices.insertElementAt(customLabel, 1);
			// Shifts by the two inserted entries. An id that is not found gives -1 + 2 = 1, which
			// selects the custom-label entry.
			selectedIndex += 2;
		} else if (selectedIndex == -1) {
			// Select first item
			selectedIndex = 0;
		}
		poiField.setChoices(poiChoices, selectedIndex, (short) 801, true);
		 
		// Kick off layout of the widgets after the poiType
		updatingChoices = true;
		// Order matters: 801 sets the visibility of the text and cost fields, then 800 fills the
		// distance choices for the current unit mode.
		onAction((short) 801);
		onAction((short) 800);
		updatingChoices = false;
		
		setFocus(poiField);
	}
	
	public void paint(Graphics g) {
	   g.setColor(Palette.colors[3]);
	   // Labels are drawn in content coordinates, so scrollY is subtracted like the widgets do.
	   if (!unitField.visible)
	      Fonts.labelFont.drawString(g, "Närmaste", 3, unitField.y + (4) - scrollY);
	   if (targetField.visible)
	      Fonts.labelFont.drawString(g, "till", 3, targetField.y + (4) - scrollY);
	   
	   // Paint controls
	   super.paint(g);
	}

	public void onAction(short event) {
	   switch (event) {
		   case 18: // search button pushed
		      // A search is ignored while any field is being edited.
		      if (poiField.isEditing() || unitField.isEditing() || distanceField.isEditing() || targetField.isEditing())
		         return;
		    	// Kick off the query!
		      PoiRequest request = new PoiRequest();
		      
		      Object poiChoice = poiField.getSelectedItem();
				// A String choice (the custom label) maps to category 0.
				request.categoryId = (poiChoice instanceof String)? 0 : ((PoiCategory)poiChoice).id;
		      
		      if (searchText.visible)
		      	request.searchText = searchText.getText();
		    
		      // Unit index 0 is count mode: index 2 in the distance field gives maxHits 10. Index
		      // 1 is radius mode: index 2 gives 1609 m when imperial, else 1000 m. Both arrays
		      // line up with the labels built under event 800.
		      switch (unitField.getSelectedIndex()) {
		      	case 0:  // 'nearest'
		      		request.rangeType = 1;
		      		request.maxHits = new int[]{1, 5, 10, 50}[distanceField.getSelectedIndex()];
		      		break;
		      	case 1:
		     	   int[] distances;
		     	   if (Settings.imperialUnits)
		     	      distances = new int[]{46, 91, 1609, 3219};   // in meters
		     	   else
		     	      distances = new int[]{50, 100, 1000, 2000};   // in meters
		     	   
		     	   request.rangeType = 2;
		     	   request.center = Lightpilot.navigator.getPosition();
		     	   request.radius = distances[distanceField.getSelectedIndex()];
		     	   request.maxHits = 50; // max number of hits
		       	break;
		      }
		      
		      Lightpilot.saveSettings();
		     	
		     	// Target index 0 uses the GPS position. Otherwise the target is the chosen
		     	// Destination or, failing that, the current route's destination.
		     	if (request.isValid()) {
		     		// Choose target position
		     		if (targetField.getSelectedIndex() == 0) {
			     		// return poi(s) nearest user-position
			     		request.target = Lightpilot.gps.position;
		     		} else {
		     			Object destinationChoice = targetField.getSelectedItem();
		     			if (destinationChoice instanceof Destination) {
		     				request.destination = (Destination)destinationChoice; 
		     			} else {
			         		// return poi(s) nearest current destination
		     				request.destination = Lightpilot.navigator.getRoute().destination;
		     			}
		     			request.target = request.destination.position;
		     		}
		     	   
		     		// Include cost options
		     	   if (costField.visible) {
		     	   	request.costLabel = costField.getText();
		     			request.costIndex = costField.getSelectedIndex();
		     	   }
		     	   
		     	   // The progress dialog wraps the request; its data comes back to onDataReceived.
		     	   Lightpilot.showProgress("Hämtar data", ServerRequest.createLocalSearchRequest(request, this));
		     	} else {
					Lightpilot.showMessage("Information", "Ange ett giltigt söknamn.", null); 
		     	}
		      break;
		   case 0:
		      // Back first closes an open combo, then gives handleBack a chance, and leaves the
		      // screen only if neither applies.
		      if (openCombo != null) {
		        // Close the combo-box, if any.
		        openCombo = null;
		        refresh(false);
		      } else if (!handleBack()) {
		     		Lightpilot.goBack();
		      }
		      break;
	    	case 19: // Clear-button
	      	searchText.setText("");
	      	refresh(false);
	    	  break;
	    	case 22:
	    		handleKeyEvent(8, false);
	    		break;
	    	case 801:
	    		// Visibility before the change, compared afterwards to decide on relayout and
	    		// repaint.
	    		boolean searchFieldChanged = searchText.visible;
	    		boolean costFieldChanged = costField.visible;
	    		
	    		int poi = 0;
	    		// In the unfiltered list, index 0 is "<Anpassa>" and opens screen 12 instead of
	    		// selecting a category.
	    		if (poiFilter == null && poiField.getSelectedIndex() == 0) {
	    			// Open customize dialog
	    			Lightpilot.showScreen(12, false);
	    		} else {
	    			// The custom label always shows the text field and stores -1 as the category.
	    			if (poiFilter == null && poiField.getText().equals(customLabel)) {
		    			searchText.visible = true;
		    			Settings.poiCategory = -1;
		    		} else {
		    			PoiCategory poiCategory = (PoiCategory)poiField.getSelectedItem();
		    			searchText.visible = poiCategory.textSearch;
		    			poi = poiCategory.id;
		    			if (poiFilter == null)
		    				Settings.poiCategory = poi;
		    			else
		    				Settings.poiFilterCategory = poi;
		    		}
	    		}
		    		
	    		// Cost bands apply only to categories that belong to group -130; setChoices keeps
	    		// the previous band index.
	    		if (PoiCategory.belongsTo(poi, -130)) {
	    			// Open cost filter controls
	    			costField.visible = true;
	    			costField.label = "Costo";
	    			
	    			Vector choices = new Vector();
	    			choices.addElement("Tutti");
	    			choices.addElement("< €30");
	    			choices.addElement("€30 - €50");
	    			choices.addElement("€51 - €70");
	    			choices.addElement("€71 - €90");
	    			choices.addElement("> €90");
	    			
	    			costField.setChoices(choices, costField.getSelectedIndex(), (short) 804);
	    		} else {
	    			costField.visible = false;
	    		}

	    		// Only the cost field's visibility moves other rows, because searchText is always
	    		// laid out.
	    		if (costFieldChanged != costField.visible)
	    			layout();

	    		// Refresh is skipped during onShow, which repaints once itself.
	    		if ((searchFieldChanged != searchText.visible || costFieldChanged != costField.visible) && !updatingChoices)
	    			refresh(false);
	    		break;
	    	case 800:
	    		int[] distances = null;
	    		Vector choices = new Vector();
	    		int option = unitField.getSelectedIndex();
	    		int distance;
	    		
	    		if (option == 0) {
	    			distances = new int[]{1, 5, 10, 50};
	    			distance = Settings.nearestCountIndex;
	    			
	    			for (int i = 0; i < distances.length; i++)
	    				choices.addElement("" + distances[i]);
	    			
			    	// Only allow search in a multiple destinations-list if we have
			    	// a nearest search.
	    			targetField.visible = targetField.getChoiceCount() > 1;
	    		} else {
			    	if (Settings.imperialUnits) {
			    		choices.addElement("50 yds");
			    		choices.addElement("100 yds");
			    		choices.addElement("1 mi");
			    		choices.addElement("2 mi");
			    	} else {
			    		choices.addElement("50 m");
			    		choices.addElement("100 m");
			    		choices.addElement("1 km");
			    		choices.addElement("2 km");
			    	}
					
					distance = Settings.radiusIndex;
					
					targetField.visible = false;
	  			}
					
					// Distance changes fire event 1, which stores the index in the setting for the
					// current mode.
					distanceField.setChoices(choices, distance, (short) 1);
					
	    		if (!updatingChoices)
	    			refresh(false);
	    		
					break;
		    case 1:
		    	option = unitField.getSelectedIndex();
		    	
	    		if (option == 0)
						Settings.nearestCountIndex = distanceField.getSelectedIndex();
					else if (option == 1)
						Settings.radiusIndex = distanceField.getSelectedIndex();
					
					break;
	    }
	}
	
	public void onDataReceived(int type, Object result) {
		// The result list gets the query whenever there are hits; a single hit also jumps straight
		// to its destination screen.
		BaseItem poiList = (BaseItem)result;
		
		int poiFound = poiList.getCount();
		if (poiFound == 0) {
			Lightpilot.showMessage("Information", "Inga POI kunde hittas.", null);
		} else {
			ResultListScreen listScreen = (ResultListScreen)Lightpilot.getScreen(10); 
			listScreen.setQuery(poiList);
			
			if (poiFound == 1) {
				// Go directly to destination screen as only one POI was found.
				DestinationScreen.showDestination(poiList.getItem(0), true);
			} else {
				Lightpilot.showScreen(10, true);
			}
		}
	}
}
