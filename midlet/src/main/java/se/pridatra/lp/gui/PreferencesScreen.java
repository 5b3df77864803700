/*
 * Edits navigation preferences: the constructor builds two select boxes and a column of
 * checkboxes, layout stacks them with fixed margins and a group heading, and paint draws that
 * heading. onShow reloads every control from Settings each time the screen appears, so changes
 * that were never confirmed are dropped on the next show. onCode compares the chosen route type
 * with the stored one, writes the controls back, saves settings and, when the type changed on an
 * existing route, offers a recalculation that action 600 carries out.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.SelectBox;

/**
 * Route, turn instruction and option checkboxes. onShow loads them from Settings, and they are written back
 * only on confirm (action 0 or 8).
 */
public class PreferencesScreen extends Page {

    private SelectBox routeChoice, turnInstructionsChoice;
    /**
     * ferryOption and extraOption are optional: every use checks for null, so while null they get
     * no bounds and their settings are left as stored.
     */
    private CheckBox autoRecalcOption, autoNightOption, extraOption;
    /**
     * Top of the group heading in content coordinates, or -1 when layout reserved no heading;
     * paint skips drawing at -1.
     */
    private int infoY = -1;
    private CheckBox trafficInfoOption, streetNamesOption, ferryOption, currentSpeedOption, map3dOption, poiOption;

