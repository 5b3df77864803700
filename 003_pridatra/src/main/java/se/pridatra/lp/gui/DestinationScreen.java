/*
 * Shows one or more destinations, either places or traffic messages, one at a time, with a title
 * row, a scrollable body of details and a spinner for stepping through several entries. The static
 * entry points store the list on the shared screen instance (id 11), reset the spinner and switch
 * to it. showItem then rebuilds the title, the body text and the enabled menu actions for the
 * selected entry, and may start one server request for missing details. Server replies come back
 * through onNotify or updateEntry, which refresh the view. The fetchPending flag allows at most
 * one such request per showing.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.CompassArrow;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MessageBuilder;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.StoredRecord;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.widget.DialogCallback;
import se.pridatra.lp.widget.Spinner;

public class DestinationScreen extends BaseScreen implements DialogCallback
{
	/**
	 * Holds Place and TrafficMessage objects; every other member casts its elements to one of
	 * these two types.
	 */
	private Vector destinations;

	/**
	 * Index of the entry currently shown. It is kept apart from the spinner's index so handleKey
	 * can tell when the spinner moved.
	 */
	private int selectedIndex;

	/**
	 * Pixels the body text is scrolled up. It stays between 0 and contentHeight - visibleHeight.
	 */
	private int scrollY;

	private Spinner destinationList;

	private MessageBuilder titleText;

	private int titleY;

	private MessageBuilder infoText;

	/**
	 * Height of the body text as measured during the last paint, so scroll decisions use the
	 * previous frame's value.
	 */
	private int contentHeight;

	private int visibleHeight;

	/**
	 * Top of the body area, derived in showItem from the height of the title text.
	 */
	private int infoTop;

	/**
	 * Only the first nine slots are filled. showItem enables each slot by its index, so the order
	 * here must match that code.
	 */
	private MenuCommand[] actionCommands = new MenuCommand[10];

	/**
	 * Set before a new list is shown and after a request completes. showItem clears it when it
	 * sends a details request, so the same showing is not fetched repeatedly.
	 */
	private boolean fetchPending;

	private TextBlock photoView;

	private TextBlock noteView;

	public DestinationScreen(MapCanvas display)
	{
		super(display, 6, 11);
		actionCommands[0] = MenuCommand.create("Navigera", (short) 2, 1);
		actionCommands[1] = MenuCommand.create("Visa karta", (short) 3, 2);
		actionCommands[2] = MenuCommand.create("S\u00f6k POI", (short) 20, 3);
		actionCommands[3] = MenuCommand.create("H\u00e4mta adress", (short) 29, 4);
		actionCommands[4] = MenuCommand.create("Ring", (short) 24, 4);
		actionCommands[5] = MenuCommand.create("\u00d6ppna webadress", (short) 25, 4);
		actionCommands[6] = MenuCommand.create("S\u00e4tt som start", (short) 23, 4);
		actionCommands[7] = MenuCommand.create("Spara", (short) 8, 4);
		actionCommands[8] = MenuCommand.create("Alt. koordinater", (short) 55, 4);

		// create other widgets
		destinationList = new Spinner(this);
		addWidget(destinationList);
	}

	@Override
	public void layout()
	{
		// Places the spinner in a strip one status bar high, 3 pixels above the bottom edge.
		// visibleHeight reserves that same strip plus one pixel.
		destinationList.setBounds(3, height - 3 - statusBarHeight, width - 6, statusBarHeight);
	}

	public static void showDestination(Place destination, boolean candidate)
	{
		// Wraps a single place in a one-element list, so the spinner is not selectable.
		Vector list = new Vector();
		list.addElement(destination);
		showDestinations(list, candidate);

		Address address = destination.details;
		if (address != null)
		{
			// remember the district of the address
			if (address.getDistrict() != null && address.getDistrict().length() > 0)
			{
				// Remembers a non-empty district in the settings and saves them right away.
				Settings.addRecent(address.getDistrict());
				Lightpilot.saveSettings();
			}

			// cache the destination in the favorites screen
			if (destination.position != null && !destination.isExpiring())
				((FavoritesScreen) Lightpilot.getScreen(3)).addToCache(
				    (destination instanceof Poi) ? new Place(destination) : destination);
		}
	}

	public static void showDestinations(Vector destinations_, boolean candidate)
	{
		// Screen 11 is this screen, so the list is stored on the one shared instance.
		DestinationScreen screen = (DestinationScreen) Lightpilot.getScreen(11);
		screen.destinations = destinations_;
		screen.fetchPending = true;
		// The spinner only responds when there is more than one entry. Its labels read "1 / 3", "2
		// / 3", "3 / 3" for three entries.
		screen.destinationList.selectable = (destinations_.size() > 1);
		Vector values = new Vector();
		for (int i = 0; i < destinations_.size(); i++)
			values.addElement("" + (i + 1) + " / " + destinations_.size());
		screen.destinationList.setItems(values);
		screen.destinationList.setSelectedIndex(0);
		// The candidate flag is passed on; showItem reads it to decide whether the previous screen
		// is the top of the history.
		Lightpilot.switchScreen(11, candidate);
	}

	public void handleCommand(short command)
	{
		// Back and command 39 are handled for any entry type. The remaining commands act only on
		// Place entries, and a TrafficMessage ignores them.
		if (command == 0)
		{
			Lightpilot.goBack();
			return;
		}
		else if (command == 39)
		{
			// Re-shows the spinner's entry. The history is used as the previous screen only when
			// this screen is already current.
			showItem(destinationList.getSelectedIndex(), (Lightpilot.getCurrentScreenId() == 11));
			return;
		}

		Object item = destinations.elementAt(selectedIndex);
		if (item instanceof Place)
		{
			Place place = (Place) item;
			switch (command)
			{
				case 8:
				{
					// Asks for a name for the favorite, prefilled with the place name. The reply
					// arrives in onDialogResult with id 8.
					Lightpilot.showPopup(this, (short) 8, "Spara destination", 0,
					        80, "Ok", place.getName());
					break;
				}
				case 23:
				{
					GeoPoint pos = place.position;
					// Moves the simulated start position to the place with a heading of 0, then
					// rebuilds the view so the enabled actions are refreshed.
					Lightpilot.gpsReceiver.setPosition(new CompassArrow(pos.latitude, pos.longitude, 0));
					showItem(selectedIndex, true);
					Lightpilot.showDialog("S\u00e4tt som start", "Startpositionen har flyttats.", null).scheduleAt(5000L);
					break;
				}
				case 2:
				{
					RouteScreen.openRoute(place);
					break;
				}
				case 22:
				{
					// Reuses the key path for key 8, which opens the navigation menu.
					handleKey(8, false); // open the navigation menu
					break;
				}
				case 3:
				{
					((MapView2) Lightpilot.getScreen(4)).select(place, true);
					break;
				}
				case 44:
				{
					Lightpilot.showPopup(this, (short) 44, "Telefonnummer", 3,
					        80, "Skicka", "");
					break;
				}
				case 20:
				{
					PoiSearchScreen.showSearch(0, place);
					break;
				}
				case 29:
				{
					Lightpilot.showDevicePrompt("H\u00e4mtar adress", ServerRequest.requestAddress(place.position, this));
					break;
				}
				case 24:
				{
					try
					{
						// The street field supplies the number to dial. Only digits are kept, plus
						// a '+' when it comes first: "+46 (8) 123" becomes "+468123", while a '+'
						// later on is dropped.
						String number = place.street;
						int length = number.length();
						StringBuffer filtered = new StringBuffer(length);
						for (int i = 0; i < length; i++)
						{
							char ch = number.charAt(i);
							if (Character.isDigit(ch) || (filtered.length() == 0 && ch == '+'))
								filtered.append(ch);
						}
						((MIDlet) Lightpilot.instance).platformRequest("tel:" + filtered.toString());
					}
					catch (Throwable e)
					{
						Lightpilot.logError("Call", e);
					}
					break;
				}
				case 55:
				{
					Lightpilot.showDevicePrompt("H\u00e4mtar data", ServerRequest.requestDetails(place.position, this));
					break;
				}
				case 25:
				{
					String url = place.city;
					if (!url.startsWith("http://") && !url.startsWith("https://"))
						url = "http://" + url;
					NavUtils.openUrl(url);
					break;
				}
			}
		}
	}

	public void onNotify(int action, Object data)
	{
		// Action 4 carries a text reply and action 3 carries an Address. Any other action is
		// treated as a finished details request.
		if (action == 4)
			Lightpilot.showDialog("Alt. koordinater", (String) data, null);
		else if (action == 3)
		{
			Address address = (Address) data;
			// The address is stored on the entry that is selected at the time of the reply.
			Place dest = (Place) destinations.elementAt(selectedIndex);
			dest.details = address;
			if (dest.isExpiring())
				((FavoritesScreen) Lightpilot.getScreen(3)).saveDestinations();
			showItem(selectedIndex, true);
			Lightpilot.clearOverlay();
		}
		else
		{
			// request complete, update view
			showItem(selectedIndex, true);
			// Reset after showItem so a later showItem may request again.
			fetchPending = true;
			Lightpilot.clearOverlay();
			updateView(false);
		}
	}

	public void updateEntry(int messageId, String primary, String secondary, boolean complete)
	{
		// Fills in only the first message whose id matches; entries of other types are skipped.
		for (int i = 0; i < destinations.size(); i++)
		{
			Object item = destinations.elementAt(i);
			if (item instanceof TrafficMessage)
			{
				TrafficMessage message = (TrafficMessage) item;
				if (message.messageId == messageId)
				{
					message.roadName = primary;
					message.message = secondary;
					break;
				}
			}
		}

		// only update view if last entry has been added
		if (complete)
		{
			// Refreshes only once the final part of the reply has arrived, avoiding a redraw per
			// entry.
			showItem(selectedIndex, true);
			Lightpilot.clearOverlay();
		}
	}

	public void paintWidgets(Graphics g)
	{
		// The background is drawn down to just above the body area.
		drawBackground(g, infoTop - 1);
		Object item = destinations.elementAt(selectedIndex);
		if (item instanceof Place)
			((Place) item).draw(g, 3, 16, 0);
		else
			g.drawImage(((TrafficMessage) item).getIcon(), 3, 16, 0);
		g.setColor(Skin.colors[3]);
		titleText.drawText(g, 22, titleY);
		g.setClip(0, infoTop, width, visibleHeight);
		// The body is drawn under a clip for the visible area and shifted up by scrollY. Its
		// returned height is kept for scrolling.
		contentHeight = infoText.drawText(g, 3, infoTop - scrollY + 1) + 1;
		g.setClip(0, 0, width, height); // restore the full clip
		// A scroll marker appears only when the text is taller than the area.
		if (contentHeight > visibleHeight)
		{
			g.setColor(Skin.colors[41]);
			NavUtils.drawTick(g, width, infoTop, scrollY, visibleHeight, contentHeight);
		}
		super.paintWidgets(g);
	}

	/**
	 * Rebuilds all per-entry state for entry index and resets scrolling. It does not repaint;
	 * callers call updateView when needed.
	 */
	private void showItem(int index, boolean candidate)
	{
		// reset the scroll position
		Object item = destinations.elementAt(index);
		String title;
		String label;
		selectedIndex = index;
		scrollY = 0;
		if (item instanceof Place)
		{
			Place place = (Place) item;
			Poi poi = place instanceof Poi ? (Poi) place : null;
			Address address = place.details;
			GeoPoint position = place.position;
			// When shown as a candidate, this screen is not current yet, so the screen it came
			// from is the top of the history.
			int previousScreenId = candidate ? Lightpilot.peekHistory() : Lightpilot.getCurrentScreenId();

			// set application commands
			actions = actionCommands;
			actions[0].enabled = (position != null);
			// Showing the map is offered only when the user did not come from the map screen (4).
			actions[1].enabled = ((previousScreenId != 4) && position != null);
			actions[2].enabled = position != null;
			actions[3].enabled = (address == null && position != null);
			actions[4].enabled = (place.street != null);
			actions[5].enabled = (place.city != null);
			// Setting the start is offered only when the GPS mode is 2 and the navigator is not
			// following a route.
			actions[6].enabled = (Lightpilot.gpsReceiver.gpsState.mode == 2 && position != null && Lightpilot.navigator
			    .isFollowing() == false);
			actions[7].enabled = (position != null && place.isExpiring() == false);
			actions[8].enabled = position != null;

			// The menu is refreshed only while this screen is visible.
			if (Lightpilot.getCurrentScreenId() == 11)
				display.updateCommands();

			if (place.icon != null && place.category > 0)
			{
				// With an icon present, category is read as an expiry time in seconds since the
				// epoch, and an expired icon is dropped.
				if ((System.currentTimeMillis() / 1000) > place.category)
				{
					// expiration timestamp has passed, so disregard the image
					place.icon = null;
				}
			}
			// Details are requested when a sourced place lacks its image, a POI is not visible, or
			// a stored record is not selected, and only while fetchPending is set.
			if (((place.sourceId != 0 && place.icon == null) || (poi != null && poi.visible == false) || ((place instanceof StoredRecord) && !place
			    .selected))
			    && fetchPending)
			{
				// no info available, so send request
				fetchPending = false;
				// Stored records ask for an image a quarter of the screen wide; other places ask
				// for the body width minus margins.
				Lightpilot.showDevicePrompt("H\u00e4mtar data", ServerRequest.requestDetails(place, (place instanceof StoredRecord ? width / 4
				    : width - 9), this));
			}

			title = place.getName();

			// update body and title text
			infoText = new MessageBuilder(bodyFont, width - 6 - 19); // not including space for location icon
			// Text is added in display order: category, record image, address or coordinates,
			// distance, street, city, icon, phone and a no-position note.
			if (poi != null)
			{
				PoiCategory category = poi.getCategory();
				if (category != null)
					infoText.addBold("(" + category.getName() + ")", boldFont);
			}
			// if it is a storedrecord, show its image first
			if ((place instanceof StoredRecord) && place.icon != null)
			{
				infoText.appendImage(place.icon);
				infoText.addSpace(place.icon.getHeight() + 3);
				infoText.addSpace(6);
			}
			if (address != null)
			{
				infoText.appendImage(Skin.getImage(2));
				// The country is looked up from the address's street field.
				Country country = Country.findByCode(address.getStreet());

				// if a name exists, add it first on its own line
				String name = address.getDisplayName();
				if (name.length() > 0)
					infoText.addLine(name);

				// The region is shown only when it is non-empty, differs from the district and is
				// not "-".
				if (!address.getRegion().equals("") && !address.getRegion().equals(address.getDistrict())
				    && !address.getRegion().equals("-"))
					infoText.addBold("(" + address.getRegion() + ")", boldFont);

				String district = address.getDistrict();
				// Countries with regions put the postal code after the district; the rest put it
				// first. Trimming removes the space when either part is empty.
				if (country != null && country.hasRegions)
				{
					// show postal code after district
					label = (district + " " + address.getPostalCode()).trim();
				}
				else
					label = (address.getPostalCode() + " " + district).trim();
				if (label.length() > 0)
					infoText.addLine(label);
				// The city is added when the country is unknown or has no cities, unless it
				// repeats the district.
				if (country == null || country.hasCities == false)
				{
					String city = address.getCity();
					if (city.length() > 0 && !city.equals(district))
						infoText.addBold(city, boldFont);
				}
				if (country != null)
					infoText.appendSmall(country.name);
			}
			else if (position != null)
			{
				infoText.appendImage(Skin.getImage(3)); // no address, show the coordinates
				infoText.appendSmall(position.formatLatitude());
				infoText.appendSmall(position.formatLongitude());
			}

			// update view with distance info
			String distance = null;
			// The distance is measured from the current GPS state to the place.
			if (place.position != null)
				distance = NavUtils.formatDistanceLabeled(Lightpilot.gpsReceiver.gpsState.distanceTo(place.position), false);
			if (distance != null)
			{
				infoText.addSpace(6);
				infoText.appendImage(Skin.getImage(8));
				infoText.addLine(distance);
			}

			if (place.street != null)
			{
				infoText.addSpace(6);
				infoText.appendImage(Skin.getImage(5));
				infoText.addLine(place.street);
			}
			else
				photoView = null;

			if (place.city != null)
			{
				infoText.addSpace(6);
				infoText.appendImage(Skin.getImage(4));
				infoText.addLine(place.city);
			}
			else
				noteView = null;

			// Stored records already showed their image at the top, so here only other places add
			// their icon.
			if (!(place instanceof StoredRecord) && place.icon != null)
			{
				infoText.addSpace(6);
				infoText.appendImage(place.icon);
				infoText.addSpace(place.icon.getHeight() + 3);
			}

			if (place.phone != null)
			{
				infoText.addSpace(6);
				infoText.appendImage(Skin.getImage(4));
				infoText.addBold(place.phone, boldFont);
			}

			if (position == null)
			{
				infoText.addSpace(6);
				infoText.appendImage(Skin.getImage(3));
				infoText.addBold("Ingen positionsinformation.", boldFont);
			}
		}
		else
		{
			// Traffic messages have no menu actions; their text is built from the message, the
			// road name and any validity text.
			TrafficMessage msg = (TrafficMessage) item;
			title = msg.getTypeName();

			// no dynamic commands for messages
			actions = null;
			display.updateCommands();

			infoText = new MessageBuilder(boldFont, width - 6 - 19);
			if (msg.roadName != null)
			{
				infoText.appendImage(Skin.getImage(2));
				infoText.addLine(msg.message);
				infoText.addSpace(6);
				infoText.appendImage(Skin.getImage(4));
				infoText.addLine(msg.roadName);
				String text = msg.getValidityText();
				if (text != null)
				{
					infoText.addSpace(3);
					infoText.addLine(text);
				}
			}
			else if (fetchPending)
			{
				// waiting for details, so trigger them
				fetchPending = false;
				// A message without a road name asks for details for the whole list in one
				// request.
				Lightpilot.showDevicePrompt("H\u00e4mtar data", ServerRequest.requestDetails(destinations, this));
			}
		
		}

		titleText = new MessageBuilder(title, bodyFont, width - 6 - 20); // title is not drawn over the icon
		int h = titleText.getHeight();
		// The title row is at least 22 pixels tall below the 13-pixel bar. A 14-pixel title gives
		// infoTop 35 and titleY (35+14-14)/2 = 17.
		infoTop = 13 + Math.max(22, h + 4);
		titleY = (infoTop + 13 + 1 - h) / 2; // vertically center text
		if (noteView != null)
			noteView.setPosition(3, infoTop + 1);
		if (photoView != null)
			photoView.setPosition(3, infoTop + 1);
		// With more than one entry, the spinner strip plus 4 pixels is taken from the visible body
		// height.
		visibleHeight = height - infoTop - (this.destinations.size() > 1 ? statusBarHeight + 3 + 1 : 0); // reserve room
		// for the destination list
	}

	/**
	 * Keys 6 and 1 scroll by one bold line when the body overflows. Key 8 opens the navigation
	 * menu, and any other key goes to the base screen first.
	 */
	public boolean handleKey(int keyCode, boolean longClick)
	{
		int previousScrollY = scrollY;
		switch (keyCode)
		{
			case 6:
			{
				if (contentHeight > visibleHeight)
				{
					// Example: with contentHeight 200, visibleHeight 150 and a 16-pixel line,
					// scrollY goes 16, 32, 48 and then stops at 50.
					scrollY = Math.min(scrollY + boldFont.lineHeight, contentHeight - visibleHeight);
					updateView(false);
				}
				else
					super.handleKey(keyCode, longClick);
				break;
			}
			case 1:
			{
				if (contentHeight > visibleHeight)
				{
					scrollY = Math.max(0, scrollY - boldFont.lineHeight);
					updateView(false);
				}
				else
					super.handleKey(keyCode, longClick);
				break;
			}
			case 8:
			{
				Object item = destinations.elementAt(selectedIndex);
				if (item instanceof Place)
				{

					// show the navigation menu for the destination
					Place place = (Place) item;
					// The navigation menu gets false when the user came from the map screen (4),
					// true otherwise.
					int previousScreenId = Lightpilot.peekHistory();
					if (place.position != null)
						Lightpilot.showScreen(new NavigationMenuScreen(place.getName(),
						        (previousScreenId == 4 ? false : true)));
				}
				break;
			}
			default:
				super.handleKey(keyCode, longClick);
				// If the base handling moved the spinner, the new entry is shown. The method
				// returns false before the widget scrolling below.
				if (destinationList.getSelectedIndex() != selectedIndex)
				{
					showItem(destinationList.getSelectedIndex(), true);
					updateView(false);
				}
				return false; // don't do scrolling below
		}

		// scroll shared widgets
		if (photoView != null)
			photoView.setPosition(0, previousScrollY - scrollY);
		if (noteView != null)
			noteView.setPosition(0, previousScrollY - scrollY);
		return true;
	}

	/**
	 * Any id other than 44 is handled as the save-favorite reply, with title as the entered name.
	 */
	public void onDialogResult(short action, String title)
	{
		FavoritesScreen favorites = (FavoritesScreen) Lightpilot.getScreen(3);
		Place destination = (Place) destinations.elementAt(selectedIndex);
		if (action != 44)
		{
			Lightpilot.showDialog("Information", "Destinationen har blivit sparad i favoritlistan.", null).scheduleAt(5000L);
			destination.setName(title);
			if (destination instanceof Poi)
			{
				// A POI is replaced in the list by a Place copy before saving, as in
				// showDestination.
				destination = new Place(destination);
				destinations.setElementAt(destination, selectedIndex);
			}
			favorites.addDestination(destination);
			showItem(selectedIndex, true);
			updateView(false);
			// When the user came from the map screen (4), the saved place is also selected on the
			// map.
			if (Lightpilot.peekHistory() == 4)
				((MapView2) Lightpilot.getScreen(4)).select(destination, false);

		}
	}
}
