package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestTask;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Contact;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;

/**
 * Screen for entering an address
 * 
 */
public class AddressSearchScreen extends BottomBarScreen implements Runnable {
	private ChoiceBox countryField;
	private ChoiceBox placeField;
	private ChoiceBox zipField;
	private ChoiceBox addressField;
	private ChoiceBox houseNumberField;
	private boolean pending = false;
	
	private Button searchButton;
	
	private boolean initialLoad = true;
	private int callbackMode = 0;
	private Destination sourceEntry = null;
	
	public AddressSearchScreen(ScreenHost parent) {
		super(parent, 7, 1);
		scrollable = true;
		
		countryField = new ChoiceBox(this, "Land", true);
		addItem(countryField);
		
		placeField = ChoiceBox.create(this, "Plaats of postcode",
				true, ChoiceBox.TEXT);
		placeField.hint = "B.v. Den Haag of 2516 CK";
		addItem(placeField);
		
		addressField = ChoiceBox.create(this, "Adres (+huisnr)",
				true, ChoiceBox.TEXT);
		addressField.hint = "B.v. Saturnusstraat 14 of Satu 14";
		addItem(addressField);
		
		searchButton = new Button(this, "Zoeken", (short) 18);
		addItem(searchButton);
		
		setTitle("Adres zoeken", "findAddress_28x28");
		setSelectedIndex(0);
	}

	/**
	 * The country field is placed only while visible, so hiding it moves the place and address
	 * fields up. The search button sits at least 50 px above the bottom bar but never over the
	 * address field.
	 */
	public boolean layoutContent() {
		int xpos;
		int ypos;
		int width;
		int height;
		
		xpos = 10;
		width = getContentWidth() - 2 * xpos;
		ypos = topMargin + ListScreen.scrollUnits.height + xpos;

		if (countryField.visible) {
			countryField.setBounds(xpos, ypos,
				width, ListScreen.softKeyHeight);
			ypos += ListScreen.softKeyHeight + ListScreen.scrollUnits.height + 5 + 3;	
		}
		
		placeField.setBounds(xpos, ypos,
				width, ListScreen.statusBarHeight);
		ypos += ListScreen.statusBarHeight + ListScreen.scrollUnits.height +
			ListScreen.menuFont.height + 5 + 3;
		
		addressField.setBounds(xpos, ypos,
				width, ListScreen.statusBarHeight);
		ypos += ListScreen.statusBarHeight + ListScreen.menuFont.height + 5;
		
		width = searchButton.getPreferredWidth(getContentWidth() / 3);
		xpos = (getContentWidth() - width) / 2;
		ypos = Math.max(viewHeight - bottomMargin -
				ListScreen.headerHeight - 50, ypos);
		
		height = ListScreen.headerHeight;
		
		// Scrolling is worked out again on every layout. contentHeight stays -1 unless the
		// button's bottom plus 10 px runs past the visible area.
		scrollable = ypos + height + 5 > viewHeight;
		contentHeight = -1;
		searchButton.setBounds(xpos, ypos, width, height);
		
		ypos = searchButton.top + height + 10;
		if (ypos > viewHeight - bottomMargin) {
			scrollable = true;
			contentHeight = ypos;
		}
		
		return true;
	}
	
	public Vector getExtraCommands() {
		Vector items = new Vector();
		
		items.addElement(new MenuCommand("Zoeken", (short) 18));
		items.addElement(new MenuCommand("Wissen", (short) 19));
		
		return items;
	}
	