    public PreferencesScreen(MainCanvas context) {
        super(context, 12, 31);
        scrolling = true;

        // Entries are the names of route options 0 to 5; onShow and findRouteIndex map between
        // type and entry by comparing names, not positions.
        routeChoice = new SelectBox(this, StringTable.strings[15], true);
        Vector items = new Vector();
        items.addElement(Route.getOptionName(0));
        items.addElement(Route.getOptionName(1));
        items.addElement(Route.getOptionName(2));
        items.addElement(Route.getOptionName(3));
        items.addElement(Route.getOptionName(4));
        items.addElement(Route.getOptionName(5));
        // Starts at index 0; onShow later selects the stored type.
        routeChoice.setItems(items, 0, (short) 1);
        addItem(routeChoice);

        turnInstructionsChoice = new SelectBox(this, StringTable.strings[513], true);
        Vector instructionTypes = new Vector();
        instructionTypes.addElement(StringTable.strings[514]);
        instructionTypes.addElement(StringTable.strings[515]);
        // Index 1 means beep-only turn instructions and 0 voice. onCode reads it back with the same mapping.
        turnInstructionsChoice.setItems(instructionTypes, Settings.beepInstructions ? 1 : 0, (short) 1);
        addItem(turnInstructionsChoice);

        // Each checkbox is 16 px narrower than the page, matching the 8 px margins layout uses on
        // both sides.
        autoRecalcOption = new CheckBox(this, StringTable.strings[523], true, width - 16);
        addItem(autoRecalcOption);

        autoNightOption = new CheckBox(this, StringTable.strings[527], true, width - 16);
        addItem(autoNightOption);

        trafficInfoOption = new CheckBox(this, StringTable.strings[525], true, width - 16);
        addItem(trafficInfoOption);

        poiOption = new CheckBox(this, StringTable.strings[529], true, width - 16);
        addItem(poiOption);

        currentSpeedOption = new CheckBox(this, StringTable.strings[524], true, width - 16);
        addItem(currentSpeedOption);

        map3dOption = new CheckBox(this, StringTable.strings[226], true, width - 16);
        addItem(map3dOption);

        streetNamesOption = new CheckBox(this, StringTable.strings[530], true, width - 16);
        addItem(streetNamesOption);

        // The first command sends action 0, the confirm path in onCode; the second sends 22, which
        // onCode turns into key 8.
        menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[147], (short) 0, 1),
        ActionCommand.create(StringTable.strings[506], (short) 22, 2) };
    }

    public void onShow() {
        autoRecalcOption.setChecked(Settings.autoReroute);
        if (trafficInfoOption != null) trafficInfoOption.setChecked(Settings.trafficInfo);
        if (ferryOption != null) ferryOption.setChecked(Settings.highContrast);
        // onCode writes back the same pairs.
        if (autoNightOption != null) autoNightOption.setChecked(Settings.autoNightMode);
        if (extraOption != null) extraOption.setChecked(Settings.autoTripReport);
        // currentSpeedOption is loaded even while layout hides it on wide screens, so confirming
        // writes back its unchanged value.
        currentSpeedOption.setChecked(Settings.showCurrentSpeed);
        if (map3dOption != null) map3dOption.setChecked(Settings.map3d);
        if (streetNamesOption != null) streetNamesOption.setChecked(Settings.showRoadName);
        // Checked only while a POI category is shown along the route (5200); unchecked turns it off
        // (5100) on confirm.
        poiOption.setChecked(Settings.routePoiCategory != -1);
        String at = Route.getOptionName(Settings.routeType);
        int pos = 0;
        // If the stored route type's name is not in the list, the first entry (index 0) is
        // selected.
        for (int i = 0; i < routeChoice.list.getCount(); i++) {
            if (routeChoice.list.getItem(i).equals(at)) {
                pos = i;
                break;
            }
        }
        routeChoice.selectItem(pos);
        turnInstructionsChoice.selectItem(Settings.beepInstructions ? 1 : 0);
    }

    public void layout() {
        // Stacks rows top-down from y = 34 with an 8 px left margin. Example with a line height of
        // 12 and spacing of 20: the route row sits at 46, the turn instruction row at 46 + 20 + 12
        // + 7 = 85, and the first checkbox at 85 + 20 + 8 = 113; each checkbox then adds its
        // height plus 1.
        int innerWidth = width;
        int y = 26 + 8;
        int w = innerWidth - 16;
        infoY = -1;

        // Rechecked on every layout; the flag also gates this row and the heading test below.
        currentSpeedOption.visible = !MainCanvas.isWide();

        y += ListScreen.scrollMetrics.lineHeight;
        routeChoice.setBounds(8, y, w, ListScreen.spacing);
        // Reserves the label height above the turn instructions row, plus a 7 px gap.
        y += ListScreen.spacing + ListScreen.scrollMetrics.lineHeight + 3 + 4;
        turnInstructionsChoice.setBounds(8, y, w, ListScreen.spacing);
        y += ListScreen.spacing + 8;
        autoRecalcOption.setBounds(8, y, w, autoRecalcOption.height);
        y += autoRecalcOption.height + 1;
        if (autoNightOption != null) {
            autoNightOption.setBounds(8, y, w, autoNightOption.height);
            y += autoNightOption.height + 1;
        }
        if (extraOption != null) {
            extraOption.setBounds(8, y, w, extraOption.height);
            y += extraOption.height + 1;
        }
        // A 4 px gap and one title line are reserved above the grouped options when any of them
        // will be laid out; infoY marks where paint draws the heading.
        if (trafficInfoOption != null ||
                streetNamesOption != null ||
                ferryOption != null ||
                currentSpeedOption.visible ||
                map3dOption != null ||
                poiOption != null) {
            y += 4;
            infoY = y;
            y += ListScreen.titleStyle.lineHeight;
        }
        if (trafficInfoOption != null) {
            trafficInfoOption.setBounds(8, y, w, trafficInfoOption.height);
            y += trafficInfoOption.height + 1;
        }
        if (poiOption != null) {
            poiOption.setBounds(8, y, w, poiOption.height);
            y += poiOption.height + 1;
        }
        if (ferryOption != null) {
            ferryOption.setBounds(8, y, w, ferryOption.height);
            y += ferryOption.height + 1;
        }
        if (currentSpeedOption.visible) {
            currentSpeedOption.setBounds(8, y, w, currentSpeedOption.height);
            y += currentSpeedOption.height + 1;
        }
        if (map3dOption != null) {
            map3dOption.setBounds(8, y, w, map3dOption.height);
            y += map3dOption.height + 1;
        }
        if (streetNamesOption != null) {
            streetNamesOption.setBounds(8, y, w, streetNamesOption.height);
            y += streetNamesOption.height + 1;
        }
        // Drops the trailing 1 px left by the last row and adds an 8 px bottom margin.
        contentHeight = y - 1 + 8;
    }

    /**
     * Scans types -1 through 9 and returns the first whose name equals the selected entry, so two
     * types sharing a name resolve to the lower one; an unmatched name falls back to 0.
     */
    private int findRouteIndex() {
        String at = (String) routeChoice.getValue();
        for (int i = -1; i < 10; i++)
            if (Route.getOptionName(i).equals(at)) return i;
        return 0;
    }

    private int computeMode() {
        return poiOption.isChecked() ? 5200 : 5100;
    }

    public boolean handleKey(int chr, boolean shift) {
        switch (chr) {
            default:
                return super.handleKey(chr, shift);
        }
    }

    public void paint(Graphics g) {
        // The heading is drawn before super.paint, so widgets paint over it, and it is shifted by
        // scrollOffset to scroll with the content.
        if (infoY != -1) {
            g.setColor(Colors.palette[4]);
            ListScreen.titleStyle
                    .drawText(g,
                            StringTable.strings[510] + ":",
                            4, infoY - scrollOffset);
        }

        super.paint(g);
    }

    public void onCode(short action) {
        switch (action) {
            case 1:
                updateDisplay(false);
                break;
            case 0:
            case 8:
                // With an overlay open, confirm only dismisses it and redraws; nothing is saved
                // until the next confirm.
                if (overlay != null) {
                    overlay = null;
                    updateDisplay(false);
                    return;
                }
                int type = findRouteIndex();
                // Taken before routeType is overwritten, because the recalculation prompt below
                // depends on it.
                boolean changed = Settings.routeType != type;
                // Picking type 2 the first time sets fullScreen, shows a notice and returns without
                // saving. The dialog carries action 8, which re-enters here with fullScreen now set
                // and then saves.
                if (type == 2 && !Settings.shortestRouteWarned) {
                    // The warning flag is set and saved before the notice opens, so the notice is
                    // offered only once.
                    Settings.shortestRouteWarned = true;
                    Lightpilot.saveSettings();

                    Lightpilot.showDialog(
                            new AlertDialog(StringTable.strings[5], StringTable.strings[360],
                                    StringTable.strings[151], StringTable.strings[157],
                                    this, (short) 8, (short) 7, (short) 7, null));
                    return;
                }
                Settings.routeType = type;
                Settings.autoReroute = autoRecalcOption.isChecked();
                Settings.beepInstructions = turnInstructionsChoice.getSelectedIndex() == 1;
                if (trafficInfoOption != null) Settings.trafficInfo = trafficInfoOption.isChecked();
                if (ferryOption != null) Settings.highContrast = ferryOption.isChecked();
                if (autoNightOption != null) {
                    boolean autoNightOn = autoNightOption.isChecked();
                    // Only an actual change of the night mode setting resets locator.lastUpdate to
                    // 0.
                    if (Settings.autoNightMode != autoNightOn) {
                        Settings.autoNightMode = autoNightOn;
                        Lightpilot.locator.lastUpdate = 0L;
                    }
                }
                if (extraOption != null) Settings.autoTripReport = extraOption.isChecked();
                // The guidance map is rebuilt only when the 3D map setting changes.
                if (map3dOption != null && Settings.map3d != map3dOption.isChecked()) {
                    Settings.map3d = map3dOption.isChecked();
                    ((GuidanceScreen) Lightpilot.getView(5)).dispose();
                }
                if (streetNamesOption != null) Settings.showRoadName = streetNamesOption.isChecked();
                Settings.showCurrentSpeed = currentSpeedOption.isChecked();
                // Syncs routePoiCategory with the box without overwriting a chosen category: with
                // category 3 and the box checked nothing changes, unchecking sets -1, and checking
                // while it is -1 sets 0.
                if ((Settings.routePoiCategory != -1) != (computeMode() == 5200)) Settings.routePoiCategory = computeMode() == 5200 ? 0 : -1;
                Lightpilot.saveSettings();
                Lightpilot.navigation.getState();
                // Recalculation is offered only for a changed type other than -1 on an existing
                // route that is not being calculated; confirming sends 600.
                if (changed && Lightpilot.navigation.getRoute() != null
                        && Settings.routeType != -1 && Lightpilot.navigation.getState() != 1) {
                    Lightpilot.showDialog(new AlertDialog(
                            StringTable.strings[146], StringTable.strings[402],
                            StringTable.strings[149], StringTable.strings[150],
                            this, (short) 600, (short) -1, (short) -1, Lightpilot.currentDialog));
                }
                break;
            case 22:
                dispatchKey(8, false);
                break;
            case 600:
                // Rechecks that a route exists before reusing its destination with the saved route
                // type.
                if (Lightpilot.navigation.getRoute() != null) {
                    Lightpilot.navigation.requestRoute(
                            Lightpilot.navigation.getRoute().destination, Settings.routeType, true);
                    // Poll until the routing state settles
                    for (int state; ; ) {
                        // The loop ends only once getState reports 0, 3 or 4; any other state
                        // keeps it looping on this thread.
                        state = Lightpilot.navigation.getState();
                        if (state == 0
                                || state == 4
                                || state == 3) break;
                    }
                }
                break;
            default:
                // Actions not handled here go to Lightpilot.dispatchCommand with no parameter.
                Lightpilot.dispatchCommand(action, null);
        }
    }


}
