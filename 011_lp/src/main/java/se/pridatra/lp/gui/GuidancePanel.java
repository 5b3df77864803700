/*
 * Draws the guidance screen, a Map3DView map plus an information panel with the next turn, a
 * traffic progress bar and the remaining distance, time and arrival time, and handles keys and
 * menu events while guiding. isDirty picks the layout: a split layout when the canvas is more than
 * twice as wide as tall, with the info column on the right, or a stacked layout with the panel
 * below the map. It stores the boundaries in fields that paint and paintSplitLayout read, so it
 * must run again whenever Settings.guidanceInfoMode changes, as onKey does. Route and position
 * data come from the shared RouteStepper, the GPS and Info. Menu entries carry short event codes
 * that return through handleEvent(short,Object).
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Info;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteStepper;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.gps.Gps;
import se.pridatra.lp.gui.m3d.Map3DView;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteItem;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.GeoPosition;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MenuEntry;
import se.pridatra.lp.util.ProgressBar;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.RouteList;
import se.pridatra.lp.util.UiUtil;

/**
 * Special layout optimized for an easy-to-grasp, distraction-free guidance mode.
 * The super class is only used for managing title bar and the like.
 */
public class GuidancePanel extends TitleBarScreen {
    
    
    /**
     * The application-wide stepper, fetched from Lightpilot.routeStepper in the constructor;
     * events 601 and 602 write its stepMode directly, so the change is seen by every other user of
     * that object.
     */
    private RouteStepper navigation = null;

    // helpers
    private DualLabel textLayout = new DualLabel();
    /**
     * Created in the constructor and given its bounds by each isDirty call; its rightEdge and
     * mapHeight position the header text and the centred info text.
     */
    private MapView mapView = null;
    
    // screen layout and current control settings

    private boolean splitLayout = false;
    /**
     * Y where the stacked lower panel begins; the split layout sets it to height so that no lower
     * panel exists.
     */
    private int panelTop = 0;
    /**
     * X where the split layout's right info column begins, equal to the map width there.
     */
    private int panelLeft = 0;
    /**
     * Thickness of a shaded divider, but the constructor resets it to 0, so every branch that
     * tests separatorHeight > 0 is skipped.
     */
    private int separatorHeight = 7;
    /**
     * Horizontal offset returned by TurnInstruction.draw and passed back on the next paint;
     * resetRouteOffset sets it to 0.
     */
    private int routeOffset = 0;
    /**
     * Left edge of the last drawn progress bar, fed back into ProgressBar.draw on the next frame;
     * it is set to 0 whenever no bar is drawn.
     */
    private int progressOffset = 0;
    private int headerBottom = 0;
    private int headerTop = 0;
    /**
     * Both rectangles are cleared at the start of each paint and set only when the progress bar or
     * the routing-message bubble is actually drawn in that frame.
     */
    private Rect progressBounds = null;
    private Rect textBounds = null;
        
    
    public GuidancePanel(Display display) {
        // The list-screen defaults are switched off so that the whole area is left to this
        // screen's own painting.
        super(display, 3, 4);
        
        // turn off fancy list screen layout stuff
        showTitle = false;
        scrollStep = 1;
        // leftPad is used throughout this class as the top y of the map area, not as an x padding.
        leftPad = TitleBarScreen.sequence;
        showGradient = false;        
        
        navigation = Lightpilot.routeStepper;
        mapView = new Map3DView();
        
        // Overrides the field initializer of 7, so the layout and paint code run with no divider.
        separatorHeight = 0;
        
        // creating menu
        setCommands(Strings.table[166],(short) 32,Strings.table[143],(short) 8);
    }

    /**
     * For example, a 400x180 canvas gives 400 > 360 and the split layout, while 320x240 gives the
     * stacked layout.
     */
    public static boolean isWideScreen() {
        return Lightpilot.canvas.width > Lightpilot.canvas.height * 2;
    } 
    
    /**
     * Recomputes the layout fields and the map bounds from the current size, the padding and the
     * guidance info mode, and always returns true so that the whole screen is repainted.
     */
    public boolean isDirty() {
        // layout screen properly
        splitLayout = isWideScreen();
        
        if (splitLayout) {
            String imageName;

            if (Colors.nightMode) {
            	imageName = "/guidanceIcons_n.png";
            } else {
            	imageName = "/guidanceIcons.png";
            }
                    	
            Image iconImage = UiUtil.loadCachedImage(imageName);
 
            // With no divider the map first takes the full width up to the right strip of width
            // bottomPad.
            panelLeft = width - bottomPad - (separatorHeight > 0 ? (separatorHeight + 2) : 0);
            // The column width is the wider of one icon frame (a quarter of the strip) and the
            // width of a sample clock string, plus 14; for example, width 480, bottomPad 0, a 32
            // px frame and a 60 px text give 480 - 74 = 406.
            headerTop = panelLeft - (Math.max(iconImage.getWidth() / 4, UiUtil.measureText("88:88 am", 1)) + 16 - 2);
            
            // In any nonzero info mode the map shrinks to make room for the column; in mode 0 the
            // map keeps the full width.
            if (Settings.guidanceInfoMode != 0) {
                panelLeft = headerTop;
            }
            mapView.setBounds(0,leftPad,panelLeft,height - rightPad - leftPad);
            // No lower panel exists in this layout, so both markers sit at the bottom edge.
            panelTop = height;
            headerBottom = height;
        } else {
            Image iconImage = loadHeaderImage();
            panelTop = height - rightPad - separatorHeight;
            // The header band needs one font line, the icon image height and 9 px of spacing above
            // the panel top.
            headerBottom = panelTop - (UiUtil.getFontHeight(1) + iconImage.getHeight() + 4 + 4 + 1);
            
            // In mode 0 the panel stays collapsed at the bottom; in mode 1 its top moves up to
            // headerBottom so the map gets shorter by the header band height.
            if (Settings.guidanceInfoMode == 0) {
                if (separatorHeight > 0) {
                    panelTop -= 2;
                }
            } else if (Settings.guidanceInfoMode == 1) {
                panelTop = headerBottom;
            }
            
            // map view fills total screen width
            mapView.setBounds(0,leftPad,getInnerHeight(),panelTop - leftPad);
            headerTop = width;
        }
        
                       
        // the whole view has to be redrawn
        return true;
    }
    
