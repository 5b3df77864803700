package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.widget.CheckBoxItem;
import se.pridatra.lp.widget.ChoiceField;

/**
 * Route, units and option checkboxes. onTick loads them from Settings, and they are written back
 * only on confirm (action 0 or 8).
 */
public class PreferencesScreen extends BaseScreen {

    private ChoiceField routeChoice, unitsChoice;
    private CheckBoxItem avoidTollsOption, fastestOption, extraOption;
    private int infoY = -1;
    private CheckBoxItem motorwayOption, soundOption, ferryOption, trafficOption, alertOption, modeOption;

    public PreferencesScreen(Context context) {
        super(context, 12, 31);
        scrollable = true;

        routeChoice = new ChoiceField(this, Strings.values[15], true);
        Vector items = new Vector();
        items.addElement(Route.forIndex(0));
        items.addElement(Route.forIndex(1));
        items.addElement(Route.forIndex(2));
        items.addElement(Route.forIndex(3));
        items.addElement(Route.forIndex(4));
        items.addElement(Route.forIndex(5));
        // Route names for indices 0..5. Selection is matched by string equality, so the names must
        // be distinct.
        routeChoice.setItems(items, 0, (short) 1);
        addWidget(routeChoice);

        unitsChoice = new ChoiceField(this, Strings.values[513], true);
        Vector units = new Vector();
        units.addElement(Strings.values[514]);
        units.addElement(Strings.values[515]);
        // Index 1 means metric and 0 otherwise. Line 548 reads it back with the same mapping.
        unitsChoice.setItems(units, Settings.metric ? 1 : 0, (short) 1);
        addWidget(unitsChoice);

        avoidTollsOption = new CheckBoxItem(this, Strings.values[523], true);
        addWidget(avoidTollsOption);

        fastestOption = new CheckBoxItem(this, Strings.values[527], true);
        addWidget(fastestOption);

        motorwayOption = new CheckBoxItem(this, Strings.values[525], true);
        addWidget(motorwayOption);

        modeOption = new CheckBoxItem(this, Strings.values[529], true);
        addWidget(modeOption);

        trafficOption = new CheckBoxItem(this, Strings.values[524], true);
        addWidget(trafficOption);

        alertOption = new CheckBoxItem(this, Strings.values[226], true);
        addWidget(alertOption);

        soundOption = new CheckBoxItem(this, Strings.values[530], true);
        addWidget(soundOption);

        setLeftLabel(Strings.values[137]);
        setRightLabel(Strings.values[506]);
    }

    public void onTick(int tick) {
        avoidTollsOption.setChecked(Settings.avoidTolls);
        if (motorwayOption != null) motorwayOption.setChecked(Settings.motorway);
        if (ferryOption != null) ferryOption.setChecked(Settings.ferry);
        // The pairs do not follow the field names: fastestOption holds alertsOn and soundOption
        // holds extraRoute. handleEvent writes back the same pairs.
        if (fastestOption != null) fastestOption.setChecked(Settings.alertsOn);
        if (extraOption != null) extraOption.setChecked(Settings.soundOn);
        trafficOption.setChecked(Settings.trafficInfo);
        if (alertOption != null) alertOption.setChecked(Settings.speedAlert);
        if (soundOption != null) soundOption.setChecked(Settings.extraRoute);
        // Checked only for 5200. Any other stored value shows as unchecked and is saved as 5100 on
        // confirm.
        modeOption.setChecked(Settings.gpsMode == 5200);
        String at = Route.forIndex(Settings.routeType);
        int pos = 0;
        // If the stored routeType's name is not in the list, the first entry (index 0) is
        // selected.
        for (int i = 0; i < routeChoice.items.size(); i++) {
            if (routeChoice.items.elementAt(i).equals(at)) {
                pos = i;
                break;
            }
        }
        routeChoice.setSelection(pos);
        unitsChoice.setSelection(Settings.metric ? 1 : 0);
    }

    public boolean isDirty() {
        int innerWidth = getInnerHeight();
        int y = leftPad + 8;
        int w = innerWidth - 16;
        // Stays -1 when nothing is laid out under the hint heading, so paint skips the heading.
        infoY = -1;

        // Hidden on wide screens. Its checked state is still saved at confirm.
        trafficOption.visible = !NavigationScreen.isWideScreen();

        y += Theme.styleMetrics.height;
        routeChoice.setBounds(8, y, w, Theme.rowHeight);
        // Reserves the label height above the units row, plus a 7 px gap.
        y += Theme.rowHeight + Theme.styleMetrics.height + 3 + 4;
        unitsChoice.setBounds(8, y, w, Theme.rowHeight);
        y += Theme.rowHeight + 8;
        avoidTollsOption.setBounds(8, y, w, avoidTollsOption.height);
        y += avoidTollsOption.height + 1;
        if (fastestOption != null) {
            fastestOption.setBounds(8, y, w, fastestOption.height);
            y += fastestOption.height + 1;
        }
        if (extraOption != null) {
            extraOption.setBounds(8, y, w, extraOption.height);
            y += extraOption.height + 1;
        }
        if (motorwayOption != null ||
                soundOption != null ||
                ferryOption != null ||
                trafficOption.visible ||
                alertOption != null ||
                modeOption != null) {
            // The hint heading gets space only when some option in the second group will be laid
            // out.
            y += 4;
            infoY = y;
            y += Theme.hintStyle.height;
        }
        if (motorwayOption != null) {
            motorwayOption.setBounds(8, y, w, motorwayOption.height);
            y += motorwayOption.height + 1;
        }
        if (modeOption != null) {
            modeOption.setBounds(8, y, w, modeOption.height);
            y += modeOption.height + 1;
        }
        if (ferryOption != null) {
            ferryOption.setBounds(8, y, w, ferryOption.height);
            y += ferryOption.height + 1;
        }
        if (trafficOption.visible) {
            trafficOption.setBounds(8, y, w, trafficOption.height);
            y += trafficOption.height + 1;
        }
        if (alertOption != null) {
            alertOption.setBounds(8, y, w, alertOption.height);
            y += alertOption.height + 1;
        }
        if (soundOption != null) {
            soundOption.setBounds(8, y, w, soundOption.height);
            y += soundOption.height + 1;
        }
        // Drops the 1 px spacing after the last option and adds an 8 px bottom margin.
        contentHeight = y - 1 + 8;

        return true;
    }

