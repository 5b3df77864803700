/*
 * Lists the shared service entries as a menu with numeric shortcuts and runs a chosen entry's
 * action according to its type. setServices replaces the static list and rebuilds screen 19 when
 * it is showing. open saves the current GPS fix and whether hidden entries should appear, then
 * shows the screen. onTimer rebuilds the menu and gives each entry event code 200 plus its list
 * index, which onEvent maps back to the entry. openItem may ask for confirmation through a dialog
 * that answers with event 6. onResult handles server replies and can arm a delayed favourites sync
 * driven by repeated event 11 ticks.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.localsearch.LocalSearchRequest;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.PointOfInterest;
import se.pridatra.lp.util.ServiceItem;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.widget.MenuList;
import se.pridatra.lp.widget.Widget2;

/**
 * A screen with a list of services.
 */
public class ServiceListForm extends TitledScreen {
    /**
     * Shared by all code through the static field; elements are ServiceItem, and null is treated
     * as an empty list.
     */
    public static Vector serviceList = null;

    private static GpsFix lastFix = null;
    /**
     * True only when the list was opened from screen 0; then hidden entries are listed too and the
     * services button is added.
     */
    private static boolean showAllItems = false;

    private Vector items = null;
    private ServiceItem selectedItem = null;
    private int highlightIndex = -1;
    /**
     * Sync state for event 11: -1 means idle, and onResult sets both to 0 to arm it.
     */
    private long syncStartTime = -1, syncTriggerTime = -1;

    public static void setServices(Vector items) {
        serviceList = items;
        // goBack runs before the rebuild; afterwards onTimer(0) rebuilds screen 19 from the new
        // list.
        if (Lightpilot.getScreenId() == 19) {
            Lightpilot.goBack();
            Lightpilot.getScreen(19).onTimer(0);
        }
    }

    public static void open() {
        // This fix is what currentSession returns while this screen is the current one.
        lastFix = Lightpilot.state.gps;
        showAllItems = Lightpilot.getScreenId() == 0;
        Lightpilot.showScreen(19, true);
        FavouritesScreen.openFavouritesIfIdle();
    }

    public ServiceListForm(Display parent) {
        super(parent, 30, 19);
        setHeading(Strings.values[224]);
        scrollable = true;
        setCloseable(true);
        addLabel(Strings.values[147]);
    }

    /**
     * Finds the first service item of the given type.
     */
    public static ServiceItem findItemById(int id) {
        // Linear search by type; a null list or no match gives null, and duplicates resolve to the
        // earliest entry.
        final int n = serviceList == null ? 0 : serviceList.size();
        for (int i = 0; i < n; i++) {
            final ServiceItem item = (ServiceItem) serviceList.elementAt(i);
            if (item.type == id) {
                return item;
            }
        }
        return null;
    }

    public void onTimer(int param) {
        items = serviceList;
        highlightIndex = -1;
        final MenuList pane = new MenuList(false);
        // The focused row's event id is read before clearWidgets so the same entry can be
        // refocused after the rebuild; it stays 0 when nothing suitable is focused.
        Widget2 selected = getFocusedWidget();
        short id = 0;
        int key = 1;

        if (selected != null && selected instanceof MenuItem) {
            id = ((MenuItem) selected).id;
        }

        clearWidgets();

        // add special buttons
        if (showAllItems && Settings.servicesAvailable > 0) {
            pane.add(new MenuItem(this, "services_40x40",
                    Strings.values[186], null,
                    (short) 42, 2));
        }

        if (items != null) {
            MenuItem second = null;
            for (int i = 0; i < items.size(); i++) {
                final ServiceItem item = (ServiceItem) items.elementAt(i);
                String shortcut = null;
                if (!showAllItems && item.hidden) {
                    continue;
                }
                // The first ten visible entries get keys 1 to 9 and then 0; hidden entries listed
                // in all-items mode get no shortcut. Example: the eleventh visible entry has none.
                if (!item.hidden && key <= 10) {
                    shortcut = Integer.toString(key == 10 ? 0 : key);
                    key++;
                }

                // The index counts skipped hidden entries too, so event - 200 in onEvent picks the
                // right element of items.
                short itemEvent = (short) (200 + i);
                MenuItem widget = new MenuItem(this, item.getIconName(),
                        item.title, shortcut, itemEvent, 2);
                pane.add(widget);
                if (itemEvent == id) {
                    second = widget;
                }
            }

            pane.attach(this);
            contentHeight = pane.attach(this, 0);

            if (second != null)
                focus(second);

            // The hint alert appears once, and only when a list exists.
            if (!Settings.hintShown) {
                Lightpilot.showAlert(Strings.values[223], Strings.values[410], null);
                Settings.hintShown = true;
            }
        }
    }

