package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.BaseItem;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Provider;
import se.pridatra.lp.widget.ButtonWidget;
import se.pridatra.lp.widget.ChoiceField;

public class AddressSearch extends BaseScreen implements Runnable {

	private ChoiceField countryField;
	private ChoiceField cityField;
	private ChoiceField addressField;
	private boolean busy = false;

	private ButtonWidget searchButton;

	public AddressSearch(MainCanvas parent) {
		super(parent, 7, 1);

		scrollbarVisible = true;
		// Only slot 0 of the menu is filled.
		commands = new MenuCommand[4];
		commands[0] = MenuCommand.create("Välj", (short) 22, 1);

		countryField = new ChoiceField(this, "Land", true);
		addWidget(countryField);

		cityField = ChoiceField.create(this, "Stad eller Postnummer", true, ChoiceField.INPUT_TEXT);
		cityField.setItems(Settings.cityHistory, -1, (short) 1);
		cityField.hint = "T.ex. Göteborg eller 41119";
		addWidget(cityField);

		addressField = ChoiceField.create(this, "Gatuadress", true, ChoiceField.INPUT_TEXT);
		addressField.hint = "T.ex. Kyr 5 eller Kyrkog 5";
		addWidget(addressField);

		if (!Lightpilot.hasKeypad) {
			searchButton = new ButtonWidget(this, "Sök", (short) 18);
			addWidget(searchButton);
		}

		title = "Sök adress";
		setFocusIndex(0);
	}

	public boolean layout() {
		int x = 6;
		int w = width - 2 * x;
		int y = 26 + (Fonts.labelFont.height + 3) + 0;
		// The country field is narrowed by 15 + 6 px to leave room for the flag that paint draws
		// to its right, e.g. width 240 gives w 228 and cw 207.
		int cw = w - 15 - 6;

		countryField.setBounds(x, y, cw, Fonts.fieldHeight);
		y += Fonts.fieldHeight + (Fonts.labelFont.height + 3 ) + 0;

		cityField.setBounds(x, y, w, Fonts.fieldHeight);
		// This step also reserves room for the city hint under the field and the street label
		// above the next one.
		y += Fonts.fieldHeight + (Fonts.labelFont.height + Fonts.hintFont.height + 3) + 0;

		addressField.setBounds(x, y, w, Fonts.fieldHeight);
		y += Fonts.fieldHeight + (Fonts.hintFont.height + 3);

		// contentHeight is set only when the fields overflow the screen.
		if (y > height) {
			scrollbarVisible = true;
			contentHeight = y;
		}

		if (!Lightpilot.hasKeypad) {
			int buttonWidth = (Fonts.buttonFont.stringWidth(searchButton.text) + 6 > width / 3) ? width / 2 : (width / 3);
			y = Math.max(height - Fonts.buttonHeight - 30, y);

			scrollbarVisible = y + Fonts.buttonHeight + 3 > height; // true if content overflows
			// With a button, the scrollbar follows the button's bottom edge and contentHeight is
			// reset to -1.
			contentHeight = -1;
			searchButton.setBounds((width - buttonWidth) / 2, y, buttonWidth, Fonts.buttonHeight);
		}

		return true;
	}

