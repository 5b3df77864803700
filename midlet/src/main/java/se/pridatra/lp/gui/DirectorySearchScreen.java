/*
 * Serves person or company directory searches from the shared view 17: setSearchType stores the
 * type on that view and opens it. onShow reloads the country choices ranked for that type and
 * preselects Settings.locale. paint chooses the logo, background and field titles from the
 * selected country's rankHigh (persons) or rankLow (companies), so the titles are reset on every
 * paint. The search command checks the two text fields, stores a changed country and sends a
 * directory request. onData routes the result to detail view 16, a message, a single destination
 * or list view 10.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.PoiItem;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteLocation;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.widget.SelectBox;

public class DirectorySearchScreen extends Page
{
	/**
	 * Stays -1 until setSearchType runs; PoiItem.TYPE_DEFAULT selects persons, and any other value
	 * selects companies.
	 */
	private int searchType = -1;
	private SelectBox countryField = null;
	private SelectBox nameField = null;
	private SelectBox phoneField = null;

	/**
	 * Opens the DirectorySearchScreen with the specified search type.
	 * @param newSearchType the search type, persons or companies
	 */
	public static void setSearchType(int newSearchType)
	{
		((DirectorySearchScreen) Lightpilot.getView(17)).searchType = newSearchType;
		Lightpilot.navigateTo(17, false);
	}

	public DirectorySearchScreen(MainCanvas canvas)
	{
		super(canvas, 6, 17);
		visible = false;

		// Setup title and commands.
		menuItems = new ActionCommand[4];
		menuItems[1] = ActionCommand.create("Hae", (short) 18, 2);
		menuItems[3] = ActionCommand.create("Tyhjennä", (short) 19, 3);
		// Command 43 opens a text input that fills nameField.
		menuItems[2] = ActionCommand.create("Kirjoita puhelinnumero", (short) 43, 4);

		// Setup country choice.
		countryField = new SelectBox(this, "Maa", true);
		addItem(countryField);

		// Setup text fields.
		nameField = SelectBox.create(this, "Nimi", true, 0);
		addItem(nameField);

		// This title is temporary, because paint replaces it with the address label.
		phoneField = SelectBox.create(this, "Nimi", true, 0);
		phoneField.setItems(Settings.history, -1, (short) 1);
		addItem(phoneField);
	}

	public void layout()
	{
		// The first row leaves at least 17 pixels below the 15-pixel title band, even when the
		// label font is smaller.
		int y = 15 + Math.max(ListScreen.scrollMetrics.lineHeight, 17) + 3;

		countryField.setBounds(6, y, width - 12, ListScreen.spacing);
		y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 2;
		nameField.setBounds(6, y, width - 12, ListScreen.spacing);
		y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 2;
		phoneField.setBounds(6, y, width - 12, ListScreen.spacing);

		if (!Lightpilot.touchMode)
		{

		}
	}

	public void onShow()
	{
		// Update the country list.
		Vector countries = Country.getByRank(searchType == PoiItem.TYPE_DEFAULT);
		// Index 0 is used when Settings.locale is not in the ranked list; if the code appears more
		// than once, the last match wins.
		int selected = 0;
		for (int i = 0; i < countries.size(); i++)
		{
			Country entry = (Country) countries.elementAt(i);
			if (entry.code.equals(Settings.locale))
			{
				selected = i;
			}
		}
		countryField.setItems(countries, selected, (short) 1);

		title = (searchType == PoiItem.TYPE_DEFAULT) ? "Henkilöt" : "Yritykset";
		// Focus goes to the name field, skipping the country choice.
		setFocus(1);
	}

	public void paint(Graphics g)
	{
		int backgroundColor = 0xffffff;
		String label = null;
		String logoPath = null;

		// Provider type of the selected country.
		Country currentCountry = (Country) countryField.getValue();
		// With no selected country, provider type 1 is assumed.
		byte countryType = (currentCountry == null) ? 1 : currentCountry.rankHigh;
		if (searchType != PoiItem.TYPE_DEFAULT)
		{
			countryType = (currentCountry == null) ? 1 : currentCountry.rankLow;
		}

		String addressModeLabel = "Kaupunki/Paikkakunta";
		if (searchType == PoiItem.TYPE_DEFAULT)
		{
			addressModeLabel = "Katuosoite/Kaupunki";
		}

		// Set provider specific graphics.
		if (countryType == 1)
		{
			// Type 1 gets its own logo, the combined name/number label and a tint that differs for
			// persons and companies; type 3 and all other types get white and a plain name label.
			logoPath = "/eniro.png";
			label = "Nimi/Puhelinnumero";
			if (searchType == PoiItem.TYPE_DEFAULT)
			{
				backgroundColor = 0xccffcc;
			}
			else
			{
				backgroundColor = 0xffffcc;
			}
		}
		else if (countryType == 3)
		{
			logoPath = "/fonecta.png";
			backgroundColor = 0xffffff;
			label = "Nimi";
		}
		else
		{
			logoPath = "/thomson.png";
			backgroundColor = 0xffffff;
			label = "Nimi";
		}

		nameField.title = label;
		phoneField.title = addressModeLabel;

		g.setColor(backgroundColor);
		// Fills everything below the 15-pixel title band before super.paint draws the fields over
		// it.
		g.fillRect(0, 15, width, height - 15);

		if (logoPath != null)
		{
			// The logo is anchored top-right, 3 pixels from the edge.
			g.drawImage(NavigationUtils.loadImage(logoPath), width - 3, 18, Graphics.TOP | Graphics.RIGHT);
		}
		super.paint(g);
	}
	private boolean isValidPhone(String s)
	{
		// Accepts letters, digits, '+', space and '-'; an empty string passes, while "St. Paul"
		// fails on the '.'.
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (!Character.isDigit(c) && !Character.isLowerCase(c) && !Character.isUpperCase(c))
			{
				switch (c)
				{
					case '+':
					case ' ':
					case '-':
						continue;
				}
				return false;
			}
		}
		return true;
	}
	public void onCode(short commandId)
	{
		switch (commandId)
		{
			case 0:
				if (overlay != null)
				{
					overlay = null;
					updateDisplay(false);
				}
				else
				{
					Lightpilot.popHistory();
				}
				break;

			case 18:
			{
				// A press that commits an open list searches nothing; a missing name gets its own
				// message below.
				if (countryField.commitSelection() || phoneField.commitSelection())
				{
					return;
				}
				// Both inputs are trimmed, so text made only of spaces counts as empty.
				String name = nameField.getText().trim();
				String city = phoneField.getText().trim();
				Country currentCountry = (Country) countryField.getValue();
				// Picking another country stores it in Settings.locale and saves the settings
				// once.
				if (!Settings.locale.equals(currentCountry.code))
				{
					Settings.locale = currentCountry.code;
					Lightpilot.saveSettings();
				}
				// Replaces a "+4x" prefix with "0"; for example, "+46812345" becomes "0812345".
				if (name.startsWith("+4") && name.length() >= 3)
				{
					name = "0" + name.substring(3);
				}
				if (name.length() == 0)
				{
					Lightpilot.showMessage("Tietoja", "Syötä nimi oikein,", null);
				}
				else if (!isValidPhone(city))
				{
					Lightpilot.showMessage("Tietoja", "Syötä oikea kaupungin nimi.", null);
				}
				else
				{
					// The rank passed with the request follows the search type: rankHigh for
					// persons and rankLow for companies.
					ServerRequest client = ServerRequest.createYwpRequest(currentCountry.code, name, city, null, searchType, searchType == PoiItem.TYPE_DEFAULT ? currentCountry.rankHigh : currentCountry.rankLow, this);
					Lightpilot.showRequest("Tietoja haetaan", client);
				}
			}
			break;

			case 43:
			{
				// nameField receives the entered text under id 43.
				Lightpilot.showTextInput(nameField, (short) 43, "Kirjoita puhelinnumero", 3, 20, "OK", null, "");
			}
			break;
			case 19:
			{
				nameField.setValue("");
				phoneField.setValue("");
				// Clears both text fields but keeps the chosen country.
				updateDisplay(false);
			}
			break;
		}
	}

	public void onData(int status, Object cmd)
	{
		// The result is also cast to PoiGroup below, so it must be both types. Details go to
		// screen 16, no hits give a message, one hit opens directly and more open list screen 10.
		RouteLocation client = (RouteLocation) cmd;
		int resultCount = client.size();

		// Processes the destination details if exist.
		if (client.entries != null)
		{
			{
				ResultListScreen resultsScreen = (ResultListScreen) Lightpilot.getView(16);
				resultsScreen.showCourseList(client);

				Lightpilot.navigateTo(16, true);
			}
		}
		else
		{
			if (resultCount == 0)
			{
				Lightpilot.showMessage("Tietoja", (searchType == PoiItem.TYPE_DEFAULT) ? "Henkilöitä ei löytynyt." : "Yrityksiä ei löytynyt.", null);
			}
			else
			{
				ResultListScreen resultsScreen = (ResultListScreen) Lightpilot.getView(10);
				resultsScreen.showLocationList((PoiGroup) client);

				// One hit opens that destination directly, while several open the list in view 10;
				// the list is loaded in both cases.
				if (resultCount == 1)
				{
					DestinationScreen.showDestination(client.getItem(0), true);
				}
				else
				{
					Lightpilot.navigateTo(10, true);
				}
			}
		}
	}
}
