package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Colors;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.ItemList;

/**
 * Popup showing a message together with a progress bar or a waiting text,
 * optionally with a cancel soft key.
 */
public class ProgressScreen extends PopupScreen {

    private String message = null;           // progress message

    private ItemList textLayout = null;

    private int progress = -1;               // progress value, if active
    private int maxProgress = 1;             // maximum progress value, if active
    private long lastUpdate = 0L;

    protected ServerRequest pendingRequest = null;

    private boolean cancellable = false;
    private short cancelCode = -1;
    private WidgetScreen cancelTarget = null;

    private boolean hasButton = false;  // reserves room for a button below the bar
    private int barHeight = 0;
    private int barY = 0;


    /**
     * The cancel soft key appears only when cancellable.
     */
    public ProgressScreen(String text, ServerRequest request, boolean cancellable, short cancelCode, WidgetScreen cancelTarget) {
        super(1, "");

        this.message = text;
        this.pendingRequest = request;
        this.cancellable = cancellable;
        this.cancelCode = cancelCode;
        this.cancelTarget = cancelTarget;

        this.enabled = false;

        if (cancellable) {
            this.setSoftKeys(StringTable.strings[149], (short) 7, null, (short) -1);
        } else
            this.setSoftKeys(null, (short) -1, null, (short) -1);

        this.layoutContent();
    }


    /**
     * The bar is half a text line tall. For a 12 px font, it is 6 px tall and sits 8 + 1 px above
     * the bottom edge. Button room is added after barY is set, so the bar stays put and the button
     * goes below it.
     */
    public boolean layoutContent() {
        this.width = PopupScreen.computeWidth();
        int fontHeight = WidgetScreen.scrollMetrics.lineHeight;
        this.barHeight = fontHeight / 2;

        this.textLayout = new ItemList(this.message + "...", WidgetScreen.scrollMetrics,
                                       this.width - 16);
        this.height = PopupScreen.titleHeight + 8 + this.textLayout.contentHeight() + 8 + this.barHeight + 8;
        this.barY = this.height - this.barHeight - 8 - this.barHeight / 4;

        if (this.hasButton) {
            this.height += WidgetScreen.lastKey + 4;
        }

        this.updatePosition();
        return true;
    }


    /**
     * Values are stored and the request timeout is reset on every call, but the screen repaints at
     * most once per 200 ms. Returns whether it repainted.
     */
    public boolean updateProgress(int value, int max) {
        this.progress = value;
        this.maxProgress = max;

        long now = System.currentTimeMillis();
        int minInterval = 200;

        if (this.pendingRequest != null) {
            this.pendingRequest.resetTimeout();
        }

        if (now - this.lastUpdate > minInterval) {
            this.refreshDisplay(true);
            this.lastUpdate = now;
            return true;
        } else
            return false;
    }


    public void paintExtras(Graphics g) {
        g.setColor(Colors.palette[10]);
        this.textLayout.showFlag = true;
        this.textLayout.drawItems(g, this.screenX + 4, this.screenY + PopupScreen.titleHeight + 8);

        // A negative progress shows the waiting text instead of a bar.
        if (this.progress >= 0) {
            int top = this.screenY + this.barY;
            int left = this.screenX + 8;
            int barWidth = this.width - 16;
            int bottom = top + this.barHeight;
            int right = left + barWidth;
            // For a 100 px bar at 30 of 100, the fill is 98 * 30 / 100 = 29 px.
            int filled = (barWidth - 2) * this.progress / this.maxProgress;
            g.setColor(Colors.palette[220]);
            g.drawLine(left, top, right, top);
            g.drawLine(left, top, left, bottom);
            g.setColor(Colors.palette[221]);
            g.drawLine(right, top + 1, right, bottom);
            g.drawLine(left + 1, bottom, right, bottom);
            g.setColor(Colors.palette[222]);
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
            WidgetScreen.scrollMetrics.drawText(g, waitText, this.screenX + this.width / 2,
                    this.screenY + this.barY + 1);
        }
    }


    public boolean handleKey(int key, boolean repeated) {
        // Key codes 48 and 53 act only on request type 7. Key 53 also sends event 601 to screen 4.
        // Handled keys return false.
        if (key == 48 && this.pendingRequest != null && this.pendingRequest.requestType == 7) {
            this.pendingRequest.cancel();
        } else if (key == 53 && this.pendingRequest != null && this.pendingRequest.requestType == 7) {
            this.pendingRequest.cancel();
            ((GuidancePanel) Lightpilot.getScreen(4)).handleEvent((short) 601, (Object) null);
        } else if ((key == 268435204 || key == 268435205) && this.pendingRequest != null && this.cancellable) {
            this.handleEvent((short) 7, (Object) null);
        } else {
            return super.handleKey(key, repeated);
        }

        return false;
    }


    public void handleEvent(short event, Object arg) {
        switch (event) {
        case 7:
            // A pending request is cancelled. Without one, the cancel code goes to the cancel
            // target.
            if (this.pendingRequest != null) {
                this.pendingRequest.cancel();
            } else if (this.cancelTarget != null) {
                this.cancelTarget.handleEvent(this.cancelCode, (Object) null);
            }
            break;
        case 114:
            // Reschedules itself every 1000 ms while this popup is the current dialog, and stops
            // once it is not. Progress steps by 10 out of 100 and wraps from 100 back to 10.
            if (Lightpilot.currentDialog == this) {
                Lightpilot.uiState.schedule(1000L, (short) 114, this);
                this.updateProgress(this.progress >= 100 ? 10 : this.progress + 10,
                                    100);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Setting 0 makes the bar drawn. The first tick then shows 10.
     */
    public void startProgress() {
        this.progress = 0;
        this.handleEvent((short) 114, (Object) null);
    }
}