    /**
     * Picks the locale-specific header strip, in its night variant when night mode is on; callers
     * treat the image as four equal frames placed side by side.
     */
    private Image loadHeaderImage() {
        String imageName;
            	
        if (Colors.nightMode) {
        	imageName = "/" + Settings.getLocale().code + "_guidanceHeaders_n.png";            	
        } else {
            imageName = "/" + Settings.getLocale().code + "_guidanceHeaders.png";
        }

        Image headerImage = UiUtil.loadCachedImage(imageName);
        return headerImage;
    }
    
    /**
     * The menu is rebuilt on every opening so that labels that depend on state, such as tracking
     * and night mode, are current.
     */
    private void showPopupMenu() {
        Vector items = buildMenuItems();
        Lightpilot.showDialog(new Dialog(this,Strings.table[142],items,0,false));        
    }
    
    /**
     * Normalizes the key through UiUtil.identity before dispatch. Only codes 1 and 6 report the
     * key as consumed; every other path returns false even when it acted.
     */
    public boolean onKey(int key,boolean repeat) {
        int code = UiUtil.identity(key);
        
        switch (code) {
            // Expands the panel from mode 0 to 1; isDirty must run before refresh, or the paint
            // would use the old bounds.
            case 1: {
                if (Settings.guidanceInfoMode == 0) {
                    Settings.guidanceInfoMode++;
                    isDirty();
                    refresh(false);
                }
                return true;
            }
            
            // Expands only in the split layout; a refresh follows in all cases.
            case 2: {
                if (splitLayout && Settings.guidanceInfoMode == 0) {
                    Settings.guidanceInfoMode = 1;
                    isDirty();
                    refresh(false);
                }
                
                refresh(false);
                break;
            }
            
            // Collapses the info column, but only in the split layout.
            case 5: {
                if (splitLayout && Settings.guidanceInfoMode != 0) {
                    Settings.guidanceInfoMode = 0;
                    isDirty();
                    refresh(false);
                }
                break;
            }
            
            // Steps the mode down by one, but only in the stacked layout, so the two layouts use
            // different keys to collapse.
            case 6: {
                if (Settings.guidanceInfoMode > 0 && !splitLayout) {
                    Settings.guidanceInfoMode--;
                    isDirty();
                    refresh(false);
                }
                return true;
            }
            
            case 8: {
                showPopupMenu();
                break;
            }
            
            // Runs the default action, which is a stop confirmation unless the stepper's state is
            // 5.
            case 48: {
                handleEvent((short) 0,null);
                return false;
            }
            
            // number keys open the matching menu entry
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            {
                // The keys are sequential, so the first key maps to index 0, which matches the
                // label "1" that buildMenuItems gives its first entry; keys past the menu's size
                // do nothing.
                int index = code - 49;
                Vector menu = buildMenuItems();
                
                if (index < menu.size()) {
                    MenuCommand cmd = (MenuCommand) menu.elementAt(index);
                    
                    // Entries without sub-items fire their event at once; the others open a
                    // submenu dialog with their stored index preselected.
                    if (cmd.subItems == null) {
                        handleEvent(cmd.event,null);
                    } else {
                        Lightpilot.showDialog(new Dialog(this,cmd.getLabel(),cmd.subItems,cmd.selectedIndex,false));
                    }
                }
                break;
            }
            
            case 268435203: {
                showPopupMenu();
                break;
            }
            
            // These two codes run the same default action as code 48.
            case 268435204: 
            case 268435205: {
                handleEvent((short) 0,null);
                break;
            }
        }
        
        return false;
    }
    
    /**
     * Numbers the entries from 1 in the order they are added, which is what the number-key
     * shortcuts in onKey rely on. The service entry appears only when
     * ServiceScreen.findItemById(11) finds it, and that moves the last entry from number 7 to 8.
     */
    public Vector buildMenuItems() {
        Vector items = new Vector();
        RouteStepper stepper = Lightpilot.routeStepper;
        Route route = stepper.getRoute();
        
        // Both labels are chosen from the current state, so they name the toggle that applies to
        // the present mode.
        String trackingTitle = mapView.tracking ? Strings.table[531] : Strings.table[532];        
        String videoTitle = Colors.nightMode ? Strings.table[518] : Strings.table[517];
        Vector actions = buildNavigationMenu();
        
        
        int index = 1;
        
        items.addElement(new MenuCommand(Strings.table[232],(short) 18,"find_28x28",Integer.toString(index++),buildFindMenu(),0));        
        items.addElement(new MenuCommand(Strings.table[233],(short) 13,Colors.iconDefault,Integer.toString(index++),buildDescriptionMenu(),0));                
        // The boolean passed is true only when a route exists and reports traffic.
        items.addElement(new MenuCommand(Strings.table[195],(short) 91,"listTraffic_28x28",Integer.toString(index++),route != null && route.hasTraffic()));        
        // The zoom submenu has no entry for level 6; its seventh entry sets level 7. Levels of 6
        // and up are therefore shifted down by one to get the preselected index: level 7 gives
        // index 6, and level 3 gives index 3. With no route, index 0 is preselected.
        items.addElement(new MenuCommand(Strings.table[136],(short) 600,Colors.iconZoom,Integer.toString(index++),buildZoomMenu(),route == null ? 0 : (route.getZoomLevel() >= 6 ? route.getZoomLevel() - 1 : route.getZoomLevel())));
        items.addElement(new MenuCommand(videoTitle,(short) 92,Colors.iconNightMode,Integer.toString(index++)));
        items.addElement(new MenuCommand(trackingTitle,(short) 67,Colors.iconDefault,Integer.toString(index++)));
        
        MenuEntry entry = ServiceScreen.findItemById(11);
        if (entry != null) {
            items.addElement(new MenuCommand(entry.title,(short) 174,Colors.iconDefault,Integer.toString(index++)));
        }
        
        items.addElement(new MenuCommand(Strings.table[225],(short) 13,Colors.iconDefault,Integer.toString(index++),actions,0));
        
        return items;
    }
    
