package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.widget.ListWidget;

public class CountrySelectScreen extends BaseScreen {

    private ListWidget list;

    public CountrySelectScreen(MainCanvas parent) {
        super(parent, 3, 2);

        commands = new Command2[] {
                Command2.create("Välj", (short) 1, 1),
                Command2.create("Anpassa", (short) 27, 2)
        };

        list = new ListWidget(this, false);
        addWidget(list);
        setFocus(0);
    }

    public void layout() {
        final int margin = 16;
        list.setBounds(0, margin, width, height - margin - 1);
    }

    /**
     * Rebuilt on every show. The entry whose code equals Settings.mapLanguage is selected,
     * otherwise the first. The title follows that entry's visible flag, and with no match it is
     * "Ändra land".
     */
    public void onShow() {
        list.clear();
        Vector counties = Country.getSelected();
        boolean visible = false;
        for (int i = 0, n = counties.size(); i < n; i++) {
            Country country = (Country) counties.elementAt(i);
            list.add(country);

            if (country.code.equals(Settings.mapLanguage)) {
                list.select(i);
                visible = country.visible;
            }
        }

        if (list.getSelectedIndex() == -1 && list.size() > 0) {
            list.select(0);
        }

        title = visible ? "Ändra delstat" : "Ändra land";
    }

    public void onCommand(short action) {
        switch (action) {
            case 0: {
                Lightpilot.showMainMenu();
                break;
            }
            case 1: {
                // The language is reloaded before returning, so the menu shows the new setting.
                Settings.mapLanguage = ((Country) list.getSelected()).code;
                Lightpilot.reloadLanguage();
                Lightpilot.showMainMenu();
                break;
            }
            case 27: {
                Lightpilot.openScreen(16);
                break;
            }
        }
    }

    public boolean onKey(int keyCode, boolean repeat) {
        // Digit keys jump within the list and return false rather than reaching focus movement.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            list.selectByKey(keyCode);
            return false;
        } else {
            return super.onKey(keyCode, repeat);
        }
    }
}
