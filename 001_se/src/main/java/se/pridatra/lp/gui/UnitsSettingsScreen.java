/*
 * Settings screen with checkboxes for the language options and a third option, saved to Settings
 * on leaving. The constructor adds the secondary and primary checkboxes only when the current
 * Language offers them, so each later step checks for null first. onIdle loads the boxes from
 * Settings, and paintContent stacks them and sets contentSize. Command 0 or 8 writes them back and
 * saves only if something differs. Command 57 opens a confirmation whose accept command 83 starts
 * a test account.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Language;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.VolumeSlider;

public class UnitsSettingsScreen extends BaseScreen {
    private CheckBox primaryOption;
    private CheckBox secondaryOption;
    private CheckBox tertiaryOption;
    private VolumeSlider infoPanel;
    private ChoiceBox unitsChoice;

    private RichText labelA;
    private RichText labelB;


    public static boolean isAvailable() {
        Language l = Settings.getLanguage();
        boolean hasOptions = l.primaryAvailable || l.secondaryAvailable;
        hasOptions = true;
        return hasOptions;
    }


    public UnitsSettingsScreen(GameView context) {
        super(context, 11, 30);
        this.scrollable = true;
        ((Displayable) context).getWidth();

        Language l = Settings.getLanguage();
        if (l.secondaryAvailable) {
            // Secondary is added before primary, and paintContent stacks them in that same order.
            secondaryOption = new CheckBox(this, TextTable.texts[569], true);
            addWidget(secondaryOption);
        }
        if (l.primaryAvailable) {
            primaryOption = new CheckBox(this, TextTable.texts[570], true);
            addWidget(primaryOption);
        }

        tertiaryOption = new CheckBox(this, TextTable.texts[572], true);
        addWidget(tertiaryOption);

        setCaption(TextTable.texts[157]);
        setTitle(TextTable.texts[555]);
    }


    /**
     * Copies the stored values into the widgets, so leaving without edits finds nothing to save.
     */
    public void onIdle(int param) {
        if (primaryOption != null) {
            primaryOption.setCheckedState(Settings.isPrimaryLanguageEnabled());
        }
        if (secondaryOption != null) {
            secondaryOption.setCheckedState(Settings.isSecondaryLanguageEnabled());
        }
        if (tertiaryOption != null) {
            tertiaryOption.setCheckedState(Settings.tertiaryOptionEnabled);
        }
        if (unitsChoice != null) {
            // Index 0 stands for metric units and 1 for the other choice; hasChanges and the save
            // use the same mapping.
            unitsChoice.selectIndex(Settings.useMetricUnits ? 0 : 1);
            handleCommand((short) 1, null);
        }
    }


    public boolean layoutContent() {
        return true;
    }


    @Override
	public boolean handleAction(int action, boolean repeat) {
        return super.handleAction(action, repeat);
    }


    private boolean hasChanges() {
        // Each widget that exists ORs in whether its state differs from Settings; absent widgets
        // add nothing.
        boolean changes = false;
        if (primaryOption != null) {
            changes |= (Settings.isPrimaryLanguageEnabled() != primaryOption.isChecked());
        }
        if (secondaryOption != null) {
            changes |= (Settings.isSecondaryLanguageEnabled() != secondaryOption.isChecked());
        }
        if (unitsChoice != null) {
            changes |= (Settings.useMetricUnits != (unitsChoice.getSelectedIndex() == 0));
        }
        if (tertiaryOption != null) {
            changes |= (Settings.tertiaryOptionEnabled != tertiaryOption.isChecked());
        }
        return changes;
    }


    @Override
	public void handleCommand(short commandId, Object source) {
        switch (commandId) {
        case 0:
        case 8:
            // An open extra widget is closed first and the screen stays; only the next back press
            // saves and leaves.
            if (extraWidget != null) {
                extraWidget = null;
                repaint2(false);
                return;
            }

            // Save settings
            boolean changes = hasChanges();
            if (primaryOption != null) {
                Settings.setPrimaryLanguageEnabled(primaryOption.isChecked());
            }
            if (secondaryOption != null) {
                Settings.setSecondaryLanguageEnabled(secondaryOption.isChecked());
            }
            if (unitsChoice != null) {
                Settings.useMetricUnits = unitsChoice.getSelectedIndex() == 0;
            }
            if (tertiaryOption != null) {
                Settings.tertiaryOptionEnabled = tertiaryOption.isChecked();
            }

            // Storage is written only when a value changed; the screen leaves either way.
            if (changes) {
                Lightpilot.saveSettings();
            }

            Lightpilot.popHistory();
            break;

        case 1:
            break;

        case 22:
            handleKey(8, false);
            break;

        case 57:
            // The dialog sends 83 back here on accept and 7 otherwise.
            Lightpilot.setScreen(new MessageDialog(TextTable.texts[203],
                    	TextTable.texts[412],
                    	TextTable.texts[159], TextTable.texts[160],
                    	this, (short) 83, 
                    	(short) 7, (short) 7, null));
            break;

        case 83:
            RegisterScreen.startTestAccount();
            break;

        default:
            super.handleCommand(commandId, source);
        }
    }


    public void paintContent(Graphics g) {
        g.setColor(Colors.palette[3]);
        int width = getContentEnd();

        // calculate dynamic dialog height
        int y2 = padding + 10;
        int w = width - 20;

        if (secondaryOption != null) {
            secondaryOption.setBounds(10, y2, w, secondaryOption.height);
            y2 += secondaryOption.height + 1;
        }

        if (primaryOption != null) {
            primaryOption.setBounds(10, y2, w, primaryOption.height);
            y2 += primaryOption.height + 1;
        }

        if (tertiaryOption != null) {
            tertiaryOption.setBounds(10, y2, w, tertiaryOption.height);
            y2 += tertiaryOption.height + 1;
        }

        if (infoPanel != null) {
            y2 += 5 + Theme.labelFont.height;
            infoPanel.setBounds(0, y2, width, infoPanel.getBarHeight());
            y2 += infoPanel.getBarHeight() + 5;
        }

        if (unitsChoice != null) {
            y2 += 5 + Theme.labelFont.height;
            unitsChoice.setBounds(10, y2, w, Theme.choiceHeight);

            // Layout labels and write to display
            y2 += Theme.choiceHeight + 10;
            labelA = new RichText(TextTable.texts[406], Theme.detailFont, w);
            labelB = new RichText(TextTable.texts[408], Theme.detailFont, w);
            // Only the label for the selected unit is painted, but the space reserved is that of
            // the taller label, so switching does not change the content height.
            RichText selected = unitsChoice.getText().equals(TextTable.texts[405]) ? labelA : labelB;
            selected.paintItems(g, unitsChoice.originX, y2 - scrollOffset);
            y2 += Math.max(labelA.getHeight2(), labelB.getHeight2()) + 5;
        }

        // Leaves a net 5-pixel margin below the last element laid out.
        contentSize = y2 + 10 - 5;

        super.paintContent(g);
    }
}