    /**
     * The entries send events 603 (route screen), 149 (waypoint list) and 604 (route description
     * screen).
     */
    private Vector buildDescriptionMenu() {
        Vector items = new Vector();
        
        int index = 1;
        
        items.addElement(new MenuCommand(Strings.table[167],(short) 603,Colors.iconDefault,Integer.toString(index++)));
        items.addElement(new MenuCommand(Strings.table[230],(short) 149,Colors.iconRoute,Integer.toString(index++)));
        items.addElement(new MenuCommand(Strings.table[168],(short) 604,"textDescription_28x28",Integer.toString(index++)));
        
        return items;
    }
    
    /**
     * Events 610 to 615 set zoom indices 0 to 5, and 616 sets index 7.
     */
    private Vector buildZoomMenu() {
        Vector items = new Vector();
        
        items.addElement(new MenuCommand(Strings.table[267],(short) 610,Colors.iconZoom,"1"));
        items.addElement(new MenuCommand(Strings.table[268],(short) 611,Colors.iconZoom,"2"));
        items.addElement(new MenuCommand(Strings.table[269],(short) 612,Colors.iconZoom,"3"));
        items.addElement(new MenuCommand(Strings.table[270],(short) 613,Colors.iconZoom,"4"));
        items.addElement(new MenuCommand(Strings.table[271],(short) 614,Colors.iconZoom,"5"));
        items.addElement(new MenuCommand(Strings.table[272],(short) 615,Colors.iconZoom,"6"));
        items.addElement(new MenuCommand(Strings.table[273],(short) 616,Colors.iconZoom,"7"));
        
        return items;
    }    
    
    /**
     * The first two entries use different event codes depending on whether the position is manual.
     * Those codes, like 136 and 152, are not matched in handleEvent here and reach
     * super.handleEvent.
     */
    public static Vector buildFindMenu() {                
        Vector items = new Vector();
        Vector actions = MenuCommand.buildMenu(4).subItems;
        
        if (Lightpilot.routeStepper.isManualPosition()) {
            items.addElement(new MenuCommand(Strings.table[121],(short) 160,"findNearby_40x40","1"));
            items.addElement(new MenuCommand(Strings.table[120],(short) 161,"findNearby_40x40","2"));
        } else {
            items.addElement(new MenuCommand(Strings.table[119],(short) 137,"findNearby_40x40","1"));
            items.addElement(new MenuCommand(Strings.table[120],(short) 138,"findNearby_40x40","2"));
        }
        
        // A plain string entry acts as a separator, so this vector holds more than MenuCommands;
        // the number labels skip it.
        items.addElement("sep");
        items.addElement(new MenuCommand(Strings.table[114],(short) 136,"findNearby_40x40","3"));
        items.addElement(new MenuCommand(Strings.table[115],(short) 152,"findNearby_40x40","4"));
        items.addElement(new MenuCommand(Strings.table[111],(short) 158,"findNearby_40x40","5"));        
        items.addElement(new MenuCommand(Strings.table[225],(short) 13,Colors.iconDefault,"6",actions,0));
        
        return items;
    }
    
    private Vector buildNavigationMenu() {
        Vector items = new Vector();
        Gps gps = Lightpilot.gps;
        // The step/follow toggle is enabled only when the GPS position state is not 3.
        boolean hasPosition = gps.position.state != 3;
                
        // Shows the action that switches away from the current mode: 602 returns to follow mode,
        // 601 enters step mode.
        if (navigation.stepMode) {
            items.addElement(new MenuCommand(Strings.table[164],(short) 602,Colors.iconFollow,"1",hasPosition));
        } else {
            items.addElement(new MenuCommand(Strings.table[163],(short) 601,Colors.iconStep,"1",hasPosition));
        }
                        
        items.addElement(new MenuCommand(Strings.table[169],(short) 31,"settings_40x40","2",true));

        // The buffer-clearing entry (event 16) is offered only when the GPS holds buffered data.
        if (gps.hasBufferedData()) {
            items.addElement(new MenuCommand(Strings.table[151],(short) 16,Colors.iconZoom,"3",true));        
        }

        return items;
    }
    
    /**
     * An int overload separate from handleEvent(short,Object), which handles the menu codes; calls
     * with a short and a null argument, as in onKey, go to the other one.
     */
    public void handleEvent(int event) {
        switch (event) {
            // Closes the overlay only if it is an AlertDialog, so other dialogs stay open.
            case 3: {
                if (Lightpilot.overlay instanceof AlertDialog) {
                    Lightpilot.closeDialog();
                }
                break;
            }
            
            case 4: {
                // Only in follow mode: it shows the help alert while Settings.guidanceHelpShown is
                // false, then plays a sound unless the position is manual.
                if (!navigation.stepMode) {
                    // show guidance help if not shown already
                    if (!Settings.guidanceHelpShown) {
                        String title = Strings.table[562];
                        String text = new StringBuffer().append(Strings.table[563]).append("\n").
                                       append(Strings.table[564]).toString();
                        Lightpilot.showDialog(new AlertDialog(title,text,Strings.table[139],Strings.table[140],this,(short) 600,(short) -1,(short) -1,null));
                    }
                    
                    if (!navigation.isManualPosition()) {
                        Lightpilot.sound.play((byte) 48,(byte) 0);
                    }
                }
                break;
            }
            
            // The sound plays only in follow mode; the route info is opened in either mode, with
            // the second flag true when screen 4 is current.
            case 5: {
                if (!navigation.stepMode) {
                    Lightpilot.sound.play((byte) 36,(byte) 0);
                }
                RouteInfoScreen.showRouteInfo(true,Lightpilot.getCurrentScreenId() == 4);
                break;                
            }
        }
    }
    
