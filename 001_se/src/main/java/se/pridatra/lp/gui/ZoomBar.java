/*
 * Transient zoom slider drawn over a map view that changes the map's zoomLevel in powers of two
 * and closes itself after a period without input. Zoom keys and forwarded map input cancel and
 * re-schedule controller command 21. When that command comes back to handleCommand while the bar
 * is still the current displayable, the bar closes and the pending zoom is applied. Keys arrive
 * through handleAction and touches through handlePointer; both keep zoomLevel between
 * MapFrame.defaultSpeed and the map's scale and set hasUpdate. Painting draws a track with a minus
 * end, a plus end and two markers: one at the map's speed and one at the pending zoomLevel.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.DrawUtil;

public class ZoomBar extends TitledPanel {

    /**
     * Set to 16 on the first call to getDefaultZoom; -1 marks it as unset.
     */
    private static int defaultZoom = -1;

    private MapFrame map = null;
    public boolean enabled = false;

    private boolean dragging2 = false;
    private Image icon = null;
    private int margin = 0;


    public static int getDefaultZoom() {
        if (defaultZoom == -1) {
            defaultZoom = 16;
        }
        return defaultZoom;
    }


    /**
     * Starts the 4-second auto-close timer at once; contentHeight is used as the bar's horizontal
     * length, 20 pixels short of the active screen's content end, and viewHeight as its 13-pixel
     * thickness.
     */
    public ZoomBar(MapFrame map, boolean enabled) {
        super(1,
              texts[32]);
        this.map = map;
        this.enabled = enabled;


        pendingScroll = 2;

        Lightpilot.controller.schedule(4000L, (short) 21, this);

        contentHeight = Lightpilot.activeScreen.getContentEnd() - 20;
        viewHeight = 13;

        originX = 10;


        // Places the bar 10 pixels above the active screen's bottom margin; paintContent
        // recomputes this on every paint.
        originY = Lightpilot.activeScreen.viewHeight - Lightpilot.activeScreen.bottomMargin - viewHeight - 10;


        // Inset in pixels from each end of the bar to the ends of the slider track.
        margin = 20;

        setMessage(texts[167], (short) 0, null, (short) -1);
    }

    public void handleCommand(short cmd, Object payload) {
        // Command 21 is the timeout or commit; it closes the bar and applies the pending zoom only
        // when the bar is still on top.
        if (cmd == 21) {
            if (Lightpilot.currentDisplayable == this) {
                Lightpilot.closeCurrentForm();

                map.applyZoom(map.zoomLevel);
            }
        } else if (cmd != 0 && cmd != 189) {


            // Any other non-cancel command closes the bar, stops the timer, drops the pending
            // update and passes the command on to the map.
            Lightpilot.closeCurrentForm();


            Lightpilot.controller.cancel(this, (short) 21);

            map.hasUpdate = false;
            map.handleCommand(cmd, null);

        } else {

            // Codes 0 and 189 cancel: the timer stops and hasUpdate is cleared without applying
            // the zoom.
            Lightpilot.controller.cancel(this, (short) 21);

            map.hasUpdate = false;
            Lightpilot.closeCurrentForm();
        }
    }

    /**
     * Idle delay in milliseconds used to re-arm the auto-close timer after each interaction.
     */
    private int repeatDelay = 1000;

    /**
     * Doubles zoomLevel unless that would exceed map.getScale(); with a scale of 8, a level of 4
     * becomes 8 but 8 stays 8. The return value says whether the level changed, which decides the
     * repaint.
     */
    public boolean zoomIn() {
        Lightpilot.controller.cancel(this, (short) 21);
        Lightpilot.controller.schedule(repeatDelay, (short) 21, this);

        if (map.zoomLevel * 2 <= map.getScale()) {
            map.zoomLevel *= 2;

            map.currentPosition = map.computeMapPosition(map.zoomLevel);
            map.hasUpdate = true;

            return true;
        }
        return false;
    }

    /**
     * Halves zoomLevel but never below MapFrame.defaultSpeed; when halving would go below it, the
     * level is unchanged and false is returned.
     */
    public boolean zoomOut() {
        Lightpilot.controller.cancel(this, (short) 21);
        Lightpilot.controller.schedule(repeatDelay, (short) 21, this);

        if (map.zoomLevel / 2 >= MapFrame.defaultSpeed) {
            map.zoomLevel /= 2;
            map.currentPosition = map.computeMapPosition(map.zoomLevel);

            map.hasUpdate = true;

            return true;
        }
        return false;
    }

    public boolean handleAction(int action, boolean hold) {

        // While the bar is not enabled, actions 1, 2, 5 and 6 go straight to the map and only
        // re-arm the timer.
        if (!enabled && (action == 1 || action == 6 || action == 2 || action == 5)) {
            Lightpilot.controller.cancel(this, (short) 21);
            Lightpilot.controller.schedule(repeatDelay, (short) 21, this);

            return map.handleAction(action, hold);
        }

        boolean replaint = false;

        int digit = DrawUtil.toT9Digit(action);

        // Runs on the value from toT9Digit: 1, 5 and 51 zoom in; 2, 6 and 49 zoom out; 8, 50 and
        // 268435203 commit through command 21; 268435204 and 268435205 cancel through command 0.
        switch (digit) {

        case 1:
        case 5:
        case 51:
            replaint = zoomIn();
            break;
        case 2:
        case 6:
        case 49:

            replaint = zoomOut();
            break;
        case 8:
        case 268435203:
            handleCommand((short) 21, null);
            return true;
        case 50:
            handleCommand((short) 21, null);
            return true;
        case 268435204:
        case 268435205:
            handleCommand((short) 0, null);
            return true;
        default:
            return false;
        }

        // Handled zoom actions return true even when the zoom is already at a limit; only the
        // repaint is skipped.
        if (replaint) {
            repaint2(false);
        }

        return true;
    }

    public void handlePointer(int x, int y, int action) {

        // Actions 0 and 3 may hit a zoom button; inside the bar, action 0 also starts a drag and
        // action 2 ends it.
        boolean canZoom = action == 3 || action == 0;

        // Touches outside the bar go to the map's zoom buttons, commit on action 3, or else pass
        // to the map with the timer re-armed. The casts require map to be a TiledMapFrame.
        if (!contains(x, y)) {

            if (canZoom) {


                if (((TiledMapFrame) map).zoomInButton.contains(x, y)) {
                    DrawUtil.directFeedback();

                    handleAction(51, false);
                    return;
                } else if (((TiledMapFrame) map).zoomOutButton.contains(x, y)) {
                    DrawUtil.directFeedback();

                    handleAction(49, false);
                    return;
                } else if (action == 3) {

                    handleAction(8, false);
                    return;
                }
            }

            ((TiledMapFrame) map).handlePointer(x, y, action);
            Lightpilot.controller.cancel(this, (short) 21);
            Lightpilot.controller.schedule(repeatDelay, (short) 21, this);

            return;
        }

        // Converts the touch to bar-local coordinates, so x is measured from the bar's left edge.
        x = x - originX;
        y = y - originY;

        // A press starts a drag and stops the timer, so the bar stays open until release.
        if (action == 0) {
            DrawUtil.directFeedback();
            dragging2 = true;
            Lightpilot.controller.cancel(this, (short) 21);
        }

        if (dragging2) {
            int i;

            // left counts the halvings down to defaultSpeed and right the doublings up to
            // defaultScale, both from the map's speed, so slot index left is the speed itself.
            float speed = map.getSpeed();

            int left = 0;
            for (float level = speed; level / 2 >= MapFrame.defaultSpeed; level /= 2) {
                left += 1;
            }

            int right = 0;
            for (float level = speed; level * 2 <= MapFrame.defaultScale; level *= 2) {
                right += 1;
            }

            int total = left + right + 1;
            int v = 2 * total;
            // Rounds total*(x - margin)/W to the nearest slot, where W = contentHeight - 2*margin
            // is the track length. Example: contentHeight 220, margin 20, left 2, right 2 give
            // total 5 and v 10; x 110 yields (900 + 180)/360 = 3, one doubling above the speed.
            int lvl = (v * x - margin * v + contentHeight - margin * 2) / (2 * contentHeight - margin * 4);


            if (lvl >= 0 && lvl <= total) {
                speed = map.getSpeed();
                if (lvl > left) {
                    for (i = 0; i < lvl - left; i++) {
                        speed = speed * 2;
                    }
                }

                if (lvl < left) {
                    for (i = 0; i < left - lvl; i++) {
                        speed = speed / 2;
                    }
                }

                // Only a changed level triggers an update, and the result is clamped to
                // map.getScale().
                if (map.zoomLevel != speed) {
                    map.hasUpdate = true;
                    map.zoomLevel = Math.min(speed, map.getScale());
                    map.currentPosition = map.computeMapPosition(map.zoomLevel);
                    repaint2(false);
                }
            }
        }

        // Release ends the drag and commits the zoom at once through command 21.
        if (action == 2 && dragging2) {
            dragging2 = false;
            handleCommand((short) 21, null);
        }
    }

    /**
     * Positions a zoom level along x1..x2 by the fraction left/(left+right), kept in thousandths
     * for integer math. Example: left 1, right 3, x1 40 and x2 220 give 250 thousandths, so the
     * result is 40 + 180*250/1000 = 85.
     */
    private int interpolate(float zoom, int x1, int x2) {
        float slice;


        int left = 0;
        for (slice = zoom ; slice / 2 >= MapFrame.defaultSpeed ; slice /= 2) {
            left += 1;
        }

        int right = 0;
        for (slice = zoom ; slice * 2 <= MapFrame.defaultScale ; slice *= 2) {
            right += 1;
        }
        return x1 + (x2 - x1) * (1000 * left / (left + right)) / 1000;
    }

    public void paintContent(Graphics g) {


        originY = Lightpilot.activeScreen.viewHeight - Lightpilot.activeScreen.bottomMargin - viewHeight - 10;
        paintContents(g);
    }

    /**
     * Draws a 19x11 knob centred near (x, y): a pressed knob is a smaller flat inset box, an
     * unpressed one is a two-tone box with four grip lines.
     */
    private void drawButton(Graphics g, int x, int y, boolean pressed) {
        int x1 = x - 9;
        int y1 = y - 5;
        int width = 19;
        int height = 11;

        if (pressed) {
            g.setColor(Colors.palette[212]);
            x1 += 2;
            y1 += 1;
            width -= 4;
            height -= 2;
            g.drawRect(x1, y1, width, height);

            g.setColor(Colors.palette[211]);
            g.fillRect(x1 + 1, y1 + 1, width - 1, height - 1);
            return;
        }

        g.setColor(Colors.palette[210]);
        g.drawRect(x1, y1, width, height);

        int yy = height / 2;

        g.setColor(Colors.palette[207]);
        g.fillRect(x1 + 1, y1 + 1, width - 1, yy);

        g.setColor(Colors.palette[208]);
        g.fillRect(x1 + 1, y1 + 1 + yy, width - 1, (height - 1) - yy);

        g.setColor(Colors.palette[209]);

        g.drawLine(x - 6, y - 2, x - 6, y + 3);
        g.drawLine(x - 2, y - 2, x - 2, y + 3);
        g.drawLine(x + 2, y - 2, x + 2, y + 3);
        g.drawLine(x + 6, y - 2, x + 6, y + 3);
    }


    private void drawSlider(Graphics g, int base, int width, int y, float level, boolean selected) {

        drawButton(g, interpolate(level, base, base + width), y, selected);
    }

    private void paintContents(Graphics g) {
        // Centres the bar horizontally on the active screen at each paint, overriding the
        // constructor's originX.
        originX = (Lightpilot.activeScreen.getContentEnd() - contentHeight) / 2;


        int scrollThickness = 5;

        DrawUtil.drawBorderedBox(g, originX - scrollThickness, originY - scrollThickness, contentHeight + scrollThickness * 2 - 1, viewHeight + scrollThickness * 2, 206, 205, -1);

        int y = originY + viewHeight - 7;
        // This local margin shadows the field and holds the absolute x where the track starts.
        int margin = originX + this.margin;
        int width = contentHeight - this.margin * 2;

        g.setColor(Colors.palette[215]);

        // A short dash at the left end forms a minus sign, and a dash crossed by a vertical bar at
        // the right end forms a plus sign.
        g.fillRect(originX, y, 8, 2);
        g.fillRect(originX + contentHeight - 8, y, 8, 2);
        g.fillRect(originX + contentHeight - 5, y - 3, 2, 8);


        g.setColor(Colors.palette[214]);
        g.drawLine(originX + 13, y, originX + contentHeight - 13, y);
        g.setColor(Colors.palette[213]);
        g.drawLine(originX + 13, y + 1, originX + contentHeight - 13, y + 1);

        // The pressed marker shows the map's speed and the plain marker the pending zoomLevel; the
        // plain one is drawn second so it sits on top.
        drawSlider(g, margin, width, y, map.getSpeed(), true);
        drawSlider(g, margin, width, y, map.zoomLevel, false);


    }

}
