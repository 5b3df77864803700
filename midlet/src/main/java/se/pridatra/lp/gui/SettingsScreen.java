/*
 * Builds a scrolling settings page of checkboxes and a backlight select box. onShow copies
 * Settings values into the widgets, and onCode writes them back and saves them when the Back code
 * arrives. layout stacks each existing widget from top to bottom with 3-pixel gaps and leaves room
 * for the group headings. paint draws those headings above the first widget of each group, plus
 * one of two wrapped hint texts under the backlight choice. Optional widgets are null-checked
 * throughout, so the page works with whichever of them exist.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.PagedSelector;
import se.pridatra.lp.widget.SelectBox;
import se.pridatra.lp.widget.Widget;

/**
 * Inställningar.
 */
public class SettingsScreen extends Page {

    private CheckBox guidanceAlert;
    private CheckBox trafficAlert;
    private CheckBox speedCameraWarning;
    private CheckBox trafficInfo;
    private CheckBox autoReroute;
    private CheckBox extraOption;
    private CheckBox timeoutOption;
    private PagedSelector volumeSlider;
    private SelectBox backlightChoice;

    private TextBlock autoHint, alwaysHint;

    /**
     * Menu codes 22, 31 and 57 are the ones onCode handles. The widget width w leaves the same
     * 6-pixel left margin that layout uses.
     */
    public SettingsScreen(MainCanvas mc) {

        super(mc, 11, 13);
        title = "Inställningar";
        scrolling = true;

        int w = width - 6;

        menuItems = new ActionCommand[3];
        menuItems[0] = ActionCommand.create("Byt", (short)22, 1);
        menuItems[1] = ActionCommand.create("Fler inställningar", (short) 31, 2);
        menuItems[2] = ActionCommand.create("Testa datakom.", (short) 57, 3);

        speedCameraWarning = new CheckBox(this, "Fartkameravarning", true, w);
        addItem(speedCameraWarning);
        autoReroute = new CheckBox(this, "Automatisk omruttning", true, w);
        addItem(autoReroute);
        trafficInfo = new CheckBox(this, "Trafikinfo längs rutt", true, w);
        addItem(trafficInfo);
        // Item order matters: index 0, "Alltid på", maps to backlightAlwaysOn true in onShow and
        // onCode, and paint compares against that text to pick a hint.
        backlightChoice = new SelectBox(this, "Bakgrundsbelysning", false);
        Vector items = new Vector();
        items.addElement("Alltid på");
        items.addElement("Automatisk");
        backlightChoice.setItems(items, 0, (short) 1);
        addItem(backlightChoice);

        // Hints are wrapped to width - 12, leaving a 6-pixel margin on both sides.
        autoHint = new TextBlock("Lyser då GPS är ansluten och navigation pågår eller karta visas.",
                ListScreen.scrollMetrics, width - 12);
        alwaysHint = new TextBlock("Lyser i närheten av nästa instruktion.", ListScreen.scrollMetrics, width - 12);
    }

    /**
     * Runs each time the page appears, so the widgets always start from the current Settings
     * values.
     */
    @Override
    public void onShow() {

        if (guidanceAlert != null) {
            guidanceAlert.setChecked(Settings.guidanceAlert);
            trafficAlert.setChecked(Settings.compass);
        }
        autoReroute.setChecked(Settings.autoReroute);
        if (speedCameraWarning != null) {
            speedCameraWarning.setChecked(Settings.speedCameraWarning);
        }
        if (trafficInfo != null) {
            trafficInfo.setChecked(Settings.trafficInfo);
        }
        if (extraOption != null) {
            extraOption.setChecked(Settings.highContrast);
        }
        if (timeoutOption != null) {
            timeoutOption.setChecked(Settings.autoNightMode);
        }
        if (volumeSlider != null) {
            // Volume is kept in steps of 10, so a stored 70 selects index 7.
            volumeSlider.setSelectedIndex(Settings.volume / 10);
        }
        if (backlightChoice != null) {
            backlightChoice.selectItem(Settings.backlightAlwaysOn ? 0 : 1);
            // Code 1 only repaints, so the display reflects the newly selected backlight item.
            onCode((short) 1);
        }
    }

    @Override
    public void layout() {

        // y starts below the page title area and grows by each widget's height plus 3.
        int y = 29 + ListScreen.titleStyle.lineHeight;
        int w = width - 6;

        if (speedCameraWarning != null) {
            speedCameraWarning.setBounds(6, y, w, speedCameraWarning.height);
            y += speedCameraWarning.height + 3;
        }
        if (trafficAlert != null) {
            trafficAlert.setBounds(6, y, w, trafficAlert.height);
            y += trafficAlert.height + 3;
            guidanceAlert.setBounds(6, y, w, guidanceAlert.height);
            y += guidanceAlert.height + 3;
        }
        // Space for the "Navigation:" heading is added only when a widget was placed above it;
        // otherwise the starting y already leaves that room.
        if (y > 29 + ListScreen.titleStyle.lineHeight)
            y += 3 + ListScreen.titleStyle.lineHeight;
        autoReroute.setBounds(6, y, w, autoReroute.height);
        y += autoReroute.height + 3;
        if (trafficInfo != null) {
            trafficInfo.setBounds(6, y, w, trafficInfo.height);
            y += trafficInfo.height + 3;
        }
        if (extraOption != null) {
            extraOption.setBounds(6, y, w, extraOption.height);
            y += extraOption.height + 3;
        }
        if (timeoutOption != null) {
            timeoutOption.setBounds(6, y, w, timeoutOption.height);
            y += timeoutOption.height + 3;
        }
        if (volumeSlider != null) {
            // The slider starts after the "Ljudvolym:" label width plus 3 pixels and fills the
            // rest of the row, minus the right margin.
            int x = 6 + ListScreen.scrollMetrics.measureWidth("Ljudvolym:") + 3;
            volumeSlider.setBounds(x, y, width - x - 6, ListScreen.lineHeight);
            y += ListScreen.lineHeight + 3;
        }
        if (backlightChoice != null) {
            // Room for the "Bakgrundsbelysning:" heading that paint draws.
            y += 3 + ListScreen.titleStyle.lineHeight;
            backlightChoice.setBounds(6, y, width - 6 * 2, ListScreen.lineHeight);
            y += ListScreen.lineHeight + 3;
            // Rebuilt here so the wrap width follows the current page width.
            autoHint = new TextBlock("Lyser då GPS är ansluten och navigation pågår eller karta visas.",
                    ListScreen.scrollMetrics, width - 12);
            alwaysHint = new TextBlock("Lyser i närheten av nästa instruktion.", ListScreen.scrollMetrics, width - 12);
        }
    }

