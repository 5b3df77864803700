package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.Settings;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ActionButton;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.ChoiceList;

/**
 * Lets the user choose a route type and a nearby POI filter for a destination. It is Runnable so
 * that routing can start through callSerially once a GPS position arrives while waiting.
 */
public class RouteSelectScreen extends Page implements Runnable
{
	private Destination destination = null;
	
	private ChoiceField routeChoice   = null;
	private ChoiceField nearbyChoice  = null;
	private String      headerText    = null;
	/**
	 * The header band starts at y 26 and is at least 22 px tall, or the body font height plus 4.
	 * For example, font height 20 gives listTop 50 and headerY (50+26+1-20)/2 = 28, which centers
	 * the title in the band.
	 */
	private int         listTop       = 26 + Math.max(22, ItemListScreen.bodyFont.height + 4);
	private int         headerY       = (listTop + 26 + 1 - ItemListScreen.bodyFont.height) / 2;
	private boolean     refreshPending = false;
	
	private String allRoutesLabel = "<Alle>";
	
	private ActionButton okButton;
	
	public static void open(Destination destination)
	{
		RouteSelectScreen screen = (RouteSelectScreen)Lightpilot.getView(4);
		// The destination must be set before showing, because paint() dereferences it.
		screen.setDestination(destination);
		Lightpilot.showScreen(4, false);
	}
	
	public RouteSelectScreen(MainCanvas m)
	{
		super(m, 4, 4);
		
		headerText = "Route";
		
		menuItems = new ActionCommand[2];
		menuItems[0] = ActionCommand.create("Selecteren", (short) 22, 1);
		menuItems[1] = ActionCommand.create("OK",         (short) 2,  2);
		
		routeChoice = new ChoiceField(this, "Routetype", true);
		Vector items = new Vector();
		items.addElement(Route.nameFor(0));
		items.addElement(Route.nameFor(1));
		items.addElement(Route.nameFor(2));
		items.addElement(Route.nameFor(3));
		items.addElement(Route.nameFor(4));
		items.addElement(Route.nameFor(5));
		// Type 6 is not offered, so list positions do not match type numbers. Command 2 maps names
		// back to types.
		items.addElement(Route.nameFor(7));
		items.addElement(Route.nameFor(-1));
		routeChoice.setItems(items, 0, (short) 1);
		addItem(routeChoice);
		
		nearbyChoice = new ChoiceField(this, "Bestemming In de buurt", true);
		addItem(nearbyChoice);
		
		setFocus(0);
		
		// Add an on-screen OK button when there are no soft keys
		if (!Lightpilot.hasSoftKeys)
		{
			okButton = new ActionButton(this, "OK", (short) 2);
			addItem(okButton);
		}
	}
	
	public void onShow()
	{
		Vector poiVector = Poi.all();
		int poiCount = poiVector.size();
		Vector items = new Vector(poiCount + 2);
		// Index 0 is "<Geen>" and index 1 is the all entry, so POIs start at index 2. A filter of
		// -1 selects index 0, and anything else defaults to index 1.
		items.addElement("<Geen>");
		items.addElement(allRoutesLabel);
		int selectedId = 1;
		if (Settings.poiFilter == -1)
		{
			selectedId = 0;
		}
		for (int i = 0; i < poiCount; i++)
		{
			Poi poi = (Poi)poiVector.elementAt(i);
			if (poi.id == 1000 && Settings.hideCustomPoi)
			{
				continue;
			}
			items.addElement(poi);
			if (poi.id == Settings.poiFilter)
			{
				selectedId = items.size() - 1;
			}
		}
		nearbyChoice.setItems(items, selectedId, (short) 801, true);
		// Resets a stored POI filter that matched no listed entry, including a hidden one. Filters
		// -1 and 0 are left as they are.
		if (selectedId == 1 && Settings.poiFilter != 0)
		{
			// No matching POI category: fall back to the "all" entry.
			Settings.poiFilter = 0;
		}
		
		focusWidget(okButton);
	}
	
	public void layout()
	{
		// Route type choice group
		int y = listTop + ItemListScreen.regularFont.height;
		routeChoice.setBounds(6, y, width - 12, ItemListScreen.itemHeight);
		
		// POI filter group (below route type)
		y += 2 + ItemListScreen.itemHeight + ItemListScreen.regularFont.height;
		nearbyChoice.setBounds(6, y, width - 12, ItemListScreen.itemHeight);
		
		// OK button (below POI filter)
		y += ItemListScreen.itemHeight + 3;
		if (!Lightpilot.hasSoftKeys)
		{
			final int buttonHeight = ItemListScreen.buttonHeight;
			final int buttonWidth = width / 3; 
			// Keeps the button 30 px above the bottom, but never closer than 3 px below the nearby
			// choice.
			y = Math.max(height - buttonHeight - 30, y + 3);
			okButton.setBounds((width - buttonWidth)/2, y, buttonWidth, buttonHeight);
		}
	}
	
	private void setDestination(Destination destination)
	{
		this.destination = destination;
		
		// Format the screen title
		headerText = ItemListScreen.bodyFont.truncate(destination.getName(),
				width - 6 - 20);
		
		// Restore the route type selection from settings
		ChoiceList list = routeChoice.list;
		// The selection is restored by name. If no entry matches, the current selection stays.
		String defaultName = Route.nameFor(Settings.routeTypeIndex);
		for (int i=0; i < list.size(); i++)
		{
			if (list.get(i).equals(defaultName))
			{
				routeChoice.select(i);
				break;
			}
		}
		
		// Re-enables the controls that command 2 disabled while waiting for a position.
		refreshPending = false;
		routeChoice.enabled = true;
		nearbyChoice.enabled = (Settings.routeTypeIndex != -1);
		menuItems[0].enabled = true;
		menuItems[1].enabled = true;
		if (!Lightpilot.hasSoftKeys)
		{
			okButton.enabled = true;
		}
	}
	
