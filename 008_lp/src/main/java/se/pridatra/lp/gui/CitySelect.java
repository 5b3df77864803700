/*
 * Lets the user pick one place from a search result set that holds several matches, then opens
 * that place through AddressSearchScreen.showAddress. showCityChoice is the entry point: a single
 * result skips the list, otherwise the shared screen 9 instance is filled by populateCities and
 * then shown. Each result is wrapped in a CityItem, which builds the list text and subtitle from
 * the result and its parent places, and handleAction reads the chosen item back out of the list.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.PlaceResult;
import se.pridatra.lp.util.SelectionEvent;
import se.pridatra.lp.widget.ListItem;
import se.pridatra.lp.widget.ListWidget;

public class CitySelect
extends BaseScreen
{

	private ListWidget cityList = null;


	public CitySelect(MapCanvas mapCanvas)
	{
		super(mapCanvas, 2, 9);
		title = "Valitse kaupunki";
		commands = new Command2[1];
		commands[0] = Command2.create("Valitse", (short) 1, 1);

		cityList = new ListWidget(this, true);
		addWidget(cityList);

		setFocus(0);
	}

	public void layout()
	{
		int topY = 16;
		cityList.setBounds(0, topY, width, height - topY - 1);
	}

	/**
	 * Shows a single result directly, otherwise lets the user pick
	 * a city from the results.
	 */
	public static void showCityChoice(SelectionEvent selectionEvent)
	{
		Vector addresses = selectionEvent.getResults();

		// With exactly one result there is nothing to choose, so the address opens at once and
		// this screen is never shown.
		if (addresses.size() == 1)
		{
			AddressSearchScreen.showAddress(
			(PlaceResult) addresses.elementAt(0));
		}
		else
		{
			// The instance registered as screen 9 is filled before showScreen(9) displays it, so
			// the list is already current when it appears.
			CitySelect citySelect =
			(CitySelect) Lightpilot.getScreen(9);
			citySelect.populateCities(selectionEvent);
			Lightpilot.showScreen(9, false);
		}
	}

	private void populateCities(SelectionEvent selectionEvent)
	{
		cityList.clear();

		Vector addresses = selectionEvent.getResults();

		Vector cityListItems = new Vector(addresses.size());
		for (int i = 0; i < addresses.size(); i++)
		{
			final PlaceResult address = (PlaceResult) addresses.elementAt(i);
			
			ListItem cityListItem = new CityItem(address);
			
			cityListItems.addElement(cityListItem);
		}

		cityList.setItems(cityListItems);
		// The preselected row comes from the event, so the highlight matches the result that was
		// active when the search finished.
		cityList.setSelectedIndex(selectionEvent.getSelectedIndex());
	}

	public void handleAction(short action)
	{
		switch (action)
		{
			case 0:
				Lightpilot.goBack();
				break;

			case 1:
			// Actions 1 and 22 both confirm. The cast holds because populateCities puts only
			// CityItem objects into the list.
			case 22:
				AddressSearchScreen.showAddress(
				((CityItem) cityList.getSelectedItem()).address);
				break;
		}
	}

	private class CityItem
	implements ListItem
	{

		PlaceResult address;

		CityItem(PlaceResult address)
		{
			this.address = address;
		}

		public void drawIcon(Graphics g, int x, int y, int anchor)
		{
			g.drawImage(Skin.getImage(2), x, y, anchor);
		}

		public String toString()
		{
			String linkText = address.toString();
			// Type 3 results show their own text alone. Others join it with the parent name, for
			// example "Main St" under "Helsinki" gives "Main St, Helsinki", while an empty text,
			// "-" or a text equal to the parent gives just the parent.
			if (address.getType() == 3)
			{
				return linkText;
			}

			String postArea = address.getParent().toString();
			if (!linkText.equals("") && !linkText.equals("-") &&
			!linkText.equals(postArea))
			{
				return linkText + ", " + postArea;
			}
			else
			{
				return postArea;
			}
		}

		public String getSubtitle()
		{
			// The subtitle names the level above what toString shows: the parent for type 3,
			// otherwise the grandparent, so both levels must exist for non-type-3 results.
			if (address.getType() == 3)
			{
				return address.getParent().toString();
			}
			else
			{
				return address.getParent().getParent().toString();
			}
		}

		public boolean isMarked()
		{
			return false;
		}

		public boolean isExpandable()
		{
			return false;
		}

	}

}
