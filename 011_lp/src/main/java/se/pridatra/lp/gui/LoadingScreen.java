package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.util.GeoPosition;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.LabelItem;

// Waits for a valid position before submitting places, showing a progress animation.
public class LoadingScreen extends BaseWindow implements Runnable {
    private Vector     places = null;
    private int        mode = 0;
    private LabelItem  progressWidget = null;

    private boolean    started = false;
    private long       lastTick = 0;
    private int        frameCount = 0;
    private int        dotSize = 10;
    private int        textHeight = 0;
    private int        dotsTop = 0;

    /**
     * Wraps a single place so both entry points share the same confirm-or-start logic.
     */
    public static void show(Place place, int mode) {
        Vector v = new Vector();
        v.addElement(place);
        show(v, mode);
    }

    /**
     * When location is not ready and its status is 2, the user must first confirm in a dialog
     * whose OK command 2 comes back to this screen; otherwise event 2 is handled at once.
     */
    public static void show(Vector places, int mode) {
        LoadingScreen screen = new LoadingScreen(places, mode);
        if (!Lightpilot.location.isReady() && Lightpilot.location.current.status == 2)
        {
            AlertDialog dialog = new AlertDialog((mode == 7) ?
                Strings.text[131] : Strings.text[130],
                Strings.text[400],
                Strings.text[141], Strings.text[147],
                screen, (short) 2, (short) 7, (short) 7, null);
            Lightpilot.show(dialog);
        } else {
            screen.handleEvent((short) 2, null);
        }
    }

    public LoadingScreen(Vector places, int mode) {
        super(3, (mode == 7) ? Strings.text[131] : Strings.text[130]);
        this.places = places;
        this.mode = mode;
        dismissable = true;
        // isModal() computes the layout here (width, textHeight, dotsTop, height), so it must run
        // after mode is set and before painting.
        isModal();
        setCommands(Strings.text[147], (short) 0, Strings.text[2], (short) 130);
    }

    private String buildMessage(boolean connected) {
        return (connected ? Strings.text[566] : Strings.text[565]) +
            "\n\n" +
            UiUtil.formatMessage1(568, Strings.text[2]);
    }

    public boolean isModal() {
        width = BaseWindow.computeWidth();
        int y = titleHeight;
        // Text messages
        textHeight =
            Math.max(new TextBlock(buildMessage(true), ListScreen.styleMetrics, width-8).getHeight(),
                     new TextBlock(buildMessage(false), ListScreen.styleMetrics, width-8).getHeight());
        y += textHeight + 24 + dotSize;
        dotsTop = y;
        // Progress bar
        if (progressWidget != null)
        {
            int idealWidth = progressWidget.getPreferredWidth(width/3);
            progressWidget.setBounds((width - idealWidth) / 2, y, idealWidth, ListScreen.gapWidth);
            y += ListScreen.gapWidth+4;
        }
        height = y;
        return true;
    }

    public void paintOverlay(Graphics g) {
        GeoPosition position = Lightpilot.location.current;

        // Message text.
        g.setColor(Colors.palette[7]);
        TextBlock block = new TextBlock(buildMessage(position.isConnected()), ListScreen.styleMetrics, width-8);
        block.centered = true;
        // Centres the current message vertically inside the height reserved for the taller
        // variant.
        int textY = y + titleHeight + 8
                + (textHeight - block.getHeight())/2;
        block.paint(g, x+4, textY);
        
        // The dot count advances only when a new position update arrives, cycling 0 to 5 dots, so
        // the animation shows update activity rather than time.
        if (position.updateTime != lastTick)
        {
            lastTick = position.updateTime;
            if (frameCount == 5)
                frameCount = 0;
            else
                frameCount++;
        }
        // Progress dots
        int dotsY = y + dotsTop - 12 - dotSize;
        int dotSpace = dotSize * 3/2;
        // With dotSize 10: dotSpace is 15 and the row of five dots is 25 * 5 - 15 = 110 px wide,
        // used to centre it.
        int totalDotsSize = (dotSize + dotSpace)*5 - dotSpace;
        for (int i=0; i<frameCount; i++) {
            int dotX = x + (width - totalDotsSize)/2 + i*(dotSize + dotSpace);
            g.setColor(Colors.palette[36]);
            g.fillRect(dotX, dotsY, dotSize, dotSize);
            g.setColor(Colors.palette[40]);
            g.drawRect(dotX, dotsY, dotSize, dotSize);
        }
                
        // The started flag ensures only one submission. callSerially moves the submit out of the
        // paint call into run().
        if (position.hasFix() && position.status != 2
        && !started) {
            Lightpilot.app.display.callSerially(this);
            started = true;
        }
    }

    public void run() {
        Lightpilot.submitter.submit(places, mode, false);
    }

    public void handleEvent(short event, Object data) {
        switch (event) {
        case 0: {
            Lightpilot.dismissPopup();
            break;
        }
        case 2: {
            // Mode -1 never submits or shows anything.
            if (mode == -1)
                break;
            GeoPosition position = Lightpilot.location.current;
            // Only the first place is checked, so places must hold at least one Place.
            Place place = (Place)places.elementAt(0);
            int distance = position.distanceTo(place.coords);
            // A target closer than 50 distance units shows a message instead of submitting.
            if (distance < 50) {
                Lightpilot.showMessage(Strings.text[3], Strings.text[339], null);
            }
            else if (position.hasFix()) {
                Lightpilot.submitter.submit(places, mode, false);
            } else {
                // Wait for a valid position.
                Lightpilot.show(this);
            }
            break;
        }
        case 130: {
            // Lets the user submit without waiting for a fix. The started flag stops the paint
            // path from submitting a second time.
            if (!started) {
                Lightpilot.submitter.submit(places, mode, false);
                started = true;
            }
            break;
        }
        }
    }

    public boolean onKey(int keyCode, boolean down) {
        // This is the key code that AlertDialog treats as OK. Here it triggers the manual submit
        // and is consumed.
        if (keyCode == 268435203) {
            handleEvent((short) 130, null);
            return false;
        }
        return super.onKey(keyCode, down);
    }
}