	public void handleCommand(short cmd) {
		switch (cmd) {
			case 18:
				// Search
				if (countryField.isEditing()
					|| placeField.isEditing())
					break;
				
				// The current-location choice without a GPS fix asks for confirmation first. OK on
				// the popup sends command 162, which the other branch issues directly.
				if (placeField.getText()
					.equals("Mijn huidige locatie")
					&& !Formatter.hasGpsPosition()) {
					Lightpilot.showPopup(new ConfirmPopup(
						"Informatie",
						"Geen GPS-positie beschikbaar."
							+ "\n\nEr zal nabij uw laatst bekende positie worden gezocht.",
						"OK", "Annuleren", this,
						(short) 162,
						(short) 7, (short) 7, null
					));
				} else
					handleCommand((short) 162);
				break;
			// Clears the text fields only. The selected country and the city choices are kept.
			case 19:
				// Clear
				placeField.setText("");
				addressField.setText("");
				if (houseNumberField != null)
					houseNumberField.setText("");
				if (zipField != null)
					zipField.setText("");
				setBacklight(false);
				break;
			case 134:
				saveSelectedLocation();
				setBacklight(false);
				break;
			case 162:
				startSearch(null, 0);
				break;
			case 135:
				Lightpilot.goBack();
				break;
			// Settings are stored only when the country really changes. The city choices are
			// always reloaded and the blank first choice is selected.
			case 26:
				Contact provider = (Contact)
					countryField.getSelectedValue();
				String newCountry = provider.code;
				
				if (!newCountry.equals(Settings.countryCode)) {
					Settings.countryCode = newCountry;
					Contact.setCurrent(newCountry);
					
					saveSelectedLocation();
					Lightpilot.storeSettings();
					setBacklight(false);
				}
				
				populateLocations();
				placeField.select(0);
				setBacklight(false);
				break;
			// Index 0 is the blank choice, so picking the current location or any city moves focus
			// on to the address field.
			case 166:
				if (placeField.getSelectedIndex() >= 1)
					focusItem(addressField);
				break;
			// Back first closes an open overlay, and a custom menu takes the key next; only then
			// does the screen close.
			case 0:
				if (overlay != null) {
					overlay = null;
					setBacklight(false);
					break;
				}
				if (hasCustomMenu())
					break;
				
				Lightpilot.goBack();
				break;
			default:
				super.handleCommand(cmd);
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
	public void startSearch(Destination entry, int callbackMode) {
		// Kept for onEvent, which decides from these where a single result goes.
		sourceEntry = entry;
		this.callbackMode = callbackMode;
		
		boolean doGpsLookup = false;
		
		// An address already on the entry is used as it is, and the fields are ignored.
		Address address = entry == null ? null
			: entry.position;
			
		if (address == null) {
			address = new Address();
			String place = placeField.getText();
			
			// The place becomes "__myCurrentLocation,<lat>,<lon>" with no country set. doGpsLookup
			// lets this pass without the validity check.
			if (place.equals("Mijn huidige locatie")) {
				place = "__myCurrentLocation,"
					+ Lightpilot.gps.position.getLatitude() + ","
					+ Lightpilot.gps.position.getLongitude();
				
				doGpsLookup = true;
			} else
				address.country = Settings.countryCode;
			
			address.city = place;
			address.street = addressField.getText().trim();
		}
		
		if (!doGpsLookup && (!address.isValid()
			|| (address.city + address.street).length() <= 0)) {
			// No search was specified
			Lightpilot.showMessage("Informatie",
				"Geef een geldig adres op.", null);
		} else {
			RequestTask task = RequestTask.searchAddress(address,
				false, null, this);
			Lightpilot.startRequest("Zoekt adres", task);
		}
	}
	
	public void run() {
	}
	
	public void onEvent(RequestTask task, int event, Object content) {
		// The result arrives as an array whose first element is the ItemList.
		Object[] result = (Object[]) content;
		boolean showPrompts = false;
		
		ItemList list = (ItemList) result[0];
		if (list.overflow != 0)
			Lightpilot.showMessage("Informatie",
				"Verfijn uw zoekopdracht.", null);
		else if (list.message != null)
			Lightpilot.showMessage("Informatie", list.message,
				null);
		else
			showPrompts = true;
		
		// With exactly one hit and a callback mode, the hit's position and coordinates are written
		// into the source entry. Otherwise it is shown on the detail screen.
		if (list.size() == 1) {
			Destination result2 = list.getItem(0);
			
			if (callbackMode != 0 && sourceEntry != null) {
				sourceEntry.position = result2.position;
				sourceEntry.coordinates = result2.coordinates;
				
				Destination e = sourceEntry;
				if (callbackMode == 1)
					e.onCommand((short) 2);
				else if (callbackMode == 2)
					e.onCommand((short) 3);
				else if (callbackMode == 3)
					((Dispatcher) Lightpilot.getScreen(2)).addEntry(e);
			} else
				ItemDetailScreen.showSingleItem(result2,
					showPrompts, 0);
		} else {
			// Zero or several hits both go to the list screen.
			ListPage s = (ListPage) Lightpilot.getScreen(9);
			s.setList(list);
			
			Lightpilot.showScreen(9, showPrompts ? true
				: false);
		}
	}
	
	/**
	 * The country list is refilled only when contacts were updated or the dispatcher is not yet
	 * ready.
	 */
	public void onShow() {
		if (Contact.updated != null
			|| !Dispatcher.isReady()) {
			// Update country field
			saveSelectedLocation();
		}
		
		populateLocations();
		setBacklight(false);
	}
	
	/**
	 * Choices are blank, then current location, then the provider's cities. Nothing changes if no
	 * Contact is selected, but focus still moves to the place field.
	 */
	private void populateLocations() {
		Object provider = countryField.getSelectedValue();
		
		if (provider != null
			&& provider instanceof Contact) {
			Enumeration cities = ((Contact) provider).cities.elements();
			Vector choices = new Vector();
			choices.addElement("");			
			choices.addElement("Mijn huidige locatie");
			
			while (cities.hasMoreElements())
				choices.addElement(cities.nextElement());
			
			placeField.setChoices(choices, -1, (short) 166);
		}
		
		focusItem(placeField);
	}
	
	private void saveSelectedLocation() {
		// Refresh the country field and lay out again if its visibility changed
		boolean previouslyVisible = countryField.visible;
		Contact.fillCountries(countryField);
		
		// A change in visibility shifts the other fields, so the layout has to run again.
		if (previouslyVisible != countryField.visible) {
			layoutContent();
		}
		
		if (initialLoad) {
			// Fill the place list once on first use
			populateLocations();
			initialLoad = false;
		}
	}

	/**
	 * The selected item's commands are read on every paint, so the bar follows focus changes.
	 */
	public void paint(Graphics g) {
		cachedCommands = getSelectedItem().getCommands();
		super.paint(g);
	}

	/**
	 * Nothing is filled when the result has no country. A zip code longer than 3 characters wins
	 * over the city: "2516 CK" is used, "251" falls back to the city.
	 */
	public void fillFromAddress(Address result) {
		if (result.country == null)
			return;
		
		// Store last used setting
		Settings.countryCode = result.country;
		Lightpilot.storeSettings();
		
		String city = result.city;
		placeField.setText(result.zipCode != null
			&& result.zipCode.length() > 3 ? result.zipCode
			: (city != null ? city : ""));
		
		String street = result.street;
		String number = result.houseNumber;
		// A street with number gives "Saturnusstraat 14". Without a number only the street is
		// shown.
		addressField.setText(
			(street != null ? street : "")
			+ (number != null ? " " + number : ""));
	}
	
	public void fillFromEntry(Destination e) {
		Address r = e.position;
		
		// Scan for hints on where to look
		String empty = "";
		// The place hint is taken from city, then area, then zip code, and stays empty if none is
		// set.
		if (r.city != null)
			empty = r.city;
		else if (r.area != null)
			empty = r.area;
		else if (r.zipCode != null)
			empty = r.zipCode;
		
		// Populate fields
		placeField.setText(empty);
		addressField.setText(r.street != null ? r.street : "");
	}

	public String getSubtitle() {
		Object provider = countryField.getSelectedValue();
		return provider == null ? null
			: ((Contact) provider).code;
	}
}
