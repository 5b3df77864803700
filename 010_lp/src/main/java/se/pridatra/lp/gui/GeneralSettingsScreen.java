package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.TextLayout;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.ListPager;

/**
 * Edits stay in the controls. Settings changes only when leaving with command 0 or 8, and it is
 * saved only if something differs.
 */
public class GeneralSettingsScreen extends BottomBarScreen {

    /**
     * Each control is optional and checked for null before use. dimOnCheck and dimAutoCheck must
     * exist together, because each guards the other's use.
     */
    private CheckBox dimOnCheck;
    private CheckBox dimAutoCheck;
    private CheckBox animationsCheck;
    private ListPager brightnessSlider;
    private ChoiceBox backlightChoice;

    private TextLayout alwaysOnText;
    private TextLayout maneuverText;

    public static boolean isAvailable(){
        return true;
    }

    public GeneralSettingsScreen(ScreenHost parent) {
        super(parent, 11, 30);
        scrollable = true;

        // The parent must be a Displayable, or this cast fails.
        final int bw = ((Displayable) parent).getWidth();
        animationsCheck = new CheckBox(this, "Schermanimaties", true);
        addItem(animationsCheck);

            backlightChoice = new ChoiceBox(this, "Schermverlichting", true);
            Vector bl = new Vector();
            bl.addElement("altijd aan");
            bl.addElement("automatisch");
            // Index 0 means backlightAlwaysOn is true. onShow, hasChanges, handleCommand and the
            // text test in paint all rely on this order.
            backlightChoice.setItems(bl, 0, (short) 1);
            addItem(backlightChoice);

        // create help text
        alwaysOnText = new TextLayout("Schermverlichting is altijd aan met een verbonden GPS en tijdens navigatie.", Fonts.regularFont, bw - 20);
        maneuverText = new TextLayout("Schermverlichting licht op bij een naderende manoeuvre en dimt na de manoeuvre.", Fonts.regularFont, bw - 20);

        setLeftCommand("Terug", (short) 0, null, (short) -1);
        setTitle("Algemene instellingen", "settingsGeneral_28x28");
    }

    public void onShow() {
        if (dimOnCheck != null) {
            dimOnCheck.setChecked(Settings.dimOn);
            dimAutoCheck.setChecked(Settings.dimAuto);
        }
        if(animationsCheck != null){
            animationsCheck.setChecked(Settings.animations);
        }
        if (brightnessSlider != null) {
            // Brightness is kept in steps of 10. For example, 75 shows as 7 and saves back as 70,
            // which counts as a change.
            brightnessSlider.setValue(Settings.brightness / 10);
        }
        if (backlightChoice != null){
            backlightChoice.setSelectedIndex(Settings.backlightAlwaysOn ? 0 : 1);
            // Command 1 does nothing here.
            handleCommand((short) 1);
        }
    }

    public boolean layoutContent(){
		return true;
	}

    public boolean handleKey(final int key, boolean repeat){
        switch (key){
            case 268435203: {
                // This key leaves the screen the same way as back, saving any changes.
                handleCommand((short)8);
                return false;
            }
        }
        return super.handleKey(key, repeat);
    }

    private boolean hasChanges(){
        boolean changed = false;

        if (dimOnCheck != null) {
            changed |= (Settings.dimOn != dimOnCheck.isChecked());
            changed |= (Settings.dimAuto != dimAutoCheck.isChecked());
        }
        if(brightnessSlider!=null){
            byte bl = (byte)(brightnessSlider.getValue() * 10);
            changed |= Settings.brightness != bl;
        }
        if(backlightChoice != null){
            changed |= (Settings.backlightAlwaysOn != (backlightChoice.getSelectedIndex() == 0));
        }
        if(animationsCheck != null){
            changed |= (Settings.animations != animationsCheck.isChecked());
        }

        return changed;
    }

    public void handleCommand(short commandId) {
        switch (commandId) {
            case 0:
            case 8: {
                // With an overlay open, back only closes the overlay, and nothing is saved.
                if (overlay != null) {
                    overlay = null;
                    setBacklight(false);
                    break;
                }
                // Compare before copying. After the copy, every value matches.
                boolean changed = hasChanges();

                if (dimOnCheck != null) {
                    Settings.dimOn = dimOnCheck.isChecked();
                    Settings.dimAuto = dimAutoCheck.isChecked();
                }
                if (brightnessSlider != null) {
                    Settings.brightness = (byte) (brightnessSlider.getValue() * 10);
                }
                if (backlightChoice != null) {
                    Settings.backlightAlwaysOn = (backlightChoice.getSelectedIndex() == 0);
                }
                if(animationsCheck != null){
                    Settings.animations = animationsCheck.isChecked();
                }

                if (changed) {
                    Lightpilot.saveSettings();
                    Lightpilot.showInfo("Informatie", "Uw wijzigingen zijn opgeslagen.", null);
                }
                Lightpilot.goBack();
                break;
            }
            case 57: {
                // "Ja" sends 83 to start the test. "Nee" sends 7.
                Lightpilot.show(new ConfirmPopup("Test com.", "Wilt u de gegevensoverdracht testen?\n\nDit kan enkele minuten duren.", "Ja", "Nee",
                        this, (short) 83, (short) 7, (short) 7, null));
                break;
            }
            case 83: {
                LicenseScreen.startComTest();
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
                super.handleCommand(commandId);
            }
        }
    }

    public void paint(Graphics g) {
        g.setColor(Colors.palette[3]);
        int bw = getContentWidth();
        int y = topMargin + 10;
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
            // Leaves one text line above the control for its label.
            int tmpY = y + Fonts.regularFont.lineHeight + 5;
            brightnessSlider.setBounds(10, tmpY, sw, Fonts.softKeyHeight);
            y = tmpY + Fonts.softKeyHeight + 5;
        }
        if (backlightChoice != null) {
            int tmpY = y + Fonts.regularFont.lineHeight + 5;
            backlightChoice.setBounds(10, tmpY, sw, Fonts.softKeyHeight);
            y = tmpY + Fonts.softKeyHeight + 10;

            // Draw help text
            alwaysOnText = new TextLayout("Schermverlichting is altijd aan met een verbonden GPS en tijdens navigatie.", Fonts.menuFont, sw);
            maneuverText = new TextLayout("Schermverlichting licht op bij een naderende manoeuvre en dimt na de manoeuvre.", Fonts.menuFont, sw);

            // Chooses by the item text, which must equal the string added in the constructor.
            TextLayout toDraw = (backlightChoice.getSelectedText().equals("altijd aan")) ? alwaysOnText : maneuverText;
            toDraw.paint(g, backlightChoice.x, y - scrollY);
            // Reserves the taller of the two texts, so the content height does not change when the
            // choice changes.
            y += Math.max(alwaysOnText.getHeight(), maneuverText.getHeight()) + 5;

        }

        // Adds a bottom margin of 10, less the 5 gap already added after the previous item.
        contentHeight = y + 10 - 5;
        super.paint(g);
    }

}
