/*
 * Edits navigation and display preferences kept in static Settings fields. The constructor creates
 * a route-type choice, a units choice and a set of check boxes. onTimer copies the current
 * Settings values into them. layout stacks the widgets vertically and reserves a heading row that
 * paint draws. Saving (events 0 and 8) writes the widget states back, applies and polls the
 * settings, and may offer a route recalculation that runs as event 600.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.widget.CheckWidget;
import se.pridatra.lp.widget.ChoiceWidget;

/**
 * Settings screen framework.
 */
public class SettingsScreen extends TitledScreen
{
        /**
         * Its options are Route.typeName(0) to Route.typeName(5) in order. The selection is mapped
         * back to a type number by findRouteIndex.
         */
        private ChoiceWidget routeChoice;
        private ChoiceWidget unitsChoice;
        private CheckWidget voiceGuidance, avoidTolls, avoidFerries;
        private CheckWidget showTraffic, highSpeedMode, showHighways;
        private CheckWidget showLanes;
        private CheckWidget showSpeedCams;
        private CheckWidget showPois;

        /**
         * Y of the section heading in content coordinates. -1 means no heading row, and paint then
         * draws nothing.
         */
        private int infoY = -1;

        /**
         * Create settings screen
         *
         */
        public SettingsScreen(Display display)
        {
                // Route choice starts at index 0 and units at the stored value. onTimer later
                // fills in the current route type and check states.
                super(display, 12, 31);
                fullScreen = true;

                routeChoice = new ChoiceWidget(this, Strings.text[17], true);
                Vector options = new Vector();
                options.addElement(Route.typeName(0));
                options.addElement(Route.typeName(1));
                options.addElement(Route.typeName(2));
                options.addElement(Route.typeName(3));
                options.addElement(Route.typeName(4));
                options.addElement(Route.typeName(5));
                routeChoice.setItems(options, 0, (short) 1);
                addWidget(routeChoice);

                unitsChoice = new ChoiceWidget(this, Strings.text[550], true);
                options = new Vector();
                options.addElement(Strings.text[551]);
                options.addElement(Strings.text[552]);
                // Index 1 is metric and index 0 is the other unit system. The same mapping is used
                // when loading and saving.
                unitsChoice.setItems(options, Settings.metricUnits ? 1 : 0, (short) 1);
                addWidget(unitsChoice);

                voiceGuidance = new CheckWidget(this, Strings.text[560], true);
                addWidget(voiceGuidance);
                avoidTolls = new CheckWidget(this, Strings.text[564], true);
                addWidget(avoidTolls);
                avoidFerries = new CheckWidget(this, Strings.text[565], true);
                addWidget(avoidFerries);
                showTraffic = new CheckWidget(this, Strings.text[562], true);
                addWidget(showTraffic);
                addWidget(highSpeedMode = new CheckWidget(this, Strings.text[566], true));
                addWidget(showLanes = new CheckWidget(this, Strings.text[561], true));
                addWidget(showSpeedCams = new CheckWidget(this, Strings.text[238], true));
                addWidget(showPois = new CheckWidget(this, Strings.text[567], true));

                setSubtitle(Strings.text[147]);
                setTitle(Strings.text[543]);
        }

        /**
         * Set current data.
         */
        public void onTimer(int type)
        {
                // Each optional check box is updated only when it exists. voiceGuidance, showLanes
                // and highSpeedMode are used without a null check.
                voiceGuidance.setChecked(Settings.voiceGuidance);

                if (showTraffic != null)
                        showTraffic.setChecked(Settings.showTraffic);
                if (showHighways != null)
                        showHighways.setChecked(Settings.speedMode);
                if (avoidTolls != null)
                        avoidTolls.setChecked(Settings.avoidTolls);
                if (avoidFerries != null)
                        avoidFerries.setChecked(Settings.avoidFerries);
                showLanes.setChecked(Settings.showLanes);
                if (showSpeedCams != null)
                        showSpeedCams.setChecked(Settings.showSpeedCams);
                if (showPois != null)
                        showPois.setChecked(Settings.showPois);
                // Checked only when mapMode is exactly 5200. On save, speedLimit maps checked to
                // 5200 and unchecked to 5100.
                highSpeedMode.setChecked(Settings.mapMode == 5200);

                // Finds the option whose text equals the stored type's name. If the stored type is
                // not in the six-entry list (for example -1), index 0 is selected.
                String currentType = Route.typeName(Settings.routeType);
                int currentIndex = 0;
                for (int i = 0; i < routeChoice.options.size(); i++) {
                        if (routeChoice.options.get(i).equals(currentType)) {
                                currentIndex = i;
                                break;
                        }
                }
                routeChoice.setSelectedIndex(currentIndex);
                unitsChoice.setSelectedIndex(Settings.metricUnits ? 1 : 0);
        }

