/*
 * Lists the selectable countries and stores the chosen country code in Settings.language. onShow
 * rebuilds the list each time, preselects the entry whose code equals Settings.language and picks
 * the title from that entry's hasRegions flag. onCode confirms the choice, goes back, or opens
 * screen 14 for editing.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.widget.ListBox;

public class CountryMenu
extends Page
{

	private ListBox countryList;

	public CountryMenu(MainCanvas mapCanvas)
	{
		super(mapCanvas, 3, 2);
		menuItems = new ActionCommand[2];
		menuItems[0] = ActionCommand.create("Valitse", (short) 22, 1);
		menuItems[1] = ActionCommand.create("Muokkaa", (short) 27, 2);

		countryList = new ListBox(this, false);
		countryList.wrapAround = true;
		addItem(countryList);

		setFocus(0);
	}

	public void layout()
	{
		int topY = 16;
		countryList.setBounds(0, topY, width, height - topY - 1);
	}

	public void onShow()
	{
		// The list is rebuilt on every show, so changes made on the edit screen appear when the
		// user returns.
		countryList.clearItems();

		Vector routes = Country.getSelected();
		int count = routes.size();
		boolean regionSelect = false;
		for (int i = 0; i < count; i++)
		{
			Country entry = (Country) routes.elementAt(i);
			countryList.addItem(entry);
			// The entry matching the stored code is highlighted, and its hasRegions flag decides
			// whether the title says state or country.
			if (entry.code.equals(Settings.language))
			{
				countryList.setSelectedIndex(i);
				regionSelect = entry.hasRegions;
			}
		}

		// Falls back to the first entry so onCode has an item to read; an empty list stays
		// at -1.
		if (countryList.getSelectedIndex() == -1 && countryList.getCount() > 0)
		{
			countryList.setSelectedIndex(0);
		}

		title = regionSelect ? "Vaihda osavaltiota" : "Vaihda maa";
	}

	public void onCode(short action)
	{
		switch (action)
		{
			case 0:
				Lightpilot.popHistory();
				break;

			case 27:
				// Action 27 opens screen 14, the target of the "Muokkaa" command.
				Lightpilot.navigateTo(14, false);
				break;

			case 1:
			case 22:
				// The code is stored before saveSettings so the new start country takes effect
				// before returning.
				Settings.language =
				((Country) countryList.getSelectedItem()).code;
				Lightpilot.saveSettings();
				Lightpilot.popHistory();
				break;
		}
	}

}
