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

/**
 * Allows the user to configure various screen related settings,
 * such as screen transitions and the backlight mode.
 */
public class DisplaySettingsScreen extends Page {

    /** Switch for target hinting. */
    private CheckBox hintSwitch;
    /** Switch for night hinting. */
    private CheckBox nightSwitch;
    /** Switch for enabling screen transitions. */
    private CheckBox animateSwitch;
    /** Slider for the backlight level. */
    private PagedSelector brightnessSlider;
    /** Chooser to set the backlight mode. */
    private SelectBox backlightChoice;
    /** Text area for backlight information. */
    private TextBlock gpsHint, nextHint;

    /**
     * Return the availability of this option.
     * @return <code>true</code> if supported.
     */
    public static boolean isAvailable() {
        // Always returns true.
        int first = 0;
        int second = 1;
        return true;
    }

    /**
     * Constructor for the DisplaySettingsScreen.
     *
     * @param parentScreen The host screen for this control.
     */
    public DisplaySettingsScreen(MainCanvas parentScreen) {
        super(parentScreen, 11, 30);
        scrolling = true;
        // Used only for the initial hint layouts; paintContent rebuilds them at the current width.
        final int screenWidth = ((Displayable) parentScreen).getWidth();

        // First setting is if we should animate transitions
        animateSwitch = new CheckBox(this,
                "Animera skärmövergångar",
                true, screenWidth - 20);
        addItem(animateSwitch);

        // Setup the backlight chooser
        backlightChoice = new SelectBox(this, "Bakgrundsbelysning", true);
        Vector values = new Vector();
        values.addElement("Alltid på");
        values.addElement("Automatisk");
        // Index 0 stands for backlightAlwaysOn true and index 1 for false; the command 1 it sends
        // is ignored by onCommand.
        backlightChoice.setItems(values, 0, (short) 1);
        addItem(backlightChoice);
        gpsHint = new TextBlock("Lyser då GPS-mottagaren " +
                "är ansluten och navigation pågår eller karta visas.", ListScreen.scrollMetrics, screenWidth - 20);
        nextHint = new TextBlock("Lyser i närheten av nästa" +
                " instruktion.", ListScreen.scrollMetrics, screenWidth - 20);

        // Setup the soft-key and the title
        menuItems = new ActionCommand[] { ActionCommand.create("Backa", (short) 0, 1) };
        title = "Övergripande inställningar";
    }

    /**
     * Loads the settings for this screen.
     */
    public void onShow() {
        // Both hint switches are assumed to exist together, so only hintSwitch is checked.
        if (hintSwitch != null) {
            hintSwitch.setChecked(Settings.targetHints);
            nightSwitch.setChecked(Settings.nightHints);
        }
        if (animateSwitch != null) {
            animateSwitch.setChecked(Settings.animateTransitions);
        }
        if (brightnessSlider != null) {
            // The slider works in tenths of backlightLevel: level 70 shows as 7 and is saved back
            // as 70, while level 73 shows as 7 and saves as 70.
            brightnessSlider.setSelectedIndex(Settings.backlightLevel / 10);
        }
        if (backlightChoice != null) {
            backlightChoice.selectItem(Settings.backlightAlwaysOn ? 0 : 1);
            // Command 1 does nothing here.
            onCode((short) 1);
        }
    }

    /**
     * Allow back for the display settings screen
     *
     * @return true
     */
    public boolean isBackAllowed() {
        return true;
    }

    /**
     * Handles key events. The clear key stores the settings and leaves
     * the screen.
     *
     * @param keyCode The key-code of the pressed key.
     * @param repeat  Whether or not this is a long-pressed.
     * @return true if the event has been consumed, false otherwise.
     */
    public boolean handleKey(int keyCode, boolean repeat) {
        switch (keyCode) {
            case 268435203:
                // This key stores the settings and leaves the screen, and returning false leaves
                // the event unconsumed.
                onCode((short) 8);
                return false;
        }
        // Default handling
        return super.handleKey(keyCode, repeat);
    }

    /**
     * Helper method to check for unsaved settings.
     */
    private boolean hasChanges() {
        boolean changed = false;
        if (hintSwitch != null) {
            // The non-short-circuit | still calls isChecked on both switches.
            changed |= Settings.targetHints != hintSwitch.isChecked() | Settings.nightHints != nightSwitch.isChecked();
        }
        if (brightnessSlider != null) {
            byte ledLevel = (byte) (brightnessSlider.getSelectedIndex() * 10);
            changed |= Settings.backlightLevel != ledLevel;
        }
        if (backlightChoice != null) {
            changed |= Settings.backlightAlwaysOn != (backlightChoice.getSelectedIndex() == 0);
        }
        if (animateSwitch != null) {
            changed |= Settings.animateTransitions != animateSwitch.isChecked();
        }
        return changed;
    }

