/*
 * A form page where the user picks a country and types a city or postal code and a street, then
 * sends an address lookup to the server and routes the answer to a destination screen or a result
 * list. The constructor builds the widgets, layout stacks them vertically, and onShow fills the
 * country list. onCode handles the commands: back, clear, country change and search. The selected
 * country lives in Settings.language, which onCode writes and which onShow, paint, the search step
 * and applyAddress read or set. applyAddress and onLookupResult copy an Address back into the text
 * fields.
 */
package se.pridatra.lp.gui;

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

public class AddressSearchForm extends Page implements Runnable
{
	private SelectBox countryField;
	private SelectBox cityField;
	private SelectBox streetField;
	private Button searchButton;
	
	private boolean pending;
	
	public AddressSearchForm(MainCanvas canvas)
	{
		super(canvas, 7, 1);
		
		pending = false;

		// Only slot 0 is filled here; the other three slots stay null.
		menuItems = new ActionCommand[4];
		menuItems[0] = ActionCommand.create("Välj", (short) 22, 1);
				
		countryField = new SelectBox(this, "Land", true);
		cityField = SelectBox.create(this, "Stad eller Postnummer", true, SelectBox.CAPS_WORD);
		// The city field offers the entries of Settings.history as selectable items.
		cityField.setItems(Settings.history, -1, (short) 1);
		streetField = SelectBox.create(this, "Gatuadress", true, SelectBox.CAPS_WORD);
		
		cityField.hint = "T.ex. Göteborg eller 41119";
		streetField.hint = "T.ex. Kyr 5  eller Kyrkog 5";
		
		addItem(countryField);
		addItem(cityField);
		addItem(streetField);
		
		// searchButton exists only outside touch mode, so layout must touch it under the same
		// check.
		if (!Lightpilot.touchMode)
		{
			searchButton = new Button(this, "Sök", (short) 18);
			addItem(searchButton);
		}
		
		title = "Sök adress";
		setFocus(0);
	}

	public void layout()
	{
        int x = 6;
		// Each field's top leaves room above it for its title line, plus a 3-pixel gap.
		int y = 26 + ListScreen.scrollMetrics.lineHeight + 3 + 0;
		int width = this.width - 12;

		// The country field is 21 pixels narrower than the others, which leaves room for the flag
		// that paint draws 6 pixels to its right.
		countryField.setBounds(x, y, width - 15 - 6, ListScreen.spacing);
		y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 3 + 0;

		cityField.setBounds(x, y, width, ListScreen.spacing);
		// The extra selectedStyle line leaves room for the city hint below the field.
		y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + 3 + 0;
		
		streetField.setBounds(x, y, width, ListScreen.spacing);
		y += ListScreen.spacing + ListScreen.selectedStyle.lineHeight + 3;
		
		if (y > height)
		{
			scrolling = true;
			contentHeight = y;
		}
		
        if (!Lightpilot.touchMode)
        {
    		int offset = this.height;
    		int buttonWidth = this.width / 3;
    		
    		if (ListScreen.titleStyle.measureWidth(searchButton.label) + 6 > this.width / 3)
    			buttonWidth = this.width / 2;
    
    		// The button sits 30 pixels above the bottom edge, but never above y, so it cannot
    		// overlap the street field. With height 300, spacing 30 and y 260, offset is max(240,
    		// 260) = 260.
    		offset = Math.max(this.height - ListScreen.spacing - 30, y);
    		// Outside touch mode this overrides the scrolling and contentHeight set by the check
    		// above.
    		scrolling = offset + ListScreen.spacing + 3 > height;
    		contentHeight = -1;
    		
    		searchButton.setBounds((this.width - buttonWidth) / 2, offset, buttonWidth, ListScreen.spacing);
        }
	}
	
