package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.RouteLocation;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.Scrollbar;
import se.pridatra.lp.widget.TextInputWidget;

/**
 * This class implements the search page.
 */
public class SearchPage extends Page implements Runnable
{
	
	// 0 = person search, otherwise company search
	private int searchType = -1;
	
	// Directory provider of the selected country
	private int directoryIndex = -1;
	
	// Logo image of the directory provider
	private String logoPath = null;
	
	private int backgroundColor = -1;
	
	// Controls
	private SelectBox countryField = null;
	
	private SelectBox nameField = null;
	
	private SelectBox addressField = null;
	
	private Scrollbar adPanel = null;
	
	private boolean pending = false;
	
	private Button searchButton;
	
	/**
	 * Changes the type of search to be executed when the page is shown.
	 * 
	 * @param type 0 for persons, otherwise companies
	 */
	public static void setSearchType(int type)
	{
		// Stores the type on the shared page instance before showing it, so that the following
		// onShow builds the matching country list and title.
		SearchPage page = ((SearchPage)se.pridatra.lp.Lightpilot.getView(15));
		page.searchType = type;
		se.pridatra.lp.Lightpilot.navigateTo(15, false);
	}
	
	/**
	 * Inserts the page controls and sets up the command menu.
	 *
	 * @param manager The owner.
	 */
	public SearchPage(MainCanvas manager)
	{
		super(manager, 7, 15);
		
		visible = false;
		
		// Country selector
		countryField = new SelectBox(this, "Land", true);
		addItem(countryField); // 0
		countryField.visible = false;
		
		// Name field
		nameField =
		SelectBox.create(this, "Naam", true, SelectBox.CAPS_WORD);
		
		// Address field
		addressField =
		SelectBox.create(this, "Naam", true, SelectBox.CAPS_WORD);
		
		// Predictive input can only be switched on when the text field returned is a ToggleField.
		if (nameField instanceof TextInputWidget)
		{
			((TextInputWidget)nameField).autoCapitalize = true;
		}
		
		// The address field offers the recently used places as a drop-down list.
		addressField.setItems(Settings.history, -1, (short)1);
		addItem(nameField);
		addItem(addressField);
		
		//ad panel
		adPanel = new Scrollbar(this);
		adPanel.visible = false;
		addItem(adPanel);
		
		//command button to start searching
		if(!Lightpilot.touchMode)
		{
			searchButton = new Button(this, "Zoeken", (short)18);
			addItem(searchButton);
		}
	}
	
	/**
	 * Updates the page layout.
	 */
	public void layout()
	{
		// Default start of the fields when no logo is loaded.
		int y = ListScreen.scrollMetrics.lineHeight + 6 + 23;
		
		// Get logo
		if (logoPath != null)
		{
			Image logo = NavUtils.loadImage(logoPath);
			
			if (logo != null)
			{
				// Put the logo beside the label of the first field when both
				// fit onto one line, otherwise above the fields
				SelectBox firstField = countryField.visible ? countryField : nameField;
				// The logo height decides how much vertical room the label row needs.
				int logoHeight =
				logo.getHeight();
				
				// Directory 5 always puts the logo above the fields, because paint centers that
				// logo.
				if (
				(
				ListScreen.scrollMetrics.measureWidth(firstField.title) +
				logo.getWidth() +
				12
				) <=
				width &&
				directoryIndex !=
				5)
				{
					// Logo beside the label, e.g. label row 14 high and logo 20 high: 6 + 20 +
					// max(14, 23) + 3 = 52.
					y =
					6 +
					20 +
					Math.max(ListScreen.scrollMetrics.lineHeight, logoHeight + 3) +
					3 +
					0;
				}
				else
				{
					// Logo above the fields: the fields start below the full logo height.
					y =
					6 +
					23 +
					ListScreen.scrollMetrics.lineHeight +
					logo.getHeight();
				}
			}
		}
		
		// Layout fields
		if (countryField.visible)
		{
			countryField.setBounds(
			6,
			y,
			width - 12,
			ListScreen.spacing
			);
			y +=
			ListScreen.spacing +
			ListScreen.scrollMetrics.lineHeight +
			2 +
			0;
		}
		
		nameField.setBounds(
		6,
		y,
		width - 12,
		ListScreen.spacing
		);
		y +=
		ListScreen.spacing +
		ListScreen.scrollMetrics.lineHeight +
		2 +
		0;
		
		// A hint takes an extra title-font line under the name field.
		if (nameField.hint != null)
		{
			y += ListScreen.selectedStyle.lineHeight;
		}
		
		addressField.setBounds(
		6,
		y,
		width - 12,
		ListScreen.spacing
		);
		
		//layout search button
		int buttonY = height;
		if(!Lightpilot.touchMode)
		{
			// The button is a third of the width unless the label plus 6 is wider than that, e.g.
			// width 240 and a 90 pixel label gives 96 > 80, so the button is 120 wide.
			int btnWidth =
			(ListScreen.titleStyle.measureWidth(searchButton.label) + 6 > width / 3) ?
				width /
														2 :
				width /
															3;
			int btnHeigth = ListScreen.lineHeight;
			
			//layout button
			buttonY =
			Math.max(
			height -
			6 -
			23 -
			1 -
			btnHeigth,
			addressField.posY +
			addressField.height +
			ListScreen.selectedStyle.lineHeight +
			6
			);
			scrolling = buttonY + btnHeigth + 3 > height;
			searchButton.setBounds((width - btnWidth) / 2, buttonY, btnWidth, btnHeigth);
		}
		
		//layout ad panel
		if (adPanel.visible)
		{
			// The ad panel starts 6 pixels below the telegate image, which paint draws 3 pixels
			// below the country field.
			int adY = countryField.posY + countryField.height + NavUtils.loadImage("/telegate.png").getHeight() + 6;
			adPanel.setContent(
			new TextBlock(
			"Appel au 118000 - 0.96 EUR TTC par minute depuis un fixe hors dégroupage total. Plus d'informations sur notre site web www.118000.fr",
			ListScreen.scrollMetrics,
			width - 3 - ListScreen.scrollBarWidth - 2
			),
			false
			);
			// Without a search button, buttonY stays at viewHeight, so the panel fills the rest of
			// the view.
			adPanel.setBounds(
			0,
			adY,
			width,
			buttonY - adY - 3
			);
		}
	}
	
