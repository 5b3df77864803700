/*
 * Lets the user choose a route type and a nearby-POI filter for a destination, then requests the
 * route. open() hands the destination to the shared instance of view 4 before navigating there.
 * setDestination restores the saved route type and resets the waiting state, and onShow rebuilds
 * the POI list each time. Command 2 saves the route type, handles the special -1 option and an
 * already-reached destination, and shows a one-time warning for type 2. It then either requests
 * the route at once or hides the controls and waits for GPS. While waiting, paint watches the
 * position and schedules run() through callSerially; refreshPending stops it from being scheduled
 * more than once.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.Settings;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.SelectableListWidget;

public class RouteSelectScreen extends Page implements Runnable
{
	private RouteItem destination = null;
	
	private SelectBox routeChoice   = null;
	private SelectBox nearbyChoice  = null;
	private String      headerText    = null;
	/**
	 * Header bar height: 26 plus the larger of 22 px and one title line plus 4.
	 */
	private int         listTop       = 26 + Math.max(22, ListScreen.titleStyle.lineHeight + 4);
	/**
	 * Centres the title between y 26 and listTop. Example: a 16 px title gives listTop 48 and
	 * headerY (48+27-16)/2 = 29.
	 */
	private int         headerY       = (listTop + 26 + 1 - ListScreen.titleStyle.lineHeight) / 2;
	private boolean     refreshPending = false;
	
	private String allRoutesLabel = "<Alle>";
	
	private Button okButton;
	
	public static void open(RouteItem destination)
	{
		// The screen is one shared view instance, so the destination must be set before navigateTo
		// shows it.
		RouteSelectScreen screen = (RouteSelectScreen)Lightpilot.getView(4);
		screen.setDestination(destination);
		Lightpilot.navigateTo(4, false);
	}
	
	public RouteSelectScreen(MainCanvas m)
	{
		super(m, 4, 4);
		
		headerText = "Route";
		
		menuItems = new ActionCommand[2];
		menuItems[0] = ActionCommand.create("Selecteren", (short) 22, 1);
		menuItems[1] = ActionCommand.create("OK",         (short) 2,  2);
		
		routeChoice = new SelectBox(this, "Routetype", true);
		Vector items = new Vector();
		items.addElement(Route.getOptionName(0));
		items.addElement(Route.getOptionName(1));
		items.addElement(Route.getOptionName(2));
		items.addElement(Route.getOptionName(3));
		items.addElement(Route.getOptionName(4));
		items.addElement(Route.getOptionName(5));
		// Option 6 is left out of the list. Command 2 maps the chosen text back to a type by
		// matching these names.
		items.addElement(Route.getOptionName(7));
		items.addElement(Route.getOptionName(-1));
		// Changing this box sends command 1, which shows or hides the nearby box.
		routeChoice.setItems(items, 0, (short) 1);
		addItem(routeChoice);
		
		nearbyChoice = new SelectBox(this, "Bestemming In de buurt", true);
		addItem(nearbyChoice);
		
		setFocus(0);
		
		// Add an on-screen OK button when there are no soft keys
		if (!Lightpilot.touchMode)
		{
			okButton = new Button(this, "OK", (short) 2);
			addItem(okButton);
		}
	}
	
	public void onShow()
	{
		Vector poiVector = PoiCategory.getDefaultCategories();
		int poiCount = poiVector.size();
		// Index 0 is "<Geen>" (category -1) and index 1 is the "all" label (category 0); real
		// categories follow from index 2. Command 801 relies on this order.
		Vector items = new Vector(poiCount + 2);
		items.addElement("<Geen>");
		items.addElement(allRoutesLabel);
		int selectedId = 1;
		if (Settings.routePoiCategory == -1)
		{
			selectedId = 0;
		}
		for (int i = 0; i < poiCount; i++)
		{
			PoiCategory poi = (PoiCategory)poiVector.elementAt(i);
			// Category 1000 is left out while speedCameraWarning is on.
			if (poi.code == 1000 && Settings.speedCameraWarning)
			{
				continue;
			}
			items.addElement(poi);
			if (poi.code == Settings.routePoiCategory)
			{
				// Records the list index of the category matching the saved setting; if none
				// matches, selection stays on index 1 or on 0 for the -1 setting.
				selectedId = items.size() - 1;
			}
		}
		// Command 801 is sent when the selection changes.
		nearbyChoice.setItemsSearchable(items, selectedId, (short) 801, true);
		if (selectedId == 1 && Settings.routePoiCategory != 0)
		{
			// No matching POI category: fall back to the "all" entry.
			Settings.routePoiCategory = 0;
		}
		
		focusItem(okButton);
	}
	
	public void layout()
	{
		// Route type choice group
		int y = listTop + ListScreen.scrollMetrics.lineHeight;
		routeChoice.setBounds(6, y, width - 12, ListScreen.spacing);
		
		// POI filter group (below route type)
		y += 2 + ListScreen.spacing + ListScreen.scrollMetrics.lineHeight;
		nearbyChoice.setBounds(6, y, width - 12, ListScreen.spacing);
		
		// OK button (below POI filter)
		y += ListScreen.spacing + 3;
		if (!Lightpilot.touchMode)
		{
			final int buttonHeight = ListScreen.spacing;
			final int buttonWidth = width / 3; 
			// The OK button sits 30 px above the bottom edge, but never higher than 3 px below the
			// nearby box.
			y = Math.max(height - buttonHeight - 30, y + 3);
			okButton.setBounds((width - buttonWidth)/2, y, buttonWidth, buttonHeight);
		}
	}
	
	private void setDestination(RouteItem destination)
	{
		this.destination = destination;
		
		// Format the screen title
		headerText = ListScreen.titleStyle.truncateToWidth(destination.getName(),
				width - 6 - 20);
		
		// Restore the route type selection from settings
		SelectableListWidget list = routeChoice.list;
		String defaultName = Route.getOptionName(Settings.routeType);
		// The saved type is matched by option name; if no name matches, the box keeps whatever it
		// last had selected.
		for (int i=0; i < list.getCount(); i++)
		{
			if (list.getItem(i).equals(defaultName))
			{
				routeChoice.selectItem(i);
				break;
			}
		}
		
		// Undoes the waiting state that command 2 sets when there is no GPS position, so reopening
		// the screen shows the controls again.
		refreshPending = false;
		routeChoice.visible = true;
		nearbyChoice.visible = (Settings.routeType != -1);
		menuItems[0].enabled = true;
		menuItems[1].enabled = true;
		if (!Lightpilot.touchMode)
		{
			okButton.visible = true;
		}
	}
	
	public void paint(Graphics g)
	{
		drawHeaderBar(g, listTop - 1);
		
		// Draw the destination icon
		destination.paint(g, 3, 29, 0);
		
		// Draw the title
		g.setColor(Skin.palette[3]);
		ListScreen.titleStyle.drawText(g, headerText, 22, headerY);
		
		// Check the status of the GPS
		CompassBar fix = Lightpilot.locator.position;
		// menuItems[1].enabled doubles as the state flag: false means command 2 is waiting for a
		// GPS position.
		if (menuItems[1].enabled)
		{
			if (fix.state == 2)
			{
				// Places the message just below both select boxes, two rows of label plus box
				// height down.
				int y = listTop + (ListScreen.spacing + ListScreen.scrollMetrics.lineHeight) * 2 + 6 - 1;
				TextBlock block = new TextBlock("Geen GPS aangesloten", ListScreen.titleStyle, width - 6);
				block.centered = true;
				block.paintItems(g, 3, y);
			}
		}
		else
		{
			String message;
			if (fix.isReady())
			{
				message = "GPS-positie met lage nauwkeurigheid. Wacht op betere positie...";
			}
			else
			{
				message = "Geen GPS-positie beschikbaar. Wacht op geldige positie...";
			}
			TextBlock block = new TextBlock(message, ListScreen.titleStyle, width - 6);
			block.centered = true;
			block.paintItems(g, 3, listTop + 1);
			
			// Only the first paint after the position becomes usable schedules the request;
			// refreshPending blocks repeats until setDestination clears it.
			if (fix.isVisible() && fix.state != 2 && !refreshPending)
			{
				// Now that the GPS has a position, start the routing.
				refreshPending = true;
				Lightpilot.instance.display.callSerially(this);
			}
		}
		super.paint(g);
	}
	
	public void run()
	{
		// Uses the route type already saved by command 2.
		Lightpilot.navigation.requestRoute(destination, Settings.routeType, false);
	}
	
	public void onCode(short command)
	{
		switch (command)
		{
		case 22:
			// The "Selecteren" menu command is forwarded as key 8 to the screen.
			dispatchKey(8, false);
			break;
			
		case 0:
			// An open popup list is closed first, so the back action takes two presses when a list
			// is showing.
			if (overlay != null)
			{
				// Cancel active popup menu
				overlay = null;
				updateDisplay(false);
			}
			else
			{
				// Go back to the previous screen.
				Lightpilot.popHistory();
			}
			break;
			
		case 2:
			// OK is ignored while either select box's list is open as the overlay.
			if (overlay == routeChoice.list || overlay == nearbyChoice.list)
			{
				return;
			}

			String routeName = (String)routeChoice.getValue();
			int routeType = Settings.routeType;
			// Converts the selected name back to a type by scanning -1 to 9. If no name matches,
			// the saved type is kept.
			for (int type = -1; type < 10; type++)
			{
				if (Route.getOptionName(type).equals(routeName))
				{
					routeType = type;
					break;
				}
			}
			boolean changed = false;
			if (Settings.routeType != routeType)
			{
				Settings.routeType = routeType;
				changed = true;
			}
			if (changed)
			{
				Lightpilot.saveSettings();
			}
			
			if (routeType == -1)
			{
				// The -1 option shows position information for the target instead of routing.
				PositionInfoScreen.showTarget(destination);
				break;
			}
			
			// Check if already there.
			CompassBar fix = Lightpilot.locator.position;
			// No route is requested when the current position is already within 50 units of the
			// destination.
			if (fix.distanceTo(destination.location) < 50)
			{
				Lightpilot.showMessage("Informatie", "U hebt uw bestemming al bereikt.", null);
				return;
			}
			
			if (routeType == 2 && !Settings.shortestRouteWarned)
			{
				Settings.shortestRouteWarned = true;
				Lightpilot.saveSettings();
				final String message = "N.B. Het routetype \"kortst\" geeft de kortst mogelijke route om uw bestemming te bereiken.\n\n" +
						"Er wordt geen rekening gehouden met verkeersomstandigheden of snelheidsbeperkingen.";
				// The dialog's OK sends command 2 back here. Because shortestRouteWarned is
				// already set, the second pass continues to routing. Cancel sends 7, which this
				// switch does not handle.
				Lightpilot.showDialog(new ConfirmDialog("Informatie", message, "OK", "Annuleren", this, (short) 2, (short) 7, (short) 7, null));
				return;
			}

			if (fix.isVisible())
			{
				refreshPending = true;
				// Called directly on this thread; refreshPending stops paint from scheduling a
				// second request.
				run();
			}
			else
			{
				// Disable some UI elements while waiting for a GPS position.
				menuItems[0].enabled = false;
				menuItems[1].enabled = false;
				midlet.refreshCommands();
				routeChoice.visible = false;
				nearbyChoice.visible = false;
				if (!Lightpilot.touchMode)
				{
					okButton.visible = false;
				}
				setFocus(0);
				updateDisplay(false);
			}
			break;
			
		case 801:
			int newFilter = Settings.routePoiCategory;
			// The list order from onShow decides the mapping: index 0 gives -1, the "all" label
			// gives 0, and any other entry gives its category code.
			if (nearbyChoice.getSelectedIndex() == 0)
			{
				newFilter = -1;
			}
			else if (nearbyChoice.getText().equals(allRoutesLabel))
			{
				newFilter = 0;
			}
			else
			{
				PoiCategory poi = (PoiCategory)nearbyChoice.getValue();
				newFilter = poi.code;
			}
			Settings.routePoiCategory = newFilter;
			Lightpilot.saveSettings();
			break;
			
		case 1:
			// The nearby filter does not apply to the trip route type.
			boolean enableNearby = !routeChoice.getValue().equals(Route.getOptionName(-1));
			if (nearbyChoice.visible != enableNearby)
			{
				nearbyChoice.visible = enableNearby;
				updateDisplay(false);
			}
			break;
		}
	}
}
