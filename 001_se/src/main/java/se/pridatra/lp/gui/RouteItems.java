/*
 * Lists service entries from the shared static items vector as a menu on screen 19 and runs the
 * chosen service. setItems replaces the vector and rebuilds the screen if it is showing. onIdle
 * turns entries into ChoiceRows whose command id is 200 plus the entry's index, and handleCommand
 * maps such ids back through itemsCopy to select. select either asks for confirmation in a
 * MessageDialog, whose commands 6 and 7 come back here, or calls runSelected at once. runSelected
 * acts on the entry's serviceType by sending a request, dialling, opening a URL or opening another
 * screen. Request completion arrives in onEvent, which can start a timed resync driven by command
 * 11.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.ServiceEntry;
import se.pridatra.lp.widget.CellLayout;
import se.pridatra.lp.widget.ChoiceRow;
import se.pridatra.lp.widget.Widget;

public class RouteItems extends BaseScreen {
    /**
     * Shared by every caller; setItems swaps it and findItemByCode reads it.
     */
    public static Vector items = null;
    /**
     * Position captured by open and used while this screen is the active one.
     */
    private static GpsPosition sourceAccount = null;
    private static boolean fromMainMenu = false;
    /**
     * The vector reference the current rows were built from, so a command id still indexes the
     * right entry after setItems swaps items.
     */
    private Vector itemsCopy = null;
    private ServiceEntry selectedItem = null;
    private int selectedRow = -1;
    /**
     * Together with syncStarted, this is the state for command 11: -1 means idle, 0 means armed by
     * onEvent, and any other value is a time in milliseconds.
     */
    private long invisibleSince = -1;
    private long syncStarted = -1;


    public static void setItems(Vector items) {
        RouteItems.items = items;
        // Only when this screen (view 19) is on top are the current form closed and the rows
        // rebuilt at once.
        if (Lightpilot.getViewType() == 19) {
            Lightpilot.closeCurrentForm();
            Lightpilot.getScreen(19).onIdle(0);
        }
    }


    public static void open() {
        sourceAccount = Lightpilot.locator.position;
        // Decides which entries onIdle lists and whether the services row appears.
        fromMainMenu = Lightpilot.getViewType() == 0;
        Lightpilot.navigateTo(19, true);

        FavouritesScreen.refreshIfIdle();
    }
      


    public RouteItems(GameView context) {
        super(context, 30, 19);
        setTitle(TextTable.texts[234]);

        this.scrollable = true;
        setWrapAround(true);
        setCaption(TextTable.texts[157]);
    }


    public static ServiceEntry findItemByCode(int code) {
        // A null vector counts as empty. The first entry whose serviceType equals code wins, and
        // null is returned when none does.
        int count = items == null ? 0 : items.size();
        for (int i = 0; i < count; i++) {
            ServiceEntry item = (ServiceEntry) items.elementAt(i);
            if (item.serviceType == code) {
                return item;
            }
        }
        return null;
    }


    public void onIdle(int param) {
        itemsCopy = items;

        selectedRow = -1;
        // Add new menu items
        CellLayout t1 = new CellLayout(false);

        Widget selected = getSelectedWidget();
        short selectedId = 0;
        int shortcut = 1;
        // The old selection's command id is kept so the same row can be reselected after the
        // rebuild; 0 matches no entry row, because entry ids start at 200.
        if ((selected != null) && (selected instanceof ChoiceRow)) {
            selectedId = ((ChoiceRow) selected).commandId;
        }

        clearWidgets();
        if (fromMainMenu && (Settings.serviceCount > 0)) {
            t1.addItem(new ChoiceRow(this,
                "services_100x100", TextTable.texts[196], null,
                (short) 42, 2));
        }

        if (itemsCopy != null) {
            ChoiceRow selectableItem = null;
            for (int i = 0; i < itemsCopy.size(); i++) {
                ServiceEntry entry = (ServiceEntry) itemsCopy.elementAt(i);
                String shortcutString = null;
                // Away from the main menu, only disabled entries are listed.
                if (!fromMainMenu && entry.enabled) {
                    continue;
                }
                // Disabled entries get shortcuts 1 to 9, then 0 for the tenth; from the eleventh
                // on they get none.
                if (!entry.enabled && (shortcut <= 10)) {
                    shortcutString = Integer.toString(shortcut == 10 ? 0 : shortcut);
                    ++shortcut;
                }
                // Built from the index in itemsCopy, skipped entries included, so the default
                // branch of handleCommand can subtract 200 to find the entry; for example, entry 3
                // gives 203.
                short commandId = (short)(200 + i);
                ChoiceRow item = new ChoiceRow(this,
                        entry.getIconName(),
                        entry.description, shortcutString,
                        commandId, 2
                );
                t1.addItem(item);
                if (commandId == selectedId) {
                    selectableItem = item;
                }
            }
            t1.addAllTo(this);
            // Rows are laid out from y 0, and contentSize becomes the height they fill.
            contentSize = t1.layoutItems(this, 0);
            // Try to select the item selected before the selection change
            if (selectableItem != null) {
                selectWidget(selectableItem);
            }
        } else {
            t1.addAllTo(this);
            contentSize = t1.layoutItems(this, 0);
        }
    }


    public boolean handleAction(int action, boolean repeat) {
        // Shortcut handling for digits 0-9
        int digit = DrawUtil.toT9Digit(action);
        // The digit is compared as a character code, and digit - '0' gives its number. Every
        // widget is assumed to be a ChoiceRow, as built in onIdle.
        if ((digit >= '0') && (digit <= '9')) {
            String digitCaption = Integer.toString(digit - '0');
            for (int i = 0; i < getWidgetCount(); i++) {
                ChoiceRow w = (ChoiceRow) getWidget(i);
                if (digitCaption.equals(w.shortcut)) {
                    setSelectedIndex(i);
                    handleKey(8, false);
                    return false;
                }
            }
        }

        return super.handleAction(digit, repeat);
    }


    public boolean layoutContent() {
        // Layout rebuilds every row through onIdle.
        onIdle(0);
        return true;
    }


    public void paintContent(Graphics g) {
        if (selectedRow != -1) {
            g.setColor(0);
            g.drawLine(originX + 5, originY + selectedRow - scrollOffset,
                       originX + getContentEnd() - 5, originY + selectedRow - scrollOffset);
        }

        super.paintContent(g);
    }


    @Override
	public void handleCommand(short commandId, Object source) {
        switch (commandId) {
        case 0:
            Lightpilot.popHistory();
            break;

        case 6:
            runSelected();
            break;

        case 7:
            break;

        case 22:
            handleKey(8, false);
            break;

        case 69:
        case 175:
            super.handleCommand(commandId, source);
            break;

        case 42:
            DrawUtil.openUrl(Settings.servicesUrl);
            break;

        case 135:
            Lightpilot.popHistory();
            break;

        case 11:
            long now = System.currentTimeMillis();
            // Check if active
            if (((Displayable) Lightpilot.getCanvas()).isShown()) {
                if ((invisibleSince != 0) && (syncStarted == 0)) {
                    syncStarted = now;
                } else if ((syncStarted != 0) && (now - syncStarted) > 3000) {
                    ((FavouritesScreen) Lightpilot.getScreen(2)).getOrCreateRequest(true, false);
                    syncStarted = -1;
                    invisibleSince = -1;
                    Lightpilot.log("service sync");
                }
            } else {
                // While hidden, only the first tick records the time, so later hidden ticks don't
                // move it.
                if (invisibleSince == 0) {
                    invisibleSince = now;
                }
            }
            // Ticks keep coming about once a second until the sync resets invisibleSince to -1.
            if (invisibleSince != -1) {
                Lightpilot.controller.cancel(this, (short) 11);
                Lightpilot.controller.schedule(1000L, (short) 11, this);
            }
            break;

        case 134:
            onIdle(0);
            repaint2(false);
            break;

        default:
            // Any command not listed above is taken as an entry row, and commandId - 200 indexes
            // itemsCopy.
            select((ServiceEntry) itemsCopy.elementAt(commandId - 200));
        }
    }


    private GpsPosition currentAccount() {
        // While this screen is on top, the position saved by open is used; otherwise the live
        // locator position is used.
        return Lightpilot.activeScreen == this ? sourceAccount : Lightpilot.locator.position;
    }


    private void closeIfShown() {
        if (Lightpilot.activeScreen == this) {
            Lightpilot.popHistory();
        }
    }


    public static void select(ServiceEntry item) {
        RouteItems screen = (RouteItems) Lightpilot.getScreen(19);
        screen.selectedItem = item;
        short itemType = item.serviceType;
        // Entries with a link ask first in a MessageDialog, whose command 6 runs the entry and
        // whose command 7 does nothing. Types 4, 6, 7, 8 and 12 skip the dialog even with a link,
        // and entries without a link run at once.
        if ((item.link != null)
            && (itemType != 4)
            && (itemType != 6)
            && (itemType != 7)
            && (itemType != 8)
            && (itemType != 12))
        {
                Lightpilot.setScreen(new MessageDialog(item.description, item.link, item.iconKey, item.altText,
                                screen, (short) 6, (short) 7, (short) 7, null));

        } else {
            screen.runSelected();
        }
    }
    

    private void runSelected() {
        ServerRequest request;
        // Service types not listed below do nothing here.
        switch (selectedItem.serviceType) {
            case 1:
            case 11:
                // Read before closeIfShown: once the screen leaves the top, currentAccount would
                // give the live position instead of the one saved by open.
                GpsPosition account = currentAccount();
                closeIfShown();
                request = ServerRequest.createServiceRequest(selectedItem, account, this);
                Lightpilot.sendRequest(TextTable.texts[270], request);
                break;
            case 2:
                closeIfShown();
                DrawUtil.dial(selectedItem.extraInfo);
                break;
            case 3:
                closeIfShown();
                DrawUtil.openUrl(selectedItem.extraInfo);
                break;
            case 4:
                ((PinSettingsScreen) Lightpilot.getScreen(20)).message = selectedItem.link;
                Lightpilot.navigateTo(20, true);
                break;
            case 5:
                MapItem destination = new MapItem();
                destination.location = currentAccount();
                destination.setName(TextTable.texts[366]);
                DestinationEditor.open(destination, selectedItem.description, 1);
                break;
            case 6:
                {
                    SettingsScreen settings = (SettingsScreen) Lightpilot.getScreen(21);
                    settings.address = selectedItem.link;
                    settings.title = selectedItem.description;
                    SettingsScreen.updateState(false, false);
                }
                break;
            case 9:
                SearchQuery query = new SearchQuery();
                query.position = currentAccount();
                // The label must hold a decimal number, or parseInt throws NumberFormatException.
                query.flags = Integer.parseInt(selectedItem.label);
                query.maxResults = 1;
                // Asks for a single result near the position, with results addressed to screen 8.
                request = ServerRequest.createLocalSearchRequest(query, Lightpilot.getScreen(8));
                Lightpilot.sendRequest(TextTable.texts[270], request);
                break;
        }
    }


    public void onEvent(ServerRequest request, int eventId, Object param) {
        // Handle additional action on completion
        String[] tokens = (String[]) param;
        String message = tokens[0];
        String error = tokens[1];

        String dialNumber = tokens[2];
        String smsNumber = tokens[3];
        String smsBody = tokens[4];
        String url = tokens[5];
        String syncMode = tokens[6];
        if (error != null) {
            Lightpilot.showMessage(message, error, null);
        } else {
            Lightpilot.closeCurrentForm();
        }
        if (dialNumber != null) {
            DrawUtil.dial(dialNumber);
        }

        if (smsNumber != null) {
            DrawUtil.sendSms(smsNumber, smsBody, -1);
        }

        if (url != null) {
            DrawUtil.openUrl(url);
        }

        // Arms the resync: both fields go to 0 and command 11 is scheduled in 1000 ms, which
        // starts the tick loop in handleCommand.
        if ("syncAfterInvisible".equals(syncMode)) {
            invisibleSince = 0;
            syncStarted = 0;
            Lightpilot.controller.schedule(1000L, (short) 11, this);

        }
    }

}
