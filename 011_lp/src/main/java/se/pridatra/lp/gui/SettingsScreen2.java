package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Language;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.CheckBoxItem;
import se.pridatra.lp.widget.VolumeSlider;

/**
 * Toggles exist only when the language supports them. A null field means the item is absent, and
 * every use checks for it.
 */
public class SettingsScreen2 extends TitleBarScreen {

	private CheckBoxItem primaryToggle;
	private CheckBoxItem secondaryToggle;
	private CheckBoxItem tertiaryToggle;
	private VolumeSlider itemListWidget;
	private ChoiceField unitChoice;
	private TextBlock shortUnitLabel;
	private TextBlock longUnitLabel;

	public static boolean canEnter() {
		Language lang = Settings.getLanguage();
		int soundCount = !lang.hasPrimary && !lang.hasSecondary ? 0 : 1;
		int alertCount = 1;
		return true;
	}

	public SettingsScreen2 (Display parent) {
		super(parent, 11, 30);
		scrollable = true;

		int w = ((Displayable) parent).getWidth();
		Language lang = Settings.getLanguage();
		if (lang.hasSecondary) {
			secondaryToggle = new CheckBoxItem(this, Strings.strings[519], true);
			addWidget(secondaryToggle);
		}
		if (lang.hasPrimary) {
			primaryToggle = new CheckBoxItem(this, Strings.strings[520], true);
			addWidget(primaryToggle);
		}
		tertiaryToggle = new CheckBoxItem(this, Strings.strings[522], true);
		addWidget(tertiaryToggle);

		unitChoice = new ChoiceField(this, Strings.strings[380], true);
		Vector choices = new Vector();
		choices.addElement(Strings.strings[376]);
		choices.addElement(Strings.strings[378]);
		// Index 0 means imperial, both when loading in onTick and when saving.
		unitChoice.setOptions(choices, 0, (short) 1);
		addWidget(unitChoice);

		shortUnitLabel = new TextBlock(Strings.strings[377], ListScreen.styleMetrics, w-16);
		longUnitLabel = new TextBlock(Strings.strings[379], ListScreen.styleMetrics, w-16);


        setLeftLabel(Strings.strings[137]);
        setTitle(Strings.strings[505]);
	}

	public void onTick (int ticks) {
		if (primaryToggle != null)
			primaryToggle.setChecked(Settings.isSoundOn());
		if(secondaryToggle != null)
			secondaryToggle.setChecked(Settings.isVibrateOn());
		if (tertiaryToggle != null)
				tertiaryToggle.setChecked(Settings.tertiaryOn);

		if (unitChoice != null) {
			// Copies the current Settings into the widgets.
			unitChoice.setSelectedIndex(Settings.imperial ? 0 : 1);
			handleEvent((short) 1, null);
		}

	}

	public boolean isDirty() {
		return true;
	}

	public boolean onKey (int keyCode, boolean longPress) {
		switch (keyCode) {
			default:
				return super.onKey(keyCode, longPress);
		}
	}

	private boolean hasChanges() {
		boolean haveToggled = false;
		if (primaryToggle != null)
			haveToggled |= (Settings.isSoundOn() != primaryToggle.isChecked());
		if (secondaryToggle != null)
			haveToggled |= (Settings.isVibrateOn() != secondaryToggle.isChecked());
		if (unitChoice != null)
			haveToggled |= (Settings.imperial != (unitChoice.getSelectedIndex() == 0));
		if (tertiaryToggle != null)
			haveToggled |= (Settings.tertiaryOn != tertiaryToggle.isChecked());

		return haveToggled;
	}


	public void handleEvent (short command, Object source) {
		switch (command) {

			case 1:
				break;
			case 22:
				handleKeyPress(8, false);
				break;
			case 0:
			case 8:
			{
				// With a popup open, the first press only closes it.
				if (super.popup != null) {
					super.popup = null;
					refresh(false);
					return;
				}

				// Must run before the writes below. Afterwards Settings already match the widgets
				// and no change would be found.
				boolean haveToggled = hasChanges();

				if (primaryToggle != null)
					Settings.setToggleOn(primaryToggle.isChecked());
				if (secondaryToggle != null)
					Settings.setVibrateOn(secondaryToggle.isChecked());
				if (unitChoice != null)
					Settings.imperial = unitChoice.getSelectedIndex() == 0;
				if (tertiaryToggle != null)
					Settings.tertiaryOn = tertiaryToggle.isChecked();

				// The GPS restarts only when some value actually changed.
				if (haveToggled) {
					Lightpilot.restartGps();
				}

				Lightpilot.closeScreen();

				break;
            }
			case 57:
				// The dialog sends command 83, which saves through presenter.
				AlertDialog dialog = new AlertDialog(Strings.strings[182],
						Strings.strings[383],
						Strings.strings[139],
						Strings.strings[140], this, (short) 83,
						(short) 7, (short) 7, null);
				Lightpilot.showDialog(dialog);
				break;
			case 83:
				presenter.save();
				break;
			default:
				super.handleEvent(command, source);
		}
	}


	public void paint (Graphics g) {
		g.setColor(Colors.palette[3]);

		int w = getContentWidth();
		int y = topOffset + 8;
		int itemw = w - 16;

		// toggles
		if (secondaryToggle != null) {
			secondaryToggle.setBounds(8, y, itemw, secondaryToggle.height);

			y = y + secondaryToggle.height + 1;
		}
		if (primaryToggle != null) {
			primaryToggle.setBounds(8, y, itemw, primaryToggle.height);

			y = y + primaryToggle.height + 1;
		}

		if (tertiaryToggle != null) {
			tertiaryToggle.setBounds(8, y, itemw, tertiaryToggle.height);
			y = y + tertiaryToggle.height + 1;
		}

		// sound item list selector
		if (itemListWidget != null) {
			y = y + (4 + ListScreen.styleMetrics.lineHeight);
			itemListWidget.setBounds(0, y, w, itemListWidget.getItemHeight());
			y = y + (itemListWidget.getItemHeight() + 4);
		}
		if (unitChoice != null) {
			y = y + (4 + ListScreen.styleMetrics.lineHeight);
			unitChoice.setBounds(8, y, itemw, ListScreen.layoutVersion);
			y = y + ListScreen.layoutVersion + 8;
			// Both blocks are rebuilt at the current width. Only the one for the selected unit is
			// drawn, but y advances by the taller one so the content height does not change when
			// the selection changes.
			shortUnitLabel = new TextBlock(Strings.strings[377], ListScreen.bodyStyle, itemw);
			longUnitLabel = new TextBlock(Strings.strings[379], ListScreen.bodyStyle, itemw);
			if (unitChoice.getSelectedValue().equals(Strings.strings[376]))
			shortUnitLabel.draw(g, unitChoice.left, y - scrollOffset);
			else
			longUnitLabel.draw(g, unitChoice.left, y - scrollOffset);

			y = y + Math.max(shortUnitLabel.getHeight(), longUnitLabel.getHeight());
			y = y + 4;

		}

		// Together with the 4 added after the label, this leaves an 8 pixel bottom margin.
		contentHeight = y + 8 - 4;

		super.paint(g);
	}
}
