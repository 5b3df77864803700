/*
 * Builds the menu for screen 19 from a shared vector of MenuEntry items and runs the action each
 * entry's type selects. onTick rebuilds the widgets, giving each shown entry the command 200 plus
 * its index, and handleEvent maps that command back to the entry through openItem. openItem stores
 * the entry in the screen's selected field and either asks for confirmation or calls executeAction
 * straight away. Server replies reach onCallback, which can start a timer kept in invisibleSince
 * and syncStart; event 11 polls that timer until the app has been hidden and shown again.
 * encodeSmsPosition packs a position and time into a fixed binary record for an emergency SMS.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.GeoPosition;
import se.pridatra.lp.util.MenuEntry;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.DetailMenuItem;
import se.pridatra.lp.widget.WidgetBase;
import se.pridatra.lp.widget.WidgetLayout;

public class ServiceScreen extends BaseScreen {
    /**
     * Shared by every caller; null means no entries, and both findItemById and onTick treat it as
     * an empty list.
     */
    public static Vector allItems;
    /**
     * Menu entries shown in the menu.
     */
    private Vector menuItems2;
    /**
     * Set by openItem and read by executeAction, so it must be non-null before event 6 or 178 is
     * handled.
     */
    private MenuEntry selected;
    private int highlightRow;
    /**
     * Set to 0 when waiting for the screen to become invisible, then to the time it did; -1 when idle.
     */
    private long invisibleSince;
    /**
     * Set to 0 when waiting for the screen to be shown again, then to the time it was; -1 when idle.
     */
    private long syncStart;
    /**
     * Snapshot taken in init; getPosition returns it while this screen is current, and the
     * emergency case replaces it with the live fix when its fixQuality is nonzero.
     */
    private static GeoPosition lastPosition;
    /**
     * True only when init ran while screen 0 was current; it shows the top services item and the
     * locked entries.
     */
    private static boolean fullAccess;

    /**
     * When screen 19 is showing, the list is rebuilt at once; otherwise the new list takes effect
     * on the next onTick.
     */
    public static void setItems(Vector items) {
        allItems = items;
        if (Lightpilot.currentScreenId() == 19) {
            Lightpilot.hideMessage();
            Lightpilot.getScreen(19).onTick(0);
        }
    }

    /**
     * Position and access are read before showScreen because showScreen changes currentScreenId,
     * which fullAccess depends on.
     */
    public static void init() {
        lastPosition = Lightpilot.gpsState.position;
        fullAccess = Lightpilot.currentScreenId() == 0;
        Lightpilot.showScreen(19,true);
        FavouritesScreen.returnIfSearchIdle();
    }
    public ServiceScreen(Display display) {
        super(display,30,19);
        selected=null;
        highlightRow=-1;
        invisibleSince=-1;
        syncStart=-1;
        setTitle(Strings.values[213]);

        scrollable=true;
        setWrap(true);
        setLeftLabel(Strings.values[137]);
    }

    /**
     * Matches on MenuEntry.type, not on list position, and returns the first match, or null when
     * the list is null or nothing matches.
     */
    public static MenuEntry findItemById(int id) {
        int count=allItems==null ? 0 : allItems.size();
        for(int i=0;i<count;i++) {
            MenuEntry n=(MenuEntry) allItems.elementAt(i);
            if(n.type==id) {
                return n;
            }
        }
        return null;
    }

    /**
     * Rebuilds every widget from allItems and restores focus to the item that had the same command
     * before the rebuild.
     */
    public void onTick(int millis) {
        menuItems2=allItems;
        highlightRow=-1;

        WidgetLayout layout=new WidgetLayout(false);

        // Get currently selected menu item ID:
        WidgetBase f=getFocused();
        // Stays 0 when nothing is focused; generated commands start at 200, so 0 never matches and
        // no focus is restored.
        short id=0;
        int keyNumber=1;
        if(f!=null && f instanceof DetailMenuItem) {
            DetailMenuItem d=(DetailMenuItem) f;
            id=d.command;
        }
        clearWidgets();

        // Add "read services" at top:
        if(fullAccess && Settings.serviceCount>0) {
            // Command 42 is handled in handleEvent by opening the help URL.
            layout.addItem(new DetailMenuItem(this,"services_40x40",Strings.values[175],null,(short)42,2));
        }
        if(menuItems2!=null) {

            DetailMenuItem addedItem=null;
            // Add other menu items; unlocked ones get number keys 1-9, then 0:
            for(int i=0;i<menuItems2.size();i++) {
                MenuEntry n=(MenuEntry)menuItems2.elementAt(i);
                String key=null;
                // Locked entries are skipped without full access, but i still advances, so command
                // 200+i stays tied to the entry's position in menuItems2, which the default branch
                // of handleEvent relies on.
                if(fullAccess || !n.locked){
                // Unlocked entries get keys 1 to 9 and then 0 for the tenth; locked entries, and
                // unlocked ones after the tenth, get no key. For example, [unlocked, locked,
                // unlocked] gives "1", none, "2".
                if(!n.locked && keyNumber<=10) {
                    key=Integer.toString(keyNumber==10 ? 0 : keyNumber);
                    keyNumber++;
                }
                short nid=(short)(200+i);
                DetailMenuItem menu=new DetailMenuItem(this,n.getLabel(),n.title,key,nid,2);
                layout.addItem(menu);
                if(nid==id) {
                    addedItem=menu;
                }
            }
            }
            layout.addAllTo(this);
            contentHeight=layout.layout(this,0);
            // Restore the previously focused item:
            if(addedItem!=null) {
                focusWidget(addedItem);
            }

            // Shown once, because the flag is set straight after.
            if(!Settings.hintShown){
                Lightpilot.showMessage(Strings.values[212], Strings.values[391], null);
                Settings.hintShown=true;
            }
        }

    }
    /**
     * A digit key finds the first widget whose value equals that digit, focuses it and activates
     * it as key code 8 would; the cast expects every widget to be a DetailMenuItem, as onTick
     * builds them.
     */
    public  boolean onKey(int scancode, boolean up) {
        int c=UiUtil.identity(scancode);
        if(c>='0' && c<='9') {
            String code=Integer.toString(c-'0');
            for(int i=0;i<getWidgetCount();i++) {
                DetailMenuItem m=(DetailMenuItem)getWidget(i);
                if(code.equals(m.value)) {
                    setFocus(i);
                    handleKeyPress(8,false);
                    return false;
                }
            }
        }
        return super.onKey(c, up);
    }
    /**
     * Rebuilds on every check and always reports dirty, so the screen repaints each time it is
     * asked.
     */
    public boolean isDirty() {
        onTick(0);
        return true;
    }
    public void paint(Graphics g) {
        // -1 means no separator line; onTick resets it on every rebuild.
        if(highlightRow!=-1){
            g.setColor(0);
            g.drawLine(x+5,y+highlightRow-scrollOffset,x+getInnerHeight()-5,y+highlightRow-scrollOffset);
        }
        super.paint(g);
    }
    public void handleEvent(short event,Object source) {
        switch(event)
        {
            case 0:
            case 135:
                Lightpilot.goBack();
                break;
            // Command 6 is the OK command of the confirmation dialog from openItem; 7, its other
            // command, does nothing.
            case 6:
                executeAction();
                break;
            case 7:
                break;
            // Polling driven by onCallback, which sets both fields to 0. Hidden at time t sets
            // invisibleSince to t. Shown again at t+5000 sets syncStart. The first poll after
            // t+8000 opens the sync connection and resets both fields to -1. While the app is
            // never hidden, nothing happens and polling goes on.
            case 11:
                long now=System.currentTimeMillis();
                Displayable d=(Displayable)Lightpilot.currentDisplayable();
                if(d.isShown()) {
                    if(invisibleSince!=0 && syncStart==0) {
                        // Now visible again. Wait for repaint to finish.
                        syncStart=now;
                    } else if(syncStart!=0 && now-syncStart>3000) {
                        ((FavouritesScreen) Lightpilot.getScreen(2)).openConnection(true,false);
                        syncStart=-1;
                        invisibleSince=-1;
                        Lightpilot.log("service sync");
                    }
                } else {
                    // Not visible,set time:
                    if(invisibleSince==0) {
                        invisibleSince=now;
                    }
                }
                // Cancelling first keeps a single pending tick; polling stops once invisibleSince
                // is back at -1.
                if(invisibleSince!=-1){
                    // Keep polling every second until the sync has run.
                    Lightpilot.scheduler.cancel(this,(short)11);
                    Lightpilot.scheduler.schedule(1000,(short)11,this);
                }
                break;
            // Activates the focused item the same way a press of key code 8 does.
            case 22:
                handleKeyPress(8,false);
                break;
            case 42:
                UiUtil.openUrl(Settings.helpUrl);
                break;
            case 69:
                refresh(false);
                break;
            case 134:
                onTick(0);
                refresh(false);
                break;
            // Command 178 comes from the emergency dialog built in executeAction. The encoded
            // position is sent by SMS only when lastPosition.fixQuality is 0, an IOException is
            // only logged, and the call is placed in every case.
            case 178:
                String mobileE112 = "+49000000001";
                String nmobileE112 = "+49000000002";

                if(lastPosition.fixQuality == 0) {
                    try {
                        Calendar cal=Calendar.getInstance();
                        byte[] buffer=encodeSmsPosition(lastPosition,cal);
                        String coded=UiUtil.base64Encode(buffer);
                        int port=0;
                        UiUtil.sendSms(coded,nmobileE112,port);
                    }
                    catch(IOException e) {
                        Lightpilot.logError("Emergency SMS",e);
                    }
                }
                UiUtil.callPhone(mobileE112);

                break;
            default:
                // Commands from 200 upward index menuItems2; for example, 203 opens element 3.
                openItem((MenuEntry) menuItems2.elementAt(event- 200));
                break;
        }
    }
    /**
     * Writes a fixed 90-byte record: a 4-byte header, a 21-byte identifier block, a tag byte, 8
     * location bytes, a heading byte, a 2-byte speed, 49 zero bytes and 4 date bytes.
     */
    public static byte[] encodeSmsPosition(GeoPosition pos,Calendar cal) throws IOException {
        ByteArrayOutputStream buffer=new ByteArrayOutputStream();
        DataOutputStream out=new DataOutputStream(buffer);
        int sec=cal.get(Calendar.SECOND);
        int min=cal.get(Calendar.MINUTE);
        int hour=cal.get(Calendar.HOUR_OF_DAY);
        // Stored as 6 bits further down, so only offsets 0 to 63 survive.
        int year=cal.get(Calendar.YEAR)-1990;
        int month=cal.get(Calendar.MONTH)+1;
        int day=cal.get(Calendar.DAY_OF_MONTH);
        // Header:
        out.write(0x1a);
        out.write(0x1a);
        out.write(1);
        out.write(0);
        // Identifier, 20 characters padded with spaces:
        out.write(5);
        out.write(65);
        out.write(80);
        out.write(80);
        out.write(69);
        out.write(76);
        out.write(76);
        out.write(79);
        out.write(32);
        out.write(32);
        out.write(32);
        out.write(32);
        out.write(32);
        out.write(32);
        out.write(32);
        out.write(32);
        out.write(32);
        out.write(32);
        out.write(32);
        out.write(32);
        out.write(32);
        // Location data:
        out.write(4);
        // One degree is 3,600,000 milliarcseconds, so 59.0 becomes 212,400,000. Latitude fills 30
        // bits (7+8+8+7) after the 0x80 flag bit. Longitude fills 31 bits (1+8+8+8+6), and the
        // last byte ends with the two bits 10.
        int latMilli=(int)(pos.latitude*3.6E06F);// milliarcseconds
        int lonMilli=(int)(pos.longitude*3.6E06F);
        out.write(0x80 | ((latMilli>>23) & 0x7f));
        out.write((latMilli>>15) & 0xff);
        out.write((latMilli>>7) & 0xff);
        out.write(((latMilli & 0x7f)<<1) |
                ((lonMilli>>30) & 0x1));
        out.write((lonMilli>>22) & 0xff);
        out.write((lonMilli>>14) & 0xff);
        out.write((lonMilli>>6) & 0xff);
        out.write(((lonMilli & 0x3f)<<2) |
                        2);
        // Measures the angle from 90 minus the heading, lifts negative values by 360, and divides
        // into 64 steps of 5.625. For example, heading 180 gives -90, then 270, then step 48,
        // written as 48<<2, which is 192.
        int dircode=90-pos.heading;
        if(dircode<0) {dircode+=360 ;}
        dircode=(int)(dircode/5.625);
        out.write((dircode & 0x3f)<<2);
        // Scaled by 10/3.6 and truncated, so 36 becomes 100; writeShort stores it as two
        // big-endian bytes.
        int speed= pos.speed!=0 ? (short) (int) (pos.speed*10/3.6) : 0;
        out.writeShort(speed);
        for(int i=0;i<49;i++) {
            // Unused fields:
            out.write(0);
        }
        // Date/time:
        out.write(((day&0x1f)<<3) |
                        ((month>>1)&0x7));
        out.write(((month<<7)&0x80) +
                        ((year<<1)&0x7e) +
                        ((hour>>4)&1));
        out.write(((hour<<4)&0xf0) +
                        ((min>>2)&0xf));
        out.write(((min<<6)&0xc0) +
                        (sec&0x3f));

        return buffer.toByteArray();
    }
    /**
     * Uses the snapshot while this screen is current and the live GPS position otherwise.
     */
    private GeoPosition getPosition() {
        return Lightpilot.currentScreen==this ? lastPosition : Lightpilot.gpsState.position;
    }
    private void releaseScreen() {
        if(Lightpilot.currentScreen==this) {
            Lightpilot.goBack();
        }
    }
    /**
     * Works on the single instance of screen 19. Entries with text ask for confirmation (OK posts
     * 6, cancel posts 7), except types 4, 6, 7, 8 and 12, which run directly; types 4, 6 and 7
     * pass their text on to the target screen instead.
     */
    public static void openItem(MenuEntry item) {
        ServiceScreen ss=(ServiceScreen) Lightpilot.getScreen(19);
        ss.selected=item;
        short type=item.type;
        if(item.text!=null && type!=4 && type!=6 && type!=7 && type!=8 && type!=12) {
            // Ask for confirmation first:
            Lightpilot.showDialog(new AlertDialog(item.title,item.text,item.okLabel,item.cancelLabel,ss,(short)6,(short)7,(short)7,null));
        } else {
            ss.executeAction();
        }
    }
    private void executeAction() {
        switch(selected.type) {
            // The position is read before releaseScreen, because getPosition's answer depends on
            // this screen still being current.
            case 1:
            case 11:
                GeoPosition position=getPosition();
                releaseScreen();
                Connection c=Connection.create(selected,position,this);
                Lightpilot.showTask(Strings.values[244],c);
                break;
            case 2:
                releaseScreen();
                UiUtil.callPhone(selected.data);
                break;
            case 3:
                releaseScreen();
                UiUtil.openUrl(selected.data);
                break;
            case 4:
                PinScreen pin=(PinScreen) Lightpilot.getScreen(20);
                pin.message=selected.text;
                Lightpilot.showScreen(20,true);
                break;
            case 5:
                Place pl=new Place();
                pl.coords=getPosition();
                pl.setName(Strings.values[338]);
                PlaceScreen.show(pl,selected.title,1);
                break;
            case 6:
                GpsSettingsForm set=(GpsSettingsForm) Lightpilot.getScreen(21);
                set.statusText=selected.text;
                set.title=selected.title;
                GpsSettingsForm.show(false,false);
                break;
            case 7:
                CitySelectScreen css=(CitySelectScreen) Lightpilot.getScreen(22);
                css.infoText=selected.text;
                css.title=selected.title;
                Lightpilot.showScreen(22,true);
                break;
            case 9:
                SearchQuery q=new SearchQuery();
                q.position=getPosition();
                // Throws NumberFormatException when categoryCode is not a decimal integer.
                q.category=Integer.parseInt(selected.categoryCode);
                q.mode=1;
                Connection cash=Connection.create(q,Lightpilot.getScreen(8));
                Lightpilot.showTask(Strings.values[244],cash);
                break;
                
            case 12:
                // Emergency alert
                String headerE= Strings.values[608]+ "\n\n";
                String message;
                // A snapshot with a nonzero fixQuality is replaced by the live position, and the
                // resulting fixQuality chooses the message.
                if(lastPosition.fixQuality!=0){
                    lastPosition=Lightpilot.gpsState.position;
                }
                if(lastPosition.fixQuality == 0) {
                    message = headerE + Strings.values[609];
                }
                else{
                    message = headerE + Strings.values[610];
                }
                // OK posts command 178, which handleEvent turns into the SMS and the call.
                AlertDialog dl=new AlertDialog(selected.title,message,Strings.values[161],Strings.values[147],this,(short)178,(short)7,(short)7,null);

                Image logoImage = UiUtil.loadImageUncached("/adacLogo.png");
                TextBlock tbEmergency=new TextBlock(ListScreen.styleMetrics,dl.getContentWidth());

                // When the image resource is missing, the text block shows only the text.
                if(logoImage != null) {
                    tbEmergency.setImage(logoImage);
                    tbEmergency.setLineSpacing(logoImage.getHeight()+4 +3);
                }

                tbEmergency.setText(message);
                tbEmergency.setLineSpacing(4);
                tbEmergency.gap = 8;
                dl.setContent(tbEmergency, 0);

                Lightpilot.showDialog(dl);
                break;
            default:
                break;

        }
    }
    /**
     * Expects result to be an array of at least seven strings in a fixed order; each non-null
     * field triggers its own action, and the command "syncAfterInvisible" arms the event-11
     * polling with both fields at 0.
     */
    public void onCallback(Connection conn,int type,Object result) {
        String[] val=(String[])(String[])result;
        String message=val[0];
        String statusText=val[1];
        String tel=val[2];
        String sms=val[3];
        String smsBody=val[4];
        String url=val[5];
        String command=val[6];
        if(statusText!=null) {
            Lightpilot.showMessage(message,statusText,null);
        } else {
            Lightpilot.hideMessage();
        }
        if(tel!=null) {
            UiUtil.callPhone(tel);
        }
        if(sms!=null) {
            UiUtil.sendSms(sms,smsBody,-1);
        }
        if(url!=null) {
            UiUtil.openUrl(url);
        }
        if("syncAfterInvisible".equals(command)) {
            invisibleSince=0;
            syncStart=0;
            Lightpilot.scheduler.schedule(1000,(short)11,this);
        }

    }
}
