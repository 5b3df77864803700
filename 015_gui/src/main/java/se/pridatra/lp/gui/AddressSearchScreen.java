/*
 * Collects a country, a city or postcode and a street address, checks them and starts a remote
 * address search, then sends the returned PoiList either to a single-POI view or to the shared
 * result list screen. The country choice is rebuilt in refresh with an extra first entry that
 * opens another screen. The chosen country code is stored in Config and saved, and paintBackground
 * and applyAddress read that same stored value. applyAddress and handleEvent fill the text fields
 * from outside data without starting a search.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RemoteRequest;
import se.pridatra.lp.util.AddressInfo;
import se.pridatra.lp.util.ColorUtil;
import se.pridatra.lp.util.Favourite;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceBox;

public class AddressSearchScreen extends BaseScreen implements Runnable {

	private Button finderButton;
	
	private ChoiceBox countryField;
	private ChoiceBox cityField;
	private ChoiceBox addressField;

	private boolean pendingFlag = false;
	
	public AddressSearchScreen(Display display) {
		super(display, 7, 1);
		
		menuItems = new MenuItem[4];
		menuItems[0] = MenuItem.create("Wählen", (short) 22, 1);

		countryField = new ChoiceBox(this, "Land", true);
		addWidget(countryField);

		// The city field offers Config.cityHistory as choices, which is why command 22 checks its
		// item count.
		cityField = ChoiceBox.createTextField(this, "Stadt, Ort oder PLZ", true, ChoiceBox.INPUT_ANY); 
		cityField.setItems(Config.cityHistory, -1, (short) 1);
		cityField.hint = "z.B. Innsbruck, Innsb, 6010"; 
		addWidget(cityField);
		
		addressField = ChoiceBox.createTextField(this, "Adresse", true, ChoiceBox.INPUT_ANY);
		addressField.hint = "z.B. Berggasse 8, Berg 8";
		addWidget(addressField);

		// finderButton is created only when keypadOnly is false, and layoutFields touches it only
		// under the same check.
		if (!Lightpilot.keypadOnly) {
			finderButton = new Button(this, "Finden", (short) 18);
			addWidget(finderButton);
		}
		
		caption = "Adresse suchen";
		setFocusIndex(0);
	}
	
	public void layoutFields() {
		int x = 6;
		int w = width - 6 * 2;
		int y = 26 + Fonts.normal.height + 3 + 0;

		// The country field is narrowed by 15 + 6 pixels so paintBackground can draw the flag in
		// that gap at x + width + 6.
		countryField.setBounds(x, y, w - 15 - 6, Fonts.fieldHeight);
		y += Fonts.fieldHeight + Fonts.normal.height + 3 + 0; 
		
		cityField.setBounds(x, y, w, Fonts.fieldHeight);
		y += Fonts.fieldHeight + Fonts.normal.height + Fonts.small.height + 3 + 0;
		
		addressField.setBounds(x, y, w, Fonts.fieldHeight);
		y += Fonts.fieldHeight + Fonts.small.height + 3;
		
		// y is a running cursor down the stacked fields; scrolling is switched on only when the
		// stack passes the screen height.
		if (y > height) {
			scrollable = true;
			contentHeight = y;
		}
		
		if (!Lightpilot.keypadOnly) {
			// The button is a third of the screen wide, or half when the label plus 6 pixels of
			// padding is wider than a third.
			int bw = (Fonts.button.stringWidth(finderButton.label) + 6) > (width / 3) ? (width / 2) : (width / 3);
			// The button sits 30 pixels above the bottom unless the fields reach lower; scrollable
			// is then recomputed from the button's bottom and contentHeight set to -1, replacing
			// the values set above.
			y = Math.max(height - Fonts.buttonHeight - 30, y);
			scrollable = (y + Fonts.buttonHeight + 3) > height; 
			contentHeight = -1;
			finderButton.setBounds((width - bw) / 2, y, bw, Fonts.buttonHeight);
		}
	}
	
	public void handleCommand(short id) {
		switch(id) {
			case 0:
				if(openMenu != null) {
					openMenu = null;
					invalidate(false);
				} else {
					if (handleBack() == false) 
						Lightpilot.goBack();
				}
				break;
		case 22:
				// When focus index 1 is current and the city history holds more than one entry,
				// game action 5 is sent instead of 8.
				if(openMenu == null && getFocusIndex() == 1 && cityField.getItemCount() > 1) {
					handleGameAction(5, false);
				} else {
					handleGameAction(8, false);
				}
				break;
		
			case 18:
				// Find does nothing while either choice popup is open.
				if(countryField.isPopupOpen() == true)
					return;
				if(cityField.isPopupOpen() == true)
					return;
				
				AddressInfo addressInfo = new AddressInfo();
				addressInfo.country = Config.addressCountry;
				addressInfo.city = cityField.getText().trim();
				addressInfo.street = addressField.getText().trim();

				// Example: city "  " and street "" both trim to empty, so their concatenation has
				// length 0 and the message appears even if isValid accepts them.
				if(addressInfo.isValid() == false || (addressInfo.city + addressInfo.street).length() <= 0) {
					Lightpilot.showMessage("Information", "Geben Sie bitte eine gültige Adresse ein.", null);
				} else {
					// The screen passes itself as the request callback, so the reply arrives in
					// handleResult.
					Lightpilot.startRequest("Adresse laden", RemoteRequest.searchAddress(addressInfo, this));
				}
				break;
			case 19:
				cityField.setText("");
				addressField.setText("");
				invalidate(false);
				break;
			case 26: {
					// Index 0 is the "<Anpassen>" entry inserted by refresh, so it opens screen 14
					// instead of naming a country.
					if(countryField.getSelectedIndex() == 0) {
						Lightpilot.showScreen(14, false);
					} else {
						ColorUtil color = (ColorUtil)countryField.getSelectedItem();
						// The code is stored, saved and repainted only when it differs from the
						// current setting.
						if(color.code.equals(Config.addressCountry) == false) {
							Config.addressCountry = color.code;
							Lightpilot.saveSettings();
							invalidate(false);
						}
					}
				}
				break;
		}
	}
	
	public void run() {
	}

	public void handleResult(int id, Object element) {
		PoiList list = (PoiList) element;
		boolean scroll = false;
		
		// status is checked before error; either way the list is still shown below, and scroll is
		// true only when both checks pass.
		if (list.status != 0)
			Lightpilot.showMessage("Information", "Bitte verfeinern Sie die Suche.", null);
		else if (list.error != null)
			Lightpilot.showMessage("Information", list.error, null);
		else
			scroll = true;
		
		// Exactly one hit goes straight to the POI view; zero or several hits are loaded into
		// result list screen 10.
		if(list.getCount() == 1)
			RouteItemScreen.showPoi(list.getItem(0), scroll);
		else {
			((ResultListScreen) Lightpilot.getScreen(10)).showResultSet(list);				
			Lightpilot.showScreen(10, scroll);
		}
	}

	public void refresh() {
		ColorUtil current = ColorUtil.find(Config.addressCountry);
        Vector countries = ColorUtil.getAll();
        // Prepending shifts every country index by one; if the stored country is not in the list,
        // indexOf gives -1 and index 1, the first real country, is selected.
        countries.insertElementAt("<Anpassen>", 0);
        int index = countries.indexOf(current);
        countryField.setItemList(countries, index == -1 ? 1 : index, (short)26, true);
        setFocus(cityField);
	}

	public void paintBackground(Graphics g) {
		ColorUtil current = ColorUtil.find(Config.addressCountry);
		if (current != null) {
			// The flag position is shifted by scrollY to follow the scrolled field; the label is
			// reset on every paint from the federal flag.
			current.paintFlag(g, countryField.x + countryField.width + 6, countryField.y + countryField.height / 2 - scrollY, 6);
			countryField.label = current.federal == true ? "Bundestaat" : "Land" ;
		}
		super.paintBackground(g);
	}

	public void applyAddress(AddressInfo address) {
		// Nothing changes when the address carries no country.
		if (address.country != null) {
			Config.addressCountry = address.country;
			Lightpilot.saveSettings();

            String city = address.city;
            // A postcode longer than three characters wins, e.g. zip "6010" with city "Innsbruck"
            // puts "6010" in the field; a null or short zip falls back to the city, then to empty.
            cityField.setText((address.zipCode != null && address.zipCode.length() > 3) ? address.zipCode : city != null ? city : "");
            
            city = address.street;
            String no = address.houseNumber;
            // Street and house number are joined by one space, e.g. "Berggasse" and "8" give
            // "Berggasse 8"; a null number adds nothing.
            addressField.setText((city != null ? city : "") + (no != null ? " " + no : ""));
		}
	}

	public void handleEvent(Favourite element) {
		AddressInfo address = element.address;
		String city = "";
		// The city text falls back from city to municipality to postcode, else stays empty; the
		// stored country is left untouched.
		if(address.city != null)
			city = address.city;
		else if(address.municipality != null)
			city = address.municipality;
		else if(address.zipCode != null)
			city = address.zipCode;
		cityField.setText(city);
		addressField.setText(address.street != null ? address.street : "");
	}
}
