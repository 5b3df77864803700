/*
 * Shows a status message with a progress bar, or a loading text while progress is unknown, during
 * a server request. The constructor stores the message, request, cancel flag, result code and
 * callback, sets a cancel soft key only when cancelable, then runs canScroll to compute the layout
 * before the first paint. setProgress records the values and repaints at most every 200 ms, and
 * paintExtra draws the bar from them. start() begins a self-rescheduling command 114 that advances
 * progress by 10 each second while this panel is on screen. Cancelling goes to the request if
 * there is one, otherwise to the callback with the stored result code.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.RichText;

public class ProgressScreen extends TitledPanel {
    private String text2 = null;
    private RichText label2 = null;
    /**
     * A negative value means progress is unknown, so paintExtra draws the loading text instead of
     * the bar.
     */
    private int progress = -1;
    /**
     * Used as the divisor of the bar fill in paintExtra.
     */
    private int maxProgress = 1;
    /**
     * Time of the last repaint from setProgress, used to throttle repaints.
     */
    private long lastUpdate = 0L;
    protected ServerRequest request = null;
    private boolean cancelable = false;
    private short resultCode = -1;
    private WidgetPanel callback = null;
    private boolean showExtra = false;
    private int barHeight = 0;
    private int textHeight = 0;

    public ProgressScreen(final String s, final ServerRequest request, final boolean b, final short resultCode, final WidgetPanel callback) {
        super(1, "");
        this.text2 = s;
        this.request = request;
        this.cancelable = b;
        this.resultCode = resultCode;
        this.callback = callback;
        this.visible = false;
        if (b) {
            this.setMessage(TextTable.texts[167], (short) 7, null, (short) -1);
        } else {
            this.setMessage(null, (short) -1, null, (short) -1);
        }
        this.canScroll();
    }

    public boolean canScroll() {
        this.contentHeight = TitledPanel.availableHeight();

        // Worked layout: with titleHeight 20, label height 30 and lineHeight 16, the bar is 8
        // high, textHeight = 20+10+30+10 = 70 and viewHeight = 70+16+10 = 96.
        this.barHeight = WidgetPanel.scrollStyle.lineHeight / 2;
        // The label wraps to contentHeight less a 10-pixel margin on each side, the same width
        // paintExtra gives the bar.
        this.label2 = new RichText(this.text2 + "...", WidgetPanel.scrollStyle, this.contentHeight - 10 - 10);
        this.textHeight = TitledPanel.titleHeight + 10 + this.label2.getHeight2() + 10;
        this.viewHeight = this.textHeight + WidgetPanel.scrollStyle.lineHeight + 10;
        if (this.showExtra) {
            this.viewHeight += WidgetPanel.lineHeight + 5;
        }
        this.layoutRow();
        return true;
    }

    public boolean setProgress(final int progress, final int maxProgress) {
        this.progress = progress;
        this.maxProgress = maxProgress;
        final long now = System.currentTimeMillis();
        final int minInterval = 200;
        if (this.request != null) {
            // The request is touched on every call, even when the repaint below is skipped.
            this.request.touch();
        }
        // Returns true only when it repainted. Example: a repaint at 1000 ms, calls at 1150
        // (skipped) and 1250 (painted, lastUpdate becomes 1250).
        if (now - this.lastUpdate > minInterval) {
            this.repaint2(true);
            this.lastUpdate = now;
            return true;
        }
        return false;
    }

    public void paintExtra(final Graphics g) {
        g.setColor(Colors.palette[10]);
        this.label2.centered = true;
        this.label2.paintItems(g, this.originX + 10, this.originY + TitledPanel.titleHeight + 10);
        if (this.progress >= 0) {
            final int barTop = this.originY + this.textHeight;
            final int barLeft = this.originX + 10;
            final int barWidth = this.contentHeight - 10 - 10;
            final int barBottom = barTop + this.barHeight;
            final int barRight = barLeft + barWidth;
            // Multiplying before dividing keeps integer precision: barWidth 100, progress 30,
            // maxProgress 100 gives 98*30/100 = 29.
            final int fillWidth = (barWidth - 1 - 1) * this.progress / this.maxProgress;
            // Bevelled frame: palette 230 on the top and left edges, 231 on the right and bottom
            // edges, 232 inside.
            g.setColor(Colors.palette[230]);
            g.drawLine(barLeft, barTop, barRight, barTop);
            g.drawLine(barLeft, barTop, barLeft, barBottom);
            g.setColor(Colors.palette[231]);
            g.drawLine(barRight, barTop + 1, barRight, barBottom);
            g.drawLine(barLeft + 1, barBottom, barRight, barBottom);
            g.setColor(Colors.palette[232]);
            g.fillRect(barLeft + 1, barTop + 1, barWidth - 1, this.barHeight - 1);
            // The filled part gets the opposite bevel, so it is only drawn when at least one pixel
            // would show.
            if (fillWidth > 0) {
                final int fillRight = barLeft + fillWidth;
                g.setColor(Colors.palette[231]);
                g.drawLine(barLeft + 1, barBottom - 1, barLeft + 1, barTop + 1);
                g.drawLine(barLeft + 1, barTop + 1, fillRight + 1, barTop + 1);
                g.setColor(Colors.palette[230]);
                g.drawLine(fillRight + 1, barTop + 1, fillRight + 1, barBottom - 1);
                g.drawLine(fillRight, barBottom - 1, barLeft + 2, barBottom - 1);
                g.setColor(Colors.palette[233]);
                g.fillRect(barLeft + 2, barTop + 2, fillWidth - 1, this.barHeight - 3);
            }
        } else {
            final String loadingText = TextTable.texts[269] + "...";
            // The loading text is centred on originX plus half of contentHeight, the same span the
            // bar covers.
            WidgetPanel.scrollStyle.drawTextCentered(g, loadingText, this.originX + this.contentHeight / 2, this.originY + this.textHeight + 1);
        }
    }

    public boolean handleAction(final int n, final boolean b) {
        // For request type 8 these two codes cancel the request; the second also sends code 601 to
        // view 5.
        if (n == 48 && this.request != null && this.request.requestType == 8) {
            this.request.cancel();
            return false;
        }
        if (n == 53 && this.request != null && this.request.requestType == 8) {
            this.request.cancel();
            Lightpilot.getView(5).onCode((short) 601);
            return false;
        }
        // These two codes only cancel when a request exists and the screen was built as
        // cancelable.
        if (((n == 268435204 || n == 268435205) && this.request != null) && this.cancelable) {
            this.handleCommand((short) 7, null);
            return false;
        }
        return super.handleAction(n, b);
    }

    public void handleCommand(final short n, final Object o) {
        switch (n) {
            case 7: {
                // A running request takes precedence: the callback is told only when there is no
                // request.
                if (this.request != null) {
                    this.request.cancel();
                    return;
                }
                if (this.callback != null) {
                    this.callback.handleCommand(this.resultCode, null);
                    return;
                }
                break;
            }
            case 114: {
                // The loop stops by itself once another displayable is current. Progress runs 0,
                // 10, ..., 100, then wraps back to 10.
                if (Lightpilot.currentDisplayable == this) {
                    Lightpilot.controller.schedule(1000L, (short) 114, this);
                    this.setProgress((this.progress >= 100) ? 10 : (this.progress + 10), 100);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Progress is set to 0 first so the bar appears at once instead of the loading text.
     */
    public void start() {
        this.progress = 0;
        this.handleCommand((short) 114, null);
    }
}
