/*
 * Shows a menu of service entries taken from a static list shared by all instances. openScreen()
 * records whether view 0 was current and the current position, opens the menu, and requests data
 * when no list is set. setEntries() stores a new list and rebuilds the menu if it is showing.
 * Choosing a row, by command or by number key, may first ask for confirmation and then runs the
 * entry's action in runSelectedAction(). Service replies arrive in onData(), which can arm a timed
 * sync that the ticks of command 11 drive.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RoadInfo;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.widget.IconMenuItem;
import se.pridatra.lp.widget.Widget;

/**
 * Menu built from the shared entry list set through setEntries(). Each row's command id is 200
 * plus the entry's index in that list, and onCode() maps it back the same way.
 */
public class MoreMenu extends Page
{
    /**
     * Shared list of RoadInfo entries; while it is null, openScreen() requests data.
     */
    private static Vector entries = null;
    /**
     * True when the menu was opened from view 0; only then are flagged entries listed.
     */
    private static boolean restricted = false;
    /**
     * Position taken when the menu was opened; service requests and new GPS favourites use it
     * rather than the position at the moment of choosing.
     */
    private static CompassBar session = null;
    
    private Vector items = null;
    /**
     * Entry chosen in onCode(); runSelectedAction() reads it, so onCode() must set it first.
     */
    private RoadInfo  selectedEntry = null;
    /**
     * Content y of the separator line, or -1 when there is none.
     */
    private int    separatorRow = -1;
    /**
     * syncStart and syncBegin are -1 while no sync is pending. onData() sets both to 0 to arm
     * it, and the 1-second ticks of command 11 then fill in timestamps.
     */
    private long   syncStart = -1;
    private long   syncBegin = -1;
    
    public MoreMenu(MainCanvas display)
    {
        super(display, 30, 23);

        this.title       = "Mehr \u2026";
        this.scrolling  = true;
        this.menuItems    = new ActionCommand[1];
        this.menuItems[0] = ActionCommand.create("Wählen", (short) 22, 1);
    }
    
    /**
     * While the menu is on screen, any dialog is closed and the rows are rebuilt at once, so data
     * that arrives while the menu is open shows up.
     */
    public static void setEntries(Vector entries)
    {
        MoreMenu.entries = entries;

        if (Lightpilot.getViewType() == 23)
        {
            Lightpilot.clearDialog();
            Lightpilot.getView(23).onShow();
        }
    }

    /**
     * Acts only while the menu is showing: it leaves the menu and hands the event on as a command.
     */
    public static void sendEvent(int event, Object data)
    {
        if (Lightpilot.getViewType() == 23)
        {
            Lightpilot.popHistory();
            Lightpilot.dispatchCommand(event, data);
        }
    }
    
    public static void openScreen()
    {
        // Must run before navigateTo(), so the rows are built with the right separator rule.
        restricted = (Lightpilot.getViewType() == 0);
        session = Lightpilot.locator.position;
        Lightpilot.navigateTo(23, true);
        
        // Without a list the menu opens empty, and data is requested through view 2 with
        // fetchData(true) under a progress dialog.
        if (entries == null)
        {
            FavouritesScreen screen = (FavouritesScreen) Lightpilot.getView(2);
            ServerRequest request = screen.fetchData(true);
            Lightpilot.showRequest("Daten laden", request);
        }
    }
    
