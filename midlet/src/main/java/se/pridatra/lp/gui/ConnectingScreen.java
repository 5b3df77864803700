/*
 * Shows a message box while a ServerRequest runs, with a progress bar or a fixed waiting line
 * under the message, and optionally a cancel command. Callers report progress through
 * updateProgress, which stores the values and repaints at most every 200 ms. paintExtra then draws
 * the bar from progress and total. Cancelling, whether by command 7, a cancel key or onCode,
 * cancels the connection when there is one and otherwise forwards actionCode to the owner. Code
 * 114 drives a one-second tick that reschedules itself and advances progress while this dialog is
 * current.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;

/**
 * Dialog som visar ett anslutningsmeddelande med förloppsindikator och kan avbrytas.
 */
public class ConnectingScreen extends DialogScreen {
    /**
     * A negative value means no bar: paintExtra draws the waiting text until updateProgress stores
     * a value of zero or more.
     */
    private int progress = -1;
    private int total = 1;
    /**
     * Zero makes the first updateProgress call always repaint, since the current time is far more
     * than 200 ms past zero.
     */
    private long lastUpdate = 0;
    private TextBlock messageBlock = null;
    private ServerRequest connection = null;
    private boolean cancellable = false;
    private short actionCode = -1;
    private ListScreen owner = null;
    private static String connectingText = "Ansluter...";

    /**
     * @param title -- message text
     * @param connection -- request connection to use, may be null
     * @param cancellable -- set to true to display the cancel button
     * @param actionCode -- code to forward to the owner when cancelled without connection
     * @param screen -- screen to send the code to, may be null
     */
    public ConnectingScreen(String title, ServerRequest connection, boolean cancellable, short actionCode, ListScreen screen) {
        super(1, null);

        int maxWidth = Lightpilot.currentView.width;
        title += "...";
        width = maxWidth * 4 / 5;
        int w1 = ListScreen.titleStyle.measureWidth(title);
        int w2 = ListScreen.titleStyle.measureWidth(connectingText);
        // Starts at four fifths of the view and widens to fit the wider text plus 6, capped at the
        // view width minus 12; with a 240 wide view the start is 192, a 230 wide title asks for
        // 236, and the cap gives 228.
        width = Math.min(maxWidth - 12, Math.max(width, Math.max(w1, w2) + 6));
        messageBlock = new TextBlock(title, ListScreen.titleStyle, width - 6);
        // The extra title line plus margin holds either the 10 pixel bar drawn 14 pixels above the
        // bottom or the centred waiting text.
        height = messageBlock.getHeight() + ListScreen.titleStyle.lineHeight + 10;
        this.connection = connection;
        this.cancellable = cancellable;
        this.actionCode = actionCode;
        this.owner = screen;
        this.closable = false;
        if(cancellable) {
            menuItems = new ActionCommand[1];
            menuItems[0] = ActionCommand.create("Avbryt", (short)7, 1);
        }
    }

    /**
     * Updates the progress indicator, repainting at most every 200 ms.
     * @param current current progress counter
     * @param total progress counter maximum
     * @return true if repainted, false otherwise
     */
    public boolean updateProgress(int current, int total) {
        // Both values are kept even when no repaint follows, so the next paint shows the latest
        // state.
        this.progress = current;
        this.total = total;
        long currentTime = System.currentTimeMillis();
        int updateInterval = 200;
        if(connection != null) {
            connection.isAvailable();
        }
        if(currentTime - lastUpdate > updateInterval) {
            updateDisplay(true);
            lastUpdate = currentTime;
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    public void paintExtra(Graphics g) {
        g.setColor(Skin.palette[11]);
        messageBlock.centered = true;
        messageBlock.paintItems(g, originX + 3, originY + 3);
        if(progress >= 0) {
            int px = originX + 4;
            int py = originY + height - 14;
            int pw = 10;
            int pw2 = width - 8;
            int py2 = py + pw;
            int px2 = px + pw2;
            // Filled pixels inside the frame; with width 192 the bar is 184 wide, so progress 50
            // of 100 gives 182 * 50 / 100 = 91. A total of zero cannot be divided by.
            int ticks = (pw2 - 2) * progress / total;
            g.setColor(Skin.palette[117]);
            g.drawLine(px, py, px2, py);
            g.drawLine(px, py, px, py2);
            g.setColor(Skin.palette[118]);
            g.drawLine(px2, py + 1, px2, py2);
            g.drawLine(px + 1, py2, px2, py2);
            g.setColor(Skin.palette[119]);
            g.fillRect(px + 1, py + 1, pw2 - 1, pw - 1);
            if(ticks > 0) {
                int tx2 = px + ticks;
                g.setColor(Skin.palette[118]);
                g.drawLine(px + 1, py2 - 1, px + 1, py + 1);
                g.drawLine(px + 1, py + 1, tx2 + 1, py + 1);
                g.setColor(Skin.palette[117]);
                g.drawLine(tx2 + 1, py + 1, tx2 + 1, py2 - 1);
                g.drawLine(tx2, py2 - 1, px + 2, py2 - 1);
                g.setColor(Skin.palette[120]);
                g.fillRect(px + 2, py + 2, ticks - 1, pw - 3);
            }
        } else {

            // paint waiting line if no progress indication should be shown
            ListScreen.titleStyle.drawCentered(g, connectingText, originX + width / 2, originY + height - ListScreen.titleStyle.lineHeight - 2);
        }
        if(cancellable) {
            paintCornerCross(g);
        }
    }

    /** {@inheritDoc} */
    public boolean handleKey(int key, boolean longPress) {
        // For a request of type 8, key 0 only cancels it, while key 5 also sends code 601 to view
        // 5; neither passes the key on to the superclass.
        if(key == Canvas.KEY_NUM0 && connection != null && connection.requestType == 8) {
            connection.cancel();
            return false;
        } else if(key == Canvas.KEY_NUM5 && connection != null && connection.requestType == 8) {
            connection.cancel();
            GuidanceScreen guidance = (GuidanceScreen)Lightpilot.getView(5);
            guidance.onCode((short)601);
            return false;
        } else if(cancellable && (key == 268435204 || key == 268435205)) {
            onCode((short)7);
            return false;
        } else {
            return super.handleKey(key, longPress);
        }
    }

    /** {@inheritDoc} */
    public void onCode(short command) {
        switch(command) {
            case 7:
                if(connection != null) {
                    connection.cancel();
                } else if(owner != null) {
                    owner.onCode(actionCode);
                }
                break;

            // timer tick: advance the progress and reschedule
            case 114:
                // Rescheduling only while this dialog is current ends the loop once another
                // dialog, or none, is current. Progress steps by 10 and restarts at 10 once it
                // reaches 100 or more, so the bar cycles.
                if(Lightpilot.currentDialog == this) {
                    Lightpilot.controller.schedule(1000L, (short)114, this);
                    updateProgress(progress >= 100 ? 10 : progress + 10, 100);
                }
                break;

            default:
                break;
        }
    }
}
