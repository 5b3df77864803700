package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Language;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.VolumeSlider;

/**
 * Settings screen. Which toggles exist depends on the locale flags, so every later use of
 * mapToggle and gpsToggle checks for null first.
 */
public class SettingsForm extends BaseScreen {

    private CheckBox gpsToggle;
    private CheckBox mapToggle;
    private CheckBox syncToggle;
    private VolumeSlider extraWidget;
    private ChoiceBox choiceBox;
    private ItemList firstChoiceLabel;
    private ItemList secondChoiceLabel;

    /**
     * Returns true for every locale. The locale flags read here do not affect the result.
     */
    public static boolean canOpen() {
        Language lang = Settings.getLocale();
        int needed = lang.rightToLeft || lang.hasSpellCheck ? 1 : 0;
        int alwaysNeeded = 1;
        return true;
    }

    public SettingsForm(GameScreen display) {
        super(display, 11, 30);
        this.smoothScroll = true;
        int width = ((Displayable) display).getWidth();
        Language lang = Settings.getLocale();
        // mapToggle is created only for locales with hasSpellCheck, and gpsToggle only for
        // rightToLeft locales. syncToggle and choiceBox always exist.
        if (lang.hasSpellCheck) {
            this.mapToggle = new CheckBox(this, StringTable.strings[526], true);
            addItem(this.mapToggle);
        }
        if (lang.rightToLeft) {
            this.gpsToggle = new CheckBox(this, StringTable.strings[527], true);
            addItem(this.gpsToggle);
        }
        this.syncToggle = new CheckBox(this, StringTable.strings[529], true);
        addItem(this.syncToggle);
        this.choiceBox = new ChoiceBox(this, StringTable.strings[386], true);
        Vector choices = new Vector();
        choices.addElement(StringTable.strings[382]);
        choices.addElement(StringTable.strings[384]);
        // Index 0 stands for Settings.showBearing being true and index 1 for false. onFrame,
        // hasChanges and handleEvent all rely on this order.
        this.choiceBox.setItems(choices, 0, (short) 1);
        addItem(this.choiceBox);
        this.firstChoiceLabel = new ItemList(StringTable.strings[383], Style.titleFont, width - 16);
        this.secondChoiceLabel = new ItemList(StringTable.strings[385], Style.titleFont, width - 16);
        setLeftCommand(StringTable.strings[139]);
        setTitle(StringTable.strings[512]);
    }

    /**
     * Copies the current Settings into the widgets, so any edits not yet committed are
     * overwritten.
     */
    public void onFrame(int frame) {
        if (this.gpsToggle != null) {
            this.gpsToggle.setChecked(Settings.isGpsAvailable());
        }
        if (this.mapToggle != null) {
            this.mapToggle.setChecked(Settings.isCompassAvailable());
        }
        if (this.syncToggle != null) {
            this.syncToggle.setChecked(Settings.fullScreen);
        }
        if (this.choiceBox != null) {
            this.choiceBox.selectIndex(Settings.showBearing ? 0 : 1);
            // Event 1 does nothing in this class's handleEvent.
            handleEvent((short) 1, null);
        }
    }

    public boolean shouldRebuild() {
        return true;
    }

    public boolean handleKey(int key, boolean isHold) {
        switch (key) {
            default:
                return super.handleKey(key, isHold);
        }
    }

    /**
     * Reports whether any present widget differs from Settings. Widgets that were never created
     * count as unchanged.
     */
    private boolean hasChanges() {
        boolean changed = false;
        if (this.gpsToggle != null) {
            changed |= Settings.isGpsAvailable() != this.gpsToggle.getChecked();
        }
        if (this.mapToggle != null) {
            changed |= Settings.isCompassAvailable() != this.mapToggle.getChecked();
        }
        if (this.choiceBox != null) {
            changed |= Settings.showBearing != (this.choiceBox.getSelectedIndex() == 0);
        }
        if (this.syncToggle != null) {
            changed |= Settings.fullScreen != this.syncToggle.getChecked();
        }
        return changed;
    }

