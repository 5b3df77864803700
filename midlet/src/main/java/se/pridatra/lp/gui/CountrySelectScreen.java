/*
 * Lists the selected countries, lets the user pick one and stores its code in Settings.language
 * before returning to screen 0. The list is rebuilt in onShow each time the screen appears. Digit
 * keys jump within the list through jumpToDigit and do not reach the page's own key handling.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.widget.PopupList;

public class CountrySelectScreen extends Page {

    private PopupList list;

    public CountrySelectScreen(MainCanvas parent) {
        super(parent, 3, 2);

        menuItems = new ActionCommand[] {
                ActionCommand.create("Välj", (short) 1, 1),
                ActionCommand.create("Anpassa", (short) 27, 2)
        };

        list = new PopupList(this, false);
        addItem(list);
        setFocus(0);
    }

    public void layout() {
        final int margin = 16;
        list.setBounds(0, margin, width, height - margin - 1);
    }

    /**
     * Rebuilt on every show. The entry whose code equals Settings.language is selected,
     * otherwise the first. The title follows that entry's visible flag, and with no match it is
     * "Ändra land".
     */
    public void onShow() {
        list.clear();
        Vector counties = Country.getSelected();
        boolean visible = false;
        for (int i = 0, n = counties.size(); i < n; i++) {
            Country country = (Country) counties.elementAt(i);
            list.addItem(country);

            // If several entries share the code, the last one decides both the selection and the
            // title.
            if (country.code.equals(Settings.language)) {
                list.setSelectedIndex(i);
                visible = country.featured;
            }
        }

        // The first entry is chosen only when nothing matched and the list is not empty, so an
        // empty list stays unselected.
        if (list.getSelectedIndex() == -1 && list.getCount() > 0) {
            list.setSelectedIndex(0);
        }

        title = visible ? "Ändra delstat" : "Ändra land";
    }

    public void onCode(short action) {
        switch (action) {
            case 0: {
                Lightpilot.navigateTo(0);
                break;
            }
            case 1: {
                // The selected item is cast to Country because onShow adds only Country entries;
                // the choice is saved at once.
                Settings.language = ((Country) list.getSelectedItem()).code;
                Lightpilot.saveSettings();
                Lightpilot.navigateTo(0);
                break;
            }
            case 27: {
                Lightpilot.switchScreen(16, false);
                break;
            }
        }
    }

    public boolean handleKey(int keyCode, boolean repeat) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // After the jump the key returns false and is not passed on to super.handleKey.
            list.jumpToDigit(keyCode);
            return false;
        } else {
            return super.handleKey(keyCode, repeat);
        }
    }
}
