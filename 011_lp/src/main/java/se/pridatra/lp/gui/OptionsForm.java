package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.widget.CheckBox;

public class OptionsForm extends Page
{
	private CheckBox checkBoxA;
	private CheckBox checkBoxB;
	private CheckBox checkBoxC;
	private CheckBox optionalBox;
	private CheckBox gameFlagBox;
	private CheckBox mapFlagBox;
	private MapScreen gameState;
	
	public OptionsForm(MainCanvas screen)
	{
		super(screen, 11, 32);
		this.scrolling = true;
		this.gameState = (MapScreen)Lightpilot.getView(3);

		this.checkBoxA = new CheckBox(this, StringTable.strings[588], false, width - 12);
		addItem(this.checkBoxA);
		
		this.checkBoxB = new CheckBox(this, StringTable.strings[589], false, width - 12);
		addItem(this.checkBoxB);
		
		this.checkBoxC = new CheckBox(this, StringTable.strings[592], false, width - 12);
		addItem(this.checkBoxC);

		this.optionalBox = new CheckBox(this, StringTable.strings[125], false, width - 12);
		addItem(this.optionalBox);

		// The text comes from the first route item, set in onTick.
		this.gameFlagBox = new CheckBox(this, "", false, width - 12);
		addItem(this.gameFlagBox);
		
		this.mapFlagBox = new CheckBox(this, StringTable.strings[60], false, width - 12);
		addItem(this.mapFlagBox);
		
		menuItems = new ActionCommand[1];
		menuItems[0] = ActionCommand.create(StringTable.strings[160], (short) 22, 1);
		
		title = StringTable.strings[504];
	}

	public void onShow()
	{
		// The first box shows checked when any bit outside 0x2 and 0x10 is set, not only when all
		// of them are.
		this.checkBoxA.setChecked((Settings.trafficFlags & 0xFFED) != 0);
		this.checkBoxB.setChecked((Settings.trafficFlags & 0x2) != 0);
		this.checkBoxC.setChecked((Settings.trafficFlags & 0x10) != 0);
		if (this.optionalBox != null)
		{
			this.optionalBox.setChecked(Settings.showFavourites);
		}

		this.gameFlagBox.visible = false;
		this.gameFlagBox.setChecked(this.gameState.showRouteItems);
		
		// the box is only shown when there is a route item to label it with
		PoiGroup items = this.gameState.routeItems;
		if (items != null && items.size() > 0)
		{
			this.gameFlagBox.setLabel(items.getTypeName());
			this.gameFlagBox.visible = true;
		}
		
		this.mapFlagBox.visible = false;
		this.mapFlagBox.setChecked(this.gameState.showOverlays);
		
		if (RouteNavigator.cameraPois != null)
		{
			this.mapFlagBox.visible = true;
		}
		
		// Lays the rows out again, because box visibility can change on every show.
		layout();
	}

	public void layout()
	{
		int iw = width;
		int ih = 26 + 8;
		
		// Rows start at x 8 and leave 4 pixels on the right. For example, an inner size of 240
		// gives rows 228 wide.
		int w = iw - 8 - 4;
				
		this.checkBoxA.setBounds(8, ih, w, ListScreen.checkBoxHeight);
		ih += this.checkBoxA.height + 1;
		
		this.checkBoxB.setBounds(8, ih, w, ListScreen.checkBoxHeight);
		ih += this.checkBoxB.height + 1;
		
		this.checkBoxC.setBounds(8, ih, w, ListScreen.checkBoxHeight);
		ih += this.checkBoxC.height + 1;
		
		if (this.optionalBox != null)
		{
			this.optionalBox.setBounds(8, ih, w, ListScreen.checkBoxHeight);
			ih += this.optionalBox.height + 1;
		}

		// Hidden boxes take no space. Each visible row moves the next one down by its height plus
		// one pixel.
		if (this.gameFlagBox.visible)
		{
			this.gameFlagBox.setBounds(8, ih, w, ListScreen.checkBoxHeight);
			ih += this.gameFlagBox.height + 1;
		}
		if (this.mapFlagBox.visible)
		{
			this.mapFlagBox.setBounds(8, ih, w, ListScreen.checkBoxHeight);
			ih += this.mapFlagBox.height + 1;
		}

		// ListScreen uses this for the scroll marker and the scroll limits.
		this.contentHeight = ih;
	}

	private int readCheckBoxFlags()
	{
		int flags = 0;
		// the first box stands for every option bit except 0x2 and 0x10
		flags = (flags + (this.checkBoxA.isChecked() ? 0xFFED : 0));
		// The three masks share no bits, so adding them is the same as OR-ing them. With all boxes
		// checked the result is 0xFFED + 0x2 + 0x10 = 0xFFFF.
		flags = (flags + (this.checkBoxB.isChecked() ? 2 : 0));
		flags = (flags + (this.checkBoxC.isChecked() ? 16 : 0));
		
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

	private boolean hasChanges()
	{
		boolean changes = false;
		
		int flags = readCheckBoxFlags();
		
		changes |= (Settings.trafficFlags != flags);
		
		if (this.gameFlagBox != null)
		{
			changes |= (this.gameState.showRouteItems != this.gameFlagBox.isChecked());
		}
		
		if (this.mapFlagBox != null)
		{
			changes |= (this.gameState.showOverlays != this.mapFlagBox.isChecked());
		}
		
		if (this.optionalBox != null)
		{
			changes |= (Settings.showFavourites != this.optionalBox.isChecked());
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
				// While a popup is open, this key only closes it and nothing is saved.
				if (this.overlay != null)
				{
					this.overlay = null;
					updateDisplay(false);
					break;
				}

				// Must run before the settings below are written. Once they are written, every
				// comparison matches and the map would never reload.
				boolean changes = hasChanges();
				
				int flags = readCheckBoxFlags();
				
				if (Settings.trafficFlags != flags)
				{
					Settings.trafficFlags = flags;
				}

				if (this.gameFlagBox != null)
				{
					this.gameState.showRouteItems = this.gameFlagBox.isChecked();
				}
				
				if (this.mapFlagBox != null && this.gameState.showOverlays != this.mapFlagBox.isChecked())
				{
					this.gameState.showOverlays = this.mapFlagBox.isChecked();
				}
				
				if (this.optionalBox != null && Settings.showFavourites != this.optionalBox.isChecked())
				{
					Settings.showFavourites = this.optionalBox.isChecked();
				}
				
				if (changes)
				{
					Lightpilot.saveSettings();
				}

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