	public void handleCommand(short action) {
		switch (action) {

			case 0:
				if (popup != null) {
					popup = null;
					refresh(false);
				} else if (!handleBack()) {
					Lightpilot.goBack();
				}
				break;
			case 22:
				if(popup == null) {
					// Focus index 1 is the city field, in the order the widgets were added.
					if(getFocusIndex() == 1 && cityField.getItemCount() > 1) {
						performAction(5, false);						
					} else {
						performAction(8, false);
					}
				} else performAction(8, false);
				break;
			case 18:
				if (countryField.isActive()) {
					return;
				}

				if (cityField.isActive()) {
					return;
				}

				Address address = new Address();
				// The country comes from the settings, not the field. Action 26 keeps the two in
				// step.
				address.country = Settings.addressCountry;
				address.city = cityField.getText().trim();
				address.street = addressField.getText().trim();
				// Besides isValid(), at least one of city or street must be non-empty.
				if (!address.isValid() || (address.city + address.street).length() <= 0) {
					Lightpilot.showMessage("Information", "Ange en giltig adress.", null);
					return;
				}
				Lightpilot.startRequest("Hämtar adress", ServerRequest.createAddressRequest(address, false, null, this));
				break;
			case 19:
				cityField.setText("");
				addressField.setText("");
				refresh(false);
				break;
			case 26:
				// Index 0 is the "<Anpassa>" entry that onShow inserts. Choosing it opens screen
				// 14 instead of changing the country.
				if (countryField.getSelectedIndex() == 0) {
					Lightpilot.showScreen(14, false);
					return;
				}

				String providerName = ((Provider) countryField.getSelectedItem()).code;

				if (!providerName.equals(Settings.addressCountry)) {
					Settings.addressCountry = providerName;
					Lightpilot.storeSettings();
					refresh(false);
				}
				break;
		}
	}

	public void run() {
		return;
	}

	public void onResponse(int id, Object response) {
		boolean showResult = false;

		// The response is an array whose first element holds the result.
		BaseItem result = (BaseItem) ((Object[]) response)[0];

		if (result.status != 0) {
			Lightpilot.showMessage("Information", "Var god förfina din sökning.", null);
		} else if (result.message != null) {
			Lightpilot.showMessage("Information", result.message, null);
		} else {
			showResult = true;
		}

		// Results are shown even after a status or message warning; showResult only carries
		// whether there was one. A single hit goes straight to the destination.
		if (result.getCount() == 1) {
			DestinationScreen.showDestination(result.getItem(0), showResult);
		} else {
			ResultListScreen list = (ResultListScreen) Lightpilot.getScreen(10);
			list.setQuery(result);
			Lightpilot.showScreen(10, showResult);
		}
	}

	public void onShow() {
		Provider provider = Provider.find(Settings.addressCountry);

		Vector providers = Provider.getAll();
		// Inserting the placeholder at 0 shifts every provider index up by one.
		providers.insertElementAt("<Anpassa>", 0);

		int index = providers.indexOf(provider);
		// An unknown saved country selects index 1, the first real provider.
		countryField.setChoices(providers, (index == -1) ? 1 : index, (short) 26, true);

		setFocus(cityField);
	}

	public void paint(Graphics g) {
		Provider provider = Provider.find(Settings.addressCountry);
		if (provider != null) {
			provider.paintFlag(g, countryField.x + countryField.width + 6, countryField.y + countryField.height / 2 - scrollY, 
						Graphics.LEFT | Graphics.VCENTER);
			// The label is set during paint so it follows any change of addressCountry.
			countryField.label = provider.hasStates ? "Stat" : "Land";
		}
		super.paint(g);
	}

	public void onInput(Destination d) {
		Address address = d.address;
		String city = "";
		// The city field falls back to region, then zip code, then empty.
		if (address.city != null) {
			city = address.city;
		} else if (address.region != null) {
			city = address.region;
		} else if (address.zipCode != null) {
			city = address.zipCode;
		}

		cityField.setText(city);
		addressField.setText((address.street != null) ? address.street : "");
	}

	public void fillAddress(Address address) {
		// Does nothing when the address has no country.
		if (address.country != null) {
			Settings.addressCountry = address.country; // update selected country				
			Lightpilot.storeSettings(); // ...and save

			String lanName = address.city;
			// A zip code is preferred only when longer than three characters. Otherwise the city
			// name is used, or empty.
			cityField.setText((address.zipCode != null && address.zipCode.length() > 3) ? address.zipCode : ((lanName != null) ? lanName : ""));

			String streetLabel = address.street;
			String houseLabel = address.houseNumber;

			// Street and house number are joined by one space, e.g. "Kyrkogatan" and "5" give
			// "Kyrkogatan 5".
			addressField.setText(((streetLabel != null) ? streetLabel : "")
					+ ((houseLabel != null) ? " " + houseLabel : ""));
		}
	}
}
