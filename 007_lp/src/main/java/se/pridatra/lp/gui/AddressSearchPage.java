/*
 * Runs an address search screen with a city-or-postcode field (offering city history as choices)
 * and a street field, below the selected country's flag and name drawn in paint. The search
 * command builds an Address for the current country and starts a request with this screen as its
 * callback. onResult then shows either a destination list or a city picker. onShow fills the
 * country or state command, which the constructor leaves null.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Constants;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Resources;
import se.pridatra.lp.com.DataRequest;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.AddressFormat;
import se.pridatra.lp.util.AddressResult;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.widget.FormField;

public class AddressSearchPage extends BaseScreen
{
	private FormField	cityField     = null;
	private FormField	streetField   = null;
	
	public AddressSearchPage(MainCanvas main)
	{
		super(main, 7, 1);
		
		commands    = new MenuCommand[4];
		commands[1] = MenuCommand.create("S\u00F6k", (short) 18, 2);
		commands[2] = MenuCommand.create("Rensa", (short) 19, 3);
		commands[3] = null; // Set in onShow()
		
		cityField = new FormField(this, "Stad / Postnummer", true, 1572864);
		cityField.setChoices(Constants.cityHistory, -1, (short) 1);
		addWidget(cityField);
		
		streetField = new FormField(this, "Gatuadress", true, 1572864);
		addWidget(streetField);
		
		if (!Lightpilot.isP990) {
		}
		
		title = "S\u00F6k adress";
		setFocus(0);
	}
	
	/**
	 * Set default bounds for all widgets on this screen.
	 */
	public void layoutFields()
	{
		// Starts the fields below the flag and country row that paint draws near y 21, leaving one
		// title-font line above the first field.
		int y = 15 + WidgetScreen.boldFont.lineHeight + WidgetScreen.titleFont.lineHeight + 5;
		
		cityField.setBounds(6, y, width - 12, WidgetScreen.lineHeight);
		// Moves down one field height plus a title-font line and a 3-pixel gap, so the street
		// field sits below the city field.
		y += WidgetScreen.lineHeight + WidgetScreen.titleFont.lineHeight + 3;
		
		streetField.setBounds(6, y, width - 12, WidgetScreen.lineHeight);
		
		if (!Lightpilot.isP990) {
		}
	}
	
	/**
	 * Handle interface commands.
	 */
	public void onCommand(short id)
	{
		switch (id) {
			case 18: {
				// Perform a search for a specific address
				if (cityField.isEmpty()) {
					// An empty city ends the search with no message, while an empty street is left
					// for Address.isValid to judge.
					return;
				}
				
				Address query = new Address();
				query.setCountry(Constants.addressCountry);
				query.setCity(cityField.getText());
				query.setStreet(streetField.getText());
				
				if (query.isValid()) {
					// Passing this as the callback lets the finished search come back to this
					// screen.
					Lightpilot.showDevicePrompt("H\u00E4mtar adress", DataRequest.searchAddress(query, false, this));
				}
				else {
					Lightpilot.showInfo("Information", "Mata in en giltig adress.", null);
				}
				break;
			}

			case 26: {
				Lightpilot.pushScreen(2, false);
				break;
			}
			
			case 19: {
				// Clear the entered text
				cityField.setText("");
				streetField.setText("");
				setDirty(false);
				break;
			}
			
			case 0: {
				// Back first closes an open overlay, and only leaves the screen when none is open.
				if (overlay != null) {
					overlay = null;
					setDirty(false);
				}
				else {
					Lightpilot.popScreen();
				}
				break;
			}
		}
	}
	
	/**
	 * Update the command text for the change-country command.
	 */
	public void onShow()
	{
		AddressFormat addrFormat = AddressFormat.find(Constants.addressCountry);
		
		// An unknown country is treated as having no states, so the command reads "Ändra land".
		boolean hasStates = addrFormat != null && addrFormat.hasStates;
		commands[3] = MenuCommand.create(hasStates ? "\u00C4ndra delstat" : "\u00C4ndra land", (short) 26, 3);
	}
	
	public void paint(Graphics g)
	{
		AddressFormat addrFormat = AddressFormat.find(Constants.addressCountry);
		
		// Draw the selected country, falling back to the default country
		if (addrFormat != null) {
			addrFormat.drawFlag(g, 6, 22, 0);
			g.setColor(Resources.colors[3]);
			WidgetScreen.boldFont.drawText(g, addrFormat.name, 27, 21);
		}
		else {
			// An unknown country code is reset here, so nothing is drawn for the country on this
			// pass and the new code is used on the next paint.
			Constants.addressCountry = "swe";
		}
		
		super.paint(g);
	}
	
	/**
	 * Called after a finished address search.
	 */
	public void onResult(int result, Object rawData)
	{
		AddressResult cityData = (AddressResult) rawData;
		boolean changeDisplay = false;
		
		// If the query couldn't be matched or if too many results were returned
		// we display a message to the user
		if (cityData.getOmittedCount() != 0) {
			// The shown count is fixed at 100, so 20 omitted results reads "Fick tillbaka 100 av
			// 120".
			Lightpilot.showInfo("Information", StringUtil.format("Fick tillbaka %1 av %2 destinationer. Var god f\u00F6rfina din s\u00F6kning.", "100", Integer.toString(cityData.getOmittedCount() + 100)), null);
		}
		else if (cityData.getMatchType() == 1) {
			Lightpilot.showInfo("Information", "Adressen kunde inte hittas p\u00E5 den angivna platsen. F\u00F6ljande adresser hittades p\u00E5 n\u00E4rliggande platser.", null);
		}
		else {
			// The display is changed directly only when no information dialog was opened above.
			changeDisplay = true;
		}
		
		// Result type 1 carries finished destinations, and any other type is handed to the city
		// picker so the user can choose a city.
		if (cityData.getResultType() == 1) {
			DestinationScreen.showDestinations(cityData.getDestinations(), changeDisplay);
		}
		else {
			if (changeDisplay) {
				Lightpilot.clearPanel();
			}
			CityPicker.open(cityData);
		}
	}
}
