/*
 * Modal popup showing a message and either a progress bar or a waiting line, tied to an optional
 * pending ServerRequest that its keys and cancel command can stop. layoutContent sizes the popup
 * from the wrapped message and places the bar, updateProgress stores values and repaints at most
 * once per 200 ms, and paintExtra draws the bar when progress is 0 or more and the waiting text
 * otherwise. startProgress starts a self-rescheduling code 114 that adds 10 out of 100 each second
 * for as long as this popup is the current dialog.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Colors;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;

/**
 * Popup showing a message together with a progress bar or a waiting text,
 * optionally with a cancel soft key.
 */
public class ProgressScreen extends DialogScreen {

    private String message = null;           // progress message

    private TextBlock textLayout = null;

    /**
     * -1 makes paintExtra draw the waiting text instead of a bar.
     */
    private int progress = -1;               // progress value, if active
    /**
     * Divisor for the filled width; paintExtra divides by it.
     */
    private int maxProgress = 1;             // maximum progress value, if active
    private long lastUpdate = 0L;

    protected ServerRequest pendingRequest = null;

    /**
     * Cancelling reaches cancelTarget with cancelCode only when no request is pending.
     */
    private boolean cancellable = false;
    private short cancelCode = -1;
    private ListScreen cancelTarget = null;

    private boolean hasButton = false;  // reserves room for a button below the bar
    private int barHeight = 0;
    private int barY = 0;


    public ProgressScreen(String text, ServerRequest request, boolean cancellable, short cancelCode, ListScreen cancelTarget) {
        super(1, "");

        this.message = text;
        this.pendingRequest = request;
        this.cancellable = cancellable;
        this.cancelCode = cancelCode;
        this.cancelTarget = cancelTarget;

        // Not closable, so it stays up until the request ends or the cancel command is used.
        this.closable = false;

        if (cancellable) {
            // The cancel entry sends code 7, which onCode turns into cancelling the request or
            // notifying cancelTarget.
            this.menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[149], (short) 7, 1) };
        } else
            this.menuItems = null;

        this.layoutContent();
    }


    /**
     * With lineHeight 16, titleHeight 20 and a 32-pixel text: barHeight 8, height 20+8+32+8+8+8 =
     * 84, and barY 84-8-8-2 = 66.
     */
    public boolean layoutContent() {
        this.width = DialogScreen.defaultWidth();
        int fontHeight = ListScreen.scrollMetrics.lineHeight;
        this.barHeight = fontHeight / 2;

        this.textLayout = new TextBlock(this.message + "...", ListScreen.scrollMetrics,
                                       this.width - 16);
        this.height = DialogScreen.titleHeight + 8 + this.textLayout.getHeight() + 8 + this.barHeight + 8;
        this.barY = this.height - this.barHeight - 8 - this.barHeight / 4;

        if (this.hasButton) {
            this.height += ListScreen.lineHeight + 4;
        }

        return true;
    }


    public boolean updateProgress(int value, int max) {
        this.progress = value;
        this.maxProgress = max;

        long now = System.currentTimeMillis();
        int minInterval = 200;

        if (this.pendingRequest != null) {
            this.pendingRequest.isAvailable();
        }

        // Repaints only when more than 200 ms have passed since the last repaint; the return value
        // says whether it repainted.
        if (now - this.lastUpdate > minInterval) {
            this.updateDisplay(true);
            this.lastUpdate = now;
            return true;
        } else
            return false;
    }


    public void paintExtra(Graphics g) {
        g.setColor(Colors.palette[10]);
        this.textLayout.paintItems(g, this.originX + 4, this.originY + DialogScreen.titleHeight + 8);

        if (this.progress >= 0) {
            int top = this.originY + this.barY;
            int left = this.originX + 8;
            int barWidth = this.width - 16;
            int bottom = top + this.barHeight;
            int right = left + barWidth;
            // Multiplying before dividing keeps precision: a 200-wide popup gives barWidth 184,
            // and progress 50 of 100 fills (182 * 50) / 100 = 91 pixels.
            int filled = (barWidth - 2) * this.progress / this.maxProgress;
            g.setColor(Colors.palette[220]);
            g.drawLine(left, top, right, top);
            g.drawLine(left, top, left, bottom);
            g.setColor(Colors.palette[221]);
            g.drawLine(right, top + 1, right, bottom);
            g.drawLine(left + 1, bottom, right, bottom);
            g.setColor(Colors.palette[222]);
            // The empty track is filled first; the filled part and its bevel are then drawn over
            // it.
            g.fillRect(left + 1, top + 1, barWidth - 1, this.barHeight - 1);

            if (filled > 0) {
                int fillRight = left + filled;
                g.setColor(Colors.palette[221]);
                g.drawLine(left + 1, bottom - 1, left + 1, top + 1);
                g.drawLine(left + 1, top + 1, fillRight + 1, top + 1);
                g.setColor(Colors.palette[220]);
                g.drawLine(fillRight + 1, top + 1, fillRight + 1, bottom - 1);
                g.drawLine(fillRight, bottom - 1, left + 2, bottom - 1);
                g.setColor(Colors.palette[223]);
                g.fillRect(left + 2, top + 2, filled - 1, this.barHeight - 3);
            }
        } else {
            String waitText = StringTable.strings[249] + "...";
            ListScreen.scrollMetrics.drawCentered(g, waitText, this.originX + this.width / 2,
                    this.originY + this.barY + 1);
        }
    }


    public boolean handleKey(int key, boolean repeated) {
        // KEY_NUM0 and KEY_NUM5 act only on request type 8 (reroute). KEY_NUM5 also sends event 601 to view 5.
        // Handled keys return false.
        if (key == Canvas.KEY_NUM0 && this.pendingRequest != null && this.pendingRequest.requestType == 8) {
            this.pendingRequest.cancel();
        } else if (key == Canvas.KEY_NUM5 && this.pendingRequest != null && this.pendingRequest.requestType == 8) {
            this.pendingRequest.cancel();
            ((GuidanceScreen) Lightpilot.getView(5)).onCode((short) 601);
        } else if ((key == 268435204 || key == 268435205) && this.pendingRequest != null && this.cancellable) {
            this.onCode((short) 7);
        } else {
            return super.handleKey(key, repeated);
        }

        return false;
    }


    public void onCode(short event) {
        switch (event) {
        case 7:
            // A pending request takes precedence; cancelTarget is told only when there is no
            // request.
            if (this.pendingRequest != null) {
                this.pendingRequest.cancel();
            } else if (this.cancelTarget != null) {
                this.cancelTarget.onCode(this.cancelCode);
            }
            break;
        case 114:
            // Reschedules only while this popup is the current dialog, so closing it ends the
            // cycle; the value runs 10, 20 and so on to 100, then back to 10.
            if (Lightpilot.currentDialog == this) {
                Lightpilot.controller.schedule(1000L, (short) 114, this);
                this.updateProgress(this.progress >= 100 ? 10 : this.progress + 10,
                                    100);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Starts at 0 and immediately steps to 10 through the timer code.
     */
    public void startProgress() {
        this.progress = 0;
        this.onCode((short) 114);
    }
}