    public void refreshMap() {
        mapView.invalidate();
    }
    
    /**
     * Map updates are requested only while guidance is active, screen 4 is shown and no scrollable
     * overlay covers the map; the map is still given the current center either way.
     */
    public void updateMapView(boolean centerOnCurrent) {
        boolean updateNeeded = navigation.isActive() && Lightpilot.getCurrentScreenId() == 4;
        
        if (Lightpilot.overlay != null && Lightpilot.overlay.scrollable) {
            updateNeeded = false;
        }
        
        mapView.update(Info.getMapCenter(),updateNeeded,centerOnCurrent);
    }
    
    /**
     * Draws a filled band across the top of the map from paintStart to the map's right edge, with
     * a bottom line, and centres the truncated text between startX and centerX. It returns the
     * vertical space used: for a lineHeight of 16 the band is 19 px, the line is at leftPad + 19,
     * and the result is 20.
     */
    private int drawHeaderText(Graphics graphics,String text,int paintStart) {
        int rightEdge = mapView.rightEdge;
        // When there is no right soft-key strip, the default size is kept free at the right so the
        // text stays clear of it.
        int centerX = mapView.rightEdge - (bottomPad == 0 ? UiUtil.getDefaultSize() : 0);
        int startX = paintStart == 0 ? UiUtil.getDefaultOffset() : paintStart;
        
        // use content style to get height
        int startY = leftPad;
        int height = ListScreen.hintStyle.lineHeight + 4;
        int textTop = startY + 4 - 1;
        
        height--;
        
        // Leaves 8 px of margin inside the centred span.
        text = ListScreen.hintStyle.truncate(text,(centerX - startX - 8));
        
        graphics.setColor(Colors.palette[211]);
        graphics.fillRect(paintStart,startY,rightEdge - paintStart,height);            
        
        // bottom (bevelled) line
        graphics.setColor(Colors.palette[209]);
        graphics.drawLine(paintStart,startY + height,rightEdge,startY + height);
                    
        graphics.setColor(Colors.palette[210]);        
        ListScreen.hintStyle.drawTextTop(graphics,text,(centerX + startX) / 2,textTop);
        return height + 1;
    }
    
    /**
     * Draws the turn pictogram at the left with text beside it or above it, then the next
     * instruction below when it fits above bottomLimit. An instructionCode of -1000 means the
     * instruction object is used rather than a code. Returns the y below everything drawn.
     */
    private int drawRouteLine(Graphics graphics,String first,String[] wrappedText,int instructionCode,TurnInstruction instruction,String after,TurnInstruction nextInstruction,int bottomLimit) {
        int availableWidth = mapView.rightEdge - 8;
        // The width is 0 only when there is neither an instruction object nor a code to draw, so
        // the text may then use the full width.
        int drawWidth = (instruction == null && instructionCode == -1000) ? 0 : TurnInstruction.getPictogramWidth(after,routeOffset);
        int maxTextWidth  = availableWidth - drawWidth;
        int startY = leftPad;
        int textTop = leftPad;
        int baseOffset = UiUtil.getBaseOffset();
        
        if (wrappedText != null) {
            ListScreen canvas = Lightpilot.canvas;
            // Canvases 180 px tall or less get a single text line; taller ones get two.
            int textLines = canvas.height <= 180 ? 1 : 2;
            
            textLayout.layout(wrappedText,maxTextWidth,textLines);
            textLayout.paint(graphics,drawWidth + 4 + maxTextWidth / 2,startY);
            int textBottom = textTop + textLayout.height;
        } else if (first != null && first.length() > 0) {            
            // beside the pictogram if there is room, otherwise as a full-width header
            if (ListScreen.hintStyle.stringWidth(first) <= maxTextWidth && drawWidth != 0 && baseOffset <= 0) {
                int textBottom = textTop + drawHeaderText(graphics,first,drawWidth);
            } else {
                startY += drawHeaderText(graphics,first,0);
                int textBottom = startY;
            }
        }
        
        // startY begins at leftPad, so the base offset applies only when leftPad is 0 and no
        // full-width band moved the pictogram down.
        int imageTop = startY == 0 ? baseOffset : 0;
        
        if (instruction == null && instructionCode != -1000) {
            TurnInstruction.drawCode(graphics,0,startY,imageTop,instructionCode,after,routeOffset);
        } else if (instruction != null) {
            // draw returns the new route offset and the height it used; the offset is kept so that
            // the next frame continues from it.
            int[] xmove = instruction.draw(graphics,0,startY,imageTop,false,after,routeOffset);
            routeOffset = xmove[0];
            startY += xmove[1];
            
            // The callers pass the progress bar's top, or 1000000 or 100000 when no bar is drawn,
            // so that without a bar this check effectively never stops the next instruction. It is
            // drawn 2 px higher, overlapping the one above.
            if (nextInstruction != null && startY + TurnInstruction.getHeight() < bottomLimit) {
                startY -= 2;
                startY += nextInstruction.draw(graphics,0,startY,0,true,null,0)[1];
            }
        }
        
        return startY;
    }
        
