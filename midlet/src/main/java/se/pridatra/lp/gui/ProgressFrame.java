/*
 * Waits for a usable position fix and then requests a route to the first of a list of route items.
 * open either runs the route check at once or, when the position is in state 2 and not ready,
 * first asks the user through a DialogFrame whose OK code 2 returns here. While the frame is
 * shown, paintExtra draws a status message and a row of up to five dots that advances whenever the
 * fix timestamp changes. Once the fix is visible and out of state 2, paintExtra schedules run on
 * the display thread to request the route. The shared started flag lets only the first of that
 * path and command 130 request.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;

public class ProgressFrame extends DialogScreen implements Runnable {
    /**
     * Only element 0 is used as the destination.
     */
    private Vector items = null;
    /**
     * Passed to requestRoute; 7 picks the alternative title string, and -1 makes command 2 do
     * nothing.
     */
    private int kind = 0;
    private Button actionButton = null;

    private boolean started = false;
    /**
     * Last fix timestamp seen by paintExtra; a change advances the dot animation by one step.
     */
    private long lastCounter = 0;
    private int dotCount = 0;
    private int dotSize = 10;
    private int textHeight = 0;
    /**
     * Frame-relative y where the text and dot area ends, set by layoutText and used to place the
     * dots.
     */
    private int bodyBottom = 0;

    public static void openItem(RouteItem poi, int kind) {
        Vector v = new Vector();
        v.addElement(poi);
        open(v, kind);
    }

    public static void open(Vector pois, int kind) {
        ProgressFrame f = new ProgressFrame(pois, kind);

        // Only a fix that is not ready and is in state 2 prompts first; any other fix goes
        // straight to the route check.
        if (Lightpilot.locator.position.isReady() || Lightpilot.locator.position.state != 2) {
            f.onCode((short) 2);
        } else {
            // OK sends 2 back to this frame; the other button and the default send 7, which this
            // frame ignores, so declining only closes the prompt.
            Lightpilot.showDialog(new DialogFrame(kind == '\007' ? StringTable.strings[141] : StringTable.strings[140], StringTable.strings[419],
                    StringTable.strings[151], StringTable.strings[157], f, (short) 2, (short) 7, (short) 7, null));
        }
    }

    public ProgressFrame(Vector pois, int kind) {
        super(3, kind == '\007' ? StringTable.strings[141] : StringTable.strings[140]);

        this.items = pois;
        this.kind = kind;

        layoutText();

        // String 157 sends 0 to close; string 4 sends 130 to request the route at once.
        menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[157], (short) 0, 2), ActionCommand.create(StringTable.strings[4], (short) 130, 1) };
    }

    /**
     * paintExtra passes fix.isReady(), so true selects string 603 and false string 602.
     */
    private String buildMessage(boolean bld) {
        String msg;
        if (bld)
            msg = StringTable.strings[603];
        else
            msg = StringTable.strings[602];

        // The hint fills %1 with string 4, the same label the menu uses for command 130.
        msg += new StringBuffer().append("\n\n")
                .append(NavigationUtils.replaceFirst(StringTable.strings[605], "%1", StringTable.strings[4])).toString();

        return msg;
    }

    public boolean layoutText() {
        width = DialogScreen.defaultWidth();

        int y = titleHeight;

        // Reserving the taller of both variants keeps the frame size fixed when readiness changes
        // between paints.
        textHeight = Math.max(new TextBlock(buildMessage(true), ListScreen.scrollMetrics,
                contentWidth() - 8).getHeight(), new TextBlock(buildMessage(false), ListScreen.scrollMetrics,
                contentWidth() - 8).getHeight());

        // Below the text come 24 px of padding and one dot row; for example text 40 and dotSize 10
        // put bodyBottom at titleHeight + 74.
        y += textHeight + 24 + dotSize;
        bodyBottom = y;

        if (actionButton != null) {
            int w = Math.max(width / 3, ListScreen.titleStyle.measureWidth(actionButton.label) + 6);
            int h = ListScreen.spacing;
            // The button is centred, at least a third of the frame wide, with 3 px beside each
            // side of its label.
            actionButton.setBounds((width - w) / 2, y, w, h);
            y += h + 4;
        }

        height = y;

        return true;
    }

    public void paintExtra(Graphics g) {
        CompassBar fix = Lightpilot.locator.position;

        g.setColor(Colors.palette[10]);

        TextBlock tb = new TextBlock(buildMessage(fix.isReady()), ListScreen.scrollMetrics, width - 8);
        tb.centered = true;
        // Vertically centres this variant inside the reserved textHeight, 8 px below the title.
        tb.paintItems(g, originX + 4, originY
                + titleHeight + 8 + (textHeight - tb.getHeight()) / 2);

        long counter = fix.timestamp;
        if (counter != lastCounter) {
            lastCounter = counter;

            // Cycles 0, 1, … 5, 0, so the row fills to five dots and then empties.
            if (dotCount == 5)
                dotCount = 0;
            else
                dotCount++;
        }

        // Places the row 12 px above bodyBottom, which is 4 px below the text area that starts at
        // titleHeight + 8.
        int dy = originY + bodyBottom - 12 - dotSize;

        // With dotSize 10 the gap is 15, the pitch 25 and the row span 110 (five dots of 10 plus
        // four gaps of 15), which centres the row.
        int dotsCenter = 3 * dotSize / 2;
        int dotsSpaceX = dotsCenter + dotSize;

        int dotsWidth = dotsSpaceX * 5 - dotsCenter;

        for (int i = 0; i < dotCount; i++) {
            int dx = originX + (width - dotsWidth) / 2 + i * dotsSpaceX;
            g.setColor(Colors.palette[39]);
            g.fillRect(dx, dy, dotSize, dotSize);
            g.setColor(Colors.palette[43]);
            g.drawRect(dx, dy, dotSize, dotSize);
        }

        // callSerially runs run on the UI thread after this repaint instead of requesting the
        // route inside paint.
        if (fix.isVisible() && fix.state != 2 && !started) {
            Lightpilot.instance.display.callSerially(this);
            started = true;
        }
    }

    // Runnable
    public void run() {
        Lightpilot.navigation.requestRoute((RouteItem) items.elementAt(0), kind, false);
    }

    public void onCode(short command) {
        switch (command) {
        case 0:
            Lightpilot.clearDialog();
            break;

        // Under 50 from the destination, by distanceTo, only a message is shown; without a visible
        // fix, this frame is shown to wait for one.
        case 2:
            if (kind != -1) {
                CompassBar fix = Lightpilot.locator.position;

                float dist = fix.distanceTo(((RouteItem) items.elementAt(0)).location);
                if (dist < 50) {
                    Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[357], null);
                } else if (fix.isVisible())
                    Lightpilot.navigation.requestRoute((RouteItem) items.elementAt(0), kind, false);
                else
                    Lightpilot.showDialog(this);
            }
            break;

        case 130:
            // Setting started here stops paintExtra from scheduling a second request.
            if (!started) {
                Lightpilot.navigation.requestRoute((RouteItem) items.elementAt(0), kind, false);
                started = true;
            }

            break;
        }
    }

    public boolean handleKey(int code, boolean repeated) {
        switch (code) {
        // This key does the same as the menu's request-now action.
        case 268435203:
            onCode((short) 130);
            return false;

        default:
            return super.handleKey(code, repeated);
        }
    }
}
