/*
 * Shows the details of one or more destinations or list entries, with a menu of actions for the
 * item currently shown. showDestination and showDestinations reuse the screen registered under id
 * 11: they store the items, fill the "n / total" selector and push the screen. showItem builds the
 * info text for the selected item and sets which menu commands are enabled. It also starts at most
 * one asynchronous data request, guarded by dataPending. Replies arrive through onResult,
 * updateEntry and onTextEntered, which change the current item and call showItem again; paint
 * draws the title from the detailText and detailY values that showItem computes.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Constants;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Resources;
import se.pridatra.lp.com.DataRequest;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.ListEntry;
import se.pridatra.lp.util.Label;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.Position;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.AddressFormat;
import se.pridatra.lp.util.Waypoint;
import se.pridatra.lp.widget.InfoPanel;
import se.pridatra.lp.widget.ItemList;
import se.pridatra.lp.widget.ScreenListener;

/** 
 * Screen that displays one or more destinations.
 */
public class DestinationScreen extends BaseScreen implements ScreenListener {

	/**
	 * Holds Destination or ListEntry objects; each branch that reads it checks or casts the
	 * element type. It is set by showDestinations, and onTextEntered may replace one element.
	 */
	private Vector items;
	/**
	 * Position in items of the entry now shown. Only showItem sets it; commands and replies act on
	 * this entry.
	 */
	private int index;

	/**
	 * Page selector with labels like "2 / 3". It is visible only when there is more than one item.
	 */
	private ItemList itemList;
	
	/**
	 * Title block and its vertical position. showItem computes both and paint draws them.
	 */
	private TextBlock detailText;
	private int detailY;

	/**
	 * Built once in the constructor. showItem installs this array as the menu and enables each
	 * slot by position, so the array order must match the enable rules there.
	 */
	private MenuCommand actions[] = new MenuCommand[10];
	
	/**
	 * When true, the next showItem may start one details request, and starting it sets the flag to
	 * false. This stops repaints and reselection from sending the same request again.
	 * showDestinations and the default branch of onResult set it back to true.
	 */
	private boolean dataPending;
	
	private se.pridatra.lp.util.Label phoneRow;
	private Label infoRow;

	private InfoPanel infoPanel;

	/** 
	 * Screen constructor.
	 * 
	 * @param canvas main graphics canvas
	 */
	public DestinationScreen(MainCanvas canvas) {
		super(canvas, 7, 11);

		// The short argument is the message id that onCommand switches on, e.g. 2 starts
		// navigation and 3 shows the map.
		actions[0] = MenuCommand.create("Navigera",  (short) 2, 1); 
		actions[1] = MenuCommand.create("Visa karta", (short) 3, 2); 

		actions[2] = MenuCommand.create("S\u00f6k POI", (short) 20, 3); 
		actions[3] = MenuCommand.create("H\u00e4mta adress", (short) 29, 4); 
		actions[4] = MenuCommand.create("Ring",    (short) 24, 4); 
		actions[5] = MenuCommand.create("\u00d6ppna webadress", (short) 25, 4); 
		
		actions[6] = MenuCommand.create("S\u00e4tt som start", (short) 23, 4);
		actions[7] = MenuCommand.create("Spara",        (short) 8, 4);
		
		actions[8] = MenuCommand.create("Alt. koordinater",    (short) 55, 4); 
		actions[9] = MenuCommand.create("Skicka som SMS",    (short) 44, 4); 

		// Info panel for destination description
		infoPanel = new InfoPanel(this);
		addWidget(infoPanel);
		
		// List with more than one destination
		itemList = new ItemList(this);
		addWidget(itemList);
	}

	/* (non-Javadoc)
	 * @see se.pridatra.lp.gui.BaseScreen#layout()
	 */
	public void layout() {
		infoPanel.width  = width;
		// Places the selector along the bottom with a 3-pixel margin. When there are several
		// items, showItem shortens infoPanel by this bar plus the margins.
		itemList.setBounds(3, height - 3 - Style.barHeight, width - 6, Style.barHeight);
	}
	