    /**
     * Paints the stacked layout. It fills the panel, paints the map, then the routing bubble, the
     * traffic bar, the speed icon, the turn area for the stepper's state, the info row and the
     * centred info text. The split layout is delegated before anything is drawn.
     */
    public void paint(Graphics graphics) {
        int w = getInnerHeight();
        
        progressBounds = null;
        textBounds = null;
        
        if (splitLayout) {
            paintSplitLayout(graphics);
            return;
        }
        
        graphics.setColor(Colors.palette[128]);
        graphics.fillRect(0,panelTop,w,height - panelTop + 1);
        
        // optional separator 
        if (separatorHeight > 0) {            
            int half = separatorHeight / 2;
            
            // divider is shaded
            UiUtil.drawGradientBand(graphics,0,panelTop,w,half,130,129);
            UiUtil.drawGradientBand(graphics,0,panelTop + half,w,separatorHeight - half,129,130);
            
            graphics.setColor(Colors.palette[131]);
            drawExpandIcon(graphics,w / 2,panelTop + separatorHeight / 2);
        }
                
        Route route = navigation.getRoute();
                
        // no route, nothing more to do
        if (route == null) {
            // Without a route, only the map area is cleared and no map is painted.
            graphics.setColor(Colors.palette[142 + mapView.backgroundIndex()]);
            graphics.fillRect(0,leftPad,w,panelTop - leftPad);
            return;
        }
        
        int distance = navigation.getDistance();
        int state = navigation.getState();
        RouteItem routeItem = navigation.getCurrentItem();        
        GeoPosition current = null;
        Gps gps = Lightpilot.gps;

        int bottomLimit = height - rightPad;
        boolean mapContent = true;
        boolean offline = route.isOffline();
        
        String distanceText = offline ? null : UiUtil.formatDistance(distance);        
        
        if (Lightpilot.overlay != null && Lightpilot.overlay.scrollable) {
            mapView.paintOverlay(graphics);
        } else {
            // current is always null here, and the returned flag decides later whether the info
            // text is overlaid.
            mapContent = mapView.paint(graphics,current);
        }
        
        // separator line above the expanded panel
        if (Settings.guidanceInfoMode == 1 && separatorHeight == 0) {
            graphics.setColor(Colors.palette[133]);            
            graphics.drawLine(0,panelTop - 1,w,panelTop - 1);
        }
        
        // define vertical layout        
        int progressBarHeight = Math.max(22,ListScreen.styleMetrics.lineHeight + 1);
        int trafficTop = panelTop - progressBarHeight - 4;
        
        if (state == 3 && Settings.showRoutingMessage) {
            textBounds = ListScreen.styleMetrics.drawBubble(graphics,navigation.getMessage(),w / 2,panelTop - 1,true,w - 8 * 2);
        }
        
        // Divides by 60 with rounding: a delay of 89 gives 1 and 29 gives 0, and with no traffic
        // bar a 0 skips the bar entirely.
        int arrivalTime = (30 + navigation.getTrafficDelay()) / 60;
        int routeSummaryLeft = 1000000;
        ProgressBar progressBar = route.getTrafficBar();
        
        if (progressBar != null || arrivalTime > 0) {
            progressBounds = ProgressBar.draw(graphics,0,trafficTop - 4 - 1,progressOffset,progressBar,arrivalTime);
            progressOffset = progressBounds.left;
            routeSummaryLeft = progressBounds.top;
        } else {
            progressOffset = 0;
        }
        
        if (!offline && Settings.showSpeed) {
            UiUtil.drawGuidanceIcon(graphics,gps.position.speed,mapView.rightEdge,trafficTop - 4 - 1);
        }
        
        switch (state) {
            // States 0 and 1 cover the map area with a plain colour and return, so the info row
            // and the info text are not drawn.
            case 0:
            case 1: {
                graphics.setColor(Colors.palette[2]);
                graphics.fillRect(0,leftPad,w,panelTop - leftPad);
                return;
            }
            
            case 2:
            case 4: {
                GeoPosition position = gps.position;
                
                // Below 10 units of distance, the bearing name plus any message replaces the turn
                // pictogram.
                if (distance < 10) {
                    String text = UiUtil.bearingName(navigation.getBearing());
                    String txt = navigation.getMessage();
                    
                    if (txt != null) {
                        text = new StringBuffer().append(text).append(": ").append(txt).toString();
                    }
                    
                    drawHeaderText(graphics,text,0);
                } else {
                    int instructionCode = navigation.getInstructionCode();
                    
                    // Offline routes left distanceText null, but this branch formats it anyway.
                    if (distanceText == null) {
                        distanceText = UiUtil.formatDistance(distance);
                    }
                    
                    drawRouteLine(graphics,Strings.table[550],null,instructionCode,null,distanceText,null,routeSummaryLeft);
                }
                break;
            }
            
            case 3: {
                TurnInstruction instruction = null;
                
                instruction = Info.getCurrentInstruction();
                
                TurnInstruction nextInstruction = Info.getNextInstruction();
                // In state 3 the route item's name, the wrapped instruction lines and both
                // instructions are drawn; distanceText stays null for offline routes.
                drawRouteLine(graphics,routeItem.name,navigation.getInstructionLines(),-1000,instruction,distanceText,nextInstruction,routeSummaryLeft);
                
                GeoPosition position;
                
                if (navigation.stepMode) {
                    position = gps.position;
                } else {
                    position = navigation.getPosition();
                }
                break;
            }
        }
        
        // draw information area
        if (Settings.guidanceInfoMode != 0) {
            Image headerImage = loadHeaderImage();
            int headerHeight = headerImage.getHeight();
            int headerWidth = headerImage.getWidth() / 4;
            // Three columns centred at 1/6, 1/2 and 5/6 of the width, for example 40, 120 and 200
            // for w = 240, showing distance left, time left and arrival time under header frames
            // 3, 0 and 1.
            int firstColumn = w / 6;
            int startColumn = w / 2;
            int endColumn = 5 * w / 6;
            
            // The text line sits at the bottom, with the icons above it and 5 px of spacing
            // between them.
            int top = bottomLimit - UiUtil.getFontHeight(1);
            int infoMarker = top - headerHeight - 4 - 1;
            
            UiUtil.drawFrameRegion(graphics,headerImage,3,headerWidth,0,firstColumn - headerWidth / 2,infoMarker,0);
            UiUtil.drawFrameRegion(graphics,headerImage,0,headerWidth,0,startColumn - headerWidth / 2,infoMarker,0);
            UiUtil.drawFrameRegion(graphics,headerImage,1,headerWidth,0,endColumn - headerWidth / 2,infoMarker,0);
            
            int remainingTime = navigation.getRemainingTime();
            String distanceLeft = UiUtil.formatDistance(navigation.getRemainingDistance());
            String eta = UiUtil.formatCurrentTime(remainingTime);
            String timeLeft = UiUtil.formatDuration(remainingTime,true,1);
            
            UiUtil.drawText(graphics,distanceLeft,firstColumn,top,1,true);
            UiUtil.drawText(graphics,timeLeft,startColumn,top,1,true);
            UiUtil.drawText(graphics,eta,endColumn,top,1,true);
        }
                
        if (mapContent) {
            String currentInfoText = Info.getInfoText();
            
            if (currentInfoText != null) {                
                // offset down to map center
                int textpos = leftPad + mapView.mapHeight / 2;
                ListScreen.styleMetrics.drawAligned(graphics,currentInfoText,true,w / 2,textpos,155,154);
            }
        }
    }
    
