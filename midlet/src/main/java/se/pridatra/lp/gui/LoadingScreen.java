/*
 * Holds a list of route stops and a route mode, and starts a route request through
 * Lightpilot.navigation once the position allows it. show first asks through an AlertDialog whose
 * OK sends 2 back when the position is not ready and in state 2; otherwise it handles 2 directly.
 * Event 2 refuses places closer than 50, requests the route if the position is visible, and
 * otherwise shows this dialog. While shown, the dialog animates progress dots on each new position
 * timestamp and starts the request through callSerially once the position becomes visible. The
 * started flag keeps paint and command 130 from each starting another request.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.Button;

// Waits for a valid position before submitting places, showing a progress animation.
public class LoadingScreen extends DialogScreen implements Runnable {
    /**
     * Element 0 is checked for distance, the last element is the destination, and the whole vector
     * becomes the stops.
     */
    private Vector     places = null;
    /**
     * Mode 7 picks the other title, and -1 makes event 2 do nothing.
     */
    private int        mode = 0;
    private Button     progressWidget = null;

    private boolean    started = false;
    /**
     * Timestamp of the last position update seen; each new one moves frameCount through 0..5 and
     * back to 0.
     */
    private long       lastTick = 0;
    private int        frameCount = 0;
    private int        dotSize = 10;
    private int        textHeight = 0;
    private int        dotsTop = 0;

    public static void show(RouteItem place, int mode) {
        Vector v = new Vector();
        v.addElement(place);
        show(v, mode);
    }

    public static void show(Vector places, int mode) {
        LoadingScreen screen = new LoadingScreen(places, mode);
        // Cancel and extra send 7, which onCode has no case for, so they only close the dialog.
        if (!Lightpilot.locator.position.isReady() && Lightpilot.locator.position.state == 2)
        {
            AlertDialog dialog = new AlertDialog((mode == 7) ?
                StringTable.strings[141] : StringTable.strings[140],
                StringTable.strings[419],
                StringTable.strings[151], StringTable.strings[157],
                screen, (short) 2, (short) 7, (short) 7, null);
            Lightpilot.showDialog(dialog);
        } else {
            screen.onCode((short) 2);
        }
    }

    public LoadingScreen(Vector places, int mode) {
        super(3, (mode == 7) ? StringTable.strings[141] : StringTable.strings[140]);
        this.places = places;
        this.mode = mode;
        closable = true;
        isModal();
        // The first command sends 0 to close, and the second sends 130 to start the request at
        // once.
        menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[157], (short) 0, 2), ActionCommand.create(StringTable.strings[4], (short) 130, 1) };
    }

    private String buildMessage(boolean connected) {
        return (connected ? StringTable.strings[603] : StringTable.strings[602]) +
            "\n\n" +
            UiUtil.formatMessage1(605, StringTable.strings[4]);
    }

    /**
     * Reserves the taller of the two message texts, so the dialog keeps its height when the
     * position's readiness changes. It then adds 24+dotSize for the dots and records dotsTop.
     */
    public boolean isModal() {
        width = DialogScreen.defaultWidth();
        int y = titleHeight;
        // Text messages
        textHeight =
            Math.max(new TextBlock(buildMessage(true), ListScreen.scrollMetrics, width-8).getHeight(),
                     new TextBlock(buildMessage(false), ListScreen.scrollMetrics, width-8).getHeight());
        y += textHeight + 24 + dotSize;
        dotsTop = y;
        // Progress bar
        if (progressWidget != null)
        {
            int idealWidth = Math.max(width/3, ListScreen.titleStyle.measureWidth(progressWidget.label) + 6);
            progressWidget.setBounds((width - idealWidth) / 2, y, idealWidth, ListScreen.spacing);
            y += ListScreen.spacing+4;
        }
        height = y;
        return true;
    }

    public void paintExtra(Graphics g) {
        CompassBar position = Lightpilot.locator.position;

        // Message text.
        g.setColor(Colors.palette[7]);
        TextBlock block = new TextBlock(buildMessage(position.isReady()), ListScreen.scrollMetrics, width-8);
        block.centered = true;
        // Centers the current text in the reserved height: textHeight 60 and a block of 40 start
        // 10 px lower.
        int textY = originY + titleHeight + 8
                + (textHeight - block.getHeight())/2;
        block.paintItems(g, originX+4, textY);
        
        if (position.timestamp != lastTick)
        {
            lastTick = position.timestamp;
            if (frameCount == 5)
                frameCount = 0;
            else
                frameCount++;
        }
        // Progress dots
        int dotsY = originY + dotsTop - 12 - dotSize;
        int dotSpace = dotSize * 3/2;
        int totalDotsSize = (dotSize + dotSpace)*5 - dotSpace;
        for (int i=0; i<frameCount; i++) {
            int dotX = originX + (width - totalDotsSize)/2 + i*(dotSize + dotSpace);
            g.setColor(Colors.palette[36]);
            g.fillRect(dotX, dotsY, dotSize, dotSize);
            g.setColor(Colors.palette[40]);
            g.drawRect(dotX, dotsY, dotSize, dotSize);
        }
                
        // The request runs once, on the display thread, through run.
        if (position.isVisible() && position.state != 2
        && !started) {
            Lightpilot.instance.display.callSerially(this);
            started = true;
        }
    }

    public void run() {
        Lightpilot.navigation.stops = places; Lightpilot.navigation.requestRoute((RouteItem) places.lastElement(), mode, false);
    }

    public void onCode(short event) {
        switch (event) {
        case 0: {
            Lightpilot.clearDialog();
            break;
        }
        case 2: {
            if (mode == -1)
                break;
            CompassBar position = Lightpilot.locator.position;
            RouteItem place = (RouteItem)places.elementAt(0);
            int distance = position.distanceTo(place.location);
            // A first place closer than 50 (in distanceTo's units) shows a message instead of a
            // route.
            if (distance < 50) {
                Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[357], null);
            }
            else if (position.isVisible()) {
                Lightpilot.navigation.stops = places; Lightpilot.navigation.requestRoute((RouteItem) places.lastElement(), mode, false);
            } else {
                // Wait for a valid position.
                Lightpilot.showDialog(this);
            }
            break;
        }
        case 130: {
            if (!started) {
                Lightpilot.navigation.stops = places; Lightpilot.navigation.requestRoute((RouteItem) places.lastElement(), mode, false);
                started = true;
            }
            break;
        }
        }
    }

    /**
     * The first soft key acts like command 130.
     */
    public boolean handleKey(int keyCode, boolean down) {
        if (keyCode == 268435203) {
            onCode((short) 130);
            return false;
        }
        return super.handleKey(keyCode, down);
    }
}
