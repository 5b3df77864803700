package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.RouteEntry;
import se.pridatra.lp.widget.ListWidget;

public class CountryMenu
extends BaseScreen
{

	private ListWidget countryList;

	public CountryMenu(MapCanvas mapCanvas)
	{
		super(mapCanvas, 3, 2);
		commands = new Command2[2];
		commands[0] = Command2.create("Valitse", (short) 22, 1);
		commands[1] = Command2.create("Muokkaa", (short) 27, 2);

		countryList = new ListWidget(this, false);
		countryList.scrollWrap = true;
		addWidget(countryList);

		setFocus(0);
	}

	public void layout()
	{
		int topY = 16;
		countryList.setBounds(0, topY, width, height - topY - 1);
	}

	public void onShow()
	{
		countryList.clear();

		Vector routes = RouteEntry.getAll();
		int count = routes.size();
		boolean regionSelect = false;
		for (int i = 0; i < count; i++)
		{
			RouteEntry entry = (RouteEntry) routes.elementAt(i);
			countryList.addItem(entry);
			// The entry matching the saved start name is preselected, and its region flag decides
			// the title.
			if (entry.name.equals(Settings.startName))
			{
				countryList.setSelectedIndex(i);
				regionSelect = entry.hasRegions;
			}
		}

		// Falls back to the first entry so handleAction has an item to read; an empty list stays
		// at -1.
		if (countryList.getSelectedIndex() == -1 && countryList.getItemCount() > 0)
		{
			countryList.setSelectedIndex(0);
		}

		title = regionSelect ? "Vaihda osavaltiota" : "Vaihda maa";
	}

	public void handleAction(short action)
	{
		switch (action)
		{
			case 0:
				Lightpilot.goBack();
				break;

			case 27:
				Lightpilot.showScreen(16, false);
				break;

			case 1:
			case 22:
				// The name is stored before applySettings so the new start country takes effect
				// before returning.
				Settings.startName =
				((RouteEntry) countryList.getSelectedItem()).name;
				Lightpilot.applySettings();
				Lightpilot.goBack();
				break;
		}
	}

}
