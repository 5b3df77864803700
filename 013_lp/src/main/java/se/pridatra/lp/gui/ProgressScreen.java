/*
 * Shows a modal progress popup: a centred message plus either a bevelled progress bar or, before
 * any progress is known, a connecting text. The constructor sizes the panel from the screen width
 * and the message text. setProgress stores the fraction and repaints at most every 200 ms.
 * paintContent draws from the stored progress. Keys and the cancel command (7) either cancel the
 * attached ServerRequest or, when there is none, forward commandId to the onCancel panel. Command
 * 114 reschedules itself every second to animate the bar in steps of 10.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;

/**
 * User interface for displaying the progress of some action.
 */
public class ProgressScreen extends PopupPanel {

    private ServerRequest connection = null;
    /**
     * A negative value means no progress is known yet, so paintContent draws the connecting text
     * instead of a bar.
     */
    private int progress = -1;
    /**
     * Divisor for the bar width; it is replaced on every setProgress call.
     */
    private int progressMax = 1;
    private TextBlock messageText = null;
    /**
     * Time of the last repaint triggered by setProgress, used to throttle repaints to one per 200
     * ms.
     */
    private long lastRepaint = 0L;
    private boolean cancellable = false;
    /**
     * Command sent to onCancel when the user cancels and no connection is attached.
     */
    private short commandId = -1;
    private Panel onCancel = null;

    private static String connectingText = "Ansluter...";
    private static int padding = 10;

    public ProgressScreen(String message, ServerRequest r,
        boolean cancellable, short commandId, Panel onCancel) {
        super(1, null);

        int screenWidth = Lightpilot.canvas.width;
        // The ellipsis is appended before measuring, so the width calculation below includes it.
        message += "...";

        width = screenWidth * 4 / 5;
        // The width is clamped to the range from 4/5 of the screen to 12 pixels less than the
        // screen, grown to fit the wider of the two texts plus 6. For a 240-pixel screen: 192 to
        // start; a 210-pixel message gives 216; a 300-pixel message gives 306, which is cut to
        // 228.
        width = Math.min(screenWidth - 12,
            Math.max(width, Math.max(Panel.titleFont.stringWidth(message),
            Panel.titleFont.stringWidth(connectingText)) + 6));

        messageText = new TextBlock(message, Panel.titleFont,
            width - 6);

        // Leaves room for the wrapped message, one title-font line for the connecting text, and
        // the padding that also sets the bar height.
        height = messageText.getHeight() + Panel.titleFont.height + padding;

        connection = r;
        this.cancellable = cancellable;
        this.commandId = commandId;
        this.onCancel = onCancel;

        // The popup cannot be closed with the usual dismiss action; it is closed only through the
        // paths below.
        dismissible = false;

        if (cancellable) {
            commands = new MenuCommand[1];
            commands[0] = MenuCommand.create("Avbryt", (short)7, 1);
        }
    }

    /**
     * Returns true only when this call triggered a repaint. Progress values are stored on every
     * call, so a skipped repaint still shows the latest values at the next repaint.
     */
    public boolean setProgress(int currentFraction, int maxFraction) {
        progress = currentFraction;
        progressMax = maxFraction;
        long time = System.currentTimeMillis();
        int repaintEvery = 200;
        if (connection != null) {
            connection.hasMemory();
        }
        // Repaints only if more than 200 ms have passed since the last repaint, so fast callers do
        // not flood the display.
        if (time - lastRepaint > repaintEvery) {
            repaint(true);
            lastRepaint = time;
            return true;
        }
        return false;
    }

    public void paintContent(Graphics g) {
        g.setColor(Palette.colors[11]);

        final int x = 3;
        final int panelHeight = height;

        messageText.centered = true;
        messageText.draw(g, left + x, top + x);
        if (progress >= 0) {
            int px = left + x + 1;
            int py = top + panelHeight - padding - 4;
            int h = padding;
            int w = width - 8;
            int y2 = py + h;
            int x2 = px + w;
            // Filled width in pixels, scaled to the inner width. For a 200-pixel panel, w is 192,
            // and progress 50 of 100 gives 50 * 190 / 100 = 95.
            int barw = progress * (w - 2) / progressMax;
            g.setColor(Palette.colors[117]);
            // The two colour pairs draw a sunken frame around the track and a raised edge around
            // the filled part.
            g.drawLine(px, py, x2, py);
            g.drawLine(px, py, px, y2);
            g.setColor(Palette.colors[118]);
            g.drawLine(x2, py + 1, x2, y2);
            g.drawLine(px + 1, y2, x2, y2);
            g.setColor(Palette.colors[119]);
            g.fillRect(px + 1, py + 1, w - 1, h - 1);
            if (barw > 0) {
                int barx2 = px + barw;
                g.setColor(Palette.colors[118]);
                g.drawLine(px + 1, y2 - 1, px + 1, py + 1);
                g.drawLine(px + 1, py + 1, barx2 + 1, py + 1);
                g.setColor(Palette.colors[117]);
                g.drawLine(barx2 + 1, py + 1, barx2 + 1, y2 - 1);
                g.drawLine(barx2, y2 - 1, px + 2, y2 - 1);
                g.setColor(Palette.colors[120]);
                g.fillRect(px + 2, py + 2, barw - 1, h - 3);
            }
        }
        else {
            Panel.titleFont.drawCentered(g, connectingText,
                left + width / 2, top + panelHeight -
                Panel.titleFont.height - 2);
        }

        if (cancellable) {
            paintCorners(g);
        }
    }

    public boolean handleKey(int code, boolean down) {
        // For requests of type 8, key 0 only cancels, while key 5 also cancels and passes command
        // 601 to the navigation screen.
        if (code == Canvas.KEY_NUM0 &&
            connection != null &&
            connection.requestType == 8) {
            connection.cancel();
        }
        else if (code == Canvas.KEY_NUM5 &&
            connection != null &&
            connection.requestType == 8) {
            connection.cancel();
            NavigationScreen ns = (NavigationScreen)
                Lightpilot.getScreen(5);
            ns.handleCommand((short)601);
        }
        else if ((code == 268435204 ||
            code == 268435205) &&
            connection != null &&
            cancellable) {
            handleCommand((short)7);
        }
        else {
            return super.handleKey(code, down);
        }
        // Returns false after a handled key; only unhandled keys reach the superclass.
        return false;
    }

    public void handleCommand(short command) {
        switch (command) {
            // Cancelling the connection takes priority; onCancel is told only when no connection
            // is attached.
            case 7: {
                if (connection != null) {
                    connection.cancel();
                }
                else if (onCancel != null) {
                    onCancel.handleCommand(commandId);
                }
                break;
            }
            case 114: {
                if (Lightpilot.activePopup != this) {
                    break;
                }
                // Reschedules itself one second later for as long as this popup stays active, so
                // the animation stops once another popup takes its place.
                Lightpilot.timer.schedule(1000L, (short)114, this);
                // Advances by 10 and wraps past 100. From 95 the next value is 10; from the
                // initial -1 it is 9.
                setProgress(progress + 10 > 100 ? 10 : progress + 10, 100);
                break;
            }
        }
    }
}
