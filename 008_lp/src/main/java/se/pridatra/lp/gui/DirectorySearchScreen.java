package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.InfoClient;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.LookupResult;
import se.pridatra.lp.util.RouteEntry;
import se.pridatra.lp.util.ServiceResult;
import se.pridatra.lp.widget.ChoiceField;

/**
 * Search form for persons or companies: a country choice, a name field and a second free-text
 * field, with results routed to the result screens.
 */
public class DirectorySearchScreen extends BaseScreen
{
	private int searchType = -1;
	private ChoiceField countryField = null;
	private ChoiceField nameField = null;
	private ChoiceField phoneField = null;

	/**
	 * Opens the DirectorySearchScreen with the specified search type.
	 * @param newSearchType the search type, persons or companies
	 */
	public static void setSearchType(int newSearchType)
	{
		((DirectorySearchScreen) Lightpilot.getScreen(17)).searchType = newSearchType;
		// The type is stored before showing, so that onShow builds the country list and the title
		// for it.
		Lightpilot.showScreen(17, false);
	}

	public DirectorySearchScreen(MapCanvas canvas)
	{
		super(canvas, 6, 17);
		isDialog = false;

		// Setup title and commands.
		commands = new Command2[4];
		commands[1] = Command2.create("Hae", (short) 18, 2);
		commands[3] = Command2.create("Tyhjennä", (short) 19, 3);
		commands[2] = Command2.create("Kirjoita puhelinnumero", (short) 43, 4);

		// Setup country choice.
		countryField = new ChoiceField(this, "Maa", true);
		addField(countryField);

		// Setup text fields.
		nameField = new ChoiceField(this, "Nimi", true, 0);
		addField(nameField);

		phoneField = new ChoiceField(this, "Nimi", true, 0);
		phoneField.setItems(Settings.recentSearches, -1, (short) 1);
		addField(phoneField);
	}

	public void layout()
	{
		// Starts below the title area: 15, plus the taller of the small font or 17 px, plus a 3 px
		// gap. A 12 px font gives 15 + 17 + 3 = 35.
		int y = 15 + Math.max(FormBase.smallFont.height, 17) + 3;

		countryField.setBounds(6, y, width - 12, FormBase.fieldHeight);
		// Each step leaves room for the field, the label of the next field and a 2 px gap.
		y += FormBase.fieldHeight + FormBase.smallFont.height + 2;
		nameField.setBounds(6, y, width - 12, FormBase.fieldHeight);
		y += FormBase.fieldHeight + FormBase.smallFont.height + 2;
		phoneField.setBounds(6, y, width - 12, FormBase.fieldHeight);

		if (!Lightpilot.hasScrollBar)
		{

		}
	}

	public void onShow()
	{
		// Update the country list.
		Vector countries = RouteEntry.list(searchType == Destination.PERSON);
		int selected = 0;
		// If several entries match, the last one wins. If none match, the first entry stays
		// selected.
		for (int i = 0; i < countries.size(); i++)
		{
			RouteEntry entry = (RouteEntry) countries.elementAt(i);
			if (entry.key.equals(Settings.endName))
			{
				selected = i;
			}
		}
		countryField.setItems(countries, selected, (short) 1);

		title = (searchType == Destination.PERSON) ? "Henkilöt" : "Yritykset";
		setFocus(1);
	}

	public void paint(Graphics g)
	{
		int backgroundColor = 0xffffff;
		String label = null;
		String logoPath = null;

		// Provider type of the selected country.
		RouteEntry currentCountry = (RouteEntry) countryField.getSelected();
		// With no country selected, both person and company searches use provider type 1.
		byte countryType = (currentCountry == null) ? 1 : currentCountry.personType;
		if (searchType != Destination.PERSON)
		{
			countryType = (currentCountry == null) ? 1 : currentCountry.companyType;
		}

		String addressModeLabel = "Kaupunki/Paikkakunta";
		if (searchType == Destination.PERSON)
		{
			addressModeLabel = "Katuosoite/Kaupunki";
		}

		// Set provider specific graphics.
		if (countryType == 1)
		{
			// Only type 1 tints the background, and the tint differs for persons and companies.
			logoPath = "/eniro.png";
			label = "Nimi/Puhelinnumero";
			if (searchType == Destination.PERSON)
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

		// Labels are set on every paint, so they follow the current country choice.
		nameField.setLabel(label);
		phoneField.setLabel(addressModeLabel);

		g.setColor(backgroundColor);
		g.fillRect(0, 15, width, height - 15);

		if (logoPath != null)
		{
			g.drawImage(Formatter.loadImage(logoPath), width - 3, 18, Graphics.TOP | Graphics.RIGHT);
		}
		super.paint(g);
	}
	/**
	 * Accepts letters, digits, '+', space and '-'. An empty string passes.
	 */
	private boolean isValidPhone(String s)
	{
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
	public void handleCommand(short commandId)
	{
		switch (commandId)
		{
			case 0:
				if (popup != null)
				{
					popup = null;
					refresh(false);
				}
				else
				{
					Lightpilot.goBack();
				}
				break;

			case 18:
			{
				// A missing name is not checked here; it gets its own message below.
				if (countryField.isEmpty() || phoneField.isEmpty())
				{
					return;
				}
				String name = nameField.getText().trim();
				String city = phoneField.getText().trim();
				RouteEntry currentCountry = (RouteEntry) countryField.getSelected();
				// Picking another country stores it in Settings.endName and refreshes the route
				// once.
				if (!Settings.endName.equals(currentCountry.key))
				{
					Settings.endName = currentCountry.key;
					Lightpilot.refreshRoute();
				}
				if (name.startsWith("+4"))
				{
					// Drops the first three characters and prefixes "0", e.g. "+46701" becomes
					// "0701".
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
					InfoClient client = InfoClient.request(currentCountry.key, name, city, null, searchType, this);
					Lightpilot.showRequest("Tietoja haetaan", client);
				}
			}
			break;

			case 43:
			{
				Lightpilot.openTextInput(nameField, (short) 43, "Kirjoita puhelinnumero", 3, 20, "OK", "");
			}
			break;
			case 19:
			{
				nameField.setText("");
				phoneField.setText("");
				refresh(false);
			}
			break;
		}
	}

	public void onResult(int status, Object cmd)
	{
		// The result is also cast to ServiceResult below, so it must be both types. Details go to
		// screen 18, no hits give a message, one hit opens directly and more open list screen 13.
		LookupResult client = (LookupResult) cmd;
		int resultCount = client.getCount();

		// Processes the destination details if exist.
		if (client.details != null)
		{
			{
				SearchResultsScreen resultsScreen = (SearchResultsScreen) Lightpilot.getScreen(18);
				resultsScreen.setDetails(client);

				Lightpilot.showScreen(18, true);
			}
		}
		else
		{
			if (resultCount == 0)
			{
				Lightpilot.showMessage("Tietoja", (searchType == Destination.PERSON) ? "Henkilöitä ei löytynyt." : "Yrityksiä ei löytynyt.", null);
			}
			else
			{
				SearchResultsScreen resultsScreen = (SearchResultsScreen) Lightpilot.getScreen(13);
				resultsScreen.setResults((ServiceResult) client);

				if (resultCount == 1)
				{
					// The single hit opens directly, but the list screen already holds the
					// results.
					ResultListScreen.showResult(client.getDestination(0), true);
				}
				else
				{
					Lightpilot.showScreen(13, true);
				}
			}
		}
	}
}
