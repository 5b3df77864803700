/*
 * Shows a centered message box with a label and either a progress bar or a connecting notice while
 * a ServerRequest runs, and lets the user cancel that request. The constructor sizes the box from
 * the active screen and, when a request is given, adds a cancel menu command with code 7 and, if
 * Lightpilot reports busy, a matching button. Callers push progress through update, which stores
 * the values and repaints at most every 200 ms; paintExtra then draws from the stored values.
 * Cancelling arrives through onCode for command 7 or through handleKey.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.ServerRequest;

public class ConnectProgress extends MessageScreen {

    /**
     * Negative until the first update; while negative, paintExtra shows the connecting text
     * instead of a bar.
     */
    private int     progress   = -1;
    /**
     * Divisor for the bar fill, so it must not be zero once progress is non-negative.
     */
    private int     maxValue   = 1;
    private String  label      = null;
    /**
     * Starts at 0, so the first update call repaints at once.
     */
    private long    lastUpdate = 0;
    private ServerRequest connection = null;

    public ConnectProgress(String label, ServerRequest connection) {
        super(1, null);

        // The box is five sixths of the screen width; a 240 pixel screen gives 200.
        width = (Lightpilot.activeScreen.width * 5) / 6;
        this.height = ListScreen.scrollMetrics.lineHeight * 2 + 10;

        this.label = label + "...";
        this.connection = connection;
        showing = false;

        if(connection != null) {
            menuItems = new ActionCommand[1];
            menuItems[0] = ActionCommand.create("Avbryt", (short) 7, 1);

            // The button adds 5 pixels of height, and paintExtra lifts the bar by a line plus 10
            // in the same case so it sits above the button.
            if(Lightpilot.isBusy()) {
                height += 5;
                addButton("Avbryt", (short) 7);
            }
        }
    }

    /**
     * Stores the values even when the repaint is skipped, so the next paint shows the latest;
     * returns true only when it repainted.
     */
    public boolean update(int progress, int maxValue) {
        this.progress = progress;
        this.maxValue = maxValue;

        // throttle repaints to at most one every 200 ms
        long time = System.currentTimeMillis();
        if((time - lastUpdate) > 200) {
            updateDisplay(true);
            lastUpdate = time;
            return true;
        }

        return false;
    }

    public void paintExtra(Graphics g) {
        g.setColor(Skin.colors[3]);

        int h2 = height;
        if(connection != null && Lightpilot.isBusy()) {
            h2 -= ListScreen.lineHeight + 10;
        }

        ListScreen.scrollMetrics.drawCentered(g, label, originX + width / 2, originY + 3);

        if(progress >= 0) {
            int x1 = originX + 4;
            // The 10 pixel bar ends 4 pixels above the bottom of the usable height.
            int y1 = originY + h2 - 14;
            int h = 10;
            int w = width - 8;
            int x2 = x1 + w;
            int y2 = y1 + h;

            // Scales progress into the inner width: with width 120, w is 112, and progress 50 of
            // 100 gives 110 * 50 / 100 = 55 pixels.
            int fill = (w-2) * progress / maxValue;

            // The frame uses one skin color on its top and left edges and another on its bottom
            // and right; the filled part below swaps them, so its bevel is reversed.
            g.setColor(Skin.colors[95]);
            g.drawLine(x1, y1, x2, y1);
            g.drawLine(x1, y1, x1, y2);
            g.setColor(Skin.colors[96]);
            g.drawLine(x2, y1 + 1, x2, y2);
            g.drawLine(x1 + 1, y2, x2, y2);
            g.setColor(Skin.colors[97]);
            g.fillRect(x1 + 1, y1 + 1, w - 1, h - 1);
            if(fill > 0) {
                int xt = x1 + fill;
                g.setColor(Skin.colors[96]);
                g.drawLine(x1 + 1, y2 - 1, x1 + 1, y1 + 1);
                g.drawLine(x1 + 1, y1 + 1, xt + 1, y1 + 1);
                g.setColor(Skin.colors[95]);
                g.drawLine(xt + 1, y1 + 1, xt + 1, y2 - 1);
                g.drawLine(xt, y2 - 1, x1 + 2, y2 - 1);
                g.setColor(Skin.colors[98]);
                g.fillRect(x1 + 2, y1 + 2, fill - 1, h - 3);
            }
        }
        else {
            ListScreen.scrollMetrics.drawCentered(g, "Ansluter...", originX + width/2, originY + h2 - ListScreen.scrollMetrics.lineHeight - 2);
        }
    }

    public boolean handleKey(int keyCode, boolean fromKeyboard) {
        // Keys 0 and 5 act only on requests of type 8 and return false after cancelling; key 5
        // also sends code 601 to view 5. Other keys go to the superclass.
        if(keyCode == Canvas.KEY_NUM0 && connection != null && connection.requestType == 8) {
            connection.cancel();
            return false;
        }
        else if(keyCode == Canvas.KEY_NUM5 && connection != null && connection.requestType == 8) {
            connection.cancel();
            se.pridatra.lp.Lightpilot.getView(5).onCode((short) 601);
            return false;
        }
        else {
            return super.handleKey(keyCode, fromKeyboard);
        }
    }

    /**
     * Command 7 comes from the cancel menu item or button made in the constructor, which exist
     * only when a connection was given.
     */
    public void onCode(short command) {
        switch(command) {
            case 7:
                connection.cancel();
                break;
            default:
                break;
        }
    }
} // ConnectProgress
