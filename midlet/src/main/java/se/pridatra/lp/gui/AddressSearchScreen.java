/*
 * Collects a country, a place or postcode, and a street with house number, then sends them to the
 * server as an address lookup. onShow and saveSelectedLocation refill the country list from the
 * selected countries and the place list from the search history. layout stacks the fields and
 * leaves out the country row when only one country is offered. Command 18 checks for a GPS fix and
 * then reaches command 162, which calls startSearch. startSearch stores the source entry and
 * callback mode, and onData reads them to decide where a single hit goes. Several hits go to the
 * result list view.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

/**
 * Screen for entering an address
 * 
 */
public class AddressSearchScreen extends Page implements Runnable {
	private SelectBox countryField;
	private SelectBox placeField;
	private SelectBox zipField;
	private SelectBox addressField;
	private SelectBox houseNumberField;
	private boolean pending = false;
	
	private Button searchButton;
	
	/**
	 * Cleared by the first saveSelectedLocation call, which is the only call of that method that
	 * fills the place list.
	 */
	private boolean initialLoad = true;
	/**
	 * Set by startSearch and read by onData when the answer arrives, so a newer search replaces
	 * the pending callback target.
	 */
	private int callbackMode = 0;
	private RouteItem sourceEntry = null;
	
	public AddressSearchScreen(MainCanvas parent) {
		super(parent, 7, 1);
		scrolling = true;
		
		countryField = new SelectBox(this, "Land", true);
		addItem(countryField);
		
		placeField = SelectBox.create(this, "Plaats of postcode",
				true, SelectBox.CAPS_WORD);
		placeField.hint = "B.v. Den Haag of 2516 CK";
		addItem(placeField);
		
		addressField = SelectBox.create(this, "Adres (+huisnr)",
				true, SelectBox.CAPS_WORD);
		addressField.hint = "B.v. Saturnusstraat 14 of Satu 14";
		addItem(addressField);
		
		searchButton = new Button(this, "Zoeken", (short) 18);
		addItem(searchButton);
		
		title = "Adres zoeken";
		menuItems = new ActionCommand[] { ActionCommand.create("Zoeken", (short) 18, 1), ActionCommand.create("Wissen", (short) 19, 2) };
		setFocus(0);
	}

	public void layout() {
		int xpos;
		int ypos;
		int width;
		int height;
		
		xpos = 10;
		width = this.width - 2 * xpos;
		// Layout starts below the top 26 pixels plus one text line and the margin.
		ypos = 26 + ListScreen.scrollMetrics.lineHeight + xpos;

		// With one selectable country the row takes no space and the place field moves up.
		if (countryField.visible) {
			countryField.setBounds(xpos, ypos,
				width, ListScreen.spacing);
			ypos += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 5 + 3;	
		}
		
		placeField.setBounds(xpos, ypos,
				width, ListScreen.spacing);
		ypos += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight +
			ListScreen.selectedStyle.lineHeight + 5 + 3;
		
		addressField.setBounds(xpos, ypos,
				width, ListScreen.spacing);
		ypos += ListScreen.spacing + ListScreen.selectedStyle.lineHeight + 5;
		
		width = Math.max(ListScreen.scrollMetrics.measureWidth(searchButton.label) + 6, this.width / 3);
		xpos = (this.width - width) / 2;
		// The button sits one line plus 50 pixels above the bottom unless the fields already end
		// lower; e.g. height 320 and lineHeight 20 put it at y 250.
		ypos = Math.max(this.height -
				ListScreen.lineHeight - 50, ypos);
		
		height = ListScreen.lineHeight;
		
		// contentHeight is reset to -1 and only gets a real value when the button bottom plus a
		// 10-pixel margin runs past the screen.
		scrolling = ypos + height + 5 > this.height;
		contentHeight = -1;
		searchButton.setBounds(xpos, ypos, width, height);
		
		ypos = searchButton.posY + height + 10;
		if (ypos > this.height) {
			scrolling = true;
			contentHeight = ypos;
		}
	}
	