    /**
     * Draw full-height mode
     */
    private void paintSplitLayout(Graphics graphics) {
        // Paints the wide layout: the map first, then the routing bubble, the traffic bar and the
        // turn area inside the map, then the right info column stacked upward from the bottom.
        Route route = navigation.getRoute();
        Gps gps = Lightpilot.gps;            
        
        // no route, nothing more to do
        if (route == null) {
            graphics.setColor(Colors.palette[142 + mapView.backgroundIndex()]);
            graphics.fillRect(0,leftPad,width,panelTop - leftPad);
            return;
        }
        
        int distance = navigation.getDistance();
        int state = navigation.getState();
        RouteItem routeItem = navigation.getCurrentItem();        
        GeoPosition current = null;

        boolean mapContent = true;
        boolean offline = route.isOffline();
        
        String distanceText = offline ? null : UiUtil.formatDistance(distance);        
        
        mapContent = mapView.paint(graphics,current);
        
        int bottomLimit = height - rightPad;
        
        if (state == 3 && Settings.showRoutingMessage) {
            String message = navigation.getMessage();
            
            // The bubble sits at the bottom of the map, and bottomLimit is raised by its height so
            // that the progress bar is drawn above it.
            if (message.length() > 0) {
                Rect bubbleBounds = ListScreen.styleMetrics.drawBubble(graphics,message,panelLeft / 2,bottomLimit,true,panelLeft - 8);
                int bubbleHeight = bubbleBounds != null ? bubbleBounds.height : 0;
                bottomLimit -= bubbleHeight;
            }
        }
        
        int arrivalTime = (30 + navigation.getTrafficDelay()) / 60;
        int routeSummaryLeft = 100000;
        ProgressBar progressBar = route.getTrafficBar();
                
        if (progressBar != null || arrivalTime > 0) {
            progressBounds = ProgressBar.draw(graphics,0,bottomLimit - 4 - 1,progressOffset,progressBar,arrivalTime);
            progressOffset = progressBounds.left;
            routeSummaryLeft = progressBounds.top;
        } else {
            progressOffset = 0;
        }
        
        switch (state) {
            case 0:
            // Returns before the info column is drawn, so the map stays visible in these states.
            case 1: {
                return;
            }
            
            case 4:
            case 2: {
                GeoPosition position = gps.position;
                
                if (distance < 10) {
                    String text = UiUtil.bearingName(navigation.getBearing());
                    String txt = navigation.getMessage();
                    
                    if (txt != null) {
                        text = new StringBuffer().append(text).append(": ").append(txt).toString();
                    }
                    
                    drawHeaderText(graphics,text,0);
                } else {
                    int instructionCode = navigation.getInstructionCode();
                    
                    if (distanceText == null) {
                        distanceText = UiUtil.formatDistance(distance);
                    }
                    
                    drawRouteLine(graphics,Strings.table[550],null,instructionCode,null,distanceText,null,routeSummaryLeft);
                }
                break;
            }
            
            case 3: {
                TurnInstruction instruction = null;
                
                instruction = Info.getCurrentInstruction();
                
                TurnInstruction nextInstruction = Info.getNextInstruction();
                drawRouteLine(graphics,routeItem.name,navigation.getInstructionLines(),-1000,instruction,distanceText,nextInstruction,routeSummaryLeft);
                
                GeoPosition position;
                
                if (navigation.stepMode) {
                    position = gps.position;
                } else {
                    position = navigation.getPosition();
                }
                break;
            }
        }
        
        if (mapContent) {
            String currentInfoText = Info.getInfoText();
            
            if (currentInfoText != null) {                
                // offset down to map center
                int textpos = leftPad + mapView.mapHeight / 2;
                ListScreen.styleMetrics.drawAligned(graphics,currentInfoText,true,panelLeft / 2,textpos,155,154);
            }
        }
        
        // right part Optional separator 
        if (separatorHeight > 0) {            
            UiUtil.drawShadedDisc(graphics,panelLeft,0,separatorHeight,height,Colors.palette[130],Colors.palette[129]);
            
            graphics.setColor(Colors.palette[131]);
            drawCollapseIcon(graphics,panelLeft + separatorHeight / 2,height / 2);
        }
        
        // In mode 0, panelLeft is width - bottomPad, so infoLeft is 0 and the fill covers nothing.
        int infoLeft = width - panelLeft - bottomPad - separatorHeight;
        int infoTextLeft = panelLeft + separatorHeight + infoLeft / 2;
        graphics.setColor(Colors.palette[128]);
        // The column is filled after the map, covering anything the map drew to the right of
        // panelLeft.
        graphics.fillRect(panelLeft + separatorHeight,0,infoLeft,height);
        
        // draw information area
        if (Settings.guidanceInfoMode != 0) {
            String imageName;

            if (Colors.nightMode) {
            	imageName = "/guidanceIcons_n.png";
            	
            } else {
            	imageName = "/guidanceIcons.png";
            }
                    	
            Image headerImage = UiUtil.loadCachedImage(imageName);
            int headerHeight = headerImage.getHeight();
            int headerWidth = headerImage.getWidth() / 4;
            
            int itemHeight = UiUtil.getFontHeight(1);
            int top = height - rightPad;
            int iconLeft = infoTextLeft - headerWidth / 2;
            
            // draw items bottom-up
            String speed = UiUtil.formatSpeed(navigation.getPosition().speed,false,false);
            top -= (itemHeight + 4);
            UiUtil.drawText(graphics,speed,infoTextLeft,top,1,true);                        
            top -= (headerHeight + 4);
                               
            UiUtil.drawFrameRegion(graphics,headerImage,2,headerWidth,0,iconLeft,top,0);
            String distanceLeft = UiUtil.formatDistance(navigation.getRemainingDistance());
            // Only the number before the first space is kept, for example "12.3 km" becomes
            // "12.3", to fit the narrow column.
            int space = distanceLeft.indexOf(' ');
            
            if (space != -1) {
                distanceLeft = distanceLeft.substring(0,space);
            }
            
            top -= (itemHeight + 8);
            UiUtil.drawText(graphics,distanceLeft,infoTextLeft,top,1,true);
            top -= (headerHeight + 4);
            
            UiUtil.drawFrameRegion(graphics,headerImage,3,headerWidth,0,iconLeft,top,0);
            int remainingTime = navigation.getRemainingTime();
            String eta = UiUtil.formatCurrentTime(remainingTime);            
            top -= (itemHeight + 8);
            UiUtil.drawText(graphics,eta,infoTextLeft,top,1,true);
            top -= (headerHeight + 4);

            UiUtil.drawFrameRegion(graphics,headerImage,1,headerWidth,0,iconLeft,top,0);
            String timeLeft = UiUtil.formatDuration(remainingTime,true,1);
            top -= (itemHeight + 8);
            UiUtil.drawText(graphics,timeLeft,infoTextLeft,top,1,true);
            top -= (headerHeight + 4);
                        
            UiUtil.drawFrameRegion(graphics,headerImage,0,headerWidth,0,iconLeft,top,0);
        }
    }
    