    /**
     * Event called when the user input a command. The back commands store
     * the settings and leave the screen. Unknown commands are passed on
     * to the base class.
     *
     * @param command The command to handle.
     */
    public void onCode(final short command) {
        // Commands 0 and 8 both store and leave; command 8 is also what the clear key sends.
        switch (command) {
            case 22:
                dispatchKey(8, false);
                break;

            case 0:
            case 8:
                // Handle modal widget
                if (overlay != null) {
                    overlay = null;
                    updateDisplay(false);
                    return;
                }

                // Store and exit
                boolean changed = hasChanges();
                if (hintSwitch != null) {
                    Settings.targetHints = hintSwitch.isChecked();
                    Settings.nightHints = nightSwitch.isChecked();
                }
                if (brightnessSlider != null) {
                    Settings.backlightLevel = (byte) (brightnessSlider.getSelectedIndex() * 10);
                }
                if (backlightChoice != null) {
                    Settings.backlightAlwaysOn = (backlightChoice.getSelectedIndex() == 0);
                }
                if (animateSwitch != null) {
                    Settings.animateTransitions = animateSwitch.isChecked();
                }

                // Check if we have to save...
                if (changed) {
                    Lightpilot.saveSettings();
                    Lightpilot.showMessage("Information", "Dina ändringar har sparats.", null);
                }
                Lightpilot.popHistory();
                break;

            case 1:
                break;

            case 57:
                // Yes answers with command 83, which starts the test; No answers with command 7.
                Lightpilot.showDialog(new ConfirmDialog("Testa datakom.",
                        "Vill du testa anslutningen till Internet?\n\n" +
                        "Detta kan ta ett par minuter.",
                        "Ja", "Nej",
                        this, (short) 83, (short) 7, (short) 7, null));
                break;

            case 83:
                ActivationScreen.showTestConnection();
                break;

            default:
                break;
        }
    }

    /**
     * Paints the content of this screen.
     *
     * @param g The graphics to paint onto.
     */
    public void paint(final Graphics g) {
        g.setColor(Skin.palette[3]);
        int pos = 26 + 10;

        // Position all widgets

        final int w = width - 20;

        // Hint switches
        if (nightSwitch != null) {
            nightSwitch.setBounds(10, pos, w, nightSwitch.height);
            pos += nightSwitch.height + 5;
            hintSwitch.setBounds(10, pos, w, hintSwitch.height);
            pos += hintSwitch.height + 5;
        }

        // Animate screen transitions
        if (animateSwitch != null) {
            animateSwitch.setBounds(10, pos, w, animateSwitch.height);
            pos += animateSwitch.height + 5;
        }
        // Backlight level slider
        if (brightnessSlider != null) {
            // A line of label height is left free above the slider and above the chooser.
            pos += 5 + ListScreen.scrollMetrics.lineHeight;
            brightnessSlider.setBounds(10, pos, w, ListScreen.spacing);
            pos += ListScreen.spacing + 5;
        }
        if (backlightChoice != null) {
            pos += 5 + ListScreen.scrollMetrics.lineHeight;
            backlightChoice.setBounds(10, pos, w, ListScreen.spacing);
            pos += ListScreen.spacing + 10;
            // The hint layouts are rebuilt on every paint so they wrap at the current width.
            gpsHint = new TextBlock("Lyser då GPS-mottagaren " +
                    "är ansluten och navigation pågår eller karta visas.", ListScreen.selectedStyle, w);
            nextHint = new TextBlock("Lyser i närheten av nästa" +
                    " instruktion.", ListScreen.selectedStyle, w);
            // Chooses the hint by comparing with the item text "Alltid på", so both strings must
            // stay identical.
            TextBlock valueToDraw = backlightChoice.getText().equals("Alltid på") ? gpsHint : nextHint;
            valueToDraw.paintItems(g, backlightChoice.posX, pos - scrollOffset);
            // Space is reserved for the taller of the two hints so the content height does not
            // change when the choice changes.
            pos += Math.max(gpsHint.getHeight(), nextHint.getHeight()) + 5;
        }

        // The last widget already added 5 or 10 px below itself; this leaves a bottom margin of
        // that plus 5 px.
        contentHeight = pos + 10 - 5;
        super.paint(g);
    }

    /** Widgets are placed in paint, at the current width. */
    public void layout() {
    }
}