        /**
         * Layout screen.
         *
         * @return true if layout complete, false otherwise.
         */
        public boolean layout()
        {
                final int width = getWidth();
                // Layout starts 8 pixels below top. Each row adds its height plus a 1-pixel gap to
                // pos.
                int pos = top + 8;

                infoY = -1;
                // Lanes are hidden while navigating, and hidden rows get no space below.
                showLanes.visible = !RouteScreen.isNavigating();

                // pos first moves down one small-font line, leaving room for the label drawn above
                // the choice.
                routeChoice.setBounds(8, pos += Style.smallFont.height, width - 16, Style.rowHeight);
                // Leaves room for the previous row, the units label and a 7-pixel gap. For
                // example, with rowHeight 30 and small font 12, pos moves down by 49.
                unitsChoice.setBounds(8, pos += Style.rowHeight + Style.smallFont.height + 3 + 4, width - 16, Style.rowHeight);
                voiceGuidance.setBounds(8, pos += Style.rowHeight + 8, width - 16, voiceGuidance.height);
                pos += voiceGuidance.height + 1;

                if (avoidTolls != null) {
                        avoidTolls.setBounds(8, pos, width - 16, avoidTolls.height);
                        pos += avoidTolls.height + 1;
                }

                if (avoidFerries != null) {
                        avoidFerries.setBounds(8, pos, width - 16, avoidFerries.height);
                        pos += avoidFerries.height + 1;
                }

                // The heading row is reserved only if at least one widget under it will be placed.
                // It adds a net 4-pixel gap and one info-font line.
                if (showTraffic != null || highSpeedMode != null || showHighways != null || showLanes.visible || showSpeedCams != null || showPois != null) {
                        pos += -1 + 5;
                        infoY = pos;
                        pos += Style.infoFont.height;
                }

                if (showTraffic != null) {
                        showTraffic.setBounds(8, pos, width - 16, showTraffic.height);
                        pos += showTraffic.height + 1;
                }

                if (highSpeedMode != null) {
                        highSpeedMode.setBounds(8, pos, width - 16, highSpeedMode.height);
                        pos += highSpeedMode.height + 1;
                }

                if (showHighways != null) {
                        showHighways.setBounds(8, pos, width - 16, showHighways.height);
                        pos += showHighways.height + 1;
                }
                if (showLanes.visible) {
                        showLanes.setBounds(8, pos, width - 16, showLanes.height);
                        pos += showLanes.height + 1;
                }

                if (showSpeedCams != null) {
                        showSpeedCams.setBounds(8, pos, width - 16, showSpeedCams.height);
                        pos += showSpeedCams.height + 1;
                }

                if (showPois != null) {
                        showPois.setBounds(8, pos, width - 16, showPois.height);
                        pos += showPois.height + 1;
                }

                // Takes back the last 1-pixel gap and adds an 8-pixel bottom margin. For example,
                // pos 300 gives a content height of 307.
                contentHeight = pos - 1 + 8;
                return true;
        }

        /**
         * Get route type.
         *
         * @return current route type.
         */
        private int findRouteIndex()
        {
                String current = (String)routeChoice.getSelectedValue();
                // Returns the first type in -1..9 whose name matches the selected text, or 0 if
                // none matches.
                for (int i = -1; i < 10; i++)
                        if (Route.typeName(i).equals(current))
                                return i;
                return 0;
        }

        /**
         * Get the map mode for the high speed setting.
         *
         * @return new map mode.
         */
        private int speedLimit()
        {
                return (highSpeedMode.isChecked() ? 5200 : 5100);
        }

        /**
         * Handle keypress.
         *
         * @param keyCode key code.
         * @param repeat true if key repeated.
         */
        public boolean onKey(int keyCode, boolean repeat)
        {
                return super.onKey(keyCode, repeat);
        }


