/*
 * Shows a horizontal zoom slider over the map and lets keys step the map's scale by factors of
 * two, bounded by the first and last entries of zoomLevels. Each step writes the new scale and
 * cursor position into the MapScreen and restarts a two-second timer for command 21; the
 * constructor arms the first timer at four seconds. When command 21 runs while this is still the
 * current dialog, the dialog closes and the map is centred at the chosen scale. paint draws one
 * knob for getZoom() and one for the previewed scale.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.NavigationUtils;

/**
 * Zoom slider dialog. zoomIn and zoomOut change controller.scale and re-render its map at
 * once; timer command 21 applies the level and closes the menu.
 */
public class ZoomMenu extends DialogScreen
{
    /**
     * The map being zoomed; this menu writes its scale, cursorPosition and pointerSelecting
     * directly.
     */
    private MapScreen controller = null;
    private boolean dirty = false;
    private Image mapImage = null;

    /**
     * Inset of the knob track from each side of the slider, in pixels.
     */
    private int margin = 0;

    /** Allowed zoom levels, in increasing order. */
    public static final int[] zoomLevels = new int[] { 2270, 11300, 45300, 327000, 853400, 2270000, 7560000 };

    public ZoomMenu(final MapScreen controller)
    {
        super(1, "Zoom");
        this.controller = controller;

        // applies the zoom and closes the menu after a timeout
        Lightpilot.controller.schedule(4000L, (short)21, this);

        this.menuItems = new ActionCommand[] {
           ActionCommand.create("Zoomstufe wählen", (short)21, 1),
        };

        // Spans the view minus 10 pixels on each side and sits 10 pixels above its bottom; paint
        // recomputes originY.
        width = Lightpilot.currentView.width-20;
        this.height = 16;

        originX = 10;
        originY = Lightpilot.currentView.height - this.height-10;
        margin = 20;
    }

    public void onCode(short command)
    {
        switch (command) {

        case 21:
            // The guard makes a late timer call harmless once another dialog has replaced this
            // one.
            if (Lightpilot.currentDialog == this) {
                Lightpilot.clearDialog();
                controller.centerAt(controller.scale);
            }
            break;

        case 0:
            // Cancels the pending apply and clears zoomChanged; controller.scale keeps the
            // level that was previewed.
            Lightpilot.controller.cancel(this, (short)21);
            controller.pointerSelecting = false;
            Lightpilot.clearDialog();
            break;

        default:
            // Any other command closes the slider, stops the timer, clears pointerSelecting and is
            // forwarded to the map.
            Lightpilot.clearDialog();
            Lightpilot.controller.cancel(this, (short)21);
            controller.pointerSelecting = false;
            controller.onCode(command);
            break;
        }
    }

    /** Doubles the zoom level. Returns true if a new zoom level was applied. */
    public boolean zoomIn()
    {
        // Every key press restarts the two-second countdown, even when the scale is already at its
        // limit.
        Lightpilot.controller.cancel(this, (short)21);
        Lightpilot.controller.schedule(2000L, (short)21, this);

        // The test is strict. From 2270000 one step gives 4540000, but the next doubling, 9080000,
        // exceeds 7560000 and is refused, so the scale never passes the last entry.
        if (controller.scale*2 < zoomLevels[zoomLevels.length-1]) {
            controller.scale *= 2;
            controller.cursorPosition = controller.getTargetPoint(controller.scale);
            controller.pointerSelecting = true;
            return true;
        }
        return false;
    }

    /** Halves the zoom level. Returns true if a new zoom level was applied. */
    public boolean zoomOut()
    {
        Lightpilot.controller.cancel(this, (short)21);
        Lightpilot.controller.schedule(2000L, (short)21, this);

        // Halving must stay above 2270: 11300 goes to 5650 and then 2825, and 1412 is refused.
        if (controller.scale/2 > zoomLevels[0]) {
            controller.scale /= 2;
            controller.cursorPosition = controller.getTargetPoint(controller.scale);
            controller.pointerSelecting = true;
            return true;
        }
        return false;
    }