    public boolean onKey(int key, boolean repeated) {
        // Digit keys pick the row whose shortcut matches and activate it as key 8; other keys and
        // unmatched digits go to the superclass.
        key = TextUtil.keyToChar(key);

        if (key >= '0' && key <= '9') {
            String c = Integer.toString(key - '0');

            for (int i = 0; i < count(); i++) {
                Widget2 item = itemAt(i);

                if (c.equals(((MenuItem) item).shortcut)) {
                    selectItem(i);
                    handleKey(8, false);
                    return false;
                }
            }
        }

        return super.onKey(key, repeated);
    }

    public boolean layout() {
        // Every layout pass rebuilds the whole menu from serviceList.
        onTimer(0);
        return true;
    }

    public void paintContent(Graphics g) {
        if (highlightIndex != -1) {
            // Draws a black 1 px line at highlightIndex below topY, inset 5 px on each side and
            // shifted by the scroll offset.
            g.setColor(0);
            g.drawLine(leftX + 5, topY + highlightIndex - scrollY, leftX
                    + getContentWidth() - 5, topY + highlightIndex - scrollY);
        }
        super.paintContent(g);
    }

    public void onEvent(short event, Object param) {
        switch (event) {
        case 0:
        case 135:
            Lightpilot.closeScreen();
            break;

        case 6:
            runSelectedAction();
            break;

        case 7:
            break;

        case 11:
            // Trace after onResult arms it with both values 0: ticks while the screen is hidden
            // set syncStartTime to now. The next tick while shown sets syncTriggerTime. A later
            // tick more than 3000 ms after that opens the favourites connection and resets both
            // values to -1, which stops the reposting below.
            long now = System.currentTimeMillis();
            if (((Displayable) Lightpilot.getDisplayable()).isShown()) {
                if (syncStartTime != 0 && syncTriggerTime == 0) {
                    syncTriggerTime = now;
                } else if (syncTriggerTime != 0 && now - syncTriggerTime > 3000) {
                    // now sync after a small delay
                    ((FavouritesScreen)Lightpilot.getScreen(2))
                        .openConnection(true, false);
                    syncTriggerTime = -1;
                    syncStartTime = -1;
                    Lightpilot.log("service sync");
                }
            } else if (syncStartTime == 0) {
                syncStartTime = now;
            }
            // Ticks keep being posted only while a sync is armed.
            if (syncStartTime != -1) {
                Lightpilot.timer.post(this, (short) 11);
                Lightpilot.timer.postDelayed(1000,
                        (short) 11, this);
            }

            break;

        case 22:
            handleKey(8, false);
            break;

        case 42:
            TextUtil.setEnabled(Settings.filterEnabled);
            break;

        case 69:
            refreshMenu(false);
            break;

        case 134:
            onTimer(0);
            refreshMenu(false);
            break;

        // Any other event code is taken as 200 plus an index into items.
        default:
            // an item in the service list was selected
            final ServiceItem item = (ServiceItem) items.elementAt(event
                    - 200);
            openItem(item);
            break;
        }
    }

    /** Returns the fix saved on opening while this screen is shown, else the current fix. */
    private GpsFix currentSession() {
        return Lightpilot.currentScreen == this ? lastFix : Lightpilot.state.gps;
    }

    private void exitIfCurrent() {
        // Only closes this screen when it is on top, so openItem called from another screen leaves
        // that screen open.
        if (Lightpilot.currentScreen == this) {
            Lightpilot.closeScreen();
        }
    }

