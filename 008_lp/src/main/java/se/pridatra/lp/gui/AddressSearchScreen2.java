package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.InfoClient;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.InfoRequest;
import se.pridatra.lp.util.RouteEntry;
import se.pridatra.lp.util.SelectionEvent;
import se.pridatra.lp.widget.ChoiceField;

/**
 * Address search form for the country stored in Settings.startName.
 */
public class AddressSearchScreen2 extends BaseScreen
{
	private ChoiceField cityField = null;

	private ChoiceField streetField = null;

	public AddressSearchScreen2(MapCanvas canvas)
	{
		super(canvas, 7, 1);

		// Commands
		commands = new Command2[4];
		commands[1] = Command2.create("Hae", (short) 18, 2);
		commands[2] = Command2.create("Tyhjennä", (short) 19, 3);
		// Slot 3 is created in onShow, because its label depends on the country.
		commands[3] = null;

		// City field
		cityField = new ChoiceField(this, "Kaupunki / Postinumero", true, 0);
		cityField.setItems(Settings.recentSearches, -1, (short) 1);
		addField(cityField);

		// Street field
		streetField = new ChoiceField(this, "Katuosoite", true, 0);
		addField(streetField);

		if (!Lightpilot.hasScrollBar)
		{

		}

		// Labels
		title = "Hae osoite";

		setFocus(0);
	}

	public void layout()
	{
		int x = 6;
		// Leaves room below the title for the country icon row: large font, small font and 5 px.
		int y = 15 + FormBase.largeFont.height + FormBase.smallFont.height + 5;
		int w = width - 12;
		int h = FormBase.fieldHeight;

		cityField.setBounds(x, y, w, h);
		y += FormBase.fieldHeight + FormBase.smallFont.height + 3;

		streetField.setBounds(x, y, w, h);

		if (!Lightpilot.hasScrollBar)
		{

		}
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
				// Preconditions
				if (cityField.isEmpty())
				{
					// The street may be empty; InfoRequest.isValid decides whether the request is
					// sent.
					return;
				}

				// Issue info request

				InfoRequest info = new InfoRequest();
				info.setCountry(Settings.startName);
				info.setCity(cityField.getText());
				info.setStreet(streetField.getText());

				if (info.isValid())
				{
					InfoClient client = InfoClient.request(info, false, this);
					Lightpilot.showRequest("Tietoja haetaan", client);
				}
				else
				{
					Lightpilot.showMessage("Tietoja", "Syötä osoite oikein", null);
				}

			}
			break;

			case 19:
			{
				cityField.setText("");
				streetField.setText("");
				refresh(false);
			}
			break;

			case 26:
			{
				// open country list
				Lightpilot.showScreen(2, false);
			}
			break;
		}
	}

	public void onResult(int status, Object cmd)
	{
		// If the overflow is nonzero the result is too many.
		boolean matched = false;
		SelectionEvent selectEvent = (SelectionEvent) cmd;
		if (selectEvent.getOverflow() != 0)
		{
			// Overflow counts results beyond the 100 shown, e.g. an overflow of 40 reads as 100 of
			// 140.
			Lightpilot.showMessage("Tietoja", Formatter.format("Näytetään %1 %2:sta tuloksesta. Tarkenna hakua", "100", Integer.toString(selectEvent.getOverflow() + 100)), null);
		}
		else
		{
			// A single result is reported as a nearby match, and matched stays false.
			if (selectEvent.getResultCount() == 1)
			{
				Lightpilot.showMessage("Tietoja", "Osoitetta ei löytynyt ilmoitetusta paikasta. Seuraavat osoitteet löytyivät lähistöstä.", null);
			}
			else
			{
				matched = true;
			}
		}
		// Mode 1 lists addresses, any other mode asks for a city. The dialog is closed first only
		// for a direct match.
		if (selectEvent.getMode() == 1)
		{
			ResultListScreen.showResults(selectEvent.getResults(), matched);
		}
		else
		{
			if (matched)
			{
				Lightpilot.closeDialog();
			}
			CitySelect.showCityChoice(selectEvent);
		}
	}

	public void onShow()
	{
		RouteEntry entry = RouteEntry.find(Settings.startName);

		boolean countryHasProvinces = entry != null && entry.hasRegions;
		// Recreated on each show, so the label follows whether the current country has regions.
		commands[3] = Command2.create(countryHasProvinces ? "Vaihda osavaltiota" : "Vaihda maa", (short) 26, 3);
	}

	public void paint(Graphics g)
	{
		RouteEntry entry = RouteEntry.find(Settings.startName);
		if (entry != null)
		{
			entry.drawIcon(g, 6, 22, 0);
			g.setColor(Skin.colors[3]);
			FormBase.largeFont.drawText(g, entry.label, 27, 21);
		}
		else
		{
			// An unknown country is reset to "fin", so the next paint finds an entry. Nothing is
			// drawn on this pass.
			Settings.startName = "fin";
		}
		super.paint(g);
	}
}