    public boolean handleKey(final int keyCode, final boolean isRepeat)
    {
        boolean paint = true;
        boolean zoomChanged = false;

        switch (keyCode) {

        case Canvas.UP:
        case Canvas.RIGHT:
        case Canvas.KEY_NUM3:
            zoomChanged = zoomIn();
            break;

        case Canvas.LEFT:
        case Canvas.DOWN:
        case Canvas.KEY_NUM1:
            zoomChanged = zoomOut();
            break;

        // These keys apply the level at once; the two raw codes below cancel like command 0.
        case Canvas.FIRE:
        case 268435203:
        case Canvas.KEY_NUM2:
            onCode((short)21);
            break;

        case 268435204:
        case 268435205:
            onCode((short)0);
            break;

        default:
            // Unhandled keys return false, so no repaint is requested.
            paint = false;
        }

        if (zoomChanged) {
            updateDisplay(false);
        }
        return paint;
    }

    private int scaleToPosition(int zoomLevel, int xStart, int xEnd) {
        // Places a level on the track by counting the halvings down to the first entry and the
        // doublings up to the last one. For 45300 that is 4 down and 7 up, so the fraction is
        // 4000/11 = 363 thousandths of the way from xStart.
        int logDown = 0;
        for (int z = zoomLevel; z/2 >= zoomLevels[0]; z /= 2)
            logDown++;

        int logUp = 0;
        for (int z = zoomLevel; z*2 <= zoomLevels[zoomLevels.length-1]; z *= 2)
            logUp++;

        // The sum is never zero, since no value can be below 4540 and above 3780000 at the same
        // time.
        int fraction = logDown*1000/(logUp+logDown);

        return xStart + (xEnd-xStart)*fraction/1000;
    }

    public void paint(final Graphics graphics)
    {
    	// Recomputed on each paint so the slider stays at the bottom if the view height changes.
    	originY = Lightpilot.currentView.height - this.height-10;

        drawSlider(graphics);
        this.paintCornerCross(graphics);
    }

    private void drawKnob(Graphics g, int x, int y, boolean selected) {
        int xBegin = x-9;
        int yBegin = y-5;
        int width = 19;
        int height = 11;

        // Focus
        if (selected) {
            // The selected knob is drawn 4 pixels narrower and 2 shorter, without bevel or grip
            // lines.
            xBegin += 2;
            yBegin += 1;
            width -= 4;
            height -= 2;
        }

        g.setColor(Skin.palette[selected ? 25 : 103]);
        g.drawRect(xBegin, yBegin, width, height);

        g.setColor(Skin.palette[19]);
        g.fillRect(xBegin+1, yBegin+1, width-1, height-1);

        if (!selected) {
            g.setColor(Skin.palette[24]);
            g.drawLine(xBegin+1, yBegin+1, xBegin+width-1, yBegin+1);
            g.setColor(Skin.palette[25]);
            g.drawLine(xBegin+1, yBegin+height-1, xBegin+width-1, yBegin+height-1);

            g.setColor(Skin.palette[103]);
            g.drawLine(x-6, y-2, x-6, y+3);
            g.drawLine(x-2, y-2, x-2, y+3);
            g.drawLine(x+2, y-2, x+2, y+3);
            g.drawLine(x+6, y-2, x+6, y+3);
        }
    }

    private void drawKnobAt(Graphics g, int x, int width, int y, int zoomLevel, boolean selected) {
        int pos = scaleToPosition(zoomLevel, x, x+width);
        drawKnob(g, pos, y, selected);
    }

    private void drawSlider(final Graphics graphics)
    {
        // The bordered box reaches 3 pixels beyond the slider area on every side.
        NavigationUtils.drawBorderedBox(graphics, originX-3, originY-3, this.width + 6 - 1, this.height + 6, 17, 2, 25);

        int y = originY+this.height-7;

        int x = originX+margin;
        int width = this.width-margin*2;

        graphics.setColor(Skin.palette[3]);
        // Short bars at both ends; the right one is crossed by a vertical bar.
        graphics.fillRect(originX, y, 8, 2);
        graphics.fillRect(originX+this.width-8, y, 8, 2);
        graphics.fillRect(originX+this.width-5, y-3, 2, 8);

        graphics.setColor(Skin.palette[25]);
        graphics.drawLine(originX+13, y, originX+this.width-13, y);
        graphics.setColor(Skin.palette[19]);
        graphics.drawLine(originX+13, y+1, originX+this.width-13, y+1);

        // The getZoom() knob is drawn first, as selected, and the previewed-scale knob is drawn
        // over it; when both are equal, the larger unselected knob covers it.
        drawKnobAt(graphics, x, width, y, controller.getZoom(), true);
        drawKnobAt(graphics, x, width, y, controller.scale, false);
    }
}
