package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.PointOfInterest;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.widget.Button;

public class ProgressFrame extends BaseFrame implements Runnable {
    private Vector items = null;
    private int kind = 0;
    private Button actionButton = null;

    private boolean started = false;
    private long lastCounter = 0;
    private int dotCount = 0;
    private int dotSize = 10;
    private int textHeight = 0;
    private int bodyBottom = 0;

    /**
     * Wraps a single point so it takes the same path as a list; only element 0 is used for the
     * distance check.
     */
    public static void openItem(PointOfInterest poi, int kind) {
        Vector v = new Vector();
        v.addElement(poi);
        open(v, kind);
    }

    public static void open(Vector pois, int kind) {
        ProgressFrame f = new ProgressFrame(pois, kind);

        // Goes straight to the start check unless the GPS is not ready and the fix is in state 2;
        // then it asks first. The dialog's OK sends 2 back to this frame, and its other choices
        // send 7, which this class does not handle.
        if (Lightpilot.gps.isReady() || Lightpilot.gps.fix.state != 2) {
            f.handleCommand((short) 2, null);
        } else {
            Lightpilot.show(new DialogFrame(kind == '\007' ? Strings.text[141] : Strings.text[140], Strings.text[419],
                    Strings.text[151], Strings.text[157], f, (short) 2, (short) 7, (short) 7, null));
        }
    }

    public ProgressFrame(Vector pois, int kind) {
        super(3, kind == '\007' ? Strings.text[141] : Strings.text[140]);

        this.items = pois;
        this.kind = kind;

        sharedCounter = true;

        layoutText();

        setSoftKeys(Strings.text[157], (short) 0, Strings.text[4], (short) 130);
    }

    private String buildMessage(boolean bld) {
        String msg;
        if (bld)
            msg = Strings.text[603];
        else
            msg = Strings.text[602];

        msg += new StringBuffer().append("\n\n")
                .append(TextUtil.format(605, Strings.text[4])).toString();

        return msg;
    }

    public boolean layoutText() {
        contentWidth = BaseFrame.defaultWidth();

        int y = BaseFrame.headerHeight;

        // Sized for the taller of both message variants, so the layout stays fixed when receiving
        // starts or stops; drawContent centers the shorter one inside it.
        textHeight = Math.max(new TextBlock(buildMessage(true), ScreenUtils.textFont,
                contentWidth - 8).getHeight(), new TextBlock(buildMessage(false), ScreenUtils.textFont,
                contentWidth - 8).getHeight());

        // With dotSize 10, the dots are drawn at header + textHeight + 12. That leaves 4 pixels
        // under the text, which starts 8 below the header, and 12 below the dots.
        y += textHeight + 24 + dotSize;
        bodyBottom = y;

        if (actionButton != null) {
            int w = actionButton.preferredWidth(contentWidth / 3);
            int h = ScreenUtils.labelHeight;
            actionButton.setBounds((contentWidth - w) / 2, y, w, h);
            y += h + 4;
        }

        height = y;

        return true;
    }

    public void drawContent(Graphics g) {
        GpsFix fix = Lightpilot.gps.fix;

        g.setColor(Colors.palette[10]);

        TextBlock tb = new TextBlock(buildMessage(fix.isReceiving()), ScreenUtils.textFont, contentWidth - 8);
        tb.centered = true;
        tb.draw(g, offsetX + 4, offsetY
                + BaseFrame.headerHeight + 8 + (textHeight - tb.getHeight()) / 2);

        // The animation steps once per GPS update rather than once per repaint, cycling through 0
        // to 5 dots and back to 0.
        long counter = fix.updateCount;
        if (counter != lastCounter) {
            lastCounter = counter;

            if (dotCount == 5)
                dotCount = 0;
            else
                dotCount++;
        }

        int dy = offsetY + bodyBottom - 12 - dotSize;

        int dotsCenter = 3 * dotSize / 2;
        int dotsSpaceX = dotsCenter + dotSize;

        // Width of a full row of five. With dotSize 10 the spacing is 25 and the width is 5*25 -
        // 15 = 110, which is four gaps plus one dot. The row is centered for five, so dots do not
        // shift as they are added.
        int dotsWidth = dotsSpaceX * 5 - dotsCenter;

        for (int i = 0; i < dotCount; i++) {
            int dx = offsetX + (contentWidth - dotsWidth) / 2 + i * dotsSpaceX;
            g.setColor(Colors.palette[39]);
            g.fillRect(dx, dy, dotSize, dotSize);
            g.setColor(Colors.palette[43]);
            g.drawRect(dx, dy, dotSize, dotSize);
        }

        // Starts navigation once, through callSerially rather than inside paint. The started flag
        // also blocks the manual start in command 130.
        if (fix.hasFix() && fix.state != 2 && !started) {
            Lightpilot.instance.display.callSerially(this);
            started = true;
        }
    }

    // Runnable
    public void run() {
        Lightpilot.router.navigate(items, kind, false);
    }

    public void handleCommand(short command, Object payload) {
        switch (command) {
        case 0:
            Lightpilot.showCurrentScreen();
            break;

        // A kind of -1 does nothing. Closer than 50 to the first point only shows an alert.
        // Without a fix, this frame is shown and drawContent starts navigation once a fix arrives.
        case 2:
            if (kind != -1) {
                GpsFix fix = Lightpilot.gps.fix;

                float dist = fix.distanceTo(((PointOfInterest) items.elementAt(0)).position);
                if (dist < 50) {
                    Lightpilot.showAlert(Strings.text[5], Strings.text[357], null);
                } else if (fix.hasFix())
                    Lightpilot.router.navigate(items, kind, false);
                else
                    Lightpilot.show(this);
            }
            break;

        // Manual start, even without a fix; it is skipped if drawContent already scheduled the
        // start.
        case 130:
            if (!started) {
                Lightpilot.router.navigate(items, kind, false);
                started = true;
            }

            break;
        }
    }

    public boolean handleKey(int code, boolean repeated) {
        switch (code) {
        case 268435203:
            handleCommand((short) 130, null);
            return false;

        default:
            return super.handleKey(code, repeated);
        }
    }
}
