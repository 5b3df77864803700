/*
 * Shows the shared services list as selectable rows and carries out the service the user picks.
 * open records the current GPS fix and whether the list came from screen 0, and setServices stores
 * a new list and rebuilds the screen when it is showing. onFrame turns the list into ChoiceRow
 * items whose event ids map back to list positions. handleEvent routes those ids to
 * onItemSelected, which runs performAction either at once or after a dialog. Server-backed
 * services answer through onResult, which can arm a one-second timer that requests a favourites
 * sync after the app has been hidden and shown again.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.SearchFilter;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.util.ServiceInfo;
import se.pridatra.lp.widget.CellLayout;
import se.pridatra.lp.widget.ChoiceRow;
import se.pridatra.lp.widget.Widget;

public class ServiceListForm extends BaseScreen {

    /**
     * Shared by all instances; while it is null, findService and onFrame treat the list as empty.
     */
    public static Vector services = null;
    private static GpsFix syncTarget = null;
    private static boolean openedFromMenu = false;
    private Vector visibleItems = null;
    private ServiceInfo selectedService = null;
    private int highlightIndex = -1;
    /**
     * Together with lastSyncTime this drives the event 11 timer: -1 means idle, 0 means armed by
     * onResult, and any other value is a time in milliseconds.
     */
    private long syncStartTime = -1;
    private long lastSyncTime = -1;

    public static void setServices(Vector serviceList) {
        services = serviceList;
        if (Lightpilot.currentScreenId() == 19) {
            Lightpilot.hideProgress();
            Lightpilot.getScreen(19).onFrame(0);
        }
    }

    public static void open() {
        syncTarget = Lightpilot.gpsReceiver.currentFix;
        // Read by onFrame: from the menu every service plus the region row is listed, otherwise
        // only disabled services.
        openedFromMenu = Lightpilot.currentScreenId() == 0;
        Lightpilot.showScreen(19, true);
        FavouritesScreen.refreshIfIdle();
    }

    public ServiceListForm(Display2 Display2) {
        super(Display2, 30, 19);
        setTitle(StringTable.strings[216]);
        this.smoothScroll = true;
        setWrapAround(true);
        setLeftCommand(StringTable.strings[139]);
    }

    public static ServiceInfo findService(int serviceId) {
        int count = services == null ? 0 : services.size();
        for (int i = 0; i < count; i++) {
            ServiceInfo info = (ServiceInfo) services.elementAt(i);
            if (info.type == serviceId) {
                return info;
            }
        }
        return null;
    }

    public void onFrame(int frame) {
        this.visibleItems = services;
        this.highlightIndex = -1;
        CellLayout grid = new CellLayout(false);
        Widget focused = getFocusItem();
        short focusedAction = 0;
        int nextNumber = 1;
        // Only a focused ChoiceRow has an event id to remember; otherwise focusedAction stays 0,
        // which never equals a service id since those start at 200.
        if (!(focused == null || !(focused instanceof ChoiceRow))) {
            focusedAction = ((ChoiceRow) focused).actionId;
        }
        clearItems();
        if (openedFromMenu && Settings.serverPort > 0) {
            grid.addItem(new ChoiceRow(this, "services_40x40", StringTable.strings[178], null, (short) 42, 2));
        }
        if (this.visibleItems != null) {
            ChoiceRow focusedRow = null;
            for (int i2 = 0; i2 < this.visibleItems.size(); i2++) {
                ServiceInfo info = (ServiceInfo) this.visibleItems.elementAt(i2);
                String number = null;
                if (openedFromMenu || !info.enabled) {
                    // The first ten disabled services get keypad shortcuts 1 to 9 and then 0, so
                    // the tenth gets "0" and the eleventh none.
                    if (!info.enabled && nextNumber <= 10) {
                        number = Integer.toString(nextNumber == 10 ? 0 : nextNumber);
                        nextNumber++;
                    }
                    // Event ids from 200 up select the service at (id - 200).
                    short action = (short) (200 + i2);
                    // The id uses the position in the whole list, not the row count, so skipped
                    // services leave gaps: if only services 0 and 2 are shown, the ids are 200 and
                    // 202.
                    ChoiceRow row = new ChoiceRow(this, info.iconName(), info.label, number, action, 2);
                    grid.addItem(row);
                    if (action == focusedAction) {
                        focusedRow = row;
                    }
                }
            }
            grid.addAllTo(this);
            this.contentHeight = grid.layoutItems(this, 0);
            if (focusedRow != null) {
                removeItem(focusedRow);
            }
            // Settings.vibrate acts as a once-only flag here: the message shows while it is false,
            // and setting it true keeps later rebuilds from repeating it.
            if (!Settings.vibrate) {
                Lightpilot.showMessage(StringTable.strings[215], StringTable.strings[397], null);
                Settings.vibrate = true;
            }
        }
    }

    public boolean handleKey(int keyCode, boolean isHold) {
        int effectiveKey = MapUtil.passThrough(keyCode);
        // Codes 48 to 57 are the characters '0' to '9'; a digit selects the row with that shortcut
        // and dispatches key 8 on it, as event 22 does. The ChoiceRow cast holds because onFrame
        // adds only ChoiceRow items.
        if (effectiveKey >= 48 && effectiveKey <= 57) {
            String digit = Integer.toString(effectiveKey - 48);
            for (int i = 0; i < itemCount(); i++) {
                if (digit.equals(((ChoiceRow) itemAt(i)).shortcut)) {
                    selectItem(i);
                    dispatchKey(8, false);
                    return false;
                }
            }
        }
        return super.handleKey(effectiveKey, isHold);
    }

    public boolean shouldRebuild() {
        onFrame(0);
        return true;
    }

    public void paintItems(Graphics g) {
        // onFrame resets highlightIndex to -1, so the line is drawn only when it holds a content y
        // offset; subtracting scrollOffset turns it into a screen position.
        if (this.highlightIndex != -1) {
            g.setColor(0);
            g.drawLine(this.screenX + 5, (this.screenY + this.highlightIndex) - this.scrollOffset, (this.screenX + getContentWidth()) - 5, (this.screenY + this.highlightIndex) - this.scrollOffset);
        }
        super.paintItems(g);
    }

    public void handleEvent(short event, Object param) {
        switch (event) {
            case 0:
            case 135:
                Lightpilot.goBack();
                return;
            // The dialog opened by onItemSelected reports event 6 or 7: 6 runs the action and 7
            // only dismisses.
            case 6:
                performAction();
                return;
            case 7:
                return;
            // Trace after onResult sets both fields to 0: ticks while the canvas stays shown only
            // re-arm. A tick that finds it hidden stamps syncStartTime, and the first tick after
            // it is shown again stamps lastSyncTime. The first tick more than 3000 ms after that
            // requests the sync and sets both fields to -1, which stops re-arming.
            case 11:
                long now = System.currentTimeMillis();
                if (((Displayable) Lightpilot.getCanvas()).isShown()) {
                    if (this.syncStartTime != 0 && this.lastSyncTime == 0) {
                        this.lastSyncTime = now;
                    } else {
                        if (this.lastSyncTime != 0 && now - this.lastSyncTime > 3000L) {
                            ((FavouritesScreen) Lightpilot.getScreen(2)).createRequest(true, false);
                            this.lastSyncTime = -1;
                            this.syncStartTime = -1;
                            Lightpilot.log("service sync");
                        }
                        if (this.syncStartTime != -1) {
                            Lightpilot.uiState.cancelTimer(this, (short) 11);
                            Lightpilot.uiState.startTimer(1000L, (short) 11, this);
                            return;
                        }
                        return;
                    }
                } else if (this.syncStartTime == 0) {
                    this.syncStartTime = now;
                }
                if (this.syncStartTime != -1) {
                    Lightpilot.uiState.cancelTimer(this, (short) 11);
                    Lightpilot.uiState.startTimer(1000L, (short) 11, this);
                    return;
                }
                return;
            case 22:
                dispatchKey(8, false);
                return;
            case 42:
                MapUtil.openUrl(Settings.regionName);
                return;
            case 69:
                refreshDisplay(false);
                return;
            case 134:
                onFrame(0);
                refreshDisplay(false);
                return;
            default:
                // Any other event is taken as a row id from onFrame, so it must be at least 200
                // and index an element of visibleItems: 203 selects element 3.
                onItemSelected((ServiceInfo) this.visibleItems.elementAt(event - 200));
                return;
        }
    }

    /**
     * While this screen is on top, the fix captured in open is used, so the position is the one
     * from when the list was opened; from other screens the live fix is used.
     */
    private GpsFix getSyncTarget() {
        if (Lightpilot.currentScreen == this) {
            return syncTarget;
        }
        return Lightpilot.gpsReceiver.currentFix;
    }

    private void closeIfCurrent() {
        if (Lightpilot.currentScreen == this) {
            Lightpilot.goBack();
        }
    }

    public static void onItemSelected(ServiceInfo item) {
        ServiceListForm screen = (ServiceListForm) Lightpilot.getScreen(19);
        screen.selectedService = item;
        short resultCode = item.type;
        // Services without a URL, and types 4, 6, 7, 8 and 12, run immediately; the rest first
        // show their URL text in a dialog.
        if (item.url == null || resultCode == 4 || resultCode == 6 || resultCode == 7 || resultCode == 8 || resultCode == 12) {
            screen.performAction();
            return;
        }
        Lightpilot.showDialog(new MessageDialog(item.label, item.url, item.description, item.iconKey, screen, (short) 6, (short) 7, (short) 7, null));
    }

    private void performAction() {
        switch (this.selectedService.type) {
            case 1:
            case 11:
                // The target must be read before closeIfCurrent, because once this screen is no
                // longer current, getSyncTarget returns the live fix instead of the captured one.
                GpsFix target = getSyncTarget();
                closeIfCurrent();
                Lightpilot.sendRequest(StringTable.strings[250], ServerRequest.createServiceRequest(this.selectedService, target, this));
                return;
            case 2:
                closeIfCurrent();
                MapUtil.dialNumber(this.selectedService.helpUrl);
                return;
            case 3:
                closeIfCurrent();
                MapUtil.openUrl(this.selectedService.helpUrl);
                return;
            case 4:
                ((PositionReportScreen) Lightpilot.getScreen(20)).message = this.selectedService.url;
                Lightpilot.showScreen(20, true);
                return;
            case 5:
                PlaceItem editor = new PlaceItem();
                editor.coordinate = getSyncTarget();
                editor.setName(StringTable.strings[344]);
                DestinationEditScreen.showEdit(editor, this.selectedService.label, 1);
                return;
            case 6:
                GpsScreen gpsScreen = (GpsScreen) Lightpilot.getScreen(21);
                gpsScreen.infoText = this.selectedService.url;
                gpsScreen.title = this.selectedService.label;
                GpsScreen.setTracking(false, false);
                return;
            case 7:
                CityPickerScreen cityPicker = (CityPickerScreen) Lightpilot.getScreen(22);
                cityPicker.text = this.selectedService.url;
                cityPicker.title = this.selectedService.label;
                Lightpilot.showScreen(22, true);
                return;
            case 9:
                SearchFilter filter = new SearchFilter();
                filter.position = getSyncTarget();
                // The service name must hold a decimal integer, or parseInt throws
                // NumberFormatException; the result of this single-item search goes to screen 8.
                filter.offset = Integer.parseInt(this.selectedService.name);
                filter.limit = 1;
                Lightpilot.sendRequest(StringTable.strings[250], ServerRequest.createLocalSearchRequest(filter, Lightpilot.getScreen(8)));
                return;
            default:
                return;
        }
    }

    public void onResult(ServerRequest request, int result, Object payload) {
        // The payload must be a String array of at least seven entries; each non-null entry
        // triggers its own action in turn, so one response can show a message, dial, send an SMS
        // and open a URL.
        String[] fields = (String[]) payload;
        String title = fields[0];
        String message = fields[1];
        String phone = fields[2];
        String smsNumber = fields[3];
        String smsBody = fields[4];
        String url = fields[5];
        String action = fields[6];
        if (message != null) {
            Lightpilot.showMessage(title, message, null);
        } else {
            Lightpilot.hideProgress();
        }
        if (phone != null) {
            MapUtil.dialNumber(phone);
        }
        if (smsNumber != null) {
            MapUtil.sendSms(smsNumber, smsBody, -1);
        }
        if (url != null) {
            MapUtil.openUrl(url);
        }
        // Arms the visibility-driven sync handled in the event 11 case.
        if ("syncAfterInvisible".equals(action)) {
            this.lastSyncTime = 0;
            this.syncStartTime = 0;
            Lightpilot.uiState.startTimer(1000L, (short) 11, this);
        }
    }
}
