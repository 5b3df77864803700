/*
 * Lets the user edit four preferences in Settings: two locale-dependent check boxes, an animations
 * check box and a two-way backlight choice. onShow copies Settings into the widgets. Event 0 or 8
 * in onCode writes them back, saves only when hasChanges found a difference, and leaves the
 * screen. paint also does the layout, placing the widgets top to bottom on each frame and deriving
 * contentHeight from where the last one ends. Event 57 asks for confirmation before event 83
 * resets the server registration.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Language;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.PagedSelector;

/**
 * Settings screen. Which toggles exist depends on the locale flags, so every later use of
 * clock12Toggle and imperialUnitsToggle checks for null first.
 */
public class SettingsForm extends Page {

    private CheckBox imperialUnitsToggle;
    private CheckBox clock12Toggle;
    private CheckBox animationsToggle;
    private PagedSelector extraWidget;
    private SelectBox choiceBox;
    /**
     * Replaced on every paint by blocks in the default style at the current width, so these
     * constructor copies matter only before the first paint.
     */
    private TextBlock firstChoiceLabel;
    private TextBlock secondChoiceLabel;

    /**
     * Returns true for every locale, so the screen can always be opened.
     */
    public static boolean canOpen() {
        Language lang = Settings.getLocale();
        int needed = lang.rightToLeft || lang.hasSpellCheck ? 1 : 0;
        int alwaysNeeded = 1;
        return true;
    }