	/** 
	 * Displays a single destination.
	 * 
	 * @param dest the destination to show
	 * @param fromMap flag passed on when the screen is pushed
	 */
	public static void showDestination(Destination dest, boolean fromMap) {
		// Wraps the single destination so showDestinations can be reused, then records history.
		Vector v = new Vector();
		v.addElement(dest);		
		showDestinations(v, fromMap);
	
		Address addr = dest.address;
		
		// History is kept only for destinations with an address. A non-empty city is saved as a
		// search key and persisted. A destination with a position that is not already a favorite
		// goes into the recent list, and a Poi is first copied into a plain Destination.
		if (addr != null) {
			// Save search key to history
			if (addr.getCity() != null && addr.getCity().length() > 0) {
				Constants.addSearchKey(addr.getCity());
				Lightpilot.saveSettings();
			}
		
			if (dest.position != null && !dest.isFavorite()) {
				// Add to history
				((FavoritesScreen)Lightpilot.getScreen(3)).addRecent(dest instanceof Poi ? new Destination(dest) : dest);
			}
		}
	}

	/** 
	 * Displays a list of one ore more destinations.
	 * 
	 * @param allDestinations vector containing one or more destinations
	 * @param fromMap flag passed on when the screen is pushed
	 */
	public static void showDestinations(Vector allDestinations, boolean fromMap) {
		// Fills the one shared screen instance rather than creating a new one.
		DestinationScreen screen = (DestinationScreen)Lightpilot.getScreen(11);
		
		// Save destination
		screen.items = allDestinations;
		// Lets the first showItem on the new items fetch missing details.
		screen.dataPending = true;
		screen.itemList.visible = allDestinations.size() > 1;
		
		Vector v = new Vector();
		
		// For three items this gives "1 / 3", "2 / 3" and "3 / 3".
		for (int i = 0; i < allDestinations.size(); i++)
			v.addElement("" + (i + 1) + " / " + allDestinations.size());

		screen.itemList.setItems(v);
		screen.itemList.setSelected(0);

		Lightpilot.pushScreen(11, fromMap);
		
}
 
