/*
 * Builds a form with a country picker, a city-or-postcode field and a street field, and sends an
 * address lookup request built from them. The chosen country lives in Settings.language, which
 * onShow reads to preselect the picker, paint reads to draw the country marker, and the search
 * reads as the request's country code. Action codes in onCode drive the flow: 18 validates and
 * sends, 26 reacts to a country change, and 19 clears the inputs. The reply reaches onData, which
 * opens a single destination or fills the result list view. onInput and fillAddress prefill the
 * fields from an existing item or address.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

public class AddressSearch extends Page implements Runnable {

	private SelectBox countryField;
	private SelectBox cityField;
	private SelectBox addressField;
	private boolean busy = false;

	private Button searchButton;

	public AddressSearch(MainCanvas parent) {
		super(parent, 7, 1);

		scrolling = true;
		// Only the first of the four menu slots is filled; the others stay null.
		menuItems = new ActionCommand[4];
		menuItems[0] = ActionCommand.create("Välj", (short) 22, 1);

		countryField = new SelectBox(this, "Land", true);
		addItem(countryField);

		cityField = SelectBox.create(this, "Stad eller Postnummer", true, SelectBox.CAPS_WORD);
		cityField.setItems(Settings.history, -1, (short) 1);
		cityField.hint = "T.ex. Göteborg eller 41119";
		addItem(cityField);

		addressField = SelectBox.create(this, "Gatuadress", true, SelectBox.CAPS_WORD);
		addressField.hint = "T.ex. Kyr 5 eller Kyrkog 5";
		addItem(addressField);

		// searchButton exists only outside touch mode, and layout checks the same flag before
		// using it, so both checks must stay in step or layout throws a NullPointerException.
		if (!Lightpilot.touchMode) {
			searchButton = new Button(this, "Sök", (short) 18);
			addItem(searchButton);
		}

		title = "Sök adress";
		setFocus(0);
	}

	public void layout() {
		int x = 6;
		int w = width - 2 * x;
		// Start below the 26 px header plus one label line and a 3 px gap.
		int y = 26 + (ListScreen.scrollMetrics.lineHeight + 3) + 0;
		// The country field is 21 px (15 + 6) narrower than the others, leaving room for the
		// marker that paint draws at posX + width + 6.
		int cw = w - 15 - 6;

		countryField.setBounds(x, y, cw, ListScreen.spacing);
		y += ListScreen.spacing + (ListScreen.scrollMetrics.lineHeight + 3 ) + 0;

		cityField.setBounds(x, y, w, ListScreen.spacing);
		y += ListScreen.spacing + (ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + 3) + 0;

		addressField.setBounds(x, y, w, ListScreen.spacing);
		y += ListScreen.spacing + (ListScreen.selectedStyle.lineHeight + 3);

		if (y > height) {
			scrolling = true;
			contentHeight = y;
		}

		if (!Lightpilot.touchMode) {
			// Half the screen if the label plus 6 px exceeds a third, else a third; e.g. width 240
			// and label 70 px gives 76 <= 80, so 80 px.
			int buttonWidth = (ListScreen.titleStyle.measureWidth(searchButton.label) + 6 > width / 3) ? width / 2 : (width / 3);
			// The button sits lineHeight + 30 px above the bottom unless the fields already end
			// lower.
			y = Math.max(height - ListScreen.lineHeight - 30, y);

			scrolling = y + ListScreen.lineHeight + 3 > height; // true if content overflows
			contentHeight = -1;
			searchButton.setBounds((width - buttonWidth) / 2, y, buttonWidth, ListScreen.lineHeight);
		}
	}

	public void onCode(short action) {
		switch (action) {

			// Back first closes an open overlay; only with no overlay does it leave through
			// history, and only when isClosable returns false.
			case 0:
				if (overlay != null) {
					overlay = null;
					updateDisplay(false);
				} else if (!isClosable()) {
					Lightpilot.popHistory();
				}
				break;
			case 22:
				if(overlay == null) {
					// Focus index 1 is the city field; with more than one history entry, Select
					// dispatches key 5 instead of key 8.
					if(getFocusIndex() == 1 && cityField.getItemCount() > 1) {
						dispatchKey(5, false);						
					} else {
						dispatchKey(8, false);
					}
				} else dispatchKey(8, false);
				break;
			case 18:
				// When a field commits a pending choice, that press ends there and the search
				// waits for the next press.
				if (countryField.commitSelection()) {
					return;
				}

				if (cityField.commitSelection()) {
					return;
				}

				Address address = new Address();
				// The country code comes from Settings.language, which case 26 keeps in step with
				// the picker.
				address.countryCode = Settings.language;
				address.city = cityField.getText().trim();
				address.street = addressField.getText().trim();
				// Besides isValid, at least one of city or street must be non-empty after
				// trimming.
				if (!address.isValid() || (address.city + address.street).length() <= 0) {
					Lightpilot.showMessage("Information", "Ange en giltig adress.", null);
					return;
				}
				Lightpilot.showRequest("Hämtar adress", ServerRequest.createAddressLookupRequest(address, this));
				break;
			case 19:
				cityField.setValue("");
				addressField.setValue("");
				updateDisplay(false);
				break;
			case 26:
				// Index 0 is the "<Anpassa>" entry added in onShow, so picking it opens view 14
				// instead of changing the country.
				if (countryField.getSelectedIndex() == 0) {
					Lightpilot.navigateTo(14, false);
					return;
				}

				String providerName = ((Country) countryField.getValue()).code;

				// Settings are saved and the display redrawn only when the code actually changed.
				if (!providerName.equals(Settings.language)) {
					Settings.language = providerName;
					Lightpilot.saveSettings();
					updateDisplay(false);
				}
				break;
		}
	}

	public void run() {
		return;
	}

	public void onData(int id, Object response) {
		boolean showResult = false;

		// The response is an Object array whose first element is the PoiGroup.
		PoiGroup result = (PoiGroup) ((Object[]) response)[0];

		// A nonzero pageIndex or a sortLabel shows a message and passes false to the following
		// navigation; showResult is true only when neither applies.
		if (result.pageIndex != 0) {
			Lightpilot.showMessage("Information", "Var god förfina din sökning.", null);
		} else if (result.sortLabel != null) {
			Lightpilot.showMessage("Information", result.sortLabel, null);
		} else {
			showResult = true;
		}

		// A single hit opens the destination directly; otherwise the list goes to view 10.
		if (result.size() == 1) {
			DestinationScreen.showDestination(result.getItem(0), showResult);
		} else {
			ResultListScreen list = (ResultListScreen) Lightpilot.getView(10);
			list.showLocationList(result);
			Lightpilot.navigateTo(10, showResult);
		}
	}

	public void onShow() {
		Country provider = Country.findByCode(Settings.language);

		Vector providers = Country.getSelected();
		// The placeholder shifts every country up by one, so an unknown current country defaults
		// to index 1, the first real one.
		providers.insertElementAt("<Anpassa>", 0);

		int index = providers.indexOf(provider);
		countryField.setItemsSearchable(providers, (index == -1) ? 1 : index, (short) 26, true);

		focusItem(cityField);
	}

	public void paint(Graphics g) {
		Country provider = Country.findByCode(Settings.language);
		if (provider != null) {
			// Subtracting scrollOffset makes the marker scroll with the field it sits beside.
			provider.paint(g, countryField.posX + countryField.width + 6, countryField.posY + countryField.height / 2 - scrollOffset, 
						Graphics.LEFT | Graphics.VCENTER);
			countryField.title = provider.featured ? "Stat" : "Land";
		}
		super.paint(g);
	}

	public void onInput(RouteItem d) {
		Address address = d.detail;
		String city = "";
		// City falls back from city to cityPart to postalCode, else an empty string.
		if (address.city != null) {
			city = address.city;
		} else if (address.cityPart != null) {
			city = address.cityPart;
		} else if (address.postalCode != null) {
			city = address.postalCode;
		}

		cityField.setValue(city);
		addressField.setValue((address.street != null) ? address.street : "");
	}

	public void fillAddress(Address address) {
		// A null countryCode makes the whole call do nothing.
		if (address.countryCode != null) {
			Settings.language = address.countryCode; // update selected country				
			Lightpilot.saveSettings(); // ...and save

			String lanName = address.city;
			// The postcode wins only when longer than 3 characters, e.g. "41119" over the city;
			// "123" falls back to the city.
			cityField.setValue((address.postalCode != null && address.postalCode.length() > 3) ? address.postalCode : ((lanName != null) ? lanName : ""));

			String streetLabel = address.street;
			String houseLabel = address.houseNumber;

			// Street and house number are joined with a space; a house number alone keeps a
			// leading space.
			addressField.setValue(((streetLabel != null) ? streetLabel : "")
					+ ((houseLabel != null) ? " " + houseLabel : ""));
		}
	}
}
