/*
 * Shows an options screen and saves its choices back to Settings when it closes. It has check
 * toggles for traffic and compass, which are created only when the config enables those features,
 * a sync toggle, and a two-entry mode choice. The description text of the chosen mode entry is
 * drawn below it. onTimer loads the stored settings into the widgets. Close events 0 and 8 write
 * the widget states back, call refreshAll when any value differed, and close the screen.
 * paintContent stacks the widgets downward from contentTop + 8 and records where the stack ended
 * as contentHeight.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.CheckWidget;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.InfoWidget;

public class OptionsForm extends TitledScreen {
    /**
     * compassToggle and trafficToggle stay null when the config disables their feature, so every
     * use checks for null first.
     */
    private CheckWidget compassToggle;
    private CheckWidget trafficToggle;
    private CheckWidget syncToggle;
    private InfoWidget infoPanel;
    private ChoiceWidget modeChoice;
    private TextBlock firstLabel, secondLabel;

    public static boolean canOpen() {
        final Config cfg = Settings.getConfig();
        if (cfg.compass || cfg.traffic) {
        }
        return true;
    }

    public OptionsForm(Display parent) {
        super(parent, 11, 30);
        scrollable = true;

        final int width = ((Displayable) parent).getWidth();

        final Config cfg = Settings.getConfig();
        if (cfg.traffic) {
            trafficToggle = new CheckWidget(this, Strings.values[556], true);
            addWidget(trafficToggle);
        }
        if (cfg.compass) {
            compassToggle = new CheckWidget(this, Strings.values[557], true);
            addWidget(compassToggle);
        }
        syncToggle = new CheckWidget(this, Strings.values[559], true);
        addWidget(syncToggle);
        modeChoice = new ChoiceWidget(this, Strings.values[399], true);
        Vector items = new Vector();
        items.addElement(Strings.values[395]);
        items.addElement(Strings.values[397]);
        // Entry 0 stands for Settings.modeFirst being true and entry 1 for false, as onTimer,
        // hasChanges and onEvent all assume.
        modeChoice.setChoices(items, 0, (short) 1);
        addWidget(modeChoice);

        firstLabel = new TextBlock(Strings.values[396], Theme.labelFont,
                width - 16);
        secondLabel = new TextBlock(Strings.values[398], Theme.labelFont,
                width - 16);

        addLabel(Strings.values[147]);
        setHeading(Strings.values[542]);
    }

    /**
     * Overwrites whatever the widgets hold with the stored settings, so unsaved edits are lost on
     * each timer call.
     */
    public void onTimer(int id) {
        if (compassToggle != null) {
            compassToggle.setChecked(Settings.isCompassOn());
        }
        if (trafficToggle != null) {
            trafficToggle.setChecked(Settings.isTrafficOn());
        }
        if (syncToggle != null) {
            syncToggle.setChecked(Settings.syncEnabled);
        }
        if (modeChoice != null) {
            modeChoice.setSelectedIndex(Settings.modeFirst ? 0 : 1);
            // Event 1 is a no-op in this class's onEvent (case 1 only breaks).
            onEvent((short) 1, null);
        }
    }

    public boolean layout() {
        return true;
    }

    public boolean onKey(int key, boolean repeated) {
        return super.onKey(key, repeated);
    }

    /**
     * Each present widget is compared with its stored value and the results are OR-ed, so one
     * difference is enough to return true; absent widgets count as unchanged. Example: compass
     * stored on but its box unchecked gives true.
     */
    private boolean hasChanges() {
        boolean changed = false;

        if (compassToggle != null) {
            changed |= Settings.isCompassOn() != compassToggle.isChecked();
        }
        if (trafficToggle != null) {
            changed |= Settings.isTrafficOn() != trafficToggle.isChecked();
        }
        if (modeChoice != null) {
            changed |= Settings.modeFirst != (modeChoice.getSelectedIndex() == 0);
        }
        if (syncToggle != null) {
            changed |= Settings.syncEnabled != syncToggle.isChecked();
        }
        return changed;
    }

    public void onEvent(short event, Object param) {
        switch (event) {
        case 0:
        case 8:
            // With a popup open, the first close event only dismisses the popup and returns;
            // nothing is saved until a later close event.
            if (popup != null) {
                popup = null;
                refreshMenu(false);
                return;
            }
            // This must run before the setters below; once they have copied the widgets into
            // Settings, the two would always match and refreshAll would never run.
            boolean doRefresh = hasChanges();
            if (compassToggle != null) {
                Settings.setCompassOn(compassToggle.isChecked());
            }
            if (trafficToggle != null) {
                Settings.setTrafficOn(trafficToggle.isChecked());
            }
            if (modeChoice != null) {
                Settings.modeFirst = modeChoice.getSelectedIndex() == 0;
            }
            if (syncToggle != null) {
                Settings.syncEnabled = syncToggle.isChecked();
            }
            if (doRefresh) {
                Lightpilot.refreshAll();
            }
            Lightpilot.closeScreen();
            break;

        case 1:
            break;

        case 22:
            handleKey(8, false);
            break;

        case 57:
            // The dialog is given this form as target with event codes 83 and 7; event 83 is
            // handled below by starting the registration test.
            Lightpilot.showDialog(new DialogFrame(Strings.values[193], Strings.values[402],
                    Strings.values[149], Strings.values[150], this, (short) 83, (short) 7, (short) 7, null));
            break;

        case 83:
            RegistrationFrame.startTest();
            break;

        default:
            super.onEvent(event, param);
            break;
        }
    }

    public void paintContent(Graphics g) {
        final int bgColor = Colors.palette[3];
        g.setColor(bgColor);

        final int width = getContentWidth();
        // y is measured in content coordinates from contentTop; each toggle advances it by its own
        // height plus a 1 px gap.
        int y = contentTop + 8;
        int labelWidth = width - 16;

        if (trafficToggle != null) {
            trafficToggle.draw(8, y, labelWidth,
                    trafficToggle.height);
            y += trafficToggle.height + 1;
        }
        if (compassToggle != null) {
            compassToggle.draw(8, y, labelWidth,
                    compassToggle.height);
            y += compassToggle.height + 1;
        }
        if (syncToggle != null) {
            syncToggle.draw(8, y, labelWidth,
                    syncToggle.height);
            y += syncToggle.height + 1;
        }

        if (infoPanel != null) {
            // Each section below the toggles is preceded by a gap of the label font's ascent plus
            // 4 px.
            y += Theme.labelFont.ascent + 4;
            infoPanel.draw(0, y, width, infoPanel.getHeight());
            y += infoPanel.getHeight() + 4;
        }
        if (modeChoice != null) {
            y += Theme.labelFont.ascent + 4;
            modeChoice.draw(8, y, labelWidth,
                    Theme.rowHeight);
            y += Theme.rowHeight + 8;

            // The descriptions are rebuilt on every paint with the title font at the current label
            // width, replacing the ones made in the constructor.
            firstLabel = new TextBlock(Strings.values[396], Theme.titleFont,
                    labelWidth);
            secondLabel = new TextBlock(Strings.values[398],
                    Theme.titleFont, labelWidth);
            // Only the description of the selected entry is drawn, aligned with the choice's value
            // column and shifted up by scrollY.
            if (modeChoice.getSelectedValue().equals(Strings.values[395])) {
                firstLabel.draw(g, modeChoice.valueX, y - scrollY);
            } else {
                secondLabel.draw(g, modeChoice.valueX, y - scrollY);
            }
            // reserve the height of the taller description
            y += Math.max(firstLabel.getHeight(), secondLabel.getHeight()) + 4;
        }
        // Adds an 8 px bottom margin minus the trailing 4 px gap, so contentHeight ends 4 px below
        // the last description.
        contentHeight = y + 8 - 4;
        super.paintContent(g);
    }
}