    /**
     * Draws the expand or collapse chevron into the soft-key strip. rightPad acts as the height of
     * a bottom strip and bottomPad as the width of a right strip; with neither, nothing is drawn.
     */
    public void paintBackground(Graphics graphics) {
        graphics.setColor(Colors.palette[243]);
        int x;
        int y;
        
        if (rightPad > 0) {        
            int h = UiUtil.loadCachedImage("/menuIcon_menu.png").getWidth();
            // The chevron sits 8 px left of where a menu icon of width h would be centred, and
            // halfway down the strip.
            x = (width - h) / 2 - 8;
            y = height - (rightPad / 2);
        } else if (bottomPad > 0) {
            int h = UiUtil.loadCachedImage("/menuIcon_menu.png").getHeight();
            x = width - (bottomPad / 2);
            y = (height + h) / 2 + 8;
        } else {
            return;
        }
        
        if (splitLayout) {
            drawCollapseIcon(graphics,x,y);
        } else {
            drawExpandIcon(graphics,x,y);
        }
    }
    
    /**
     * A 3 px wide triangle made of columns 1, 3 and 5 px tall; in mode 0 the single-pixel tip is
     * on the left, otherwise on the right.
     */
    private void drawCollapseIcon(Graphics graphics,int x,int y) {
        if (Settings.guidanceInfoMode == 0) {
            graphics.drawLine(x - 1,y,x - 1,y);
            graphics.drawLine(x,y - 1,x,y + 1);
            graphics.drawLine(x + 1,y - 2,x + 1,y + 2);
        } else {
            graphics.drawLine(x - 1,y - 2,x - 1,y + 2);
            graphics.drawLine(x,y - 1,x,y + 1);
            graphics.drawLine(x + 1,y,x + 1,y);
        }
    }
    
    /**
     * The same triangle turned on its side; in mode 0 the tip points up, otherwise down.
     */
    private void drawExpandIcon(Graphics graphics,int x,int y) {
        if (Settings.guidanceInfoMode == 0) {
            graphics.drawLine(x,y - 1,x,y - 1);
            graphics.drawLine(x - 1,y,x + 1,y);
            graphics.drawLine(x - 2,y + 1,x + 2,y + 1);
        } else {
            graphics.drawLine(x - 2,y - 1,x + 2,y - 1);
            graphics.drawLine(x - 1,y,x + 1,y);
            graphics.drawLine(x,y + 1,x,y + 1);
        }
    }
    