	public void onCode(short code)
	{
		switch (code)
		{
			case 0:
				// Back first dismisses an open overlay; only without one does it leave the page,
				// and only when the page is not closable.
				if (overlay != null)
				{
					overlay = null;
					updateDisplay(false);
				}
				else if (!isClosable())
					Lightpilot.popHistory();
				break;

			case 19:
				cityField.setValue("");
				streetField.setValue("");
				updateDisplay(false);			
				break;

			case 26:
				// first entry opens the country selection
				if (countryField.getSelectedIndex() == 0)
					Lightpilot.navigateTo(14, false);
				else
				{
					// The choice is saved and the page redrawn only when the code differs from
					// Settings.language.
					String country_code = ((Country)countryField.getValue()).code;
					
					if (!country_code.equals(Settings.language))
					{
						Settings.language = country_code;
						Lightpilot.saveSettings();
						updateDisplay(false);
					}
				}
				break;

			case 22:
				if (overlay == null && getFocusIndex() == 1 && cityField.getItemCount() > 1)
					dispatchKey(5, false);
				else
					dispatchKey(8, false);
				break;
				
			case 18:
				// When a field still has a selection to commit, committing it ends this command
				// and no search is sent.
				if (countryField.commitSelection())
					return;
				
				if (cityField.commitSelection())
					return;

				{
					Address address = new Address();
					address.countryCode = Settings.language;
					// applyAddress and onLookupResult fill the fields back from the same members.
					address.city = cityField.getText().trim();
					address.street = streetField.getText().trim();
					
					// The request needs a valid address and a city or street that is not empty
					// after trimming.
					if (address.isValid() && (address.city + address.street).length() > 0)
						Lightpilot.showRequest("Hämtar adress", ServerRequest.createAddressLookupRequest(address, this));
					else
						Lightpilot.showMessage("Information", "Ange en giltig adress.", null);
				}
				break;
		}		
	}
	
	public void run()
	{
	}
	
	public void onData(int requestId, Object object)
	{
		boolean show = false;
		PoiGroup poi = (PoiGroup)object;

		// A nonzero pageIndex asks the user to refine the search, and a sortLabel is shown as-is;
		// only when neither applies is show set to true.
		if (poi.pageIndex != 0)
			Lightpilot.showMessage("Information", "Var god förfina din sökning.", null);
		else if (poi.sortLabel != null)
			Lightpilot.showMessage("Information", poi.sortLabel, null);
		else
			show = true;
		
		// A single hit opens directly; otherwise view 10 lists the group.
		if (poi.size() == 1)
			DestinationScreen.showDestination(poi.getItem(0), show);
		else
		{
			((ResultListScreen)Lightpilot.getView(10)).showLocationList(poi);
			Lightpilot.navigateTo(10, show);
		}
	}

	public void onShow()
	{
        Country country = Country.findByCode(Settings.language);
        Vector countries = Country.getSelected();
        // The placeholder at index 0 shifts every country by one, so a country that is not found
        // falls back to index 1, the first real country.
        countries.insertElementAt("<Anpassa>", 0);
        
        int index = countries.indexOf(country);
        countryField.setItemsSearchable(countries, index == -1 ? 1 : index, (short) 26, true);
		focusItem(cityField);
	}
	
	public void paint(Graphics g)
	{
		Country country = Country.findByCode(Settings.language);
		
		if (country != null)
		{
			// The flag is painted before super.paint, so the title change below is already drawn
			// in this frame.
			country.paint(g, countryField.posX + countryField.width + 6, countryField.posY + countryField.height / 2 - scrollOffset, Graphics.LEFT | Graphics.VCENTER);
			countryField.title = country.featured ? "Stat" : "Land";
		}
		
		super.paint(g);
	}
	
	public void applyAddress(Address address)
	{
		// Without a country code the address is ignored and the fields stay as they were.
		if (address.countryCode != null)
		{
			Settings.language = address.countryCode;
			Lightpilot.saveSettings();
			
			String city = address.city;
			// The postal code is preferred only when longer than 3 characters. Otherwise city is
			// used, or an empty string.
			cityField.setValue(address.postalCode != null && address.postalCode.length() > 3 ? address.postalCode : city != null ? city : "");
			
			String street = address.street;
			String houseNumber = address.houseNumber;
			
			// Yields "street houseNumber", with the space only when a house number exists.
			streetField.setValue((street != null ? street : "") + (houseNumber != null ? " " + houseNumber : ""));
		}
	}
	
	public void onLookupResult(RouteItem item)
	{
		Address address = item.detail;
		String text = "";
		
		// The first non-null of city, cityPart and postalCode fills the city field.
		if (address.city != null)
			text = address.city;
		else if (address.cityPart != null)
			text = address.cityPart;
		else if (address.postalCode != null)
			text = address.postalCode;
		
		cityField.setValue(text);
		streetField.setValue(address.street != null ? address.street : "");
	}
}