	/**
	 * Sets the controls to match the current settings.
	 */
	public void onShow()
	{
		// Update country list
		Vector countries = Country.getByRank(searchType == 0);
		// Falls back to the first country when the stored country is not in the list. When several
		// codes match, the last one wins.
		int    country   = 0;
		
		for (int i = 0; i < countries.size(); ++i)
		{
			if (((Country)countries.elementAt(i)).code.equals(Settings.locale))
			{
				country = i;
			}
		}
		
		countryField.setItems(countries, country, (short)701);
		
		// Update title
		title = searchType == 0 ? "Persoon zoeken" : "Bedrijf zoeken";
		
		// Runs the country-change handling, so labels, logo, visibility and menu match the
		// selected country before the layout is computed.
		onCode((short)701);
		
		layout();
		focusItem(nameField.visible ? nameField : countryField);
	}
	
	/**
	 * Paints the page background.
	 *
	 * @param g The graphics context.
	 */
	public void paint(Graphics g)
	{
		// Fill the background
		if (backgroundColor != 0xFFFFFFFF)
		{
			g.setColor(backgroundColor);
			g.fillRect(
			0,
			6 + 20,
			width,
			height - 6 - 20
			);
		}
		
		// Display directory logo if available
		if (logoPath != null)
		{
			Image logo = NavUtils.loadImage(logoPath);
			
			if (logo != null)
			{
				// Directory 5 has its logo centered, matching the layout that puts it above the
				// fields.
				if (directoryIndex == 5)
				{
					g.drawImage(
					logo,
					width / 2,
					6 +
					23 -
					scrollOffset,
					Graphics.TOP |
					Graphics.HCENTER
					);
				}
				else
				{
					g.drawImage(
					logo,
					width - 3,
					6 +
					23 -
					scrollOffset,
					Graphics.TOP |
					Graphics.RIGHT
					);
				}
			}
		}
		
		// Show the telegate picture when the address field is hidden
		if (!addressField.visible)
		{
			// The image takes the place of the hidden search fields and scrolls with the content.
			int telegateY = countryField.posY + countryField.height + 3 - scrollOffset;
			
			Image img = NavUtils.loadImage("/telegate.png");
			g.drawImage(
			img,
			width / 2,
			telegateY,
			Graphics.TOP |
			Graphics.HCENTER
			);
		}
		
		// Draw GUI elements
		super.paint(g);
	}
	
	/**
	 * Checks wheter the input is a plain string containing no wildcard characters.
	 *
	 * @param s The search string to check.
	 * @return <i>true</i> if the string doesn't contain any wildcard characters.
	 */
	private boolean isPlainQuery(String s)
	{
		// A null string counts as plain.
		return s != null ?
			s.indexOf("*") == -1 &&
		s.indexOf("?") == -1 :
			true;
	}
	
