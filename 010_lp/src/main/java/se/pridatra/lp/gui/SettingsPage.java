package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.ActionButton;
import se.pridatra.lp.widget.WidgetList;

public class SettingsPage extends BottomBarScreen {
    private WidgetList menuList = new WidgetList();

    /**
     * Maps a caller context to the menu entry to preselect: 3 selects Map (128), and 4 or 13
     * select Navigation (126). Any other context gives -1, which matches no entry, so the
     * selection stays as it was.
     */
    public static void openSettingsSection(int context) {
        int scrollItemId;
        SettingsPage settingsPage = (SettingsPage) Lightpilot.getScreen(29);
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
        Lightpilot.showScreen(29, false);
    }

    /**
     * Every item is scanned, so if codes repeat the last match wins. No match leaves the selection
     * unchanged.
     */
    private void selectItemByCode(int code) {
        for (int i = 0; i < this.menuList.size(); i++) {
            if (this.menuList.itemAt(i).commandId == code) {
                setSelectedIndex(i);
            }
        }
    }

    public SettingsPage(ScreenHost screenHost) {
        super(screenHost, 10, 29);
        scrollable = true;
        setWrapAround(true);
        // General and speed alert entries are optional, so positions shift between builds. Items
        // are therefore found by command code, never by index.
        if (GeneralSettingsScreen.isAvailable()) {
            this.menuList.add(new ActionButton(this, "settingsGeneral_28x28", "Algemeen", null, (short) 125, 1));
        }
        if (SpeedAlertScreen.isSupported()) {
            this.menuList.add(new ActionButton(this, "settingsSpeedAlert_28x28", "Snelheidswaarschuwingen", null, (short) 127, 1));
        }
        this.menuList.add(new ActionButton(this, "settingsNavigation_28x28", "Navigatie", null, (short) 126, 1));
        this.menuList.add(new ActionButton(this, "settingsMap_28x28", "Kaart", null, (short) 128, 1));
        this.menuList.add(new ActionButton(this, "settingsGps_28x28", "GPS", null, (short) 30, 1));
        this.menuList.attach(this);
        setTitle("Instellingen", "settings_28x28");
    }

    public boolean layoutContent() {
        contentHeight = this.menuList.layout(this);
        return true;
    }

    public void handleCommand(short cmd) {
        switch (cmd) {
        case 30:
            Lightpilot.showScreen(5, true);
            return;
        case 22:
            // Command 22 is replayed as key 8 through the normal key path.
            dispatchKey(8, false);
            return;
        case 125:
            Lightpilot.showScreen(30, true);
            return;
        case 126:
            Lightpilot.showScreen(31, true);
            return;
        case 127:
            Lightpilot.showScreen(33, true);
            return;
        case 128:
            Lightpilot.showScreen(32, true);
            return;
        case 167:
            Lightpilot.showScreen(34, true);
            return;
        case 0:
            Lightpilot.goBack();
            return;
        default:
            return;
        }
    }
}