	public void paint(Graphics g)
	{
		drawHeader(g, listTop - 1);
		
		// Draw the destination icon
		destination.drawIcon(g, 3, 29, 0);
		
		// Draw the title
		g.setColor(Skin.palette[3]);
		ItemListScreen.bodyFont.drawString(g, headerText, 22, headerY);
		
		// Check the status of the GPS
		GpsFix fix = Lightpilot.gpsManager.gpsFix;
		// menuItems[1] is disabled only while waiting for a GPS position after OK, so it also
		// serves as the waiting flag.
		if (menuItems[1].enabled)
		{
			if (fix.status == 2)
			{
				int y = listTop + (ItemListScreen.itemHeight + ItemListScreen.regularFont.height) * 2 + 6 - 1;
				TextBlock block = new TextBlock("Geen GPS aangesloten", ItemListScreen.bodyFont, width - 6);
				block.centered = true;
				block.draw(g, 3, y);
			}
		}
		else
		{
			String message;
			if (fix.isLowAccuracy())
			{
				message = "GPS-positie met lage nauwkeurigheid. Wacht op betere positie...";
			}
			else
			{
				message = "Geen GPS-positie beschikbaar. Wacht op geldige positie...";
			}
			TextBlock block = new TextBlock(message, ItemListScreen.bodyFont, width - 6);
			block.centered = true;
			block.draw(g, 3, listTop + 1);
			
			// refreshPending allows only one callSerially per wait, however many repaints happen
			// before run() executes.
			if (fix.hasFix() && fix.status != 2 && !refreshPending)
			{
				// Now that the GPS has a position, start the routing.
				refreshPending = true;
				Lightpilot.app.display.callSerially(this);
			}
		}
		super.paint(g);
	}
	
	public void run()
	{
		Lightpilot.navigator.startRoute(destination, Settings.routeTypeIndex, false);
	}
	
	public void onCode(short command)
	{
		switch (command)
		{
		case 22:
			dispatchKey(8, false);
			break;
			
		case 0:
			if (popup != null)
			{
				// Cancel active popup menu
				popup = null;
				refresh(false);
			}
			else
			{
				// Go back to the previous screen.
				Lightpilot.goBack();
			}
			break;
			
		case 2:
			if (routeChoice.isEmpty() || nearbyChoice.isEmpty())
			{
				return;
			}

			String routeName = (String)routeChoice.getSelected();
			int routeType = Settings.routeTypeIndex;
			// Scans types -1 to 9 for the selected name. If no name matches, the stored type is
			// kept.
			for (int type = -1; type < 10; type++)
			{
				if (Route.nameFor(type).equals(routeName))
				{
					routeType = type;
					break;
				}
			}
			boolean changed = false;
			if (Settings.routeTypeIndex != routeType)
			{
				Settings.routeTypeIndex = routeType;
				changed = true;
			}
			// Settings are saved only when the type actually changed.
			if (changed)
			{
				Lightpilot.saveSettings();
			}
			
			// Type -1 skips the distance and GPS checks below and goes straight to RouteNavigator.
			if (routeType == -1)
			{
				RouteNavigator.start(destination);
				break;
			}
			
			// Check if already there.
			GpsFix fix = Lightpilot.gpsManager.gpsFix;
			// A destination closer than 50 shows a message instead of routing.
			if (fix.distanceTo(destination.position) < 50)
			{
				Lightpilot.showMessage("Informatie", "U hebt uw bestemming al bereikt.", null);
				return;
			}
			
			// This warning is shown only once. Its OK sends command 2 again, which then passes
			// this check because the flag is already set. Its cancel sends 7, which has no case
			// here.
			if (routeType == 2 && !Settings.shortestWarningShown)
			{
				Settings.shortestWarningShown = true;
				Lightpilot.saveSettings();
				final String message = "N.B. Het routetype \"kortst\" geeft de kortst mogelijke route om uw bestemming te bereiken.\n\n" +
						"Er wordt geen rekening gehouden met verkeersomstandigheden of snelheidsbeperkingen.";
				Lightpilot.showDialog(new ConfirmDialog("Informatie", message, "OK", "Annuleren", this, (short) 2, (short) 7, (short) 7, null));
				return;
			}

			if (fix.hasFix())
			{
				// Set before run() so a later paint does not schedule a second start.
				refreshPending = true;
				run();
			}
			else
			{
				// Disable some UI elements while waiting for a GPS position.
				menuItems[0].enabled = false;
				menuItems[1].enabled = false;
				owner.layout();
				routeChoice.enabled = false;
				nearbyChoice.enabled = false;
				if (!Lightpilot.hasSoftKeys)
				{
					okButton.enabled = false;
				}
				setFocus(0);
				refresh(false);
			}
			break;
			
		case 801:
			int newFilter = Settings.poiFilter;
			if (nearbyChoice.size() == 0)
			{
				newFilter = -1;
			}
			else if (nearbyChoice.getText().equals(allRoutesLabel))
			{
				newFilter = 0;
			}
			else
			{
				Poi poi = (Poi)nearbyChoice.getSelected();
				newFilter = poi.id;
			}
			Settings.poiFilter = newFilter;
			Lightpilot.saveSettings();
			break;
			
		case 1:
			// The nearby filter does not apply to the trip route type.
			boolean enableNearby = !routeChoice.getSelected().equals(Route.nameFor(-1));
			if (nearbyChoice.enabled != enableNearby)
			{
				nearbyChoice.enabled = enableNearby;
				refresh(false);
			}
			break;
		}
	}
}