	public void onCode(short cmd) {
		switch (cmd) {
			case 18:
				// Search
				if (overlay != null && (overlay == countryField.list
					|| overlay == placeField.list))
					break;
				
				// Choosing current location without a valid fix asks first, and the popup's OK
				// sends command 162; otherwise 162 runs at once.
				if (placeField.getText()
					.equals("Mijn huidige locatie")
					&& !Lightpilot.locator.hasValidFix()) {
					Lightpilot.showDialog(new ConfirmPopup(
						"Informatie",
						"Geen GPS-positie beschikbaar."
							+ "\n\nEr zal nabij uw laatst bekende positie worden gezocht.",
						"OK", "Annuleren", this,
						(short) 162,
						(short) 7, (short) 7, null
					));
				} else
					onCode((short) 162);
				break;
			case 19:
				// Clear
				placeField.setValue("");
				addressField.setValue("");
				if (houseNumberField != null)
					houseNumberField.setValue("");
				if (zipField != null)
					zipField.setValue("");
				updateDisplay(false);
				break;
			case 134:
				saveSelectedLocation();
				updateDisplay(false);
				break;
			case 162:
				startSearch(null, 0);
				break;
			case 135:
				Lightpilot.popHistory();
				break;
			// Only a real country change is stored and saved, but the place list is always rebuilt
			// with its blank first entry selected.
			case 26:
				Country provider = (Country)
					countryField.getValue();
				String newCountry = provider.code;
				
				if (!newCountry.equals(Settings.language)) {
					Settings.language = newCountry;
					
					saveSelectedLocation();
					Lightpilot.saveSettings();
					updateDisplay(false);
				}
				
				populateLocations();
				placeField.selectItem(0);
				updateDisplay(false);
				break;
			// The place list sends 166 on a pick; any entry past the blank one moves focus to the
			// address field.
			case 166:
				if (placeField.getSelectedIndex() >= 1)
					setFocus(2);
				break;
			// Back first closes an open overlay, then lets isClosable consume the key, and only
			// then leaves the screen.
			case 0:
				if (overlay != null) {
					overlay = null;
					updateDisplay(false);
					break;
				}
				if (isClosable())
					break;
				
				Lightpilot.popHistory();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Starts a search from the field contents, or from the address of the given entry if it has
	 * one.
	 * 
	 * @param callbackMode 0 = Show result in list/details, 1 or 2 = Set result in source entry
	 *        and notify it, 3 = Set result in source entry and pass it to the dispatcher
	 */
	public void startSearch(RouteItem entry, int callbackMode) {
		sourceEntry = entry;
		this.callbackMode = callbackMode;
		
		boolean doGpsLookup = false;
		
		// An entry that already has a detail address is searched as it is, and the fields are
		// ignored.
		Address address = entry == null ? null
			: entry.detail;
			
		if (address == null) {
			address = new Address();
			String place = placeField.getText();
			
			// Current location becomes a marker string carrying the GPS latitude and longitude,
			// with no country code, and it skips the validity check below.
			if (place.equals("Mijn huidige locatie")) {
				place = "__myCurrentLocation,"
					+ Lightpilot.locator.position.latitude + ","
					+ Lightpilot.locator.position.longitude;
				
				doGpsLookup = true;
			} else
				address.countryCode = Settings.language;
			
			address.city = place;
			address.street = addressField.getText().trim();
		}
		
		// Typed searches need isValid and a non-empty city or street; the joined length is 0 only
		// when both are empty.
		if (!doGpsLookup && (!address.isValid()
			|| (address.city + address.street).length() <= 0)) {
			// No search was specified
			Lightpilot.showMessage("Informatie",
				"Geef een geldig adres op.", null);
		} else {
			ServerRequest task = ServerRequest.createAddressLookupRequest(address,
				this);
			Lightpilot.showRequest("Zoekt adres", task);
		}
	}
	
	public void run() {
	}
	
	public void onData(int event, Object content) {
		// The result arrives as the list itself; a page index other than 0 marks an overflow.
		boolean showPrompts = false;
		
		// The content is always cast to PoiGroup, so any other type throws here.
		PoiGroup list = (PoiGroup) content;
		if (list.pageIndex != 0)
			Lightpilot.showMessage("Informatie",
				"Verfijn uw zoekopdracht.", null);
		else if (list.sortLabel != null)
			Lightpilot.showMessage("Informatie", list.sortLabel,
				null);
		else
			showPrompts = true;
		
		// With a callback mode and a source entry, the entry takes the hit's detail and location;
		// mode 1 opens navigation, 2 selects it on view 3, and 3 adds it to view 2. Other modes
		// only update the entry.
		if (list.size() == 1) {
			RouteItem result2 = list.getItem(0);
			
			if (callbackMode != 0 && sourceEntry != null) {
				sourceEntry.detail = result2.detail;
				sourceEntry.location = result2.location;
				
				// The entry's own commands: 2 navigates to it, 3 shows it on the map.
				RouteItem e = sourceEntry;
				if (callbackMode == 1)
					RouteNavigateScreen.openFor(e);
				else if (callbackMode == 2)
					((MapScreen) Lightpilot.getView(3)).selectItem(e, true);
				else if (callbackMode == 3)
					((FavouritesScreen) Lightpilot.getView(2)).addDestination(e);
			} else
				DestinationScreen.showDestination(result2,
					showPrompts);
		} else {
			// Zero or several hits go to view 10, and showPrompts is passed on to the navigation.
			ResultListScreen s = (ResultListScreen) Lightpilot.getView(10);
			s.showLocationList(list);
			
			Lightpilot.navigateTo(10, showPrompts ? true
				: false);
		}
	}
	
	/**
	 * The country list is refilled on every show: the chosen countries (view 14) may change at any
	 * time.
	 */
	public void onShow() {
		// Update country field
		saveSelectedLocation();
		
		// The list is rebuilt even after saveSelectedLocation's first fill, so new history entries
		// appear.
		populateLocations();
		updateDisplay(false);
	}
	
	/**
	 * Choices are blank, then current location, then the places searched before. Nothing changes if
	 * no Country is selected, but focus still moves to the place field.
	 */
	private void populateLocations() {
		Object provider = countryField.getValue();
		
		if (provider != null
			&& provider instanceof Country) {
			Enumeration cities = Settings.history.elements();
			Vector choices = new Vector();
			choices.addElement("");			
			choices.addElement("Mijn huidige locatie");
			
			while (cities.hasMoreElements())
				choices.addElement(cities.nextElement());
			
			// The place list starts with -1 as its selected index.
			placeField.setItems(choices, -1, (short) 166);
		}
		
		setFocus(1);
	}
	
	private void saveSelectedLocation() {
		// Refresh the country field and lay out again if its visibility changed
		boolean previouslyVisible = countryField.visible;
		Vector countries = Country.getSelected();
		// A language missing from the selected countries gives -1, and the first country is then
		// chosen.
		int selected = countries.indexOf(Country.findByCode(Settings.language));
		countryField.setItems(countries, selected == -1 ? 0 : selected, (short) 26);
		countryField.visible = countries.size() > 1;
		
		// Row positions depend on the country row's visibility, so a change forces a new layout.
		if (previouslyVisible != countryField.visible) {
			layout();
		}
		
		if (initialLoad) {
			// Fill the place list once on first use
			populateLocations();
			initialLoad = false;
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
	}

	public void fillFromAddress(Address result) {
		// Without a country code, neither the fields nor the settings change.
		if (result.countryCode == null)
			return;
		
		// Store last used setting
		Settings.language = result.countryCode;
		Lightpilot.saveSettings();
		
		String city = result.city;
		// A postcode longer than 3 characters wins over the city; e.g. "2516 CK" fills the place
		// field, while a 3-character code falls back to the city or blank.
		placeField.setValue(result.postalCode != null
			&& result.postalCode.length() > 3 ? result.postalCode
			: (city != null ? city : ""));
		
		String street = result.street;
		String number = result.houseNumber;
		// The number follows the street after a space, e.g. "Saturnusstraat" and "14" give
		// "Saturnusstraat 14".
		addressField.setValue(
			(street != null ? street : "")
			+ (number != null ? " " + number : ""));
	}
	
	public void fillFromEntry(RouteItem e) {
		Address r = e.detail;
		
		// Scan for hints on where to look
		String empty = "";
		// The place takes the first non-null of city, cityPart and postalCode, or stays blank.
		if (r.city != null)
			empty = r.city;
		else if (r.cityPart != null)
			empty = r.cityPart;
		else if (r.postalCode != null)
			empty = r.postalCode;
		
		// Populate fields
		placeField.setValue(empty);
		addressField.setValue(r.street != null ? r.street : "");
	}

	public String getSubtitle() {
		Object provider = countryField.getValue();
		// Assumes the country list only holds Country objects.
		return provider == null ? null
			: ((Country) provider).code;
	}
}
