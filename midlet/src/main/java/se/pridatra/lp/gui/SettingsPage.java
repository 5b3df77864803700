/*
 * Lists the settings sections as IconMenuItem rows. Each row carries an action code, and onCode
 * maps that code to the view to open. The rows for general settings and speed alerts appear only
 * when those screens report that they are available. menuList keeps the rows in order, which lets
 * openSettingsSection find the focus index for a code before navigating.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.IconMenuItem;

public class SettingsPage extends Page {
    private Vector menuList = new Vector();

    /**
     * Context 3 focuses the map row (128), and contexts 4 and 13 focus the navigation row (126).
     * Any other context gives -1, which matches no row, so the focus stays as it was.
     */
    public static void openSettingsSection(int context) {
        int scrollItemId;
        SettingsPage settingsPage = (SettingsPage) Lightpilot.getView(29);
        scrollItemId = -1;
        switch (context) {
        case 3:
            scrollItemId = 128;
            break;
        case 4:
        case 13:
            scrollItemId = 126;
            break;
        }
        settingsPage.selectItemByCode(scrollItemId);
        Lightpilot.navigateTo(29, false);
    }

    /**
     * Checks every row, so if a code appears twice the last match keeps focus. The index works as
     * a focus index because the constructor adds the rows in menuList order.
     */
    private void selectItemByCode(int code) {
        for (int i = 0; i < this.menuList.size(); i++) {
            if (((IconMenuItem) this.menuList.elementAt(i)).actionCode == code) {
                setFocus(i);
            }
        }
    }

    public SettingsPage(MainCanvas screenHost) {
        super(screenHost, 10, 29);
        scrolling = true;
        if (GeneralSettingsScreen.isAvailable()) {
            this.menuList.addElement(new IconMenuItem(this, -1, "Algemeen", null, (short) 125));
        }
        if (SpeedAlertScreen.isSpeedAlertSupported()) {
            this.menuList.addElement(new IconMenuItem(this, -1, "Snelheidswaarschuwingen", null, (short) 127));
        }
        this.menuList.addElement(new IconMenuItem(this, -1, "Navigatie", null, (short) 126));
        this.menuList.addElement(new IconMenuItem(this, -1, "Kaart", null, (short) 128));
        this.menuList.addElement(new IconMenuItem(this, -1, "GPS", null, (short) 30));
        for (int i = 0; i < this.menuList.size(); i++) {
            addItem((IconMenuItem) this.menuList.elementAt(i));
        }
        menuItems = new ActionCommand[] { ActionCommand.create("Terug", (short) 0, 1) };
        title = "Instellingen";
    }

    public void layout() {
        // The rows are stacked one pixel apart below the title band.
        int y = 26;
        for (int i = 0; i < this.menuList.size(); i++) {
            ((IconMenuItem) this.menuList.elementAt(i)).setBounds(0, y, width, IconMenuItem.getRowHeight());
            y += IconMenuItem.getRowHeight() + 1;
        }
        // The content ends one pixel below the last row. Five rows of height 40 give 26 + 5 × 41 =
        // 231.
        contentHeight = y;
    }

    public void onCode(short cmd) {
        switch (cmd) {
        case 30:
            Lightpilot.navigateTo(6, true);
            return;
        case 22:
            // Command 22 is passed on as key 8 rather than handled here.
            dispatchKey(8, false);
            return;
        case 125:
            Lightpilot.navigateTo(30, true);
            return;
        case 126:
            Lightpilot.navigateTo(31, true);
            return;
        case 127:
            Lightpilot.navigateTo(33, true);
            return;
        case 128:
            Lightpilot.navigateTo(32, true);
            return;
        case 167:
            Lightpilot.navigateTo(34, true);
            return;
        case 0:
            Lightpilot.popHistory();
            return;
        default:
            return;
        }
    }
}
