/*
 * A modal dialog that shows a message and either a progress bar or a waiting text, tied to an
 * optional ServerRequest. layout sizes the dialog from the message height and a bar half a line
 * high. updateProgress stores the values and repaints at most once per 200 ms, and paintExtra
 * draws a bevelled bar when progress is 0 or more, otherwise the waiting text. start runs a
 * self-rescheduling event 114 that advances the progress by 10 each second while the dialog is
 * current. Key presses and event 7 cancel the connection, or pass the cancel event to the
 * listener.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;

public class ProgressDialog extends DialogScreen {
    /**
     * The cancel menu entry exists only when canCancel is true; it raises event 7, which onCode
     * handles.
     */
    public ProgressDialog(String title, ServerRequest connection, boolean canCancel, short cancelEvent, ListScreen listener) {
        super(1, "");
        this.message = title;
        this.connection = connection;
        cancelable = canCancel;
        this.cancelAction = cancelEvent;
        this.listener = listener;
        closable = false;
        if (canCancel) {
            menuItems = new ActionCommand[] { ActionCommand.create(StringTable.strings[157], (short) 7, 1) };
        } else {
            menuItems = null;
        }
        layout();
    }

    public boolean layout() {
        int screenWidth = DialogScreen.defaultWidth();
        width = screenWidth;

        int textHeight = ListScreen.scrollMetrics.lineHeight;
        int clipTop = textHeight;
        // The bar is half a text line high, for example 7 px for a 14 px line.
        clipTop = clipTop / 2;
        barHeight = clipTop;
        titleText = new TextBlock(message + "...", ListScreen.scrollMetrics, screenWidth - 16);
        // Total height: title, 8 px, message block, 8 px, bar and 8 px.
        height = titleHeight + 8 + titleText.getHeight() + 8 + barHeight + 8;
        // Places the bar 8 px above the footer-free bottom, raised by a further quarter bar
        // height. Example: medium font height 14 gives barHeight 7 and barY = height - 15 -
        // 1.
        barY = (height - barHeight - 8) - (barHeight / 4);
        if (hasFooter) {
            // Adds footer spacing when hasFooter is set.
            height += ListScreen.spacing + 4;
        }
        return true;
    }

    public boolean updateProgress(int current, int maxValue) {
        this.progress = current;
        maxProgress = maxValue;

        // The values are stored on every call, but a repaint happens only once the interval has
        // passed. Example: last repaint at 1000 and now 1150 returns false without repainting.
        long now = System.currentTimeMillis();
        int interval = 200;
        if (connection != null) {
            connection.isAvailable();
        }
        // Repaint at most once per interval
        if (now - lastUpdateTime > interval) {
            updateDisplay(true);
            lastUpdateTime = now;
            return true;
        }
        return false;
    }

    public void paintExtra(Graphics g) {
        g.setColor(Colors.palette[10]);
        titleText.centered = true;
        titleText.paintItems(g, originX + 4, originY + titleHeight + 8);

        // A progress of -1, the initial value, selects the text mode.
        if (progress >= 0) {
            int top = originY + barY;
            int left = originX + 8;
            int right = (left + width) - 16;
            int bottom = top + barHeight;

            int width = right - left;
            // The filled length scales the inner width by progress/maxProgress. Example: width
            // 200, progress 50 and maxProgress 100 give 198 * 50 / 100 = 99.
            int size = ((width - 2) * progress) / maxProgress;

            // The outer frame is drawn light at the top and left and dark at the bottom and right,
            // and the filled part uses the reverse bevel.
            g.setColor(Colors.palette[230]);
            g.drawLine(left, top, right, top);
            g.drawLine(left, top, left, bottom);

            g.setColor(Colors.palette[231]);
            g.drawLine(right, top + 1, right, bottom);
            g.drawLine(left + 1, bottom, right, bottom);

            g.setColor(Colors.palette[232]);
            g.fillRect(left + 1, top + 1, width - 1, barHeight - 1);

            if (size > 0) {
                right = (left + size);
                g.setColor(Colors.palette[231]);
                g.drawLine(left + 1, bottom - 1, left + 1, top + 1);
                g.drawLine(left + 1, top + 1, right + 1, top + 1);

                g.setColor(Colors.palette[230]);
                g.drawLine(right + 1, top + 1, right + 1, bottom - 1);
                g.drawLine(right, bottom - 1, left + 2, bottom - 1);

                g.setColor(Colors.palette[233]);
                g.fillRect(left + 2, top + 2, size - 1, barHeight - 3);
            }
        } else {
            String s = StringTable.strings[259] + "...";
            ListScreen.scrollMetrics.drawCentered(g, s, originX + width / 2, originY + barY + 1);
        }
    }

    public boolean handleKey(int key, boolean longPress) {
        // Keys 0 and 5 act only on a connection whose requestType is 8. Key 5 also sends code 601
        // to view 5. Handled keys return false.
        if (key == Canvas.KEY_NUM0 && connection != null && connection.requestType == 8) {
            connection.cancel();
        } else if (key == Canvas.KEY_NUM5 && connection != null && connection.requestType == 8) {
            connection.cancel();
            ((GuidanceScreen) Lightpilot.getView(5)).onCode((short) 601);
        } else if (cancelable && connection != null && (key == 268435204 || key == 268435205)) {
            onCode((short) 7);
        } else {
            return super.handleKey(key, longPress);
        }
        return false;
    }

    public void onCode(short event) {
        switch (event) {
            case 7:
                // With a connection, cancel goes to it; without one, the listener receives
                // cancelAction.
                if (connection != null) {
                    connection.cancel();
                } else if (listener != null) {
                    listener.onCode(cancelAction);
                }
                break;
            case 114:
                // Reschedules itself only while this dialog is current, so closing it ends the
                // loop. Progress goes 0, 10, ..., 100 and then back to 10.
                if (Lightpilot.currentDialog == this) {
                    Lightpilot.controller.schedule(1000, (short) 114, this);
                    updateProgress(progress >= 100 ? 10 : progress + 10, 100);
                }
                break;
        }
    }

    private boolean cancelable;
    /**
     * Setting progress to 0 switches paintExtra to the bar before the first tick.
     */
    public void start() {
        progress = 0;
        onCode((short) 114);
    }

    private String message = null;
    private TextBlock titleText = null;
    private int barHeight;
    private int barY;
    private int progress = -1;
    /**
     * Starts at 1, so the division in paintExtra has a non-zero divisor before updateProgress sets
     * it.
     */
    private int maxProgress = 1;

    /**
     * Time of the last repaint from updateProgress; 0 lets the first call repaint at once.
     */
    private long lastUpdateTime = 0;
    protected ServerRequest connection = null;
    private short cancelAction = -1;
    private ListScreen listener = null;
    private boolean hasFooter = false;
}
