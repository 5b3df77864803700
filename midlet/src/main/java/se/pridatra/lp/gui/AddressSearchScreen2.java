/*
 * Builds an address lookup for the country whose code is stored in Settings.language. The
 * city/postcode field offers Settings.history as choices, and the street field is free text. The
 * search command packs both into an Address and sends a lookup request. onData hands the resulting
 * PoiGroup to result list view 10. onShow relabels the fourth menu item as a state or country
 * change depending on Country.hasRegions, and paint draws the country header above the fields.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.widget.SelectBox;

/**
 * Address search form for the country stored in Settings.language.
 */
public class AddressSearchScreen2 extends Page
{
	private SelectBox cityField = null;

	private SelectBox streetField = null;

	public AddressSearchScreen2(MainCanvas canvas)
	{
		super(canvas, 7, 1);

		// Commands
		menuItems = new ActionCommand[4];
		menuItems[1] = ActionCommand.create("Hae", (short) 18, 2);
		menuItems[2] = ActionCommand.create("Tyhjennä", (short) 19, 3);
		menuItems[3] = null;

		// City field
		cityField = SelectBox.create(this, "Kaupunki / Postinumero", true, 0);
		// History entries become choices with nothing preselected (-1).
		cityField.setItems(Settings.history, -1, (short) 1);
		addItem(cityField);

		// Street field
		streetField = SelectBox.create(this, "Katuosoite", true, 0);
		addItem(streetField);

		if (!Lightpilot.touchMode)
		{

		}

		// Labels
		title = "Hae osoite";

		setFocus(0);
	}

	public void layout()
	{
		int x = 6;
		// The fields start below the country flag and name that paint draws around y=21.
		int y = 15 + ListScreen.defaultStyle.lineHeight + ListScreen.scrollMetrics.lineHeight + 5;
		int w = width - 12;
		int h = ListScreen.lineHeight;

		cityField.setBounds(x, y, w, h);
		// The street field sits one field height, one label line and 3 pixels below the city
		// field.
		y += ListScreen.lineHeight + ListScreen.scrollMetrics.lineHeight + 3;

		streetField.setBounds(x, y, w, h);

		if (!Lightpilot.touchMode)
		{

		}
	}

	public void onCode(short commandId)
	{
		switch (commandId)
		{
			case 0:
				// Back closes an open popup first; only when no popup is open does it leave the
				// screen.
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
				// Preconditions
				if (cityField.getText().length() == 0)
				{
					// The street may be empty; Address.isValid decides whether the request is
					// sent.
					return;
				}

				// Issue info request

				Address info = new Address();
				info.countryCode = Settings.language;
				info.city = cityField.getText();
				info.street = streetField.getText();

				// Address.isValid decides whether the request is sent or the user is asked to
				// correct the address.
				if (info.isValid())
				{
					ServerRequest client = ServerRequest.createAddressLookupRequest(info, this);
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
				cityField.setValue("");
				streetField.setValue("");
				updateDisplay(false);
			}
			break;

			case 26:
			{
				// open country list
				Lightpilot.navigateTo(14, false);
			}
			break;
		}
	}

	public void onData(int status, Object cmd)
	{
		// If the overflow is nonzero the result is too many.
		boolean matched = false;
		PoiGroup selectEvent = (PoiGroup) cmd;
		// A nonzero pageIndex means the result was cut off. %1 becomes 100 and %2 becomes
		// pageIndex+100, so a pageIndex of 40 reports 100 of 140.
		if (selectEvent.pageIndex != 0)
		{
			Lightpilot.showMessage("Tietoja", NavigationUtils.fillPlaceholders("Näytetään %1 %2:sta tuloksesta. Tarkenna hakua", "100", Integer.toString(selectEvent.pageIndex + 100)), null);
		}
		else
		{
			// A single-entry result means no exact match and only nearby addresses were found;
			// matched stays false in that case and in the overflow case.
			if (selectEvent.size() == 1)
			{
				Lightpilot.showMessage("Tietoja", "Osoitetta ei löytynyt ilmoitetusta paikasta. Seuraavat osoitteet löytyivät lähistöstä.", null);
			}
			else
			{
				matched = true;
			}
		}
		// Type 1 lists addresses, any other type is a list to choose from. The dialog is closed first
		// only for a direct match.
		if (selectEvent.type == 1)
		{
			((ResultListScreen) Lightpilot.getView(10)).showLocationList(selectEvent);
			// The second argument to navigateTo equals matched, so it differs between a direct
			// match and the other cases.
			Lightpilot.navigateTo(10, matched);
		}
		else
		{
			if (matched)
			{
				Lightpilot.clearDialog();
			}
			((ResultListScreen) Lightpilot.getView(10)).showLocationList(selectEvent);
			Lightpilot.navigateTo(10, false);
		}
	}

	public void onShow()
	{
		Country entry = Country.findByCode(Settings.language);

		boolean countryHasProvinces = entry != null && entry.hasRegions;
		// The label reads "change state" for countries with regions and "change country"
		// otherwise; both use command 26.
		menuItems[3] = ActionCommand.create(countryHasProvinces ? "Vaihda osavaltiota" : "Vaihda maa", (short) 26, 3);
	}

	public void paint(Graphics g)
	{
		Country entry = Country.findByCode(Settings.language);
		if (entry != null)
		{
			entry.paint(g, 6, 22, 0);
			g.setColor(Skin.palette[3]);
			ListScreen.defaultStyle.drawText(g, entry.name, 27, 21);
		}
		else
		{
			// An unknown code is reset to "fin" so that later paints find a country; the current
			// frame draws no header.
			Settings.language = "fin";
		}
		super.paint(g);
	}
}
