/*
 * Lets the user pick a country, enter a city or postal code and a street, and send them to the
 * server as an address lookup whose reply opens a destination or a result list. The constructor
 * stacks three select boxes, plus a search button outside touch mode. onShow refills the country
 * list each time the page appears, and onCode handles the menu and button commands. onData
 * receives the lookup reply, while applyAddress and applyResult fill the fields from outside data.
 * The chosen country lives in Settings.language, which onShow, paint, onCode and applyAddress all
 * read or write.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;

public class AddressSearchPage extends Page implements Runnable
{
	
	// Controls
	private SelectBox countryField;
	
	private SelectBox cityField;
	
	private SelectBox addressField;
	
	private boolean pending = false;
	
	private Button searchButton;
	
	/**
	 * Creates the page controls and menu items.
	 *
	 * @param manager The MainCanvas.
	 */
	public AddressSearchPage(MainCanvas manager)
	{
		super(manager, 7, 1);
		// Menu commands
		menuItems = new ActionCommand[4];
		menuItems[0] = ActionCommand.create("Selecteren", (short)22, 1);
		
		// User controls
		countryField = new SelectBox(this, "Land", true);
		// The item indexes matter: onCode treats focus index 1 as the city field.
		addItem(countryField); // 0
		
		cityField = SelectBox.create(
		this,
		"Plaats of postcode",
		true,
		SelectBox.CAPS_WORD
		);
		// The city box offers the stored history entries as choices.
		cityField.setItems(Settings.history, -1, (short)1);
		cityField.hint = "B.v. Den Haag of 2516 CK";
		addItem(cityField); //1
		
		addressField = SelectBox.create(
		this,
		"Adres (+huisnr)",
		true,
		SelectBox.CAPS_WORD
		);
		addressField.hint = "B.v. Saturnusstraat 14 of Satu 14";
		addItem(addressField); //2
		
		//command button to start searching
		if(!Lightpilot.touchMode)
		{
			searchButton = new Button(this, "Zoeken", (short)18);
			addItem(searchButton); //3
		}
		
		// Set the page title
		title = "Adres zoeken";
		
		// Set focus
		setFocus(0);
	}
	
	/**
	 * Updates the page layout.
	 */
	public void layout()
	{
		int x =
		6;
		int	width2 =
		width -
					6 -
					6;
		// The first field sits below a 26-pixel header, one label line and a 3-pixel gap.
		int	y = 26 + ListScreen.scrollMetrics.lineHeight + 3
		+0;
		
		// Leave room for the flag beside the country field
		countryField.setBounds(
		x,
		y,
		width2 - 15 - 6,
		ListScreen.spacing
		);
		// Each step adds the field height, room for the next label line and a 3-pixel gap; the
		// address step also adds one selectedStyle line below the city field.
		y +=
		ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 3 + 0;
		cityField.setBounds(x, y, width2, ListScreen.spacing);
		
		y +=
		ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + ListScreen.selectedStyle.lineHeight + 3 + 0;
		addressField.setBounds(x, y, width2, ListScreen.spacing);
		
		y += ListScreen.spacing + ListScreen.selectedStyle.lineHeight + 3;
		// contentHeight is only set when the fields overflow the page height.
		if (y > height)
		{
			scrolling = true;
			contentHeight = y;
		}
		
		//layout search button
		if(!Lightpilot.touchMode)
		{
			// The button is half the page wide when its label plus 6 pixels exceeds a third of the
			// width, otherwise a third; at width 240 a 78-pixel label gives 84 > 80, so 120.
			int btnWidth =
			(ListScreen.titleStyle.measureWidth(searchButton.label) + 6 > width / 3) ?
				width /
														2 :
				width /
															3;
			int btnHeigth = ListScreen.lineHeight;
			
			//layout button
			y =
			Math.max(
			height -
			6 -
			23 -
			1 -
			btnHeigth,
			y
			);
			// Recomputed from the button's bottom edge, replacing the scrolling value set above,
			// and contentHeight is reset to -1.
			scrolling = y + btnHeigth + 3 > height;
			contentHeight = -1;
			searchButton.setBounds(
			(width - btnWidth) / 2,
			y,
			btnWidth,
			btnHeigth
			);
		}
	}
	
	/**
	 * Processes menu events.
	 *
	 * @param command The command code.
	 */
	public void onCode(short command)
	{
		switch (command)
		{
			// A true result from commitSelection on either box ends the search without sending
			// anything.
			case 18: // Search
			{
				// Validate input
				if (
				countryField.commitSelection()
				)
				{
					return;
				}
				
				if (
				cityField.commitSelection()
				)
				{
					return;
				}
				
				// Create a new query message
				Address query = new Address();
				
				// The country code comes from Settings.language, which case 26 and applyAddress
				// keep in step with the country box.
				query.countryCode = Settings.language;
				query.city = cityField.getText().trim();
				query.street = addressField.getText().trim();
				
				// Rejected when the query is invalid or when city and street are both empty after
				// trimming.
				if (
				!
				query.isValid() ||
				(query.city + query.street).length() == 0
				)
				{
					se.pridatra.lp.Lightpilot.showMessage(
					"Informatie",
					"Geef een geldig adres op.",
					null
					);
				}
				else
				{
					se.pridatra.lp.Lightpilot.showRequest(
					"Adres ophalen",
					ServerRequest.createAddressLookupRequest(query, this)
					);
				}
			}
			break;
			
			case 19: // Clear
			{
				cityField.setValue("");
				addressField.setValue("");
				updateDisplay(false);
			}
			break;
			
			case 0: // Back
			{
				if (overlay != null)
				{
					overlay = null;
					updateDisplay(false);
				}
				else if (!isClosable())
				{
					se.pridatra.lp.Lightpilot.popHistory();
				}
			}
			break;
			
			case 22: // Select
			{
				// Key 5 is passed only when the city field has focus, no overlay is shown and it
				// holds more than one item; every other case passes key 8.
				if ((overlay == null) && (getFocusIndex() == 1))
				{
					if (cityField.getItemCount() > 1)
					{
						handleKey(5, false);
						break;
					}
				}
				
				handleKey(8, false);
			}
			break;
			
			case 26: // Country selected
			{
				int selection = countryField.getSelectedIndex();
				
				// Index 0 is the "<Aanpassen>" entry added by onShow, so it opens view 14 instead
				// of choosing a country.
				if (selection != 0)
				{
					String id = ((Country)countryField.getValue()).code;
					
					// Saving and redrawing happen only when the code actually changes.
					if (!id.equals(Settings.language))
					{
						Settings.language = id;
						
						se.pridatra.lp.Lightpilot.saveSettings();
						updateDisplay(false);
					}
				}
				else
				{
					se.pridatra.lp.Lightpilot.navigateTo(14, false);
				}
			}
			break;
		}
	}
	
	/**
	 * Empty implementation required by <i>Runnable</i>.
	 */
	public void run()
	{
	}
	
	/**
	 * Processes the search reply data packet.
	 *
	 * @param tid		The transaction identifier.
	 * @param data The reply data.
	 */
	public void onData(int tid, Object data)
	{
		PoiGroup list = (PoiGroup)data;
		boolean open = false;
		
		// A nonzero pageIndex or a sortLabel shows a message and clears the open flag, but the
		// results are still shown below.
		if (list.pageIndex != 0)
		{
			se.pridatra.lp.Lightpilot.showMessage("Informatie", "Verfijn uw zoekopdracht.", null);
		}
		else if (list.sortLabel != null)
		{
			se.pridatra.lp.Lightpilot.showMessage("Informatie", list.sortLabel, null);
		}
		else
		{
			open = true;
		}
		
		if (list.size() == 1)
		{
			// Open the single result right away
			DestinationScreen.showDestination(list.getItem(0), open);
		}
		else
		{
			// Display result list
			((ResultListScreen)se.pridatra.lp.Lightpilot.getView(10)).showLocationList(list);
			
			se.pridatra.lp.Lightpilot.navigateTo(10, open);
		}
	}
	
	/**
	 * Updates response data as the screen is shown.
	 */
	public void onShow()
	{
		// Build country list
		Country country = Country.findByCode(Settings.language);
		Vector  countries    = Country.getSelected();
		
		// Inserting at 0 shifts every country index up by one.
		countries.insertElementAt("<Aanpassen>", 0);
		
		int index = countries.indexOf(country);
		
		// When the stored country is not in the list, index -1 falls back to 1, the first real
		// country.
		countryField.setItemsSearchable(
		countries,
		index == -1 ? 1 : index,
		(short)26,
		true
		);
		
		focusItem(cityField);
	}
	
	/**
	 * Draws the page background.
	 *
	 * @param g The graphics context.
	 */
	public void paint(Graphics g)
	{
		Country country = Country.findByCode(Settings.language);
		
		if (country != null)
		{
			// The flag is drawn 6 pixels right of the country field, in the gap layout leaves by
			// narrowing that field by 21 pixels.
			country.paint(
			g,
			countryField.posX +
			countryField.width +
			6,
			countryField.posY +
			countryField.height / 2 -
			scrollOffset,
			Graphics.LEFT |
			Graphics.VCENTER
			);
			// The label is set here, so it follows the country on every repaint.
			countryField.title = country.featured ? "Staat" : "Land";
		}
		
		// Draw GUI elements
		super.paint(g);
	}
	
	/**
	 * Updates the user interface with new address information.
	 *
	 * @param address Address to use as new context.
	 */
	public void applyAddress(Address address)
	{
		// Without a country code nothing on the page changes.
		if (address.countryCode != null)
		{
			Settings.language = address.countryCode;
			se.pridatra.lp.Lightpilot.saveSettings();
			
			String name = address.city;
			
			// A postal code longer than 3 characters wins over the city: "2516 CK" is used, "12"
			// falls back to the city, then to "".
			cityField.setValue(
			
				(
																												address.postalCode != null) &&
																												address.postalCode.length() >
																										3 ?
																												address.postalCode :
																										name !=
																								null ?
																							name :
															""
			);
			
			name = address.street;
			
			String stno = address.houseNumber;
			
			// Street and house number are joined by a space, as in "Saturnusstraat 14"; a null
			// street leaves " 14".
			addressField.setValue(
			(name != null ? name : "") +
															(
																												stno != null ?
																												" " +
																											stno :
																								""
													)
			);
		}
	}
	
	/**
	 * Updates an address field with the selected search result.
	 *
	 * @param selection User selection.
	 */
	public void applyResult(RouteItem selection)
	{
		Address address = selection.detail;
		String str = "";
		
		// The city field falls back from city to cityPart to postal code, and is emptied when all
		// three are null.
		if (address.city != null)
		{
			str = address.city;
		}
		else if (address.cityPart != null)
		{
			str = address.cityPart;
		}
		else if (address.postalCode != null)
		{
			str = address.postalCode;
		}
		
		cityField.setValue(str);
		addressField.setValue(address.street != null ? address.street : "");
	}
}