    public void handleEvent(short event, Object param) {
        switch (event) {
            case 0:
            case 8:
                // An open modal widget absorbs the first back or confirm event, which only closes
                // it. Settings are committed on the next one.
                if (this.modalWidget != null) {
                    this.modalWidget = null;
                    refreshDisplay(false);
                    return;
                }
                // This has to run before the writes below. Once the widgets are copied into
                // Settings, every comparison would be equal and applySettings would never run.
                boolean notify = hasChanges();
                if (this.gpsToggle != null) {
                    Settings.setGpsEnabled(this.gpsToggle.getChecked());
                }
                if (this.mapToggle != null) {
                    Settings.setCompassEnabled(this.mapToggle.getChecked());
                }
                if (this.choiceBox != null) {
                    Settings.showBearing = this.choiceBox.getSelectedIndex() == 0;
                }
                if (this.syncToggle != null) {
                    Settings.fullScreen = this.syncToggle.getChecked();
                }
                // applySettings runs only when something changed, but the screen is left in either
                // case.
                if (notify) {
                    Lightpilot.applySettings();
                }
                Lightpilot.goBack();
                break;
            case 1:
                break;
            case 22:
                dispatchKey(8, false);
                break;
            case 57:
                // The dialog reports back to this screen, and event 83 resets the registration.
                Lightpilot.showDialog(new MessageDialog(StringTable.strings[185], StringTable.strings[389], StringTable.strings[141], StringTable.strings[142], this, (short) 83, (short) 7, (short) 7, null));
                break;
            case 83:
                RegistrationScreen.reset();
                break;
            default:
                super.handleEvent(event, param);
                break;
        }
    }

    /**
     * Stacks the items from the top with an 8 px side margin and a 1 px gap after each toggle. The
     * running y value becomes the scrollable contentHeight.
     */
    public void paintItems(Graphics g) {
        g.setColor(Colors.palette[3]);
        int contentWidth = getContentWidth();
        int width = contentWidth - 16;
        int y = leftInset + 8;
        if (this.mapToggle != null) {
            this.mapToggle.setBounds(8, y, width, this.mapToggle.height);
            y += this.mapToggle.height + 1;
        }
        if (this.gpsToggle != null) {
            this.gpsToggle.setBounds(8, y, width, this.gpsToggle.height);
            y += this.gpsToggle.height + 1;
        }
        if (this.syncToggle != null) {
            this.syncToggle.setBounds(8, y, width, this.syncToggle.height);
            y += this.syncToggle.height + 1;
        }
        if (this.extraWidget != null) {
            // Leaves room for a heading line of titleFont height above the widget.
            y += 4 + Style.titleFont.height;
            this.extraWidget.setBounds(0, y, contentWidth, this.extraWidget.getItemHeight());
            y += this.extraWidget.getItemHeight() + 4;
        }
        if (this.choiceBox != null) {
            y += 4 + Style.titleFont.height;
            this.choiceBox.setBounds(8, y, width, Style.choiceHeight);
            y += Style.choiceHeight + 8;
            this.firstChoiceLabel = new ItemList(StringTable.strings[383], Style.bodyFont, width);
            this.secondChoiceLabel = new ItemList(StringTable.strings[385], Style.bodyFont, width);
            // Only the label that matches the current choice is drawn. It is picked by comparing
            // the box text with the first choice string.
            ItemList label = this.choiceBox.getText().equals(StringTable.strings[382]) ? this.firstChoiceLabel : this.secondChoiceLabel;
            label.drawItems(g, this.choiceBox.left, y - this.scrollOffset);
            // Reserves the taller of the two labels, so contentHeight stays the same when the
            // choice switches.
            y += Math.max(this.firstChoiceLabel.contentHeight(), this.secondChoiceLabel.contentHeight()) + 4;
        }
        // This works out to y + 4.
        this.contentHeight = (y + 8) - 4;
        super.paintItems(g);
    }
}