    /**
     * Opens an item from this list. Asks the user for confirmation first
     * when the item has a message.
     */
    public static void openItem(ServiceItem item) {
        // Static, so it always works on the screen 19 instance whatever screen is current.
        final ServiceListForm form = (ServiceListForm) Lightpilot
                .getScreen(19);
        form.selectedItem = item;
        final short type = item.type;

        // ask for confirmation
        if (item.message != null && type != 4
                && type != 6 && type != 7
                && type != 8 && type != 12) {
            Lightpilot.showDialog(new DialogFrame(item.title, item.message,
                    item.okLabel, item.altLabel, form,
                        (short) 6, (short) 7, (short) 7, null));
        } else {
            form.runSelectedAction();
        }
    }

    /**
     * Runs the action connected with selectedItem.
     */
    private void runSelectedAction() {
        // Types with no case here, such as 8 or 12, do nothing.
        switch (selectedItem.type) {
        case 1:
        case 11:
            // The fix is read before exitIfCurrent because once this screen closes, currentSession
            // returns the live GPS fix instead of the one saved in open.
            final GpsFix session = currentSession();
            exitIfCurrent();

            final Request req = Request.create(selectedItem,
                    session, this);

            Lightpilot.sendRequest(Strings.values[260], req);
            break;

        case 4:
            final ReportSettingsScreen form = (ReportSettingsScreen) Lightpilot
                    .getScreen(20);
            form.message = selectedItem.message;
            Lightpilot.showScreen(20, true);
            break;

        case 6:
            final GpsSettingsScreen gps = (GpsSettingsScreen) Lightpilot
                    .getScreen(21);
            gps.text = selectedItem.message;
            gps.title = selectedItem.title;
            GpsSettingsScreen.setManualMode(false, false);
            break;

        case 7:
            final CityPickerScreen city = (CityPickerScreen) Lightpilot
                    .getScreen(22);
            city.text = selectedItem.message;
            city.title = selectedItem.title;
            Lightpilot.showScreen(22, true);
            break;

        case 5:
            final PointOfInterest note = new PointOfInterest();
            note.position = currentSession();
            note.setTitle(Strings.values[356]);
            ItemEditScreen.showItem(note, selectedItem.title, 1);
            break;

        case 9: {
            final LocalSearchRequest reqobj = new LocalSearchRequest();
            reqobj.origin = currentSession();
            // numberText must hold a decimal integer; Integer.parseInt throws a
            // NumberFormatException otherwise.
            reqobj.limit = Integer.parseInt(selectedItem.numberText);
            reqobj.searchType = 1;
            // The search result goes to screen 8, not to this form.
            final Request req2 = Request.create(reqobj, Lightpilot.getScreen(8));
            Lightpilot.sendRequest(Strings.values[260], req2);
            break;
        }

        case 2:
            exitIfCurrent();
            TextUtil.runLink(selectedItem.id);
            break;

        case 3:
            exitIfCurrent();
            TextUtil.runCommand(selectedItem.id);
            break;
        }
    }

    public void onResult(Request request, int status, Object result) {
        // Expects a String array of at least seven entries in this fixed order; each null entry
        // skips its step below.
        final String[] msg = (String[]) result;
        String title = msg[0];
        String txt = msg[1];
        String lnk = msg[2];
        String jsid = msg[3];
        String jsarg = msg[4];
        String cmd = msg[5];
        String cookie = msg[6];

        if (txt != null) {
            Lightpilot.showAlert(title, txt, null);
        } else { // no text to show back
            Lightpilot.goBack();
        }

        if (lnk != null) {
            TextUtil.runLink(lnk);
        }
        if (jsid != null) {
            TextUtil.runAction(jsid, jsarg, -1);
        }
        if (cmd != null) {
            TextUtil.runCommand(cmd);
        }
        // handle favourite sync requests
        if ("syncAfterInvisible".equals(cookie)) {
            // Arms the sync state described at event 11 and schedules the first tick one second
            // later.
            syncTriggerTime = syncStartTime = 0;
            Lightpilot.timer.postDelayed(1000,
                    (short) 11, this);
        }
    }
}