    public SettingsForm(MainCanvas display) {
        super(display, 11, 30);
        this.scrolling = true;
        int width = display.getWidth();
        Language lang = Settings.getLocale();
        // clock12Toggle is created only for locales with hasSpellCheck, and imperialUnitsToggle
        // only for rightToLeft locales. animationsToggle and choiceBox always exist.
        if (lang.hasSpellCheck) {
            // Width minus 16 leaves the 8-pixel margin on each side that paint uses.
            this.clock12Toggle = new CheckBox(this, StringTable.strings[526], true, width - 16);
            addItem(this.clock12Toggle);
        }
        if (lang.rightToLeft) {
            this.imperialUnitsToggle = new CheckBox(this, StringTable.strings[527], true, width - 16);
            addItem(this.imperialUnitsToggle);
        }
        this.animationsToggle = new CheckBox(this, StringTable.strings[529], true, width - 16);
        addItem(this.animationsToggle);
        this.choiceBox = new SelectBox(this, StringTable.strings[386], true);
        Vector choices = new Vector();
        choices.addElement(StringTable.strings[382]);
        choices.addElement(StringTable.strings[384]);
        // Index 0 stands for Settings.backlightAlwaysOn being true and index 1 for
        // false. onShow, hasChanges and onCode all rely on this order.
        this.choiceBox.setItems(choices, 0, (short) 1);
        addItem(this.choiceBox);
        this.firstChoiceLabel = new TextBlock(StringTable.strings[383], ListScreen.titleStyle, width - 16);
        this.secondChoiceLabel = new TextBlock(StringTable.strings[385], ListScreen.titleStyle, width - 16);
        // The only menu command sends event 0, which saves and leaves through onCode.
        this.menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[139], (short) 0, 1) };
        this.title = StringTable.strings[512];
    }

    /**
     * Loads the current settings into every widget each time the screen is shown, so edits left
     * unsaved earlier are overwritten.
     */
    public void onShow() {
        if (this.imperialUnitsToggle != null) {
            this.imperialUnitsToggle.setChecked(Settings.useImperialUnits);
        }
        if (this.clock12Toggle != null) {
            this.clock12Toggle.setChecked(Settings.use12HourClock);
        }
        if (this.animationsToggle != null) {
            this.animationsToggle.setChecked(Settings.animateTransitions);
        }
        if (this.choiceBox != null) {
            this.choiceBox.selectItem(Settings.backlightAlwaysOn ? 0 : 1);
            // Event 1 does nothing in this class's onCode.
            onCode((short) 1);
        }
    }

    /**
     * Empty because paint positions every widget on each frame.
     */
    public void layout() {
    }

    public boolean handleKey(int key, boolean isHold) {
        // Every key goes to the base class unchanged.
        switch (key) {
            default:
                return super.handleKey(key, isHold);
        }
    }

    private boolean hasChanges() {
        // Sets changed if any existing widget differs from its setting; for the select box index 0
        // means true, so backlightAlwaysOn true with index 1 chosen counts as a change.
        boolean changed = false;
        if (this.imperialUnitsToggle != null) {
            changed |= Settings.useImperialUnits != this.imperialUnitsToggle.isChecked();
        }
        if (this.clock12Toggle != null) {
            changed |= Settings.use12HourClock != this.clock12Toggle.isChecked();
        }
        if (this.choiceBox != null) {
            changed |= Settings.backlightAlwaysOn != (this.choiceBox.getSelectedIndex() == 0);
        }
        if (this.animationsToggle != null) {
            changed |= Settings.animateTransitions != this.animationsToggle.isChecked();
        }
        return changed;
    }

    public void onCode(short event) {
        switch (event) {
            case 0:
            case 8:
                // With an overlay open, the first event 0 or 8 only closes it and nothing is
                // saved; the next one saves and leaves.
                if (this.overlay != null) {
                    this.overlay = null;
                    updateDisplay(false);
                    return;
                }
                // This has to run before the writes below. Once the widgets are copied into
                // Settings, every comparison would be equal and saveSettings would never run.
                boolean notify = hasChanges();
                if (this.imperialUnitsToggle != null) {
                    Settings.useImperialUnits = this.imperialUnitsToggle.isChecked();
                }
                if (this.clock12Toggle != null) {
                    Settings.use12HourClock = this.clock12Toggle.isChecked();
                }
                if (this.choiceBox != null) {
                    Settings.backlightAlwaysOn = this.choiceBox.getSelectedIndex() == 0;
                }
                if (this.animationsToggle != null) {
                    Settings.animateTransitions = this.animationsToggle.isChecked();
                }
                // saveSettings runs only when something changed, but the screen is left in either
                // case.
                if (notify) {
                    Lightpilot.saveSettings();
                }
                Lightpilot.popHistory();
                break;
            case 1:
                break;
            case 22:
                dispatchKey(8, false);
                break;
            case 57:
                // The dialog reports event 83 or 7: 83 resets the registration below, and 7 falls
                // to the default case and does nothing.
                Lightpilot.showDialog(new ConfirmDialog(StringTable.strings[185], StringTable.strings[389], StringTable.strings[141], StringTable.strings[142], this, (short) 83, (short) 7, (short) 7, null));
                break;
            case 83:
                ServerRequest.resetRegistration();
                break;
            default:
                break;
        }
    }

    public void paint(Graphics g) {
        g.setColor(Colors.palette[3]);
        int contentWidth = this.width;
        int width = contentWidth - 16;
        // Widgets are stacked from y = 34 down, with check boxes one pixel apart: with two
        // 20-pixel boxes above it, the third starts at 76.
        int y = 26 + 8;
        if (this.clock12Toggle != null) {
            this.clock12Toggle.setBounds(8, y, width, this.clock12Toggle.height);
            y += this.clock12Toggle.height + 1;
        }
        if (this.imperialUnitsToggle != null) {
            this.imperialUnitsToggle.setBounds(8, y, width, this.imperialUnitsToggle.height);
            y += this.imperialUnitsToggle.height + 1;
        }
        if (this.animationsToggle != null) {
            this.animationsToggle.setBounds(8, y, width, this.animationsToggle.height);
            y += this.animationsToggle.height + 1;
        }
        if (this.extraWidget != null) {
            // Room for one title line is left above this row before it is placed.
            y += 4 + ListScreen.titleStyle.lineHeight;
            this.extraWidget.setBounds(0, y, contentWidth, ListScreen.lineHeight);
            y += ListScreen.lineHeight + 4;
        }
        if (this.choiceBox != null) {
            y += 4 + ListScreen.titleStyle.lineHeight;
            this.choiceBox.setBounds(8, y, width, ListScreen.lineHeight);
            y += ListScreen.lineHeight + 8;
            this.firstChoiceLabel = new TextBlock(StringTable.strings[383], ListScreen.defaultStyle, width);
            this.secondChoiceLabel = new TextBlock(StringTable.strings[385], ListScreen.defaultStyle, width);
            // Only the description matching the selected choice is drawn, and scrollOffset turns
            // its content y into a screen y.
            TextBlock label = this.choiceBox.getText().equals(StringTable.strings[382]) ? this.firstChoiceLabel : this.secondChoiceLabel;
            label.paintItems(g, this.choiceBox.posX, y - this.scrollOffset);
            // Space is kept for the taller of the two descriptions, so switching the choice does
            // not change the content height.
            y += Math.max(this.firstChoiceLabel.getHeight(), this.secondChoiceLabel.getHeight()) + 4;
        }
        // This works out to y + 4, leaving 4 pixels below the last item in the scrollable height.
        this.contentHeight = (y + 8) - 4;
        super.paint(g);
    }
}
