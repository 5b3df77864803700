/*
 * Lays out three check boxes below a "Visa:" label drawn by paintExtra, each set from a mask over
 * Settings.trafficFlags, and turns command ids into actions in onCode. Command 6 writes the
 * combined mask back, and command 0 leaves the settings as they were.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.widget.CheckBox;

/**
 * Edits the bit mask Settings.trafficFlags through three check boxes.
 */
public class TrafficSettingsForm extends MessageScreen
{
    private CheckBox trafficInfoToggle;
    private CheckBox roadWorkToggle;
    private CheckBox roadConditionToggle;


    public TrafficSettingsForm()
    {
        super(5, "Trafikinst.");
        final int hGap = 6;
        final int widgetWidth = width - 9;

        setFont(ListScreen.scrollMetrics.font);
        trafficInfoToggle = new CheckBox(this, "Trafikinfo", false, widgetWidth);
        trafficInfoToggle.setBounds(hGap, height, widgetWidth, ListScreen.checkBoxHeight);
        // 0xffed covers every bit except 0x02 and 0x10, so the three masks are disjoint and any
        // other set bit checks this box. Saving with it checked writes all of 0xffed, e.g. flags
        // 0x0001 become 0xffed.
        trafficInfoToggle.setChecked((Settings.trafficFlags & 0xffed) != 0);
        addItem(trafficInfoToggle);
        // Each box is placed at the current height, then growHeight moves that height down by the
        // box height plus 3, stacking them.
        growHeight(ListScreen.checkBoxHeight + 3);

        roadWorkToggle = new CheckBox(this, "Vägarbete", false, widgetWidth);
        roadWorkToggle.setBounds(hGap, height, widgetWidth, ListScreen.checkBoxHeight);
        roadWorkToggle.setChecked((Settings.trafficFlags & 2) != 0);
        addItem(roadWorkToggle);
        growHeight(ListScreen.checkBoxHeight + 3);

        roadConditionToggle = new CheckBox(this, "Väglag", false, widgetWidth);
        roadConditionToggle.setBounds(hGap, height, widgetWidth, ListScreen.checkBoxHeight);
        roadConditionToggle.setChecked((Settings.trafficFlags & 0x10) != 0);
        addItem(roadConditionToggle);
        growHeight(ListScreen.checkBoxHeight + 3);

        // While busy, buttons with ids 0 and 6 are added; otherwise a two-slot menu holds only Ok,
        // id 6, in slot 1, with slot 0 null.
        if (Lightpilot.isBusy())
        {
            addButtons("Avbryt", (short) 0, "Ok", (short) 6);
        }
        else
        {
            menuItems = new ActionCommand[2];
            menuItems[1] = ActionCommand.create("Ok", (short) 6, 2, true, Command.OK);
        }
    }


    public void paintExtra(Graphics g)
    {
        g.setColor(Skin.colors[3]);
        ListScreen.scrollMetrics.drawText(g, "Visa:", originX + 3, originY + MessageScreen.titleHeight + 3);
    }


    // An action handled by an interactive or non-interactive (menu) command.
    public void onCode(short commandId)
    {
        switch (commandId)
        {
            // Id 0 discards the changes; id 6 stores them.
            case 0:
                Lightpilot.clearOverlay();
                break;
            case 6:
            {
                // Disjoint masks make the sum equal their OR; all three checked give 0xffed + 0x02
                // + 0x10 = 0xffff. Settings are saved only when the value changed, and the overlay
                // is cleared either way.
                int newMax = ((trafficInfoToggle.isChecked()) ? 0xffed : 0) +
                             ((roadWorkToggle.isChecked()) ? 2 : 0) +
                             ((roadConditionToggle.isChecked()) ? 0x10 : 0);
                if (Settings.trafficFlags != newMax)
                {
                    Settings.trafficFlags = newMax;
                    Lightpilot.saveSettings();
                }
                Lightpilot.clearOverlay();
                break;
            }
        } // end switch
    }
}