    /**
     * Code 0 closes an open overlay and stays on the page. Only when no overlay is open does it
     * copy every existing widget into Settings, save them and leave the page.
     */
    public void onCode(short cmd) {

        switch (cmd) {
        case 0:  // Back
            if (overlay != null) {
                overlay = null;
                updateDisplay(false);
                break;
            }
            if (guidanceAlert != null) {
                Settings.guidanceAlert = guidanceAlert.isChecked();
                Settings.compass = trafficAlert.isChecked();
            }
            Settings.autoReroute = autoReroute.isChecked();
            if (speedCameraWarning != null) {
                Settings.speedCameraWarning = speedCameraWarning.isChecked();
            }
            if (trafficInfo != null) {
                Settings.trafficInfo = trafficInfo.isChecked();
            }
            if (extraOption != null) {
                Settings.highContrast = extraOption.isChecked();
            }
            if (timeoutOption != null) {
                boolean autoZoom = timeoutOption.isChecked();
                // The locator's lastUpdate is reset only when this option actually changes.
                if (Settings.autoNightMode != autoZoom) {
                    Settings.autoNightMode = autoZoom;
                    Lightpilot.locator.lastUpdate = 0;
                }
            }
            if (volumeSlider != null) {
                // Index times 10 restores the stored scale; a volume that is not a multiple of 10
                // is truncated, for example 75 shows as index 7 and is saved as 70.
                Settings.volume = (byte) (volumeSlider.getSelectedIndex() * 10);
            }
            if (backlightChoice != null) {
                Settings.backlightAlwaysOn = (backlightChoice.getSelectedIndex() == 0);
            }
            Lightpilot.saveSettings();
            Lightpilot.popHistory();
            break;
        case 1:
            updateDisplay(false);
            break;
        case 22:  // Byt
            dispatchKey(8, false);
            break;
        case 57:  // Testa datakom.
            // The dialog carries code 83, which is handled below by starting the connection test.
            Lightpilot.showDialog(new ConfirmDialog("Testa datakom.", "Vill du testa anslutningen till Internet?\n\n" +
                    "Detta kan ta ett par minuter.", "Ja", "Nej", this, (short) 83, (short) 7, (short) 7, null));
            break;
        case 83:  // Test datakommunikation
            ActivationScreen.showTestConnection();
            break;
        case 31:  // Fler inställningar: the later settings menu (view 29), as its settings command opens it
            SettingsScreen2.requestSettingsPage(mode);
            break;
        default:
            break;
        }
    }

    public void paint(Graphics g) {

        g.setColor(Skin.palette[3]);

        // w2 ends as the last existing navigation widget, in the same order in which layout stacks
        // them; the volume label is aligned to its x position.
        Widget w1 = null, w2 = autoReroute;
        if (timeoutOption != null)
            w2 = timeoutOption;
        else if (extraOption != null)
            w2 = extraOption;
        else if (trafficInfo != null)
            w2 = trafficInfo;
        int y2 = w2.posY + w2.height;

        // The "Övergripande:" heading goes above the first general widget and is skipped when
        // neither one exists.
        if (speedCameraWarning != null)
            w1 = speedCameraWarning;
        else if (trafficAlert != null)
            w1 = trafficAlert;
        if (w1 != null)
            ListScreen.titleStyle.drawText(g, "Övergripande:", w1.posX - 3, w1.posY - ListScreen.titleStyle.lineHeight - scrollOffset);
        // Headings sit one title line above their widget, shifted 3 pixels left and up by
        // scrollOffset so they scroll with the content.
        ListScreen.titleStyle.drawText(g, "Navigation:", autoReroute.posX - 3,
                autoReroute.posY - ListScreen.titleStyle.lineHeight - scrollOffset);

        if (volumeSlider != null) {
            ListScreen.scrollMetrics.drawText(g, "Ljudvolym:", w2.posX, volumeSlider.posY + 3 - scrollOffset);
        }

        if (backlightChoice != null) {
            ListScreen.titleStyle.drawText(g, "Bakgrundsbelysning:", backlightChoice.posX - 3,
                    backlightChoice.posY - ListScreen.titleStyle.lineHeight - scrollOffset);
            y2 = backlightChoice.posY + ListScreen.lineHeight;
            // The hint is chosen by the shown text: "Alltid på" shows autoHint, and anything else
            // shows alwaysHint.
            TextBlock hint = backlightChoice.getText().equals("Alltid på") ? autoHint : alwaysHint;
            hint.paintItems(g, 6, y2 + 3 - scrollOffset);
            // Uses the taller of the two hints, so the scroll height does not change when the
            // selection flips.
            contentHeight = y2 + Math.max(autoHint.getHeight(), alwaysHint.getHeight()) + 3;
        }
        // super.paint runs after the headings and hint are drawn.
        super.paint(g);
    }
}
