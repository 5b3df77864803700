/*
 * A popup progress dialog that shows a wrapped message and, below it, either a progress bar or a
 * fixed wait line. The constructor sizes the dialog from the screen width and the text.
 * setProgress stores the values and redraws at most once per 200 ms, and paint3 draws from those
 * values. Key presses and command 7 can abort the attached CommService request; with no request,
 * command 7 is passed to the callback screen as callbackId. Command 114 reschedules itself every
 * second and steps the bar while this screen is current.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.CommService;
import se.pridatra.lp.util.TextBlock;

public class ProgressScreen extends DialogScreen {
    /**
     * A value of -1 means no progress is known yet, so paint3 draws the wait message instead of a
     * bar.
     */
    private int progress = -1;
    /**
     * Used as the divisor for the bar fill, so it must be non-zero whenever progress is 0 or more.
     */
    private int maxProgress = 1;
    /**
     * Time of the last redraw done by setProgress, used for the 200 ms throttle.
     */
    private long lastUpdate = 0;
    private TextBlock textWrap = null;
    private CommService request = null;
    private boolean cancellable = false;
    private short callbackId = -1;
    private ItemListScreen callback = null;
    private static String waitMessage = "Een ogenblik a.u.b...";
    
    public ProgressScreen(String text, CommService req, boolean cancellable, 
            short callbackId, ItemListScreen callback)
    {
        super(1, null);
        final int sw = Lightpilot.display.width;
        text = text + "...";
        // The width starts at 4/5 of the screen, grows to fit the wider of the text and the wait
        // message plus 6 px padding, and is capped at screen width minus 12. For example, a 240 px
        // screen gives 192; a 220 px text raises this to 226, which is under the 228 cap.
        width = (sw * 4)/5;
        width = Math.min(sw - 12, 
                Math.max(width, 
                        Math.max(ItemListScreen.bodyFont.stringWidth(text), ItemListScreen.bodyFont.stringWidth(waitMessage)) + 6));
        
        textWrap = new TextBlock(text, ItemListScreen.bodyFont, width - 6);
        // The height covers the wrapped text, one more body line for the bar or wait message, and
        // 10 px of padding.
        height = textWrap.getHeight() + ItemListScreen.bodyFont.height + 10;
        
        this.request = req;
        this.cancellable = cancellable;
        this.callbackId = callbackId;
        this.callback = callback;
        showHeader = false;
        
        if (cancellable) {
            commands = new Command2[1];
            commands[0] = Command2.create("Annuleren", (short) 7, 1);
        }
    }
    
    /**
     * Always stores both values, but repaints only when more than 200 ms have passed since the
     * last repaint. Returns true only when it repainted.
     */
    public boolean setProgress(int progress, int max) 
    {
        this.progress = progress;
        this.maxProgress = max;
        long ts = System.currentTimeMillis();
        final int timeThreshold = 200;

        if (request != null) {
            request.cancel();
        }
        // A call 150 ms after the last repaint stores the values without drawing them; they appear
        // at the next repaint.
        if ((ts - lastUpdate) > timeThreshold) {
            refresh(true);
            lastUpdate = ts;
            return true;
        }
        return false;
    }

    public void paint3(Graphics g) {
        g.setColor(Colors.palette[11]);
        int procY = height;
        textWrap.withBackground = true;
        textWrap.draw(g, x + 3, y + 3);
        
        if (progress >= 0) {
            final int w = width - 8;
            final int h = 10;
            int procX = x + 4;
            // procY starts as the dialog height, so the 10 px bar is drawn 14 px above the
            // dialog's bottom edge.
            procY = y + procY - 14;
            // The fill width scales the inner width by progress/maxProgress. For example, width
            // 200 gives w 192, and progress 50 of 100 gives d = 190*50/100 = 95.
            int d = ((w - 2) * progress) / maxProgress;
            g.setColor(Colors.palette[117]);
            g.drawLine(procX, procY, procX + w, procY);
            g.drawLine(procX, procY, procX, procY + h);
            g.setColor(Colors.palette[118]);
            g.drawLine(procX + w, procY + 1, procX + w, procY + h);
            g.drawLine(procX + 1, procY + h, procX + w, procY + h);
            g.setColor(Colors.palette[119]);
            g.fillRect(procX +  1, procY + 1, w - 1, h - 1);
            // At zero progress only the empty frame is drawn, because the inner fill needs at
            // least 1 px.
            if (d > 0) {
                int p4 = procX + d;
                g.setColor(Colors.palette[118]);
                g.drawLine(procX + 1, procY + h - 1, procX + 1, procY + 1);
                g.drawLine(procX + 1, procY + 1, p4 + 1, procY + 1);
                g.setColor(Colors.palette[117]);
                g.drawLine(p4 + 1, procY + 1, p4 + 1, procY + h - 1);
                g.drawLine(p4, procY + h - 1, procX + 2, procY + h - 1);
                g.setColor(Colors.palette[120]);
                g.fillRect(procX + 2, procY + 2, d - 1, h - 3);
            }
        } else {
            ItemListScreen.bodyFont.drawCentered(g, waitMessage, x + width / 2, y + procY - ItemListScreen.bodyFont.height - 2);
        }
        
        if (cancellable) {
            drawSoftKeys(g);
        }
    }

    public boolean handleKeyPress(int k, boolean continuous) {
        // Keys 48 and 53 act only while the request is in state 8. Key 53 also sends command 601
        // to screen 5. The two soft-key codes cancel only when the dialog is cancellable. A
        // handled key returns false, and any other key goes to the superclass.
        if ((k == 48) && (request != null) && (request.state == 8))  {
            request.abort();
        } else if ((k == 53) && (request != null) && (request.state == 8))  {
            request.abort();
            ((GuidanceScreen)Lightpilot.getScreen(5)).onCommand((short) 601);
        } else if (((k == 268435204) || (k == 268435205)) && 
                (request != null) && cancellable) {
            onCommand((short) 7);
        } else {
            return super.handleKeyPress(k, continuous); 
        }
        return false;
    }
    
    public void onCommand(short commandId) {
        switch (commandId) {
            case 7:
                if (request != null) {
                    request.abort();
                } else if (callback != null) {
                    callback.onCommand(callbackId);
                }
                break;
            case 114:
                // Rescheduling only while this dialog is current stops the loop once it is closed.
                // Each tick adds 10 and wraps past 100 back to 10. For example, 100 becomes 10,
                // and the initial -1 becomes 9.
                if (Lightpilot.currentScreen == this) {
                    Lightpilot.timer.schedule(1000L, (short) 114, this);
                    setProgress((progress + 10 > 100) ? 10 : progress + 10, 100);
                }
                break;
        }
    }
}