    /**
     * Dispatches menu and dialog event codes; codes not listed go to super.handleEvent.
     * viewableItems is null when there is no route.
     */
    public void handleEvent(short event,Object data) {
        Route route = navigation.getRoute();
        Vector viewableItems = route != null ? route.getViewableItems() : null;
        
        switch (event) {
            // default action
            case 0: {
                // State 5 leaves for screen 0 at once; any other state asks for confirmation
                // through event 32.
                if (navigation.getState() == 5) {
                    Lightpilot.openScreen(0);
                } else {
                    handleEvent((short) 32,data);
                }
                break;
            }
            
            case 8: {
                showPopupMenu();
                break;
            }
        
            case 13: {
                if (route != null) {
                    Navigator.navigateTo(route.getDestination(),true,2,0);
                }
                break;
            }

            case 16: {
                (Lightpilot.gps).clearBuffer();
                break;
            }
            
            case 31: {
                // Passes this screen's gradientMode to the settings icon selection.
                SettingsScreen.selectIcon(gradientMode);
                break;
            }
            
            case 32: {
                // show dialog
                Lightpilot.showDialog(new AlertDialog(Strings.table[165],Strings.table[321],Strings.table[139],Strings.table[140],this,(short) 113,(short) -1,(short) -1,null));
                break;
            }
            
            case 67: {
                mapView.toggleTracking();
                // The repaint shows the new tracking state, and the next menu build shows the
                // opposite label.
                refresh(false);
                break;
            }
            
            case 90: {
                ItemPickerScreen screen = (ItemPickerScreen) Lightpilot.getScreen(9);

                if (route != null) {
                    ItemList items = route.destinations;

                    if (items != null && items.size() > 0) {
                        // The destinations list is switched to mode 1 before it is handed to
                        // picker screen 9.
                        items.setMode(1);
                        screen.setItems(items,0);
                        Lightpilot.showScreen(9,true);
                    } else {
                        Lightpilot.showAlert(Strings.table[196],Strings.table[330],null);
                    }
                }
                break;
            }

            case 91: {
                if (route != null) {
                    RouteList routes = route.trafficMessages;

                    if (routes != null && routes.size() > 0) {
                        // a single entry is opened directly, several in a picker
                        if (routes.size() == 1) {
                            Navigator.navigateTo(routes.get(0),true);
                        } else {
                            ((ItemPickerScreen) Lightpilot.getScreen(18)).setItems(routes);
                            Lightpilot.showScreen(18,true);
                        }
                    }
                }
                break;
            }
        
            case 92: {
                Settings.toggleNightMode();
                // The repaint comes first and the GPS settings are reapplied afterwards, so that
                // both pick up the new colours.
                refresh(false);
                Lightpilot.gps.applySettings();
                break;
            }
            
            // stop guidance confirmation
            case 113: {
                // With a route and at least one active GPS, route info is shown; otherwise an
                // external GPS may be disconnected and screen 0 is opened. In both cases guidance
                // is deactivated.
                if (route != null && Gps.activeCount() > 0) {
                    RouteInfoScreen.showRouteInfo(false, true);
                    Lightpilot.closeDialog();            
                } else {
                    if (Settings.externalGps && Settings.disconnectOnExit) {
                        Gps.disconnect();
                    }
                    
                    Lightpilot.openScreen(0);
                    Lightpilot.closeDialog();
                }
                
                navigation.setActive(false);
                break;
            }
            
            case 149: {
                WaypointListScreen.reopen(true);
                break;
            }
            
            case 153: {
                GpsSettingsForm.show(false,true);
                break;
            }
            
            case 158: {
                LocalSearchForm.openForm(0,0,null,null,Strings.table[99]);
                break;
            }            
                
            case 174: {
                ServiceScreen.openItem(ServiceScreen.findItemById(11));
                break;
            }
            
            // apply the route's zoom setting
            case 600: {
                // Reads route.zoomIndex, so this event expects a current route to exist.
                navigation.setZoom(viewableItems,route.zoomIndex,true);
                break;
            }
            
            // step mode is active
            case 601: {
                navigation.stepMode = true;
                refresh(false);
                break;
            }
            
            // follow mode is active
            case 602: {
                navigation.stepMode = false;
                refresh(false);
                break;
            }
            
            // view current route
            case 603: {
                RouteScreen2 routeScreen = (RouteScreen2) Lightpilot.getScreen(3);
                routeScreen.showRoute(route);
                break;
            }
            
            // show route description
            case 604: {
                Lightpilot.showScreen(38,true);
                break;
            }
            
            // zoom settings
            case 610: {
                navigation.setZoom(viewableItems,0,true);                
                break;
            }
            
            case 611: {
                navigation.setZoom(viewableItems,1,true);
                break;
            }
            
            case 612: {
                navigation.setZoom(viewableItems,2,true);
                break;
            }
            
            case 613: {
                navigation.setZoom(viewableItems,3,true);
                break;
            }
            
            case 614: {
                navigation.setZoom(viewableItems,4,true);
                break;
            }
            
            case 615: {
                navigation.setZoom(viewableItems,5,true);
                break;
            }
            
            case 616: {
                // The seventh zoom entry maps to index 7, not 6, which is the gap that
                // buildMenuItems allows for.
                navigation.setZoom(viewableItems,7,true);
                break;
            }
            
            case 900: {
                Lightpilot.openScreen(0);
                break;
            }
            
            default: {
                super.handleEvent(event,data);
                break;
            }
        }
    }
    
    /**
     * Both arguments are ignored; the next pictogram always starts from offset 0.
     */
    public void resetRouteOffset(int offset,int direction) {
        routeOffset = 0;
    }
    
    public int getArgument() {
        return 0;
    }
    
    /**
     * Calls the superclass for its side effects and always returns false.
     */
    public boolean tryClose() {
        super.tryClose();
        
        // the guidance screen is never closed here
        return false;
    }
    
}