        /**
         * Paint screen.
         *
         * @param g graphics to paint to.
         */
        public void paint(Graphics g)
        {
                if (infoY != -1) {
                        g.setColor(Colors.palette[4]);
                        // The heading scrolls with the content because scrollOffset is subtracted.
                        // It sits 8 pixels from the right edge when the profile is enabled, and at
                        // x = 4 otherwise.
                        if (Settings.getProfile().enabled) { // draw right aligned text
                                Style.infoFont.drawString(g, Strings.text[547] + ":", width - 8 - Style.infoFont.stringWidth(Strings.text[547] + ":"), infoY - scrollOffset);
                        }
                        else // draw left aligned
                                Style.infoFont.drawString(g, Strings.text[547] + ":", 4, infoY - scrollOffset);
                }
                // The heading is drawn before the parent paint, so the widgets paint over it.
                super.paint(g);
        }

        /**
         * Respond to events.
         */
        public void onEvent(short eventId, Object payload)
        {
                switch (eventId) {
                case 0:
                case 8: {
                        // When a callout is open, the screen closes with close(false) and nothing
                        // is saved.
                        if (callout != null) {
                                callout = null;
                                close(false);
                                break;
                        }

                        // Save form
                        final int routeType = findRouteIndex();
                        final boolean routeChange = (Settings.routeType != routeType);
                        // The first save with route type 2 only marks the warning as shown and
                        // applies settings. The new route type is not stored yet. The dialog's
                        // button sends event 8, which runs this save again and goes past this
                        // check.
                        if (routeType == 2 && !Settings.warningShown) {
                                Settings.warningShown = true;                                                   // only display warning once
                                Lightpilot.applySettings();
                                Lightpilot.showScreen(new DialogFrame(Strings.text[5], Strings.text[379],
                                        Strings.text[151], Strings.text[157], this, (short) 8, (short) 7, (short) 7, null));
                                break;
                        }
                        Settings.routeType = routeType;

                        Settings.voiceGuidance = voiceGuidance.isChecked();
                        Settings.metricUnits = unitsChoice.getSelectedIndex() == 1;
                        if (showTraffic != null)
                                Settings.showTraffic = showTraffic.isChecked();
                        if (showHighways != null)
                                Settings.speedMode = showHighways.isChecked();
                        if (avoidTolls != null) {
                                boolean avoid = avoidTolls.isChecked();
                                // Zeroing lastUpdate happens only when the avoid-tolls value
                                // actually changes.
                                if (Settings.avoidTolls != avoid) {
                                        Settings.avoidTolls = avoid;
                                        Lightpilot.navigation.lastUpdate = 0;
                                }
                        }
                        if (avoidFerries != null) {
                                Settings.avoidFerries = avoidFerries.isChecked();
                        }
                        // The map on screen 4 is refreshed only when the speed-camera setting
                        // changes.
                        if (showSpeedCams != null)
                                if (Settings.showSpeedCams != showSpeedCams.isChecked()) {
                                        Settings.showSpeedCams = showSpeedCams.isChecked();
                                        final RouteScreen rs = (RouteScreen)Lightpilot.getScreen(4);
                                        rs.refreshMap();
                                }
                        if (showPois != null) {
                                Settings.showPois = showPois.isChecked();
                        }
                        // Saved even while hidden by layout; it then keeps the value onTimer
                        // loaded.
                        Settings.showLanes = showLanes.isChecked();
                        Settings.mapMode = speedLimit();

                        Lightpilot.applySettings();

                        Lightpilot.pollNavigation();

                        // A recalculation is offered only if the route type changed, routing is
                        // available and not busy, and the type is not -1. Confirming sends event
                        // 600.
                        if (routeChange && Lightpilot.routing.isAvailable() && Settings.routeType != -1 && !Lightpilot.routing.isBusy()) {
                                Lightpilot.showScreen(new DialogFrame(Strings.text[146], Strings.text[421],
                                        Strings.text[149], Strings.text[150], this, (short) 600, (short) -1, (short) -1, Lightpilot.currentScreen));
                                break;
                        }
                        break;
                }
                case 600: {
                        if (Lightpilot.routing.isAvailable()) {
                                // Recalculates the current route with the saved type. It then
                                // blocks in the loop, calling pollNavigation until it returns 0, 3
                                // or 4.
                                Lightpilot.routing.calculateRoute(Lightpilot.routing.getCurrent().getId(), Settings.routeType, true);
                                int phase;
                                do {
                                        phase = Lightpilot.pollNavigation();
                                } while (phase != 0 && phase != 4 && phase != 3);
                        }
                        break;
                }
                case 1: {
                        close(false);
                        break;
                }
                case 22:
                        // Event 22 is handled as a press of key code 8.
                        handleKey(8, false);
                        break;
                default:
                        super.onEvent(eventId, payload);
                        break;
                }
        }
}
