/*
 * Shows three check rows whose initial states come from bit masks of Settings.configCode. On
 * command 0 or the Ok command (code 6), it folds the checked states back into that value, saves
 * settings only if the value changed, and closes the form.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.widget.ListEntry;

/**
 *
 * Form used for choosing traffic information to show.
 *
 */
public class TrafficSettingsForm extends TitledForm {

    private ListEntry trafficInfoCheck;
    private ListEntry roadWorkCheck;
    private ListEntry roadConditionCheck;

    public TrafficSettingsForm() {
        super(3, "Trafikinst.");

        // Rows start at x 6, so this width leaves a 3 pixel margin on the right.
        int contentWidth = width - 9;
        commands = new Command2[2];
        commands[1] = Command2.create("Ok", (short) 6, 2, true, 4);

        addWidget(WidgetScreen.settingsScreen.item);

        trafficInfoCheck = new ListEntry(this, "Trafikinfo");
        // Each row is placed at the current form height, and growHeight then adds the row height
        // plus 3, so rows stack downward in the order they are added.
        trafficInfoCheck.setBounds(6, height, contentWidth,
            WidgetScreen.timeoutMs);
        // Checked when any bit of mask 0xFFED is set, not only when all of them are.
        trafficInfoCheck.setChecked((Settings.configCode & 0xFFED) != 0);
        addWidget(trafficInfoCheck);
        growHeight(WidgetScreen.timeoutMs + 3);

        roadWorkCheck = new ListEntry(this, "V\u00e4garbete");
        roadWorkCheck.setBounds(6, height, contentWidth,
            WidgetScreen.timeoutMs);
        roadWorkCheck.setChecked((Settings.configCode & 2) != 0);
        addWidget(roadWorkCheck);
        growHeight(WidgetScreen.timeoutMs + 3);

        roadConditionCheck = new ListEntry(this, "V\u00e4glag");
        roadConditionCheck.setBounds(6, height, contentWidth,
            WidgetScreen.timeoutMs);
        roadConditionCheck.setChecked((Settings.configCode & 0x10) != 0);
        addWidget(roadConditionCheck);
        growHeight(WidgetScreen.timeoutMs + 3);
    }

    public void paintExtra(Graphics g) {
        // Draw header text.
        g.setColor(Skin.colors[3]);
        WidgetScreen.settingsScreen.drawText(g, "Visa:", left + 3, top + TitledForm.titleBarHeight + 3);
    }

    public void onCommand(short command) {
        switch (command) {
            case 0:
            case 6:
                // The three masks share no bits, so the sum acts as a bitwise OR; all three
                // checked gives 0xFFED + 2 + 0x10 = 0xFFFF.
                int newConfig = (trafficInfoCheck.isChecked() ? 0xFFED : 0) +
                        (roadWorkCheck.isChecked() ? 2 : 0) +
                        (roadConditionCheck.isChecked() ? 0x10 : 0);

                // Skipping an unchanged value avoids a needless saveSettings call.
                if (Settings.configCode != newConfig) {
                    Settings.configCode = newConfig;
                    Lightpilot.saveSettings();
                }

                Lightpilot.closeForm();
                break;
        }
    }
}
