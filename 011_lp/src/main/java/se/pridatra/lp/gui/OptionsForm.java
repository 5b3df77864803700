package se.pridatra.lp.gui;

import se.pridatra.lp.EventQueue;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.widget.CheckBoxItem;

public class OptionsForm extends BaseScreen
{
	private CheckBoxItem checkBoxA;
	private CheckBoxItem checkBoxB;
	private CheckBoxItem checkBoxC;
	private CheckBoxItem optionalBox;
	private CheckBoxItem gameFlagBox;
	private CheckBoxItem mapFlagBox;
	private RouteScreen2 gameState;
	
	public OptionsForm(Display screen)
	{
		super(screen, 11, 32);
		this.scrollable = true;
		this.gameState = (RouteScreen2)Lightpilot.getScreen(3);

		this.checkBoxA = new CheckBoxItem(this, Strings.values[588], false);
		addWidget(this.checkBoxA);
		
		this.checkBoxB = new CheckBoxItem(this, Strings.values[589], false);
		addWidget(this.checkBoxB);
		
		this.checkBoxC = new CheckBoxItem(this, Strings.values[592], false);
		addWidget(this.checkBoxC);

		this.optionalBox = new CheckBoxItem(this, Strings.values[125], false);
		addWidget(this.optionalBox);

		// The text comes from the first route item, set in onTick.
		this.gameFlagBox = new CheckBoxItem(this, "", false);
		addWidget(this.gameFlagBox);
		
		this.mapFlagBox = new CheckBoxItem(this, Strings.values[60], false);
		addWidget(this.mapFlagBox);
		
		setLeftLabel(Strings.values[137]);
		
		setTitle(Strings.values[504]);
	}

	public void onTick(int t)
	{
		// The first box shows checked when any bit outside 0x2 and 0x10 is set, not only when all
		// of them are.
		this.checkBoxA.setChecked((Settings.optionFlags & 0xFFED) != 0);
		this.checkBoxB.setChecked((Settings.optionFlags & 0x2) != 0);
		this.checkBoxC.setChecked((Settings.optionFlags & 0x10) != 0);
		if (this.optionalBox != null)
		{
			this.optionalBox.setChecked(Settings.optionalFlag);
		}

		this.gameFlagBox.visible = false;
		this.gameFlagBox.setChecked(this.gameState.showMap);
		
		// the box is only shown when there is a route item to label it with
		ItemList items = this.gameState.routeItems;
		if (items != null && items.size() > 0)
		{
			this.gameFlagBox.setText(items.getFirst());
			this.gameFlagBox.visible = true;
		}
		
		this.mapFlagBox.visible = false;
		this.mapFlagBox.setChecked(Settings.mapFlag);
		
		if (EventQueue.pendingEvent != null)
		{
			this.mapFlagBox.visible = true;
		}
		
		// Lays the rows out again, because box visibility can change on every tick.
		isDirty();
	}

	public boolean isDirty()
	{
		int iw = getInnerHeight();
		int ih = leftPad + 8;
		
		// Rows start at x 8 and leave 4 pixels on the right. For example, an inner size of 240
		// gives rows 228 wide.
		int w = iw - 8 - 4;
				
		this.checkBoxA.setBounds(8, ih, w, rowHeight);
		ih += this.checkBoxA.height + 1;
		
		this.checkBoxB.setBounds(8, ih, w, rowHeight);
		ih += this.checkBoxB.height + 1;
		
		this.checkBoxC.setBounds(8, ih, w, rowHeight);
		ih += this.checkBoxC.height + 1;
		
		if (this.optionalBox != null)
		{
			this.optionalBox.setBounds(8, ih, w, rowHeight);
			ih += this.optionalBox.height + 1;
		}

		// Hidden boxes take no space. Each visible row moves the next one down by its height plus
		// one pixel.
		if (this.gameFlagBox.visible)
		{
			this.gameFlagBox.setBounds(8, ih, w, rowHeight);
			ih += this.gameFlagBox.height + 1;
		}
		if (this.mapFlagBox.visible)
		{
			this.mapFlagBox.setBounds(8, ih, w, rowHeight);
			ih += this.mapFlagBox.height + 1;
		}

		// ListScreen uses this for the scroll marker and the scroll limits.
		this.contentHeight = ih;
		
		return true;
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

	public boolean onKey(int key, boolean firstTime)
	{
		switch (key)
		{
			default:
				return super.onKey(key, firstTime);
		}
	}

	private boolean hasChanges()
	{
		boolean changes = false;
		
		int flags = readCheckBoxFlags();
		
		changes |= (Settings.optionFlags != flags);
		
		if (this.gameFlagBox != null)
		{
			changes |= (this.gameState.showMap != this.gameFlagBox.isChecked());
		}
		
		if (this.mapFlagBox != null)
		{
			changes |= (Settings.mapFlag != this.mapFlagBox.isChecked());
		}
		
		if (this.optionalBox != null)
		{
			changes |= (Settings.optionalFlag != this.optionalBox.isChecked());
		}

		return changes;
	}

	public void handleEvent(short event, Object data)
	{
		switch (event)
		{
			case 1:
			{
				refresh(false);
				break;
			}
			
			case 0:
			case 8:
			{
				// While a popup is open, this key only closes it and nothing is saved.
				if (this.popup != null)
				{
					this.popup = null;
					refresh(false);
					break;
				}

				// Must run before the settings below are written. Once they are written, every
				// comparison matches and the map would never reload.
				boolean changes = hasChanges();
				
				int flags = readCheckBoxFlags();
				
				if (Settings.optionFlags != flags)
				{
					Settings.optionFlags = flags;
				}

				if (this.gameFlagBox != null)
				{
					this.gameState.showMap = this.gameFlagBox.isChecked();
				}
				
				if (this.mapFlagBox != null && Settings.mapFlag != this.mapFlagBox.isChecked())
				{
					Settings.mapFlag = this.mapFlagBox.isChecked();
				}
				
				if (this.optionalBox != null && Settings.optionalFlag != this.optionalBox.isChecked())
				{
					Settings.optionalFlag = this.optionalBox.isChecked();
				}
				
				if (changes)
				{
					Lightpilot.reloadMap();
				}

				Lightpilot.repaint();
				
				break;
			}
			
			case 22:
			{
				// The right command set by setLeftLabel sends event 22. It is handled like key 8,
				// so the popup and the focused widget see it first.
				handleKeyPress(8, false);
				break;
			}
			
			default:
				break;
		}
	}
}
