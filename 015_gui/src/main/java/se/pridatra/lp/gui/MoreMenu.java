package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Config;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RemoteRequest;
import se.pridatra.lp.util.Entry;
import se.pridatra.lp.util.Favourite;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.StringUtil;
import se.pridatra.lp.widget.DestinationItem;
import se.pridatra.lp.widget.ListItem;

/**
 * Menu built from the shared entry list set through setEntries(). Each row's command id is 200
 * plus the entry's index in that list, and handleCommand() maps it back the same way.
 */
public class MoreMenu extends BaseScreen
{
    /**
     * Shared by all instances. It stays null until delivered, and openScreen() requests it while
     * null.
     */
    private static Vector entries = null;
    /**
     * Set only by openScreen(). Separator entries are shown only when this is true.
     */
    private static boolean restricted = false;
    /**
     * Position taken when the menu opened. Service requests and the "GPS position" favourite use
     * it, not the position at the time of selection.
     */
    private static GpsFix session = null;
    
    private Vector items = null;
    private Entry  selectedEntry = null;
    private int    separatorRow = -1;
    /**
     * syncStart and syncBegin are -1 while no sync is pending. onMessage() sets both to 0 to arm
     * it, and the 1-second ticks of command 11 then fill in timestamps.
     */
    private long   syncStart = -1;
    private long   syncBegin = -1;
    
    public MoreMenu(Display display)
    {
        super(display, 30, 23);

        this.title       = "Mehr \u2026";
        this.fullScreen  = true;
        this.commands    = new MenuItem[1];
        this.commands[0] = MenuItem.create("Wählen", (short) 22, 1);
    }
    
    /**
     * Replaces the shared list for all instances. If screen 23 is current, its dialog is dismissed
     * and its rows are rebuilt.
     */
    public static void setEntries(Vector entries)
    {
        MoreMenu.entries = entries;

        if (Lightpilot.currentScreenId() == 23)
        {
            Lightpilot.dismissDialog();
            Lightpilot.getScreen(23).refreshList();
        }
    }

    /**
     * Acts only while screen 23 is current. It goes back first, then posts the result.
     */
    public static void sendEvent(int event, Object data)
    {
        if (Lightpilot.currentScreenId() == 23)
        {
            Lightpilot.goBack();
            Lightpilot.postResult(event, data);
        }
    }
    
    public static void openScreen()
    {
        // Must run before showScreen(), so the rows are built with the right separator rule.
        restricted = (Lightpilot.currentScreenId() == 0);
        session = Lightpilot.positionSource.gpsFix;
        Lightpilot.showScreen(23, true);
        
        // The screen is shown first, so the loading progress appears over it. The list arrives
        // later through setEntries().
        if (entries == null)
        {
            FavouritesScreen screen = (FavouritesScreen) Lightpilot.getScreen(2);
            RemoteRequest request = screen.requestData(true);
            Lightpilot.showProgress("Daten laden", request);
        }
    }
    
