/*
 * Shows up to six check boxes for three bits of Settings.trafficFlags, Settings.showFavourites and
 * two flags of the MapScreen fetched in the constructor. onShow loads every box, hides the
 * route-item and overlay boxes when nothing backs them, and calls layout to stack the visible
 * boxes and set contentHeight. On event 0 or 8 an open overlay is closed first; otherwise the
 * boxes are written back, settings are saved only if hasChanges saw a difference, and the page
 * leaves history. Event 22 from the menu is routed as key 8.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.widget.CheckBox;

public class OptionsForm extends Page
{
	private CheckBox trafficInfoItem;
	private CheckBox roadworksItem;
	private CheckBox trafficConditionsItem;
	private CheckBox favoritesItem;
	private CheckBox poiItem;
	private CheckBox speedCameraItem;
	private MapScreen mapScreen;
	
	public OptionsForm(MainCanvas screen)
	{
		super(screen, 11, 32);
		this.scrolling = true;
		this.mapScreen = (MapScreen)Lightpilot.getView(3);

		this.trafficInfoItem = new CheckBox(this, StringTable.strings[588], false, width - 12);
		addItem(this.trafficInfoItem);
		
		this.roadworksItem = new CheckBox(this, StringTable.strings[589], false, width - 12);
		addItem(this.roadworksItem);
		
		this.trafficConditionsItem = new CheckBox(this, StringTable.strings[592], false, width - 12);
		addItem(this.trafficConditionsItem);

		this.favoritesItem = new CheckBox(this, StringTable.strings[125], false, width - 12);
		addItem(this.favoritesItem);

		this.poiItem = new CheckBox(this, "", false, width - 12);
		addItem(this.poiItem);
		
		this.speedCameraItem = new CheckBox(this, StringTable.strings[60], false, width - 12);
		addItem(this.speedCameraItem);
		
		menuItems = new ActionCommand[1];
		menuItems[0] = ActionCommand.create(StringTable.strings[160], (short) 22, 1);
		
		title = StringTable.strings[504];
	}

	public void onShow()
	{
		// The first box is checked when any bit outside 0x2 and 0x10 is set; the other two each
		// test a single bit.
		this.trafficInfoItem.setChecked((Settings.trafficFlags & 0xFFED) != 0);
		this.roadworksItem.setChecked((Settings.trafficFlags & 0x2) != 0);
		this.trafficConditionsItem.setChecked((Settings.trafficFlags & 0x10) != 0);
		if (this.favoritesItem != null)
		{
			this.favoritesItem.setChecked(Settings.showFavourites);
		}

		this.poiItem.visible = false;
		this.poiItem.setChecked(this.mapScreen.showRouteItems);
		
		// the box is only shown when there is a route item to label it with
		PoiGroup items = this.mapScreen.routeItems;
		if (items != null && items.size() > 0)
		{
			this.poiItem.setLabel(items.getTypeName());
			this.poiItem.visible = true;
		}
		
		this.speedCameraItem.visible = false;
		this.speedCameraItem.setChecked(this.mapScreen.showOverlays);
		
		if (RouteNavigator.cameraPois != null)
		{
			this.speedCameraItem.visible = true;
		}
		
		// Lays the rows out again, because box visibility can change on every show.
		layout();
	}

	public void layout()
	{
		int iw = width;
		// Rows start 34 px down, 8 px in, and 1 px apart; hidden boxes take no space, so
		// contentHeight shrinks with them.
		int ih = 26 + 8;
		
		int w = iw - 8 - 4;
				
		this.trafficInfoItem.setBounds(8, ih, w, ListScreen.checkBoxHeight);
		ih += this.trafficInfoItem.height + 1;
		
		this.roadworksItem.setBounds(8, ih, w, ListScreen.checkBoxHeight);
		ih += this.roadworksItem.height + 1;
		
		this.trafficConditionsItem.setBounds(8, ih, w, ListScreen.checkBoxHeight);
		ih += this.trafficConditionsItem.height + 1;
		
		if (this.favoritesItem != null)
		{
			this.favoritesItem.setBounds(8, ih, w, ListScreen.checkBoxHeight);
			ih += this.favoritesItem.height + 1;
		}

		if (this.poiItem.visible)
		{
			this.poiItem.setBounds(8, ih, w, ListScreen.checkBoxHeight);
			ih += this.poiItem.height + 1;
		}
		if (this.speedCameraItem.visible)
		{
			this.speedCameraItem.setBounds(8, ih, w, ListScreen.checkBoxHeight);
			ih += this.speedCameraItem.height + 1;
		}

		this.contentHeight = ih;
	}

	/**
	 * Rebuilds trafficFlags from the boxes; with only the second and third checked the result is 2
	 * + 16 = 18, and the sums work like OR because 0xFFED, 2 and 16 share no bits.
	 */
	private int readCheckBoxFlags()
	{
		int flags = 0;
		// the first box stands for every option bit except 0x2 and 0x10
		flags = (flags + (this.trafficInfoItem.isChecked() ? 0xFFED : 0));
		flags = (flags + (this.roadworksItem.isChecked() ? 2 : 0));
		flags = (flags + (this.trafficConditionsItem.isChecked() ? 16 : 0));
		
		return flags;
	}

	public boolean handleKey(int key, boolean firstTime)
	{
		switch (key)
		{
			default:
				return super.handleKey(key, firstTime);
		}
	}

	/**
	 * Compares the boxes with the stored values, so it gives a true result only before onCode
	 * writes them back.
	 */
	private boolean hasChanges()
	{
		boolean changes = false;
		
		int flags = readCheckBoxFlags();
		
		changes |= (Settings.trafficFlags != flags);
		
		if (this.poiItem != null)
		{
			changes |= (this.mapScreen.showRouteItems != this.poiItem.isChecked());
		}
		
		if (this.speedCameraItem != null)
		{
			changes |= (this.mapScreen.showOverlays != this.speedCameraItem.isChecked());
		}
		
		if (this.favoritesItem != null)
		{
			changes |= (Settings.showFavourites != this.favoritesItem.isChecked());
		}

		return changes;
	}

	public void onCode(short event)
	{
		switch (event)
		{
			case 1:
			{
				updateDisplay(false);
				break;
			}
			
			case 0:
			case 8:
			{
				// An open overlay takes the close key: it is dismissed and the page stays.
				if (this.overlay != null)
				{
					this.overlay = null;
					updateDisplay(false);
					break;
				}

				// Taken before the writes below, which would otherwise make every comparison
				// equal.
				boolean changes = hasChanges();
				
				int flags = readCheckBoxFlags();
				
				if (Settings.trafficFlags != flags)
				{
					Settings.trafficFlags = flags;
				}

				if (this.poiItem != null)
				{
					this.mapScreen.showRouteItems = this.poiItem.isChecked();
				}
				
				if (this.speedCameraItem != null && this.mapScreen.showOverlays != this.speedCameraItem.isChecked())
				{
					this.mapScreen.showOverlays = this.speedCameraItem.isChecked();
				}
				
				if (this.favoritesItem != null && Settings.showFavourites != this.favoritesItem.isChecked())
				{
					Settings.showFavourites = this.favoritesItem.isChecked();
				}
				
				if (changes)
				{
					Lightpilot.saveSettings();
				}

				// Leaves the page whether or not anything changed.
				Lightpilot.popHistory();
				
				break;
			}
			
			case 22:
			{
				// The right command set in the constructor sends event 22. It is handled like key 8,
				// so the popup and the focused widget see it first.
				dispatchKey(8, false);
				break;
			}
			
			default:
				break;
		}
	}
}