    /**
     * Rebuilds all rows from the shared list and positions them here, which is why layout()
     * is empty.
     */
    public void onShow()
    {
        items = entries;
        separatorRow = -1;
        boolean separatorPending = false;
        // Rows are 4 pixels narrower than the page.
        int itemWidth = width - 3 - 1;
        int theWidth = IconMenuItem.getRowHeight();
        int y = 28;
        // Each row moves y on by its height plus a 1-pixel gap, so a height of 20 puts rows at 28,
        // 49 and 70.
        int d = theWidth + 1;
        int destId = 1;
        short keyId = 0;
        
        // Keeps the focused row's command id, so the same entry gets focus again after the
        // rebuild.
        Widget item = getFocusedItem();
        if (item != null && item instanceof IconMenuItem)
        {
            IconMenuItem dest = (IconMenuItem) item;
            keyId = dest.actionCode;
        }
        
        clearItems();
        
        if (items != null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                RoadInfo entry = (RoadInfo) items.elementAt(i);
                String key = null;
                
                // Outside restricted mode flagged entries are skipped, but i still advances, so
                // ids keep matching positions in the full list.
                if (!restricted && entry.flagged)
                {
                    continue;
                }

                // A flagged row is still added without a key and sets a separator before the next
                // unflagged row, 1 pixel below where that row would start and with 4 pixels added;
                // for example, y 70 gives a line at 71 and the row at 74.
                if (!entry.flagged)
                {
                    if (separatorPending)
                    {
                        separatorRow = y + 1;
                        y += 4;
                        separatorPending = false;
                    }
                    
                    // The first ten entries get the number keys 1..9 and 0
                    if (destId <= 10)
                    {
                        key = Integer.toString(destId == 10 ? 0 : destId);
                        destId++;
                    }
                }
                else
                {
                    separatorPending = true;
                }

                short id = (short) (200 + i);
                IconMenuItem destItem = new IconMenuItem(this, entry.getIconId(), entry.refNumber, key, id);
                destItem.setBounds(0, y, itemWidth, theWidth);
                addItem(destItem);
                y += d;

                if (id == keyId)
                {
                    focusItem(destItem);
                }
            }
        
            // contentHeight is the y after the last row, so scrolling reaches every row.
            contentHeight = y;
            
            // The hint shows only while Settings.hintShown is false, on the first build that has a
            // list.
            if (!Settings.hintShown)
            {
                Lightpilot.showMessage("Mehr …",
                		     "Über die Kurzwahltaste * kommen sie in jeder Situation zum Service Menü, mit dem Sie schnell und einfach verkehrsrelevante Ereignisse senden können.\n\nDie Position während die Taste * gedrückt wird, wird dabei übermittelt.\u00A0", null);
                Settings.hintShown = true;
            }
        }
    }
    
    public boolean handleKey(int keyCode, boolean longpress)
    {
        // A digit key focuses the row whose key label matches it and dispatches key 8 to it, as
        // command 22 does; a digit with no matching row falls through to the base page.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
        {   
            String key = Integer.toString(keyCode - Canvas.KEY_NUM0);
            
            for (int i = 0; i < getItemCount(); i++)
            {
                IconMenuItem item = (IconMenuItem) getItem(i);
                
                if (key.equals(item.rightText))
                {
                    setFocus(i);
                    dispatchKey(8, false);
                    return false;
                }
            }
        }
        
        return super.handleKey(keyCode, longpress);
    }

    public void layout()
    {
        // Items are positioned in onShow()
    }
    
    public void paint(Graphics gfx)
    {
        // The separator spans the page less 5 pixels on each side.
        int leftMargin = originX + 5;
        int rightMargin = originX + width - 5;

        if (separatorRow != -1)
        {
            gfx.setColor(0);
            // Row positions are in content coordinates, so scrollOffset is subtracted. The line is
            // drawn before the rows.
            gfx.drawLine(leftMargin, originY + separatorRow - scrollOffset, rightMargin, originY + separatorRow - scrollOffset);
        }
        
        super.paint(gfx);
    }

    public void onCode(short cmdId)
    {
        // Command 22 comes from the "Wählen" item, 6 is the confirming answer of the dialog below,
        // 7 is its other answers and is ignored, and 0 pops the history.
        if (cmdId == 22)
        {   
            dispatchKey(8, false);
        }
        else if (cmdId == 6)
        {
            runSelectedAction();
        }
        else if (cmdId == 0)
        {
            Lightpilot.popHistory();
        }
        else if (cmdId == 11)
        {
            // After the application was hidden, synchronise once it has been visible again for three seconds
            long now = System.currentTimeMillis();
            
            if (((Displayable) Lightpilot.currentCanvas()).isShown())
            {
                // Once a hidden tick has set syncBegin, the first visible tick starts the clock,
                // and a later visible tick syncs once more than 3000 ms have passed; ticks while
                // visible before any hiding do nothing. For example, hidden at 1000 and visible at
                // 5000, a tick at 8000 still waits and one at 9000 syncs.
                if (syncBegin != 0 && syncStart == 0)
                {
                    syncStart = now;
                }
                else if (syncStart != 0 && (now - syncStart) > 3000)
                {
                    FavouritesScreen favs = (FavouritesScreen) Lightpilot.getView(2);
                    favs.fetchData(true);
                    syncBegin = syncStart = -1;
                    Lightpilot.log("service sync");
                }
            }
            else
            {
                // Hiding again after the clock has started changes nothing, since syncBegin is
                // already set and syncStart is kept.
                if (syncBegin == 0)
                {
                    syncBegin = now;
                }
            }
            
            if (syncBegin != -1)
            {
                // Ticks repeat every second until a sync resets syncBegin to -1; cancelling first
                // keeps only one tick scheduled.
                Lightpilot.controller.cancel(this, (short) 11);
                Lightpilot.controller.schedule(1000, (short) 11, this);
            }
        }
        else if (cmdId != 7)
        {
            // Any other command is taken as a row id, so it must be at least 200 and point inside
            // items.
            selectedEntry = (RoadInfo) items.elementAt(cmdId - 200);
            short action = selectedEntry.type;
            
            // Entries with fromName ask for confirmation, using refNumber as the title and toName
            // and altName as the button labels. Types 4, 6 and 7 skip this because they pass
            // fromName on as text to the next view.
            if (selectedEntry.fromName != null && action != 4 &&
                action != 6 && action != 7)
            {
                ConfirmDialog dlg = new ConfirmDialog(selectedEntry.refNumber, selectedEntry.fromName,
                    selectedEntry.toName, selectedEntry.altName, this, (short) 6, (short) 7, (short) 7, null);
                Lightpilot.showDialog(dlg);
            }
            else
            {
                runSelectedAction();
            }
        }
    }
    
    private void runSelectedAction()
    {
        // Types 1 to 3 leave the menu first; types 4, 6 and 7 fill in their target view and open
        // it on top, type 5 opens the favourite editor at the saved position, and other types do
        // nothing.
        switch (selectedEntry.type)
        {
            case 1: 
            {
                Lightpilot.popHistory();
                // This menu is the listener, so the reply arrives in onData().
                ServerRequest request = ServerRequest.createServiceRequest(selectedEntry, session, this);
                Lightpilot.showRequest("Daten laden", request);
                break;
            }
            case 2:
            {
                Lightpilot.popHistory();
                NavigationUtils.dialNumber(selectedEntry.extraInfo);
                break;
            }
            case 3:
            {
                Lightpilot.popHistory();
                NavigationUtils.openUrl(selectedEntry.extraInfo);
                break;
            }
            case 4:
            {
                ReportSettingsForm settings = (ReportSettingsForm) Lightpilot.getView(24);
                settings.infoText = selectedEntry.fromName;
                Lightpilot.navigateTo(24, true);
                break;
            }
            case 5: 
            {
                RouteItem favourite = new RouteItem();
                favourite.location = session;
                favourite.setName("GPS position");
                FavoriteEditScreen.open(favourite);
                break;
            }
            case 6:
            {
                ReportScreen trip = (ReportScreen) Lightpilot.getView(25);
                trip.note = selectedEntry.fromName;
                trip.title = selectedEntry.refNumber;
                Lightpilot.navigateTo(25, true);
                break;
            }
            case 7:
            {
                WeatherLocationScreen weather = (WeatherLocationScreen) Lightpilot.getView(26);
                weather.weatherText = selectedEntry.fromName;
                weather.title = selectedEntry.refNumber;
                Lightpilot.navigateTo(26, true);
                break;
            }
        }
    }    
    
    public void onData(int message, Object data)
    {
        // data must be an array of at least seven strings, read as title, confirmation text,
        // number to dial, SMS recipient, SMS text, link and type.
        String[] fields = (String[]) data;
        String errorText = fields[0];
        String confirmText = fields[1];
        String phone = fields[2];
        String recipient = fields[3];
        String message2 = fields[4];
        String link = fields[5];
        String type = fields[6];

        // Without confirmation text any open dialog is closed; each non-null action field then
        // runs in this order.
        if (confirmText != null)
        {
            Lightpilot.showMessage(errorText, confirmText, null);
        }
        else
        {
            Lightpilot.clearDialog();
        }

		if (phone != null)
		{
			NavigationUtils.dialNumber(phone);
		}
        
        if (recipient != null)
        {
            NavigationUtils.sendSms(recipient, message2, -1);
        }

        if (link != null)
        {
            NavigationUtils.openUrl(link);
        }
        
        // Only this type arms the sync; other replies leave the sync state as it is.
        if ("syncAfterInvisible".equals(type))
        {
            syncBegin = syncStart = 0;
            Lightpilot.controller.schedule(1000, (short) 11, this);
        }
    }
}
