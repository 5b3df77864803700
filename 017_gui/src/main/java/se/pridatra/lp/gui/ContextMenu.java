/*
 * Builds a popup menu over the screen that opened it, filling it with entries chosen by that
 * screen's type (route, nautical or map), then a separator and three shared entries. addItem
 * stacks each MenuItem under the last and grows height, so the order of addItem calls is the
 * visual order. When the stack is taller than the owner it is clipped to the owner's height and
 * made scrollable. Keys and commands mostly close the menu and hand over to the owner, except
 * three shared commands that open other screens directly.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.AppState;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Theme;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.widget.TextBox;

public class ContextMenu extends Form {
    
    private Screen owner = null;

    /**
     * Each row is one pixel taller than the bold font; addItem advances height by this amount per
     * item.
     */
    private int rowHeight = Fonts.bold.height + 1;
    
    /**
     * Height at which the shared entries begin, taken before the 3-pixel gap; paint draws the
     * separator line at this offset.
     */
    private int startY = 0;
  
    public ContextMenu(Screen parent) {
        super(11, null);
        owner = parent;
        width = parent.width;
        
        if(parent instanceof RouteScreen) { 
            
            AppState gs = Lightpilot.appState;
            Route route = gs.getRoute();
            GpsManager gps_mgr = Lightpilot.gps;
            
            addItem("Rutta om",         "2", (short) 600);
            
            // Pause or resume is left out when fix is 3, the value GpsInfoScreen reports as
            // simulating positions along the route.
            if(gps_mgr.position.fix != 3) {
                if(gs.paused) addItem("Återuppta navigation",  "5", (short) 602);
                else addItem("Pausa navigation",     "5", (short) 601);
            }

            addItem("Visa översikt",    "8", (short) 603);
            
            if(route != null && route.hasTraffic()) addItem("Lista trafik",    null, (short) 91);
            if(route != null && route.pois != null) addItem("Lista POI", null, (short) 90);
            
            addItem("Sök i närheten",   null, (short) 20);
            addItem(Theme.nightMode ? "Dagfärger" : "Nattfärger", "9", (short) 92);
            boolean sim_active = gps_mgr.isSimulating();
            // Taken together with the inner test, the item appears only when simulation is
            // possible, not already running, and a route exists: sim_active true fails the inner
            // test, and route null with sim_active false fails the outer one.
            if(gps_mgr.canSimulate() && (sim_active || route != null)) {
                if(!sim_active) addItem("Simulera", null, (short) 16);
            }
            
            addItem("Avbryt navigation",  "0", (short) 32);
            
        } else if(parent instanceof NauticalScreen) {
            
            if(Settings.nauticalUnits) addItem("Landenheter",    "2", (short) 53);
            else addItem("Nautiska enheter",    "2", (short) 54);
            addItem("Alt. koordinater", "5", (short) 55);
            addItem("Visa översikt",    "8", (short) 603);
            addItem("Avbryt navigation",  "0", (short) 32);
            
        } else if(parent instanceof MapScreen) {
            
            MapScreen map_screen = (MapScreen) Lightpilot.getScreen(3);
            
            addItem("Zoom",            "2", (short) 21);
            addItem("Visa",            "5", (short) 41);
            if(map_screen.followCar) addItem("Bilföljning av",         "6", (short) 70);
            else addItem("Visa nuv. pos.", "6", (short) 503);
            addItem("Sök position",   null, (short) 48);
            
        }
        
        // Recorded before the gap so the separator sits just above the 3 pixels that split
        // screen-specific from shared entries.
        startY = height;
        
        height += 3;
        
        addItem("GPS-information", null, (short) 30);
        addItem("Inställningar",   null, (short) 31);
        addItem("Ring samtal",     null, (short) 93);
        
        // Example: owner height 200 and stacked height 230 give contentHeight 230, visible height
        // 200, and scrolling over the remaining 30.
        if(height > parent.height) {
            scrollable = true;
            contentHeight = height;
            height = parent.height;
        }
        
        setFocus(0);
    }
    
    public MenuItem addItem(String label, String key_label, short cmd_code) {
        MenuItem new_item = new MenuItem(
                                this, label, key_label, cmd_code
                            );
        // Rows start one pixel above the running height, so each row's extra pixel overlaps the
        // one before it.
        new_item.setBounds(2, height - 1, width-3, rowHeight);
        addWidget(new_item);
        height += rowHeight;
        return new_item;
    }
    
    public boolean handleKey(int key_code, boolean repeat) {
        // These two codes close the menu and are not passed on; false is returned.
        if(key_code == 268435204 || key_code == 268435205) {
            Lightpilot.closeTop();
            return false;
        }
        
        if (key_code == 268435203) {
            pressKey(8, repeat);
            return false;
        }
        
        // A digit on its first press closes the menu and is replayed on the owner, so the digit
        // shown as an item's key label is acted on by the owner's own key handling; repeats fall
        // through to the form.
        if ((key_code >= '0' && key_code <= '9') && repeat == false) {
            Lightpilot.closeTop();
            return owner.handleKey(key_code, repeat);
        }
        
        return super.handleKey(key_code, repeat);
    }
  
    public void handleCommand(short cmd_code) {
        // Command 32 is handed to the owner with the menu still open; every other command closes
        // the menu first.
        if(cmd_code != 32)
            Lightpilot.closeTop();
        
        switch(cmd_code) {
            
            case 0:
                break;
            
            case 30:
                Lightpilot.showScreen(6, false);
                break;
            case 31:
                Lightpilot.showScreen(13, false);
                break;
            case 93:
                // Opens a phone-number text box through input dialog screen 0; 24 is the command
                // code passed along with the entry.
                Lightpilot.showTextInput((InputDialog) Lightpilot.getScreen(0), (short) 24, "Ange tfn-nummer",
                        TextBox.PHONE_NUMBER, 20, "Ring", null, "");
                break;
                
            default:
                // Screen-specific codes added in the constructor are all resolved by the owner.
                owner.handleCommand(cmd_code);
                
        }
    }
  
    public void paint(Graphics g) {
        // Placement is redone on every paint: centred horizontally and aligned to the owner's
        // bottom edge, so a height reduced in the constructor still ends at the bottom.
        setPosition((owner.width - width)/2, owner.height-height);  
        super.paint(g);
    
        g.setColor(29);
        
        // Converts the separator's content offset to screen coordinates; subtracting scrollOffset
        // keeps it attached to the rows while scrolling.
        int y = top + startY - scrollOffset;
        g.drawLine(0, y, width, y);
        
        // The corner image goes to the lower right when the device has bottom commands, otherwise
        // to the upper right corner of the menu.
        if (Device.hasBottomCommands()) {
            g.drawImage(Formatter.loadImage("/corner_lr_cross.png"), 
                        owner.width, owner.height, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            g.drawImage(Formatter.loadImage("/corner_ur_cross.png"), 
                    owner.width, owner.height - height, Graphics.TOP | Graphics.RIGHT);
        }
    }
  
}