    private int findRouteIndex() {
        String at = (String) routeChoice.getSelected();
        // Searches types -1..9. A selection that matches none gives 0.
        for (int i = -1; i < 10; i++)
            if (Route.forIndex(i).equals(at)) return i;
        return 0;
    }

    private int computeMode() {
        return modeOption.isChecked() ? 5200 : 5100;
    }

    public boolean onKey(int chr, boolean shift) {
        switch (chr) {
            default:
                return super.onKey(chr, shift);
        }
    }

    public void paint(Graphics g) {
        // infoY is in content coordinates, so scrollOffset is subtracted. The heading is drawn
        // before super.paint so widgets paint over it.
        if (infoY != -1) {
            g.setColor(Colors.palette[4]);
            Theme.hintStyle
                    .draw(g,
                            Strings.values[510] + ":",
                            4, infoY - scrollOffset);
        }

        super.paint(g);
    }

    public void handleEvent(short action, Object param) {
        switch (action) {
            case 1:
                refresh(false);
                break;
            case 0:
            case 8:
                // When a popup is open, the first confirm only closes it and saves nothing.
                if (popup != null) {
                    popup = null;
                    refresh(false);
                    return;
                }
                int type = findRouteIndex();
                boolean changed = Settings.routeType != type;
                // Picking type 2 the first time sets firstRun, shows a notice and returns without
                // saving. The dialog carries action 8, which re-enters here with firstRun now set
                // and then saves.
                if (type == 2 && !Settings.firstRun) {
                    Settings.firstRun = true;
                    Lightpilot.refreshState();

                    Lightpilot.show(
                            new Dialog(Strings.values[3], Strings.values[360],
                                    Strings.values[141], Strings.values[147],
                                    this, (short) 8, (short) 7, (short) 7, null));
                    return;
                }
                Settings.routeType = type;
                Settings.avoidTolls = avoidTollsOption.isChecked();
                Settings.metric = unitsChoice.getSelectedIndex() == 1;
                if (motorwayOption != null) Settings.motorway = motorwayOption.isChecked();
                if (ferryOption != null) Settings.ferry = ferryOption.isChecked();
                if (fastestOption != null) {
                    boolean alertsOn = fastestOption.isChecked();
                    // lastUpdate is reset only when the value actually changes.
                    if (Settings.alertsOn != alertsOn) {
                        Settings.alertsOn = alertsOn;
                        Lightpilot.map.lastUpdate = 0L;
                    }
                }
                if (extraOption != null) Settings.soundOn = extraOption.isChecked();
                // The navigation screen re-applies settings only when the speed alert changes.
                if (alertOption != null && Settings.speedAlert != alertOption.isChecked()) {
                    Settings.speedAlert = alertOption.isChecked();
                    ((NavigationScreen) Lightpilot.getScreen(4)).applySettings();
                }
                if (soundOption != null) Settings.extraRoute = soundOption.isChecked();
                Settings.trafficInfo = trafficOption.isChecked();
                Settings.gpsMode = computeMode();
                Lightpilot.refreshState();
                Lightpilot.pollState();
                // A reload is tried only for a changed type other than -1 while getMaxDistance is
                // true. If it fails, the user is asked, and confirming sends 600.
                if (changed && Lightpilot.routeScreen.getMaxDistance()
                        && Settings.routeType != -1 && !Lightpilot.routeScreen.reload()) {
                    Lightpilot.show(new Dialog(
                            Strings.values[136], Strings.values[402],
                            Strings.values[139], Strings.values[140],
                            this, (short) 600, (short) -1, (short) -1, Lightpilot.currentScreen));
                }
                break;
            case 22:
                openScreen(8, false);
                break;
            case 600:
                if (Lightpilot.routeScreen.getMaxDistance()) {
                    Lightpilot.routeScreen.setRouteAt(
                            Lightpilot.routeScreen.getRoute().getId(), Settings.routeType, true);
                    // Poll until the routing state settles
                    for (int state; ; ) {
                        state = Lightpilot.pollState();
                        if (state == 0
                                || state == 4
                                || state == 3) break;
                    }
                }
                break;
            default:
                super.handleEvent(action, param);
        }
    }


}
