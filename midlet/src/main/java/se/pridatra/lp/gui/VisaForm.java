/*
 * Builds a modal dialog of checkboxes stacked from the top, each set from current state, and
 * applies the choices when OK is chosen. The constructor reads Settings.trafficFlags,
 * Settings.showFavourites and the map view's flags. onCode with code 6 writes them back and saves
 * settings only if a persisted value changed, while code 0 just closes the dialog. The route and
 * overlay rows appear only when their data exist, so onCode checks them for null. Outside touch
 * mode, handleKey routes two keys to the same two codes.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.poi.PoiCategory;
import se.pridatra.lp.util.PoiGroup;
import se.pridatra.lp.widget.CheckBox;

/**
 * Dialog for choosing what the map shows. Traffic, road works and road condition are packed into
 * Settings.trafficFlags. Favourites go to Settings.showFavourites. The route and overlay rows
 * write to the map view.
 */
public class VisaForm extends DialogScreen {

    private CheckBox trafficInfoOption;
    private CheckBox roadWorksOption;
    private CheckBox roadConditionOption;
    private CheckBox favoritesOption;
    private CheckBox routeOption;
    private CheckBox poiOption;
    private MapScreen settings;

    public VisaForm() {
        super(8, "Visa");

        int dw = width - 9;
        // The cast assumes view 3 is a MapScreen; any other type there throws ClassCastException
        // while the dialog is being built.
        settings = (MapScreen) Lightpilot.getView(3);

        // height is the running bottom of the dialog. This first grow leaves room for the title
        // drawn in paintExtra. Each row is then placed at the current height and grows it by
        // checkBoxHeight + 3, so 20-pixel boxes start at the title height, then 23 and 46 below
        // it.
        growHeight(ListScreen.titleStyle.lineHeight);

        trafficInfoOption = new CheckBox(this, "Trafikinfo", false, dw);
        trafficInfoOption.setBounds(6, height, dw, ListScreen.checkBoxHeight);
        // Checked when any bit of the 65517 mask is set in trafficFlags; that mask shares no bits
        // with 2 or 16, so the three rows read separate parts of the flags.
        trafficInfoOption.setChecked((Settings.trafficFlags & 65517) != 0);
        addItem(trafficInfoOption);
        growHeight(ListScreen.checkBoxHeight + 3);

        roadWorksOption = new CheckBox(this, "V\u00e4garbete", false, dw);
        roadWorksOption.setBounds(6, height, dw, ListScreen.checkBoxHeight);
        roadWorksOption.setChecked((Settings.trafficFlags & 2) != 0);
        addItem(roadWorksOption);
        growHeight(ListScreen.checkBoxHeight + 3);

        roadConditionOption = new CheckBox(this, "V\u00e4glag", false, dw);
        roadConditionOption.setBounds(6, height, dw, ListScreen.checkBoxHeight);
        roadConditionOption.setChecked((Settings.trafficFlags & 16) != 0);
        addItem(roadConditionOption);
        growHeight(ListScreen.checkBoxHeight + 3);

        favoritesOption = new CheckBox(this, "Favoriter", false, dw);
        favoritesOption.setBounds(6, height, dw, ListScreen.checkBoxHeight);
        favoritesOption.setChecked(Settings.showFavourites);
        addItem(favoritesOption);
        growHeight(ListScreen.checkBoxHeight + 3);


        PoiGroup routeGroup = settings.routeItems;

        if (routeGroup != null) {
            routeOption = new CheckBox(this, routeGroup.getTypeName(), false, dw);
            routeOption.setBounds(6, height, dw, ListScreen.checkBoxHeight);
            routeOption.setChecked(settings.showRouteItems);
            addItem(routeOption);
            growHeight(ListScreen.checkBoxHeight + 3);
        }

        if (RouteNavigator.cameraPois != null) {
            poiOption = new CheckBox(this, PoiCategory.findById(1000).getSearchName(), false, dw);
            poiOption.setBounds(6, height, dw, ListScreen.checkBoxHeight);
            poiOption.setChecked(settings.showOverlays);
            addItem(poiOption);
            growHeight(ListScreen.checkBoxHeight + 3);
        }

        // Touch devices get Ok/Avbryt buttons. Otherwise only an OK command
        // exists, and cancel comes through handleKey.
        if (Lightpilot.touchMode) {
            addButtons("Ok", (short) 6, "Avbryt", (short) 0);
        } else {
            menuItems = new ActionCommand[2];
            menuItems[1] = ActionCommand.create("Ok", (short) 6, 2, true, Command.OK);
        }
    }

    public void paintExtra(Graphics g) {
        g.setColor(Skin.palette[3]);
        ListScreen.titleStyle.drawText(g, "Visa:", originX + 3, originY + DialogScreen.titleHeight + 3);
    }

    /**
     * Both keys are consumed here and return false without reaching the superclass; every other
     * key goes to DialogScreen.
     */
    public boolean handleKey(int keyCode, boolean actionKey) {
        switch (keyCode) {
            case 268435204:
                onCode((short) 0);
                return false;
            case 268435203:
                onCode((short) 6);
                return false;
        }

        return super.handleKey(keyCode, actionKey);
    }

    public void onCode(short action) {
        switch (action) {
            case 0:
                Lightpilot.clearDialog();
                break;
            case 6:
                boolean settingsChanged = false;
                // The three masks are disjoint, so the sum equals their bitwise OR; with only road
                // works and road condition checked, options is 18. Any other bits in the old flags
                // are dropped, and that alone counts as a change.
                int options = (trafficInfoOption.isChecked() ? 65517 : 0) + (roadWorksOption.isChecked() ? 2 : 0) + (roadConditionOption.isChecked() ? 16 : 0);

                if (Settings.trafficFlags != options) {
                    Settings.trafficFlags = options;
                    settingsChanged = true;
                }

                if (favoritesOption != null && Settings.showFavourites != favoritesOption.isChecked()) {
                    Settings.showFavourites = favoritesOption.isChecked();
                    settingsChanged = true;
                }

                // A single save covers both persisted values; the map view flags set below are not
                // part of it.
                if (settingsChanged) {
                    Lightpilot.saveSettings();
                }

                if (routeOption != null) {
                    settings.showRouteItems = routeOption.isChecked();
                }

                if (poiOption != null) {
                    settings.showOverlays = poiOption.isChecked();
                }

                Lightpilot.clearDialog();
                break;
        }
    }
}