	/* (non-Javadoc)
	 * @see se.pridatra.lp.widget.ScreenListener#onCommand(short)
	 */
	public void onCommand(short message) {
		// Message 0 closes the screen. Message 39 shows the entry picked in the selector, passing
		// true only when this screen is the current one.
		if (message == 0) {
			Lightpilot.popScreen();
			return;

		} else if (message == 39) {
			showItem(itemList.getSelected(), Lightpilot.getCurrentScreenId() == 11);
			return;
		}

		// The remaining messages act on the current item. Most of them apply only to a
		// Destination, and for a ListEntry only 22 is handled.
		Object locationItem = items.elementAt(index);
		
		if (locationItem instanceof Destination) {
			Destination dest = (Destination)locationItem;
		
			switch (message) {
			case 2:
				Navigator.navigateTo(dest);
				break;
			case 8:
				// Opens text input prefilled with the name under message 8. The entered text comes
				// back to the else branch of onTextEntered, which renames the destination and
				// stores it as a favorite.
				Lightpilot.showWidget(this, (short) 8, "Spara destination", 1572864, 80, "Ok", dest.getName());
				break;						
			case 23:
				{
					// The menu enables this command only when the destination has a position. The
					// GPS start is moved there with altitude 0, and showItem then recomputes the
					// menu state.
					Position pos = dest.position;
					Lightpilot.gps.setPosition(new Waypoint(pos.latitude, pos.longitude, 0));
					showItem(index, true);
					
					Lightpilot.showInfo("S\u00e4tt som start", "Startpositionen har flyttats.", null).setTimeout(5000L);
				}
				break;
			case 25:
				String urlString = dest.url; 

				if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) 
					urlString = "http://" + urlString;

				StringUtil.openUrl(urlString);
				break;
			case 24:
				try {
					String phoneNo = dest.phone;
					
					// Remove any garbage in the phone number
					int len = phoneNo.length();
					StringBuffer sb = new StringBuffer(len);
					
					for (int i = 0; i < len; i++) {
						char c = phoneNo.charAt(i);
						
						if (Character.isDigit(c) || (sb.length() == 0 && c == '+'))
							sb.append(c);
					}
					
					((MIDlet)Lightpilot.instance).platformRequest("tel:" + sb.toString());
				} catch (Throwable t) { 
					Lightpilot.logError("Call", t);
				}
				break;
			case 20:
				PoiSearch.searchNear(0, dest);
				break;
			case 29:
				// This screen is passed as the listener, so the reply comes back through onResult.
				Lightpilot.showDevicePrompt("H\u00e4mtar adress", DataRequest.requestAddress(dest.position, this));
				break;
			case 44:
				// Asks for a phone number under message 44; onTextEntered then sends the
				// destination by SMS.
				Lightpilot.showWidget(this, (short) 44, "Telefonnummer", 3, 80, "Skicka", "");
				break;
			case 55:
				Lightpilot.showDevicePrompt("H\u00e4mtar data", DataRequest.requestAltCoordinates(dest.position, this));
				break;
			case 3:
				((RouteScreen)Lightpilot.getScreen(4)).showOnMap(dest, true);
				break;
			// Behaves like key 8 in handleKey, which opens the route start panel.
			case 22:
				handleKey(8, false);
				break;
			}
		} else if (message == 22) {
			handleKey(8, false);
		}
	}

	/* (non-Javadoc)
	 * @see se.pridatra.lp.widget.ScreenListener#onResult(int, java.lang.Object)
	 */
	public void onResult(int id, Object result) {
		// Dispatches on the request id. Id 4 shows a text reply, 3 attaches an address, and 24
		// reports an outcome and may store data. Id 25 replaces the screen with a new list of
		// destinations. Any other id redraws the current item and allows a new details request.
		if (id == 4) {
			Lightpilot.showInfo("Alt. koordinater", (String)result, null);
			
		} else if (id == 3) {
			Address address = (Address)result;
			// Assumes the current item is a Destination; the cast fails for a ListEntry.
			Destination dest =  (Destination)items.elementAt(index);
			
			dest.address = address;
			
			// A favorite is shown elsewhere too, so that list is refreshed to pick up the new
			// address.
			if (dest.isFavorite())
				((FavoritesScreen)Lightpilot.getScreen(3)).refresh();
			
			// Update displayed destination 
			showItem(index, true);
			Lightpilot.clearPanel();
			
		} else if (id == 24) {
			// Expects an array holding an error text or null at 0, two strings at 1 and 2, and an
			// Integer at 3. The store step runs only when element 2 is non-null.
			Object obj[] = (Object[])result;
			String errorMsg = (String)obj[0];
		
			if (errorMsg != null)
				Lightpilot.showInfo("Information", errorMsg, null);
			else
				Lightpilot.clearPanel();
			
			if (obj[2] != null)
				StringUtil.store((String)obj[2], (String)obj[1], ((Integer)obj[3]).intValue());
					
		} else if (id == 25) {
			// An empty reply just clears the panel and keeps the current items.
			if (((Vector)result).size() > 0)
				showDestinations((Vector)result, false);
			else
				Lightpilot.clearPanel();
		} else { 
			// Update displayed destination 
			showItem(index, true);
			dataPending = true; // allow another request
			Lightpilot.clearPanel();
		
			setDirty(false);
		}
	}

	/** 
	 * Sets the details of the list entry with the given id.
	 * 
	 * @param destId the entry identifier 
	 * @param key the details text to set
	 * @param displayString the address text to set
	 * @param update if true, the current item is shown again
	 */
	public void updateEntry(int destId, String key, String displayString, boolean update) {
		
		// Updates only the first ListEntry whose id matches. An unknown id changes nothing, but
		// with update set the item is still redrawn.
		for (int i = 0; i < items.size(); i++) {
			Object obj = items.elementAt(i);
			
			if (obj instanceof ListEntry) {
				ListEntry entry = (ListEntry)obj;
				
				if (entry.id == destId) {
					entry.details = key;
					entry.addressText = displayString;
					break;
				}
			}
		}
		
		if (update) {
			showItem(index, true);
			Lightpilot.clearPanel();
		}
	}

	/* (non-Javadoc)
	 * @see se.pridatra.lp.gui.BaseScreen#paint(javax.microedition.lcdui.Graphics)
	 */
	public void paint(Graphics g) {
		// The header ends just above the info panel. The icon is drawn at (3, 18), leaving the
		// title text to start at x = 22.
		paintHeader(g, infoPanel.y - 1);

		Object locationItem = items.elementAt(index);
		
		// Draw symbol
		if (locationItem instanceof Destination)
			((Destination)locationItem).paintIcon(g, 3, 18, 0);
		else
			g.drawImage(((ListEntry)locationItem).getIcon(), 3, 18, 0);

		g.setColor(Resources.colors[3]);
		detailText.paint(g, 22, detailY);
		
		super.paint(g);
	}
	
	/**
	 * Rebuilds everything shown for items[id] and makes it current. For a Destination it also sets
	 * the menu, expires the image, shows any received message once and may request details. It
	 * then lays out the title and the info panel.
	 */
	private void showItem(int id, boolean fromMap) {
		Object locationItem = items.elementAt(id);
		String title = null;
		
		TextBlock info = null;
		
		index = id;
		
		if (locationItem instanceof Destination) {		// Destination info
			Destination dest = (Destination)locationItem;
							
			Poi poi = (dest instanceof Poi) ? (Poi)dest : null;
			Address address = dest.address;
			Position pos = dest.position;
			
			// Update menu entries
			int prevScreen = fromMap ? Lightpilot.getTopScreenId() : Lightpilot.getCurrentScreenId();
			
			commands = actions;
			commands[0].enabled = pos != null;
			commands[1].enabled = prevScreen != 4 && pos != null;
			
			commands[2].enabled = pos != null; 
			commands[3].enabled = address == null && pos != null; 
			commands[4].enabled = dest.phone != null; 
			commands[5].enabled = dest.url != null; 
			commands[6].enabled = Lightpilot.gps.location.status == 2 && pos != null && !Lightpilot.positionTracker.isActive();
			commands[7].enabled = pos != null && !dest.isFavorite(); 

			commands[8].enabled = pos != null; 
			commands[9].enabled = pos != null; 
			
			// The menu bar is refreshed only while this screen is displayed.
			if (Lightpilot.getCurrentScreenId() == 11)
				this.menuBar.refresh();
		
			// Expire image if needed
			if (dest.image != null && dest.imageExpiry > 0) {
				long now = System.currentTimeMillis() / 1000;
				
				if (now > dest.imageExpiry)
					dest.image = null;
			}
			
			// Message received in destination?
			if (dest.sender != null || dest.message != null) {
				StringBuffer buf = new StringBuffer();

				if (dest.sender != null) {
					buf.append(StringUtil.format("Destination mottagen fr\u00e5n %1", dest.sender));
					
					if (dest.message != null)
						buf.append(":\n\n");
					
					dest.sender = null;
				}
				
				if (dest.message != null) {
					buf.append(dest.message);
					dest.message = null;
				}
				
				((FavoritesScreen)Lightpilot.getScreen(3)).addRecent(dest);
				Lightpilot.showInfo("Information", buf.toString(), null);
			}

			// Get image and additional info
			if ((dest.imageId != 0 && dest.image == null) || 
					(poi != null && !poi.detailsLoaded) || 
					(dest instanceof Place && !dest.detailsLoaded))
			if (dataPending) { 
				dataPending = false;
				
				Lightpilot.showDevicePrompt("H\u00e4mtar data",
						DataRequest.requestDetails(dest, dest instanceof Place ? width / 4 : width - 9, this));
			}

			// Get title
			title = dest.getName();

			// The text width leaves room for the 19-pixel icon column and the 6-pixel margins.
			info = new TextBlock(Style.boldFont, width - 6 - 19);
		
			if (poi != null) {
				// Show POI category
				PoiCategory category = poi.getCategory();
				
				if (category != null) 
					info.addStyledText("(" + category.getName() + ")", Style.titleFont);
			}
	
			// show image
			if (dest instanceof Place && dest.image != null) {
				info.addImage(dest.image);
				info.addSpacing(dest.image.getHeight() + 3);
			
				info.addSpacing(6);
			}
			
			// Show address, if any
			if (address != null) {
				info.addImage(Resources.getImage("iconAddress"));
					
				AddressFormat format = AddressFormat.forCountry(address.getCountryCode());
					
				String addr1 = address.getStreet();
					
				if (addr1.length() > 0)
					info.addText(addr1);
					
				// Optional primary region
				if (!address.getRegion().equals("") && !address.getRegion().equals(address.getCity()) && 
						!address.getRegion().equals("-")) {
					info.addStyledText("(" + address.getRegion() + ")", Style.titleFont);
				}
					
				String addr3 = address.getCity();
				String addr2;
				
				// The city comes before or after the postal code depending on the country format.
				// trim drops the separator when one part is empty, so an empty postal code leaves
				// just the city.
				if (format != null && format.cityFirst)  					
					addr2 = (addr3 + " " + address.getPostalCode()).trim();
				else
					addr2 = (address.getPostalCode() + " " + addr3).trim();
					
				if (addr2.length() > 0)
					info.addText(addr2);

				// Optional secondary locality
				if (format == null || !format.hideLocality) {
					// The locality is skipped when it repeats the city.
					String locality = address.getLocality();
						
					if (locality.length() > 0 && !locality.equals(addr3))
						info.addStyledText(locality, Style.titleFont);
				}
					
				if (format != null)
					info.addCompactText(format.countryName);
					
			} else if (pos != null) {
				info.addImage(Resources.getImage("iconCompass"));
				
				info.addCompactText(pos.formatLatitude());
				info.addCompactText(pos.formatLongitude());
			}
			
			String distance = null;

			// Distance from current position 
			if (dest.position != null)
				distance = StringUtil.formatDistance(Lightpilot.gps.location.distanceTo(dest.position), false);
				
			if (distance != null) {
					info.addSpacing(6);
					info.addImage(Resources.getImage("iconDistance"));
					info.addText(distance);
					info.addStyledText("(F\u00e5gelv\u00e4gen)", Style.titleFont);
			}
			
			// Telephone number
			if (dest.phone != null) {
				info.addSpacing(6);
				info.addImage(Resources.getImage("iconPhone"));
				info.addText(dest.phone);
			} else
				phoneRow = null;
			
			// Homepage
			if (dest.url != null) {
				info.addSpacing(6);
				info.addImage(Resources.getImage("iconInfo"));
					
				info.addText(dest.url);
			}  else
				infoRow = null;
			
			// Show thumbnail, if any
			if (!(dest instanceof Place) && dest.image != null) {
				info.addSpacing(6);
				info.addImage(dest.image);
				info.addSpacing(dest.image.getHeight() + 3);
			}
			
			if (dest.description != null) {
				info.addSpacing(6);
				info.addImage(Resources.getImage("iconInfo"));
				
				info.addStyledText(dest.description, Style.titleFont);
			}
			
			
			// No position available
			if (pos == null) {
				info.addSpacing(6);
				info.addImage(Resources.getImage("iconCompass"));
				
				info.addStyledText("Ingen positionsinformation.", Style.titleFont);
			}
		} else {
			ListEntry entry = (ListEntry)locationItem;
			title = entry.getTitle();
						
			// Update menu
			commands = null;
			this.menuBar.refresh();

			info = new TextBlock(Style.titleFont, width - 6 - 19);

			// Show the details, if they are available
			if (entry.details != null) {	// Details are loaded? 
				info.addImage(Resources.getImage("iconAddress"));
				info.addText(entry.addressText);
				
				info.addSpacing(6);
				info.addImage(Resources.getImage("iconInfo"));
				info.addText(entry.details);

				String placeDetails = entry.getExtraDetails();
				
				// Show additional details, if any
				if (placeDetails != null) {
					info.addSpacing(3);
					info.addText(placeDetails);
				}
			} else if (dataPending) { 
				dataPending = false;
    			Lightpilot.showDevicePrompt("H\u00e4mtar data", DataRequest.requestEntryDetails(items, this));
			}
		}

		infoPanel.setText(info);
		
		// Example with a title 10 high: infoPanel.y = 15 + max(22, 14) = 37 and detailY = (37 + 15
		// - 10) / 2 = 21. With a title 30 high: y = 15 + 34 = 49 and detailY = 17.
		detailText = new TextBlock(title, Style.boldFont, width - 6 - 20);
	
		int detailHeight = detailText.getHeight();
		infoPanel.y = 15 + Math.max(22, detailHeight + 4);
		detailY = (infoPanel.y + 15 - detailHeight) / 2;

		if (infoRow != null)
			infoRow.setPosition(3, infoPanel.y);

		if (phoneRow != null)
			phoneRow.setPosition(3, infoPanel.y);
		
		// With several items, space for the bottom selector plus 4 pixels is kept free.
		infoPanel.height = height - infoPanel.y - (items.size() > 1 ? Style.barHeight + 3 + 1 : 0);
	}

	/* (non-Javadoc)
	 * @see se.pridatra.lp.gui.BaseScreen#handleKey(int, boolean)
	 */
	public boolean handleKey(int keyCode, boolean longPress) {
		// Key 8 opens the route start panel for a destination with a position and reports the key
		// as handled. Other keys go to the base screen first; if the selection changed, the newly
		// selected item is shown.
		switch (keyCode) {
		case 8:
			Object obj = items.elementAt(index);
			
			if (obj instanceof Destination) {
				Destination dest = (Destination)obj;
				int prevScreen = Lightpilot.getTopScreenId();

				if (dest.position != null) {
					Lightpilot.setPanel(new RouteStart(dest.getName(),
							prevScreen != 4));
				}
			}

			return true;
		default:
			super.handleKey(keyCode, longPress);
			
			// A new destination has been selected from the list?
			if (itemList.getSelected() != index) {
				showItem(itemList.getSelected(), true);
				setDirty(false);
			}
		}
		
		return false;
	}
	
	/* (non-Javadoc)
	 * @see se.pridatra.lp.widget.ScreenListener#onTextEntered(short, java.lang.String)
	 */
	public void onTextEntered(short message, String text) {
		// Assumes the current item is a Destination.
		FavoritesScreen histScreen = (FavoritesScreen)Lightpilot.getScreen(3);
		Destination dest = (Destination)items.elementAt(index);
		
		// Message 44 sends the destination by SMS to the entered number. Any other message is the
		// save reply: it renames the destination, copies a Poi into a plain Destination in items,
		// adds it to favorites, redraws, and updates the map if the route screen is on top.
		if (message == 44) {
			Lightpilot.showDevicePrompt("H\u00e4mtar data",
					DataRequest.sendSms(this, dest, text));
		} else {
			Lightpilot.showInfo("Information", "Destinationen har blivit sparad i favoritlistan.", null).setTimeout(5000L);
			
			dest.setName(text); // Rename destination
		
			if (dest instanceof Poi) { 
				// Make copy
				dest = new Destination(dest);
				items.setElementAt(dest, index);
			}
			
			// Notify favorites screen
			histScreen.addFavorite(dest);
	
			showItem(index, true);
			setDirty(false);
			
			if (Lightpilot.getTopScreenId() == 4)
				((RouteScreen)Lightpilot.getScreen(4)).showOnMap(dest, false);
		}
	}
}
