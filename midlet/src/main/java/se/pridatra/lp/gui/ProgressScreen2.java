/*
 * Waiting dialog shown before a route request: it animates a row of squares while a position fix
 * is awaited, then hands the stop list to Lightpilot.navigation. show either asks for confirmation
 * first, with this screen as the callback for command 2, or calls onCode(2) directly. onCode(2)
 * requests the route at once when the position is visible and otherwise displays this dialog.
 * paintExtra then checks Lightpilot.locator.position on each repaint and, the first time it
 * becomes usable, queues run on the display; the started flag keeps that path and command 130 from
 * requesting twice.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;

public class ProgressScreen2 extends DialogScreen implements Runnable {

    private Vector items = null;
    private int type = 0;

    private Button hintWidget = null;

    /**
     * Set once the deferred or user-forced route request has been issued.
     */
    private boolean started = false;

    private long lastFrame = 0;
    /**
     * Number of squares drawn, cycling from 0 to 5 as position timestamps change.
     */
    private int step = 0;
    private int barSize = 10;
    private int textHeight = 0;
    private int contentY = 0;
    private boolean forward = false;


    public static void showItem(RouteItem mItem, int type, boolean forward) {
        Vector items = new Vector();
        items.addElement(mItem);
        show(items, type, forward);
    }

    public static void show(Vector items, int type, boolean forward) {

        ProgressScreen2 prog = new ProgressScreen2(items, type, forward);

        // Asks first only when the position is not ready and in state 2; the dialog's left command
        // 2 comes back to this screen's onCode, while its right and default commands both send 7.
        if (!Lightpilot.locator.position.isReady() && Lightpilot.locator.position.state == 2) {
            Lightpilot.showDialog(new ConfirmDialog(
                                     type == 7 ? TextTable.texts[151] : TextTable.texts[150], // Title
                                     TextTable.texts[429], // Text
                                     TextTable.texts[161], // Left
                                     TextTable.texts[167], // Right
                                     prog, // Callback
                                     (short) 2, // Left command
                                     (short) 7, // Right command
                                     (short) 7, // Default command
                                     null)); // Parent
        } else {
            prog.onCode((short) 2);
        }
    }

    public ProgressScreen2(Vector items, int type, boolean forward) {
        super(3,
              type == 7 ? TextTable.texts[151] : TextTable.texts[150]);
        this.items = items;
        this.type = type;

        closable = true;
        this.forward = forward;
        canScroll();
        menuItems = new ActionCommand[] { ActionCommand.create(TextTable.texts[167], (short) 0, 2), ActionCommand.create(TextTable.texts[4], (short) 130, 1) };

    }

    private String buildText(boolean isFixed) {

        String head = isFixed ? TextTable.texts[616] : TextTable.texts[615];

        return head + "\n\n" + DrawUtil.formatMessage(618, TextTable.texts[4]);
    }

    /**
     * Reserves the height of the taller of the two message variants, so the layout does not shift
     * when the fix state switches the text; the bar row and any hint button follow below.
     */
    public boolean canScroll() {

        width = DialogScreen.defaultWidth();
        int startY = titleHeight;

        int height1 = new TextBlock(buildText(true), ListScreen.scrollMetrics, width - 10).getHeight();
        int height2 = new TextBlock(buildText(false), ListScreen.scrollMetrics, width - 10).getHeight();

        textHeight = Math.max(height1, height2);

        // Example: titleHeight 20 and textHeight 60 put contentY at 20 + 80 + 10 + 10 = 120.
        int y = startY + (textHeight + 20) + 10 + barSize;
        contentY = y;


        if (hintWidget != null) {

            int width = Math.max(this.width / 3, ListScreen.titleStyle.measureWidth(hintWidget.label) + 6);
            hintWidget.setBounds((this.width - width) / 2, y, width, lineHeight);
            y += lineHeight + 5;
        }

        height = y;

        return true;
    }

    public void paintExtra(Graphics g) {

        CompassBar lastPosition = Lightpilot.locator.position;

        g.setColor(Colors.palette[10]);

        // Centres whichever variant is current inside the reserved textHeight box.
        TextBlock msgText = new TextBlock(buildText(lastPosition.isReady()), ListScreen.scrollMetrics, width - 10);
        msgText.centered = true;
        msgText.paintItems(g, originX + 5, originY + titleHeight + 10 + (textHeight - msgText.getHeight()) / 2);

        long timeStamp = lastPosition.timestamp;
        // Advances the animation only when a new position timestamp arrives, not on every repaint.
        if (timeStamp != lastFrame) {
            lastFrame = timeStamp;
            if (step == 5) {
                step = 0;
            } else {
                step++;
            }
        }

        int y = originY + contentY - 15 - barSize;
        // With barSize 10 the gap is 15, and five squares span 5*25 - 15 = 110 pixels, centred in
        // the dialog width.
        int spacing = 3 * barSize / 2;
        int barsize = 5 * (barSize + spacing) - spacing;

        for (int i = 0 ; i < step; i++) {
            int x = originX + (width - barsize) / 2 + i * (barSize + spacing);
            g.setColor(Colors.palette[39]);
            g.fillRect(x, y, barSize, barSize);
            g.setColor(Colors.palette[43]);
            g.drawRect(x, y, barSize, barSize);
        }


        // callSerially queues run to execute on the display's event thread instead of inside this
        // paint.
        if (lastPosition.isVisible() && lastPosition.state != 2 && !started) {
            Lightpilot.instance.display.callSerially(this);

            started = true;
        }
    }

    public void run() {
        Lightpilot.navigation.stops = items; Lightpilot.navigation.requestRoute((RouteItem) items.lastElement(), type, false);
    }

    public void onCode(short cmd) {
        switch (cmd) {
        case 2:

            // A type of -1 never requests a route.
            if (type == -1) {
                return;
            }

            CompassBar lastPosition = Lightpilot.locator.position;
            // A first stop closer than 50 units to the current position is rejected with a
            // message.
            if (lastPosition.distanceTo(((RouteItem) items.elementAt(0)).location) < 50) {
                Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[367], null);
                return;
            }


            // Without a visible position, the dialog itself is shown, and paintExtra starts the
            // request once a fix arrives.
            if (lastPosition.isVisible()) {
                Lightpilot.navigation.stops = items; Lightpilot.navigation.requestRoute((RouteItem) items.lastElement(), type, false);
            } else {
                Lightpilot.showDialog(this);
            }


            break;
        // Command 130 forces the request at once, whatever the fix state.
        case 130:
            if (!started) {
                Lightpilot.navigation.stops = items; Lightpilot.navigation.requestRoute((RouteItem) items.lastElement(), type, false);

                started = true;
            }

            break;
        case 0:
        case 189:
            Lightpilot.clearDialog();
            break;
        }

    }

    public boolean handleKey(int action, boolean hold) {
        // This key action acts as command 130 and returns false without reaching the superclass.
        if (action == 268435203) {
            onCode((short) 130);
            return false;
        }
        return super.handleKey(action, hold);
    }
}
