/*
 * Lets the user pick a route type and a POI category for a destination, then either starts routing
 * or hands the destination to a plain navigation screen. openRoute binds a destination to the
 * shared screen 4 instance before showing it, so paint and the Ok handler can rely on destination
 * being set. Choices are written to Settings and saved as soon as they change. When Ok is pressed
 * without a valid GPS fix, the screen disables its inputs and commands. Each repaint then checks
 * the fix and, once it is usable, schedules run through callSerially, with routeRequested limiting
 * this to one request.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ButtonWidget;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.ChoiceList;

public class RouteScreen extends BaseScreen implements Runnable {
    private Destination destination = null; private ChoiceField routeTypeWidget = null;
    private ChoiceField poiWidget = null; private String destinationName = null;
    /**
     * The header band runs from y 26 down to topOffset, and titleY centres the title font in it;
     * for example a title font height of 16 gives topOffset 26 + 22 = 48 and titleY (48 + 27 - 16)
     * / 2 = 29.
     */
    private int topOffset = 26 + Math.max(22, titleFont.height + 4); private int titleY = (topOffset + 26 + 1 - titleFont.height) / 2;
    /**
     * routeRequested stops paint from scheduling the route more than once while it waits for a
     * fix; bindRoute clears it for each new destination.
     */
    private boolean routeRequested = false; private String allPoisLabel = "<Alla>"; private ButtonWidget okWidget;

    /**
     * Screen 4 is a single shared instance, so the destination must be bound before the screen is
     * shown or paint would find it null.
     */
    public static void openRoute(final Destination dst) {
        ((RouteScreen)Lightpilot.screen(4)).bindRoute(dst); Lightpilot.showScreen(4, false);
    }

    public RouteScreen(final GameCanvas canvas) {
        super(canvas, 4, 4); this.destinationName = "Navigera"; this.commands = new MenuCommand[2];
        // Command 22 opens screen 8 and command 2 is the same Ok handling that the button widget
        // triggers.
        this.commands[0] = MenuCommand.create("V\u00e4lj", (short)22, 1); this.commands[1] = MenuCommand.create("Ok", (short)2, 2);
        this.routeTypeWidget = new ChoiceField(this, "Typ av rutt", true); final Vector v = new Vector();
        v.addElement(Route.typeName(0)); v.addElement(Route.typeName(1)); v.addElement(Route.typeName(2));
        v.addElement(Route.typeName(3)); v.addElement(Route.typeName(4)); v.addElement(Route.typeName(5));
        // Type 6 is not offered, and the list order is not the id order, so the Ok handler maps
        // the selected label back to its id by comparing text.
        v.addElement(Route.typeName(7)); v.addElement(Route.typeName(-1));
        // Changing the route type fires command 1, which enables or disables the POI field.
        this.routeTypeWidget.setChoices(v, 0, (short)1); this.addWidget(this.routeTypeWidget);
        this.poiWidget = new ChoiceField(this, "POIs l\u00e4ngs rutt", true); this.addWidget(this.poiWidget);
        this.setFocus(0);
        // okWidget exists only on non-touch devices, so every later use of it checks touchDevice
        // first.
        if (!Lightpilot.touchDevice) { this.okWidget = new ButtonWidget(this, "Ok", (short)2); this.addWidget(this.okWidget); }
    }

    public void onShow() {
        // Rebuilt on every show so the list follows the current categories and settings; the two
        // fixed entries always take indexes 0 and 1.
        final Vector poiCategories = PoiCategory.all(); final int n = poiCategories.size(); final Vector vector = new Vector(n + 2);
        vector.addElement("<Ingen>"); vector.addElement(this.allPoisLabel);
        int selected = 1;
        // A stored -1 means no POIs and selects the first entry; otherwise index 1 (all) is kept
        // unless a matching category is found.
        if (Settings.poiCategory == -1) { selected = 0; }
        for (int i = 0; i < n; ++i) {
            final PoiCategory cat = (PoiCategory)poiCategories.elementAt(i);
            // Category 1000 is left out of the list while showSpecialPois is set.
            if (cat.id != 1000 || !Settings.showSpecialPois) {
                vector.addElement(cat);
                if (cat.id == Settings.poiCategory) { selected = vector.size() - 1; }
            }
        }
        this.poiWidget.setChoices(vector, selected, (short)801, true);
        // If the stored id matched no listed category, selected is still 1, so the setting falls
        // back to 0 (all) to agree with what is shown.
        if (selected == 1 && Settings.poiCategory != 0) { Settings.poiCategory = 0; }
        this.focusWidget(this.okWidget);
    }

    public boolean layout() {
        // Each field is placed one text line below the previous position, leaving room above it
        // for its label.
        int y = this.topOffset + Fonts.textFont.height; this.routeTypeWidget.setBounds(6, y, this.width - 12, Fonts.rowHeight);
        y += 2 + Fonts.rowHeight + Fonts.textFont.height; this.poiWidget.setBounds(6, y, this.width - 12, Fonts.rowHeight);
        y += Fonts.rowHeight + 3; return true;
    }

    private void bindRoute(final Destination dst) {
        // The name is cut to fit between the destination icon on the left and a 3 px right margin.
        this.destination = dst; this.destinationName = Fonts.titleFont.fitText(this.destination.getName(), this.width - 6 - 20);
        final ChoiceList list = this.routeTypeWidget.list; final String currentType = Route.typeName(Settings.routeType);
        // Selects the entry whose label matches the saved route type; if none matches, the current
        // selection is left as it is.
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).equals(currentType)) { this.routeTypeWidget.select(i); break; }
        }
        this.routeRequested = false; this.routeTypeWidget.enabled = true;
        // The POI field is unusable for type -1, which only points at the destination and computes
        // no route.
        this.poiWidget.enabled = Settings.routeType != -1; this.commands[0].enabled = true;
        this.commands[1].enabled = true;
        if (!Lightpilot.touchDevice) { this.okWidget.enabled = true; }
    }

    public void paint(final Graphics graphics) {
        this.paintBackground(graphics, this.topOffset - 1);
        this.destination.draw(graphics, 3, 29, 0); graphics.setColor(Palette.colors[3]);
        // The title is drawn at x 22, to the right of the destination icon drawn at x 3.
        Fonts.titleFont.drawLabel(graphics, this.destinationName, 22, this.titleY); int y = this.poiWidget.y + Fonts.rowHeight + 3;
        final GpsFix fix = Lightpilot.gps.gpsFix;
        // Ok being disabled is the waiting state entered from the Ok handler when the fix was
        // invalid.
        if (!this.commands[1].enabled) {
            String title;
            if (fix.isInaccurate()) { title = "GPS-positionen har d\u00e5lig noggrannhet, avvaktar b\u00e4ttre position..."; }
            else { title = "Ingen GPS-position \u00e4r tillg\u00e4nglig, v\u00e4ntar p\u00e5 giltig position..."; }
            final TextBlock block = new TextBlock(title, Fonts.titleFont, this.width - 6);
            block.centered = true; block.paintContent(graphics, 3, this.topOffset + 1);
            // Once the fix turns valid, run is queued on the display thread instead of called
            // during painting; fix type 2 is excluded and is reported below instead.
            if (fix.isValid() && fix.fixType != 2 && !this.routeRequested) { this.routeRequested = true; Lightpilot.midlet.display.callSerially(this); }
        } else if (fix.fixType == 2) {
            y = this.topOffset + (Fonts.rowHeight + Fonts.textFont.height) * 2 + 6 - 1; TextBlock block2 = null;
            block2 = new TextBlock("Ingen GPS ansluten", Fonts.titleFont, this.width - 6);
            block2.centered = true; y += block2.paintContent(graphics, 3, y) + 3;
        }
        if (!Lightpilot.touchDevice) {
            // The button sits 30 px above the bottom edge but is pushed lower if a message already
            // drawn reaches further down.
            final int w = this.width / 3; y = Math.max(this.height - Fonts.buttonHeight - 30, y);
            this.okWidget.setBounds((this.width - w) / 2, y, w, Fonts.buttonHeight);
        }
        super.paint(graphics);
    }

    /**
     * Routes with the saved route type, which the Ok handler stores before calling this.
     */
    public void run() { Lightpilot.router.startRoute(this.destination, Settings.routeType, false); }

    public void handleCommand(final short cmdId) {
        switch (cmdId) {
        case 22: {
            this.openScreen(8, false);
            break;
        }
        case 0: {
            // Back first closes an open overlay and only leaves the screen when none is showing.
            if (this.overlay != null) { this.overlay = null; this.requestRepaint(false); break; }
            Lightpilot.back();
            break;
        }
        case 1: {
            // The POI field is repainted only when its enabled state actually changes.
            final boolean poiSelectionEnabled = !this.routeTypeWidget.getSelected().equals(Route.typeName(-1));
            if (this.poiWidget.enabled != poiSelectionEnabled) { this.poiWidget.enabled = poiSelectionEnabled; this.requestRepaint(false); }
            break;
        }
        case 801: {
            // The none label stores -1 and the all label stores 0. Anything else stores the
            // category id.
            if (this.poiWidget.getSelectedLabel().equals("<Ingen>")) { Settings.poiCategory = -1; }
            else if (this.poiWidget.getSelectedLabel().equals(this.allPoisLabel)) { Settings.poiCategory = 0; }
            else { Settings.poiCategory = ((PoiCategory)this.poiWidget.getSelected()).id; }
            Lightpilot.saveSettings();
            break;
        }
        case 2: {
            // Does nothing until both lists have entries.
            if (this.routeTypeWidget.isEmpty() || this.poiWidget.isEmpty()) {
                break;
            }
            final String selectedRouteType = (String)this.routeTypeWidget.getSelected();
            int selectedType = Settings.routeType;
            // Scans ids -1 to 9 for the one whose name matches the chosen label; if none does, the
            // saved type is kept.
            for (int i = -1; i < 10; ++i) {
                if (Route.typeName(i).equals(selectedRouteType)) {
                    selectedType = i;
                    break;
                }
            }
            if (Settings.routeType != selectedType) { Settings.routeType = selectedType; Lightpilot.saveSettings(); }
            // Type -1 skips routing and the GPS checks and sets the destination straight on the
            // navigation screen.
            if (selectedType == -1) { NavigationInfoScreen.setTarget(this.destination); break; }
            final GpsFix fix = Lightpilot.gps.gpsFix;
            // A fix under 50 from the destination, in the units distanceTo returns, shows a
            // message and starts no route.
            if (fix.distanceTo(this.destination.position) < 50) { Lightpilot.showMessage("Information", "Du befinner dig redan vid din destination.", null); return; }
            // The first time shortest is chosen a warning is shown instead; its Ok sends command 2
            // back to this handler, and because shortestWarned is now saved the second pass goes
            // on to routing, while Cancel sends command 7.
            if (selectedType == 2 && !Settings.shortestWarned) {
                Settings.shortestWarned = true; Lightpilot.saveSettings();
                Lightpilot.showDialog(new ConfirmDialog("Information", "Observera att rutt-typen \"kortaste\" ger den kortast m\u00f6jliga v\u00e4gen till din destination.\n\nDen tar inte h\u00e4nsyn till varken v\u00e4gkondition eller till\u00e5ten hastighet!", "Ok", "Avbryt", this, (short)2, (short)7, (short)7, null));
                return;
            }
            if (!fix.isValid()) {
                // No usable position yet: lock the screen until paint sees a valid fix
                this.commands[0].enabled = false; this.commands[1].enabled = false; this.canvas.requestCommandUpdate();
                this.routeTypeWidget.enabled = false; this.poiWidget.enabled = false;
                if (!Lightpilot.touchDevice) { this.okWidget.enabled = false; }
                this.setFocus(0); this.requestRepaint(false);
                break;
            }
            // With a valid fix the route starts at once; routeRequested is set so a repaint cannot
            // queue a second request.
            this.routeRequested = true; this.run(); break;
        }
        }
    }
}