	/**
	 * Processes command events.
	 *
	 * @param command The command code.
	 */
	public void onCode(short command)
	{
		switch (command)
		{
			case 18: // Search
			{
				// Validate input
				String countryCode = ((Country)countryField.getValue()).code;
				
				// A search is ignored while a drop-down list is still open.
				if (
				countryField.commitSelection()
				)
				{
					return;
				}
				
				if (
				addressField.commitSelection()
				)
				{
					return;
				}
				
				// Both inputs are trimmed. A name of three or more characters starting with "+4"
				// loses its first three to a leading 0, e.g. "+46701234567" becomes "0701234567".
				String name = nameField.getText().trim();
				String place = addressField.getText().trim();
				
				// Replace an international prefix with a local one
				if (name.startsWith("+4") && name.length() >= 3)
					name = "0" + name.substring(3);
				
				Country c = (Country)countryField.getValue();
				
				// Without a country, directory 1 is assumed. Person and company searches use
				// different directories.
				directoryIndex = (c == null ? 1 : ((searchType == 0) ? (int)c.rankHigh : (int)c.rankLow));
				
				// Validate user input
				if (name.length() == 0)
				{
					se.pridatra.lp.Lightpilot.showMessage("Informatie", "Geef een geldige merknaam op.", null);
					break;
				}
				else if (
				!
				isPlainQuery(place) ||
				(
				place.length() == 0 &&
				searchType == 0 &&
				directoryIndex == 5
				)
				)
				{
					// Wildcards in the place are rejected. An empty place is rejected only for a
					// person search in directory 5.
					se.pridatra.lp.Lightpilot.showMessage("Informatie", "Geef een geldige plaatsnaam op.", null);
					break;
				}
				
				// Execute search
				se.pridatra.lp.Lightpilot.showRequest(
				"Gegevens ophalen",
				ServerRequest.createYwpRequest(
				countryCode,
				name,
				place,
				null,
				searchType,
				directoryIndex,
				this
				)
				);
			}
			break;
			
			case 43:
			{ // Enter phone number
				// The phone editor writes into the name field, with at most 20 characters.
				se.pridatra.lp.Lightpilot.showTextInput(
				nameField,
				(short)43,
				"Telefoonnummer opgeven",
				SelectBox.PHONE_NUMBER,
				20,
				"OK",
				null,
				""
				);
			}
			break;
			
			case 19: // Clear
			{
				nameField.setValue("");
				addressField.setValue("");
				updateDisplay(false);
			}
			break;
			
			case 24: // Call
			{
				// A failed dial request is only logged; the page stays as it is.
				try
				{
					((MIDlet)se.pridatra.lp.Lightpilot.instance).platformRequest("tel:118000");
				}
				catch (Exception e)
				{
					se.pridatra.lp.Lightpilot.logError("call", e);
				}
			}
			break;
			
			case 0: // Back
			{
				// Back first closes an open popup. The page is left only when no popup is open and
				// the page is not modal.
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
				// Select on the address field uses key 5 only when there is more than one recent
				// place; every other case uses key 8.
				if ((overlay == null) && (getFocusedItem() == addressField))
				{
					if (addressField.getItemCount() > 1)
					{
						handleKey(5, false);
						break;
					}
				}
				
				handleKey(8, false);
			}
			break;
			
			case 75:
			// Both commands rebuild the page for the selected country. Only 701 also lays out the
			// owner.
			case 701: // Country selection changed
			{
				boolean personMode = searchType == 0;
				Country country = (Country)countryField.getValue();
				directoryIndex = (country == null ? 1 : (personMode ? (int)country.rankHigh : (int)country.rankLow));
				
				// Remember the selected country
				if (country != null && !Settings.locale.equals(country.code))
				{
					Settings.locale = country.code;
					se.pridatra.lp.Lightpilot.saveSettings();
				}
				
				String txtEntryName="Naam";
				String txtEntryAddress="Straat/Plaats";
				// Update control visibility
				nameField.visible = true;
				addressField.visible = true;
				
				backgroundColor = Country.getColor(directoryIndex, searchType);
				
				// Hints are set or cleared only for directories 1, 7, 8 and 9. The other
				// directories keep the hints of the previously selected one.
				switch (directoryIndex)
				{
					// Eniro
					case 1:
					txtEntryName+="/Telefoonnummer";
					nameField.hint = null;
					addressField.hint = null;
					logoPath = "/eniro.png";
					break;
					
					// Thomson
					case 2:
					logoPath = "/thomson.png";
					break;
					
					// Pages Jaunes
					case 8:
					txtEntryAddress="Où";
					txtEntryName=personMode?"Nom":"Quoi, Qui";
					nameField.hint = personMode? "Jean Dupont, Dupont": "ex: Resto, hôtel 3 étoiles";
					addressField.hint = "ex: Ville, CP, adresse";
					logoPath = "/pages-jaunes.png";
					break;
					
					// Herold
					case 7:
					txtEntryAddress="Wo";
					txtEntryName="Wer, Was";
					nameField.hint = personMode? "z.B. Müller Max oder 016064341": "z.B. HEROLD oder Tischlerei";
					addressField.hint = "z.B. Graz, Tirol oder 1230";
					logoPath = "/herold.png";
					break;
					
					case 3:
					// Fonecta
					logoPath = "/fonecta.png";
					break;
					
					case 9:
					txtEntryAddress="Wo";
					txtEntryName="Wer, Was";
					nameField.hint = personMode? "z.B. Müller Max oder 016064341": "z.B. Firmen ABC oder Tischlerei";
					addressField.hint = "z.B. Graz, Tirol oder 1230";
					// Firmen ABC, Telefon ABC
					logoPath = personMode ? "/telefonABC.png" : "/firmenABC.png";
					break;
					
					case 5:
					txtEntryAddress="Waar";
					txtEntryName=personMode?"Wie":"Wat";
					logoPath = personMode ? "/telgids_wp.png" : "/telgids_yp.png";
					break;
					
					case 4:
					// No search fields, calling only
					logoPath = null;
					// Directory 4 hides both fields. This turns the button into a call button,
					// shows the ad panel and makes paint draw the telegate image.
					nameField.visible  = false;
					addressField.visible  = false;
					break;
					
					case 6:
					logoPath = null;
					nameField.visible  = true;
					addressField.visible  = true;
					break;
					
					default:
					break;
				}
				
				// The menu is rebuilt on every country change. Slots that are not used stay null.
				menuItems = new ActionCommand[4];
				menuItems[0] = ActionCommand.create("Selecteren", (short)22, 1);
				
				// Offer phone number entry when the name field is shown
				if (nameField.visible)
				{
					// Directory 5 offers no phone number entry.
					if (directoryIndex != 5)
					{
						menuItems[2] = ActionCommand.create(
						"Telefoonnummer opgeven",
						(short)43,
						4
						);
					}
				}
				else
				{ // No name field, offer calling instead
					menuItems[1] = ActionCommand.create(
					"Opbellen",
					(short)24,
					2
					);
				}
				
				if(!Lightpilot.touchMode)
				{
					//update command button
					if(nameField.visible)
					{
						searchButton.setLabel("Zoeken");
						searchButton.setAction((short)18);
					}
					else
					{
						searchButton.setLabel("Opbellen");
						searchButton.setAction((short)24);
					}
					
				}
				
				//set ad panel visibility
				if(nameField.visible)
					adPanel.visible = false;
				else
					adPanel.visible = true;
				
				// The labels are assigned before layout(), so the label width check in layout sees
				// the current labels.
				nameField.title = txtEntryName;
				addressField.title = txtEntryAddress;
				
				// Display layout
				layout();
				// The page is active only when no background color is painted.
				visible = backgroundColor == 0xFFFFFFFF;
				
				if (command == 701)
				{
					midlet.refreshCommands();
				}
				
				updateDisplay(false);
			}
			break;
		}
	}
	