    /**
     * Rebuilds all rows from the shared list and positions them here, which is why layoutItems()
     * is empty.
     */
    public void refreshList()
    {
        items = entries;
        separatorRow = -1;
        boolean separatorPending = false;
        // Row width leaves 4 pixels on the right.
        int itemWidth = width - 3 - 1;
        int theWidth = DestinationItem.defaultHeight();
        int y = 28;
        // Row pitch is row height plus a 1-pixel gap.
        int d = theWidth + 1;
        int destId = 1;
        // Stays 0 when nothing is focused. Row ids start at 200, so 0 never matches and no row is
        // reselected.
        short keyId = 0;
        
        ListItem item = getFocused();
        if (item != null && item instanceof DestinationItem)
        {
            DestinationItem dest = (DestinationItem) item;
            keyId = dest.id;
        }
        
        clear();
        
        if (items != null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Entry entry = (Entry) items.elementAt(i);
                String key = null;
                
                // Without restricted, separators get no row, no id and no number key.
                if (!restricted && entry.separator)
                {
                    continue;
                }

                if (!entry.separator)
                {
                    // The first real entry after a separator leaves a 4-pixel gap, with the line
                    // drawn 1 pixel into it. Only the last separator's position is kept.
                    if (separatorPending)
                    {
                        separatorRow = y + 1;
                        y += 4;
                        separatorPending = false;
                    }
                    
                    // The first ten entries get the number keys 1..9 and 0
                    if (destId <= 10)
                    {
                        // Only non-separator rows count, so the tenth such row gets key "0" and
                        // rows after it get none.
                        key = Integer.toString(destId == 10 ? 0 : destId);
                        destId++;
                    }
                }
                else
                {
                    separatorPending = true;
                }

                // i counts skipped separators too, so id - 200 is always the index in the shared
                // list. The focused row is reselected only while its entry keeps its index.
                short id = (short) (200 + i);
                DestinationItem destItem = new DestinationItem(this, entry.getText(), entry.title, key, id);
                destItem.setBounds(0, y, itemWidth, theWidth);
                addItem(destItem);
                y += d;

                if (id == keyId)
                {
                    setSelected(destItem);
                }
            }
        
            // Total content height, used for scrolling.
            contentHeight = y;
            
            // Shown once, and only after entries have arrived.
            if (!Config.helpShown)
            {
                Lightpilot.showMessage("Mehr …",
                		     "Über die Kurzwahltaste * kommen sie in jeder Situation zum Service Menü, mit dem Sie schnell und einfach verkehrsrelevante Ereignisse senden können.\n\nDie Position während die Taste * gedrückt wird, wird dabei übermittelt.\u00A0", null);
                Config.helpShown = true;
            }
        }
    }
    
    public boolean handleKey(int keyCode, boolean longpress)
    {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
        {   
            // Keys 0-9 become the digit text stored as shortcut. Rows without a shortcut never
            // match, because equals(null) is false.
            String key = Integer.toString(keyCode - Canvas.KEY_NUM0);
            
            for (int i = 0; i < itemCount(); i++)
            {
                DestinationItem item = (DestinationItem) getItem(i);
                
                if (key.equals(item.shortcut))
                {
                    selectIndex(i);
                    // A matching digit selects its row and acts like the "Wählen" command.
                    finish(8, false);
                    return false;
                }
            }
        }
        
        return super.handleKey(keyCode, longpress);
    }

    public void layoutItems()
    {
        // Items are positioned in refreshList()
    }
    
    public void paintScreen(Graphics gfx)
    {
        int leftMargin = left + 5;
        int rightMargin = left + width - 5;

        if (separatorRow != -1)
        {
            gfx.setColor(0);
            // Row positions are in content coordinates, so scrollY is subtracted. The line is
            // drawn before the rows.
            gfx.drawLine(leftMargin, top + separatorRow - scrollY, rightMargin, top + separatorRow - scrollY);
        }
        
        super.paintScreen(gfx);
    }

    public void handleCommand(short cmdId)
    {
        if (cmdId == 22)
        {   
            finish(8, false);
        }
        else if (cmdId == 6)
        {
            runSelectedAction();
        }
        else if (cmdId == 0)
        {
            Lightpilot.goBack();
        }
        else if (cmdId == 11)
        {
            // After the application was hidden, synchronise once it has been visible again for three seconds
            long now = System.currentTimeMillis();
            
            if (((Displayable) Lightpilot.currentDisplayable()).isShown())
            {
                // Only after the app has been hidden once (syncBegin set) does showing it start
                // the 3-second wait. For example, visible again at tick T, the sync runs on the
                // first tick after T + 3000 ms.
                if (syncBegin != 0 && syncStart == 0)
                {
                    syncStart = now;
                }
                else if (syncStart != 0 && (now - syncStart) > 3000)
                {
                    FavouritesScreen favs = (FavouritesScreen) Lightpilot.getScreen(2);
                    favs.requestData(true);
                    syncBegin = syncStart = -1;
                    Lightpilot.log("service sync");
                }
            }
            else
            {
                if (syncBegin == 0)
                {
                    syncBegin = now;
                }
            }
            
            if (syncBegin != -1)
            {
                // Cancelling first keeps a single pending tick.
                Lightpilot.scheduler.cancel(this, (short) 11);
                Lightpilot.scheduler.schedule(1000, (short) 11, this);
            }
        }
        else if (cmdId != 7)
        {
            selectedEntry = (Entry) items.elementAt(cmdId - 200);
            short action = selectedEntry.action;
            
            // Actions 4, 6 and 7 pass the message on to their screen, so they never ask for
            // confirmation.
            if (selectedEntry.message != null && action != 4 &&
                action != 6 && action != 7)
            {
                ConfirmDialog dlg = new ConfirmDialog(selectedEntry.title, selectedEntry.message,
                    selectedEntry.yesLabel, selectedEntry.noLabel, this, (short) 6, (short) 7, (short) 7, null);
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
        // An unknown action does nothing.
        switch (selectedEntry.action)
        {
            case 1: 
            {
                Lightpilot.goBack();
                // This menu is the listener, so the reply arrives in onMessage().
                RemoteRequest request = RemoteRequest.createServiceRequest(selectedEntry, session, this);
                Lightpilot.showProgress("Daten laden", request);
                break;
            }
            case 2:
            {
                Lightpilot.goBack();
                StringUtil.dial(selectedEntry.param);
                break;
            }
            case 3:
            {
                Lightpilot.goBack();
                StringUtil.openLink(selectedEntry.param);
                break;
            }
            case 4:
            {
                PositionSettingsScreen settings = (PositionSettingsScreen) Lightpilot.getScreen(24);
                settings.message = selectedEntry.message;
                Lightpilot.showScreen(24, true);
                break;
            }
            case 5: 
            {
                Favourite favourite = new Favourite();
                favourite.position = session;
                favourite.setName("GPS position");
                FavoritesScreen.addFavourite(favourite);
                break;
            }
            case 6:
            {
                TripReportScreen trip = (TripReportScreen) Lightpilot.getScreen(25);
                trip.label = selectedEntry.message;
                trip.title = selectedEntry.title;
                Lightpilot.showScreen(25, true);
                break;
            }
            case 7:
            {
                WeatherScreen weather = (WeatherScreen) Lightpilot.getScreen(26);
                weather.weatherText = selectedEntry.message;
                weather.title = selectedEntry.title;
                Lightpilot.showScreen(26, true);
                break;
            }
        }
    }    
    
    /**
     * data must be a String[] of at least 7 fields in this order. Phone, recipient and link each
     * act when non-null, so a reply can dial, send a message and open a link in turn.
     */
    public void onMessage(int message, Object data)
    {
        String[] fields = (String[]) data;
        String errorText = fields[0];
        String confirmText = fields[1];
        String phone = fields[2];
        String recipient = fields[3];
        String message2 = fields[4];
        String link = fields[5];
        String type = fields[6];

        if (confirmText != null)
        {
            Lightpilot.showMessage(errorText, confirmText, null);
        }
        else
        {
            // Without confirm text, the progress dialog is just closed.
            Lightpilot.dismissDialog();
        }

		if (phone != null)
		{
			StringUtil.dial(phone);
		}
        
        if (recipient != null)
        {
            StringUtil.sendMessage(recipient, message2, -1);
        }

        if (link != null)
        {
            StringUtil.openLink(link);
        }
        
        // Arms the sync that runs after the app was hidden and shown again.
        if ("syncAfterInvisible".equals(type))
        {
            syncBegin = syncStart = 0;
            Lightpilot.scheduler.schedule(1000, (short) 11, this);
        }
    }
}
