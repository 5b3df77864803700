/*
 * Shows a settings page of check boxes that mirror three bit groups of Settings.fallbackChar, the
 * showHelp and showTips flags, and the visible flag of the map screen fetched as screen 3. Each
 * frame copies the stored values into the boxes. It hides the route box unless that screen has a
 * non-empty route list, and hides the tips box unless DeviceInfo.sessionInfo is set, then lays the
 * boxes out again. On command 0 or 8 the box states are written back, settings are saved if
 * anything differed, and the screen is closed.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.DeviceInfo;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.CameraSite;
import se.pridatra.lp.widget.CheckBox;

public class OptionsScreen extends TitledScreen {
	private CheckBox flagsToggle;
	private CheckBox gridToggle;
	private CheckBox trackToggle;
	private CheckBox labelField;
	private CheckBox stateToggle;
	private CheckBox  modeToggle;

	private MapScreen settings;

	public OptionsScreen(Display2 dp) {
		super(dp, 11, 32);
		smoothScroll = true;
		// The map screen is looked up once here; onFrame and the save path both read and write its
		// visible flag and its route list.
		settings = (MapScreen) Lightpilot.getScreen(3);
		flagsToggle = new CheckBox(this,StringTable.strings[595],false);
		addItem(flagsToggle);
		gridToggle = new CheckBox(this,StringTable.strings[596],false);
		addItem(gridToggle);
		trackToggle = new CheckBox(this,StringTable.strings[599],false);
		addItem(trackToggle);

		modeToggle = new CheckBox(this, StringTable.strings[127], false);
		addItem(modeToggle);

		// Its label starts empty and is filled by onFrame from the route list's kind name.
		labelField = new CheckBox(this,"",false);
		addItem(labelField);		
		stateToggle = new CheckBox(this,StringTable.strings[61],false);
		addItem(stateToggle);
		// setLeftCommand also installs a center command that fires event 22, which handleEvent
		// below turns into key 8.
		setLeftCommand(StringTable.strings[139]);		
		setTitle(StringTable.strings[511]);
	}

	public void onFrame(int counter) {
		// 0xFFED, 2 and 16 share no bits, so each box tests its own part of the flag word; the
		// first box is checked if any bit of 0xFFED is set.
		flagsToggle.setChecked((Settings.fallbackChar & 0xFFED) != 0);
		gridToggle.setChecked((Settings.fallbackChar & 2) != 0);
		trackToggle.setChecked((Settings.fallbackChar & 16) != 0);

		if (modeToggle != null)
			modeToggle.setChecked(Settings.showHelp);

		// Both optional boxes are hidden first on every frame, so shouldRebuild, called last,
		// leaves no gap when their conditions fail.
		labelField.visible = false;
		labelField.setChecked(settings.visible);
		CameraSite site = settings.routeList;
		if (site != null && site.size() > 0) {
			labelField.setLabel(site.getKindName());
			labelField.visible = true;
		}
		stateToggle.visible = false;
		stateToggle.setChecked(Settings.showTips);

		if (DeviceInfo.sessionInfo != null) {
			stateToggle.visible = true;
		}
		shouldRebuild();
	}
	public boolean shouldRebuild() {
		// Boxes stack from leftInset + 8 at x = 8, one pixel apart, and hidden optional boxes take
		// no room; with leftInset 20 and boxes 20 high, four shown boxes end at y = 28 + 4 * 21 =
		// 112, which becomes contentHeight for the scroll code.
		int w = getContentWidth() - 8 - 4, y = leftInset + 8;
		flagsToggle.setBounds(8, y, w, itemHeight);
		y += flagsToggle.height + 1;
		gridToggle.setBounds(8, y, w, itemHeight);
		y += gridToggle.height + 1;
		trackToggle.setBounds(8, y, w, itemHeight);
		y += trackToggle.height + 1;
		if (modeToggle != null) {
			modeToggle.setBounds(8, y, w, itemHeight);
			y += modeToggle.height + 1;
		}
		if (labelField.visible) {
			labelField.setBounds(8, y, w, itemHeight);
			y += labelField.height + 1;
		}
		if (stateToggle.visible) {
			stateToggle.setBounds(8, y, w, itemHeight);
			y += stateToggle.height + 1;
		}
		contentHeight = y;
		return true;
	}

	/**
	 * The masks are disjoint, so the sum equals a bitwise OR; all three checked gives 0xFFED + 2 +
	 * 16 = 0xFFFF, and none checked gives 0.
	 */
	private int buildFlags() {
		return (flagsToggle.getChecked() ? 0xFFED : 0)
				+ (gridToggle.getChecked() ? 2 : 0)
				+ (trackToggle.getChecked() ? 16 : 0);
	}

	public boolean handleKey(int code, boolean repeat) {
		switch (code) {
		default:
			return super.handleKey(code, repeat);
		}
	}

	/**
	 * True when any box differs from its stored value; it must run before handleEvent writes the
	 * boxes back, since after that every comparison would match.
	 */
	private boolean hasChanges() {
		boolean result = false;
		int flags = buildFlags();
		result |= Settings.fallbackChar != flags;
		if (labelField != null)
			result |= settings.visible != labelField.getChecked();
		if (stateToggle != null) {
			result |= Settings.showTips != stateToggle.getChecked();
		}
		if (modeToggle != null) {
			result |= Settings.showHelp != modeToggle.getChecked();
		}
		return result;
	}

	public void handleEvent(short cmdId, Object param) {
		switch (cmdId) {
		case 0:
		case 8: {
			// An open modal widget is closed first and the screen stays open.
			if (modalWidget != null) {
				modalWidget = null;
				refreshDisplay(false);
				return;
			}
			boolean restartRequired = hasChanges();
			int flags = buildFlags();
			if (Settings.fallbackChar != flags) {
				Settings.fallbackChar = flags;
			}
			if (labelField != null)
				settings.visible = labelField.getChecked();
			if (stateToggle != null) {
				if (Settings.showTips != stateToggle.getChecked()) {
					Settings.showTips = stateToggle.getChecked();
				}
			}
			if (modeToggle != null) {
				if (Settings.showHelp != modeToggle.getChecked()) {
					Settings.showHelp = modeToggle.getChecked();
				}
			}
			// Settings are saved only when hasChanges found a difference.
			if (restartRequired)
				Lightpilot.saveSettings();

			Lightpilot.goBack();
			break;
		}
		case 1:
			refreshDisplay(false);
			break;
		case 22:
			// Event 22 is the center command; it re-sends key 8 through dispatchKey so the modal
			// or focused widget sees it before handleKey.
			dispatchKey(8, false);
			break;
		}
	}
}