	/**
	 * Dummy function required by <i>Runnable</i>.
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
		// The reply is always treated as a Collection. Nested results go to screen 16, flat ones
		// to screen 10.
		RouteLocation address = (RouteLocation)data;
		int        n       = address.size();
		
		// Process search data
		if (address.entries != null)
		{
			// Display nested results
			((ResultListScreen)se.pridatra.lp.Lightpilot.getView(16)).showCourseList(address);
			se.pridatra.lp.Lightpilot.navigateTo(16, true);
		}
		else
		{
			if (n == 0)
			{
				// Display "no results" alert
				se.pridatra.lp.Lightpilot.showMessage("Informatie", searchType == 0 ?
					"Geen persoon gevonden." : "Geen bedrijven gevonden.", null);
			}
			else
			{
				// Display result list
				ResultListScreen listScreen = (ResultListScreen)se.pridatra.lp.Lightpilot.getView(10);
				// A flat result is handled as a PoiList. A single hit opens its details directly,
				// skipping the list.
				listScreen.showLocationList((PoiGroup)address);
				
				if (n == 1)
				{
					DestinationScreen.showDestination(address.getItem(0), true);
				}
				else
				{
					se.pridatra.lp.Lightpilot.navigateTo(10, true);
					
					// A server message is shown only together with a result list of two or more
					// hits.
					if (address.reference != null)
					{
						se.pridatra.lp.Lightpilot.showMessage("Informatie", address.reference, null);
					}
				}
			}
		}
	}
	
	/**
	 * Updates the name field with the selected search result.
	 *
	 * @param selection The selected data item.
	 */
	public void applyResult(RouteItem selection)
	{
		nameField.setValue(selection.comment);
	}
}
