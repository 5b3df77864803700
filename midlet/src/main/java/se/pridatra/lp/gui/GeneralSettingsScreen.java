/*
 * Settings page for screen animations and the backlight mode, plus optional hint check boxes and a
 * brightness slider that are only touched when present. onShow copies Settings into the widgets.
 * Leaving through command 0 or 8, or the special key, writes the widgets back and saves,
 * confirming only if something changed, then pops history. paint stacks the widgets top-down and
 * shows the help text for the chosen backlight mode under the select box.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.PagedSelector;
import se.pridatra.lp.widget.SelectBox;

public class GeneralSettingsScreen extends Page {

    private CheckBox dimOnCheck;
    private CheckBox dimAutoCheck;
    private CheckBox animationsCheck;
    private PagedSelector brightnessSlider;
    private SelectBox backlightChoice;

    private TextBlock alwaysOnText;
    private TextBlock maneuverText;

    public static boolean isAvailable(){
        return true;
    }

    public GeneralSettingsScreen(MainCanvas parent) {
        super(parent, 11, 30);
        scrolling = true;

        // Widgets are 20 px narrower than the display to match the 10 px margins used in paint.
        final int bw = ((Displayable) parent).getWidth();
        animationsCheck = new CheckBox(this, "Schermanimaties", true, bw - 20);
        addItem(animationsCheck);

            backlightChoice = new SelectBox(this, "Schermverlichting", true);
            Vector bl = new Vector();
            bl.addElement("altijd aan");
            bl.addElement("automatisch");
            // Index 0 means Settings.backlightAlwaysOn is true. onShow, hasChanges, onCode and the
            // text test in paint all rely on this order.
            backlightChoice.setItems(bl, 0, (short) 1);
            addItem(backlightChoice);

        // create help text
        alwaysOnText = new TextBlock("Schermverlichting is altijd aan met een verbonden GPS en tijdens navigatie.", ListScreen.scrollMetrics, bw - 20);
        maneuverText = new TextBlock("Schermverlichting licht op bij een naderende manoeuvre en dimt na de manoeuvre.", ListScreen.scrollMetrics, bw - 20);

        // Command 0 goes to onCode, which saves and leaves.
        menuItems = new ActionCommand[] { ActionCommand.create("Terug", (short) 0, 1) };
        title = "Algemene instellingen";
    }

    public void onShow() {
        if (dimOnCheck != null) {
            dimOnCheck.setChecked(Settings.targetHints);
            dimAutoCheck.setChecked(Settings.nightHints);
        }
        if(animationsCheck != null){
            animationsCheck.setChecked(Settings.animateTransitions);
        }
        if (brightnessSlider != null) {
            // The slider index is level / 10, so 70 maps to 7. A level such as 75 also shows 7 and
            // is then reported changed by hasChanges (70 != 75).
            brightnessSlider.setSelectedIndex(Settings.backlightLevel / 10);
        }
        if (backlightChoice != null){
            backlightChoice.selectItem(Settings.backlightAlwaysOn ? 0 : 1);
            onCode((short) 1);
        }
    }

    public void layout(){
	}

    public boolean handleKey(final int key, boolean repeat){
        switch (key){
            // Treated like back: saves and leaves through onCode(8).
            case 268435203: {
                onCode((short)8);
                return false;
            }
        }
        return super.handleKey(key, repeat);
    }

    /**
     * Compares each present widget with Settings and must run before onCode overwrites Settings,
     * or it would always return false.
     */
    private boolean hasChanges(){
        boolean changed = false;

        if (dimOnCheck != null) {
            changed |= (Settings.targetHints != dimOnCheck.isChecked());
            changed |= (Settings.nightHints != dimAutoCheck.isChecked());
        }
        if(brightnessSlider!=null){
            byte bl = (byte)(brightnessSlider.getSelectedIndex() * 10);
            changed |= Settings.backlightLevel != bl;
        }
        if(backlightChoice != null){
            changed |= (Settings.backlightAlwaysOn != (backlightChoice.getSelectedIndex() == 0));
        }
        if(animationsCheck != null){
            changed |= (Settings.animateTransitions != animationsCheck.isChecked());
        }

        return changed;
    }

    public void onCode(short commandId) {
        switch (commandId) {
            case 0:
            case 8: {
                // With an overlay open, back only closes it; nothing is saved and the page stays.
                if (overlay != null) {
                    overlay = null;
                    updateDisplay(false);
                    break;
                }
                // Taken before the writes below for the reason given at hasChanges.
                boolean changed = hasChanges();

                if (dimOnCheck != null) {
                    Settings.targetHints = dimOnCheck.isChecked();
                    Settings.nightHints = dimAutoCheck.isChecked();
                }
                if (brightnessSlider != null) {
                    Settings.backlightLevel = (byte) (brightnessSlider.getSelectedIndex() * 10);
                }
                if (backlightChoice != null) {
                    Settings.backlightAlwaysOn = (backlightChoice.getSelectedIndex() == 0);
                }
                if(animationsCheck != null){
                    Settings.animateTransitions = animationsCheck.isChecked();
                }

                if (changed) {
                    Lightpilot.saveSettings();
                    Lightpilot.showMessage("Informatie", "Uw wijzigingen zijn opgeslagen.", null);
                }
                // Leaves the page whether or not anything changed.
                Lightpilot.popHistory();
                break;
            }
            case 57: {
                // "Ja" issues command 83, which starts the connection test.
                Lightpilot.showDialog(new ConfirmPopup("Test com.", "Wilt u de gegevensoverdracht testen?\n\nDit kan enkele minuten duren.", "Ja", "Nee",
                        this, (short) 83, (short) 7, (short) 7, null));
                break;
            }
            case 83: {
                ActivationScreen.showTestConnection();
                break;
            }
            case 1:{
                break;
            }
            case 22: {
                dispatchKey(8, false);
                break;
            }
            default: {
            }
        }
    }

    public void paint(Graphics g) {
        g.setColor(Skin.palette[3]);
        int bw = width;
        int y = 26 + 10;
        int sw = bw - 20;

        if (dimAutoCheck != null) {
            dimAutoCheck.setBounds(10, y, sw, dimAutoCheck.height);
            y += dimAutoCheck.height + 5;
            dimOnCheck.setBounds(10, y, sw, dimOnCheck.height);
            y += dimOnCheck.height + 5;
        }
        if (animationsCheck != null) {
            animationsCheck.setBounds(10, y, sw, animationsCheck.height);
            y += animationsCheck.height + 5;
        }
        if (brightnessSlider != null) {
            // Reserves one text line plus 5 px above the control before placing it.
            int tmpY = y + ListScreen.scrollMetrics.lineHeight + 5;
            brightnessSlider.setBounds(10, tmpY, sw, ListScreen.spacing);
            y = tmpY + ListScreen.spacing + 5;
        }
        if (backlightChoice != null) {
            int tmpY = y + ListScreen.scrollMetrics.lineHeight + 5;
            backlightChoice.setBounds(10, tmpY, sw, ListScreen.spacing);
            y = tmpY + ListScreen.spacing + 10;

            // Draw help text
            alwaysOnText = new TextBlock("Schermverlichting is altijd aan met een verbonden GPS en tijdens navigatie.", ListScreen.selectedStyle, sw);
            maneuverText = new TextBlock("Schermverlichting licht op bij een naderende manoeuvre en dimt na de manoeuvre.", ListScreen.selectedStyle, sw);

            // The help text is chosen by the visible item text, so it depends on the "altijd aan"
            // label.
            TextBlock toDraw = (backlightChoice.getText().equals("altijd aan")) ? alwaysOnText : maneuverText;
            toDraw.paintItems(g, backlightChoice.posX, y - scrollOffset);
            // Advances by the taller help text so the content height does not change when the mode
            // is switched.
            y += Math.max(alwaysOnText.getHeight(), maneuverText.getHeight()) + 5;

        }

        contentHeight = y + 10 - 5;
        super.paint(g);
    }

}
