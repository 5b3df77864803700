/*
 * Draws a map popup pinned to an anchor point, showing either a list of locations or one turn
 * instruction. draw picks the route or item path. Each path sizes its content, then calls
 * drawFrame, which places the box, stores it in bounds and draws a pointer toward the anchor. The
 * content is then painted inside bounds. bounds is only set by a draw, so before that hitTest
 * falls back to the anchor-distance check. A single-location callout may own a reverse lookup
 * request: dismiss hands it to the location's menu handling, and cancelPending cancels it.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.PointOfInterest;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.TextUtil;
import se.pridatra.lp.widget.Icon;

public class Callout {

    private int anchorX = 0;
    private int anchorY = 0;

    private Vector items = null;
    private TurnInstruction route = null;

    /* area covered by the drawn callout */
    private Rect bounds = null;

    private Request pendingRequest = null;

    private boolean withIcons = true;

    private long expiresAt = 0;

    public boolean enabled = true;

    /**
     * Only this constructor sets an expiry. The other constructors leave expiresAt at 0, so
     * isExpired stays false for them.
     */
    public Callout (final int x, final int y) {
        anchorX = x;
        anchorY = y;

        // 5000 ms from creation; isExpired compares against the clock on each call.
        expiresAt = System.currentTimeMillis () + 5000L;
    }

    public Callout (final Vector items, final int x, final int y) {
        this.items = items;
        anchorX = x;
        anchorY = y;

        if (items.size () == 1) {
            Object o = items.elementAt(0);
            if (o instanceof PointOfInterest) {
                PointOfInterest poi = (PointOfInterest)o;

                // A lone location whose title equals Strings.text[33] is drawn without icons and
                // starts a reverse lookup at its position; the request is kept until dismiss or
                // cancelPending.
                if (Strings.text[33].equals(poi.getTitle())) {
                    withIcons = false;
                    pendingRequest = Request.reverseLookup (poi.position, poi);
                }
            }
        }
    }

    public Callout (final TurnInstruction route, final int x, final int y) {
        this.route = route;
        anchorX = x;
        anchorY = y;
    }

    /**
     * @return 1 for a single location callout, else 2
     */
    public int draw (final Graphics g, final int ox, final int dw, final int dh) {
        // A route takes precedence over items whenever both could apply.
        if (route != null) {
            return drawRoute (g, route, anchorX, anchorY, ox, dw, dh);
        } else {
            return drawItems (g, items, anchorX, anchorY, ox, dw, dh);
        }
    }

    /**
     * @return 1 for a single location callout, else 2
     */
    private int drawItems (final Graphics g, final Vector items,
                           final int x, final int y,
                           final int ox, final int dw, final int dh)
    {

        // With no items, a fresh default location is shown each time, while the items field itself
        // stays null.
        Vector displayItems = items;

        if (displayItems == null) {
            displayItems = new Vector ();
            displayItems.addElement (PointOfInterest.createDefault ());
        }

        final int margin = 4;
        // Each text line is clipped to three quarters of the view width, e.g. 180 px when dw is
        // 240.
        final int textMaxWidth = 3 * dw / 4;

        Vector text = new Vector ();

        int maxWidth = 0;

        int numItems = displayItems.size ();

        int ty = 0;
        // Small-font rows always come last in text, so the count identifies them by position when
        // drawing.
        int lines = 0; // keep track of number of extra (small text) lines

        // determine single location handling
        int retval = numItems == 1 && (displayItems.elementAt(0) instanceof PointOfInterest)
            ? 1 : 2;

        Font f = Theme.font;
        // At least 24 px per row so the 22 px icons fit.
        int lineHeight = Math.max (f.height, 24);

        for (int i = 0; i < numItems; ++i) {
            // With more than four items, only three are listed, followed by "..." as a small row.
            // For example, 6 items give 3 item rows, "...", and the warning: 5 rows, 2 of them
            // small.
            if (i == 3 && numItems > 4) {
                text.addElement ("...");
                ++lines;

                break;
            } else {
                Object item = displayItems.elementAt(i);
                String s = item.toString ();

                // handle pending reverse lookups
                if (i == 0 && numItems == 1
                       && pendingRequest != null
                       && !pendingRequest.isDone()
                       && item instanceof PointOfInterest
                       && ((PointOfInterest)item).address == null)
                {
                    // While the lookup is still running and the location has no address yet, a
                    // placeholder replaces its usual text.
                    s = Strings.text[262] + "...";
                }

                // Clipping happens before measuring, so maxWidth never exceeds textMaxWidth.
                s = f.clip (s, textMaxWidth);

                int w1 = f.stringWidth (s);
                maxWidth = Math.max (maxWidth, w1);

                text.addElement (s);
            }
        }

        // The warning line is added to every item callout, in the small font.
        String warning = Theme.smallFont.clip (Strings.text[571], textMaxWidth);
        maxWidth = Math.max (maxWidth, Theme.smallFont.stringWidth (warning));
        text.addElement (warning);
        ++lines;

        // calculate the popup width
        int w1 = maxWidth + margin * 2;

        // The icon column adds 22 px plus a margin. For example, maxWidth 100 gives 108, or 134
        // with icons.
        if (withIcons) {
            w1 += margin + 22;
        }

        // Full rows use lineHeight and small rows use the small font's height. For example, 2
        // items give 2*24 + small height + 4.
        int h1 = (text.size () - lines) * lineHeight + lines * Theme.smallFont.height + margin;

        // drawFrame must run first because it sets bounds, which the following lines read.
        drawFrame (g, h1, w1, ox, dw, dh);

        int x1 = bounds.x;
        // bounds is stored without the view offset, so the offset is added back for drawing.
        int y1 = bounds.y + ox;

        int tx = x1 + margin + (withIcons ? (22 + margin) : 0);

        g.setColor (Colors.palette[198]);

        ty = y1 + margin;

        for (int i = 0; i < text.size (); ++i) {

            boolean small = i > text.size () - 1 - lines;

            // The !small test keeps an icon off the "..." row even though its index is still below
            // the item count.
            if (withIcons && i < displayItems.size () && !small) {
                // draw icon
                Icon icon = (Icon)displayItems.elementAt(i);
                icon.draw (g, x1 + margin, ty + lineHeight / 2 - 2, Graphics.LEFT | Graphics.VCENTER);
            }

            if (small) {
                Theme.smallFont.drawString (g, (String)text.elementAt(i), tx, ty);
                ty += Theme.smallFont.height;
            } else {
                // Centres the big-font text vertically within the taller row.
                f.drawString (g, (String)text.elementAt(i), tx, ty + (lineHeight - f.height) / 2);
                ty += lineHeight;
            }
        }

        return retval;
    }

    /**
     * @return always 2
     */
    private int drawRoute (final Graphics g, final TurnInstruction route,
            final int x, final int y,
            final int ox, final int dw, final int dh)
    {

        Route r = Lightpilot.navigation.currentRoute ();

        final int margin = 4;
        final int border = 1;

        String text = route.getFullText ();
        String distance = route.getDistanceText (r);

        // icon positioning
        int w = 40 + (margin + 2) * 2;
        // The icon box is 40 px plus margin+2 of padding on each side, i.e. 52 by 52.
        int h = 40 + (margin + 2) * 2;

        // Narrow views under 240 px use almost the full width, otherwise four fifths. For example,
        // dw 320 gives 256, leaving 256-52-12 = 192 px for wrapped text.
        int tw = dw < 240 ? dw - margin * 2 : dw * 4 / 5;
        TextBlock tb = new TextBlock (Theme.font, tw - w - margin * 3);

        tb.append (text);

        if (distance != null) {
            tb.addSpace (margin);
            tb.append (distance);
        }

        int w1 = w + margin + (margin + 2) * 2 + tb.getWidth ();
        // Height follows whichever is taller, the wrapped text or the icon box, plus a margin.
        int h1 = Math.max (tb.getHeight () + border * 2, h + margin) + margin;

        drawFrame (g, h1, w1, ox, dw, dh);

        int x1 = bounds.x;
        int y1 = bounds.y + ox;

        // draw icon background
        TextUtil.drawBox (g, x1 + margin, y1 + margin, w, h,
                1, 128, 127,
                "/smallPictogramCorner.png");

        // draw turn icon
        route.drawIcon (g, x1 + margin + (margin + 2),
                        y1 + margin + h / 2, true,
                        Colors.palette[127]);

        // draw text
        g.setColor (Colors.palette[198]);
        // The text starts to the right of the icon box, one margin past it.
        tb.paint (g, x1 + margin * 2 + w, y1 + border + margin);

        return 2;
    }

    /**
     * Draw the frame around multi loc and turn callouts
     * @param h1 height of the callout
     * @param w1 width of the callout
     * @param ox current view offset of the map view
     * @param dw current width of the map view
     * @param dh current height of the map view
     */
    private void drawFrame (final Graphics g, final int h1, final int w1,
                            final int ox, final int dw, final int dh)
    {

        // All placement is done relative to (0, 0); ox is only added at the end.
        final int margin = 4;

        final int markerHeight = 22;

        // The box is centred on the anchor, then clamped to keep a margin from both edges. The
        // right limit wins if the box is too wide. For example, dw 240, w1 100 and anchorX 20 give
        // x1 = 4.
        int x1 = Math.min (Math.max (margin, anchorX - w1 / 2), dw - w1 - margin);
        // By default the box sits above the anchor, leaving markerHeight for the pointer.
        int y1 = anchorY - h1 - markerHeight;

        boolean flipped = false;

        /* flip callout if not enough room on top */
        if (y1 < 1) {

            // If the box does not fit above, an anchor in the upper half flips it below, clamped
            // to the view bottom. Otherwise the box is pinned to the top row and may cover the
            // anchor.
            if (anchorY < dh / 2) {
                // below anchor point
                flipped = true;
                y1 = Math.min (anchorY + markerHeight, dh - h1 - 1);
            } else {
                // at the top of the view
                y1 = 1;
            }
        }

        // add view offset after all calculations (that are relative to (0, 0))
        y1 += ox;

        // The pointer attaches to the top edge when flipped, and to the bottom edge otherwise.
        final int by1 = flipped ? y1 : (y1 + h1 - 1);
        // The pointer base sits near anchorX-10 but stays at least 11 px inside the box sides.
        final int dx = Math.min (x1 + w1 - 11,
                                 Math.max (x1 + 11, anchorX - 10));

        final int dy = 6; // half width of the arrow base

        final int ay = anchorY + ox;

        TextUtil.drawBox (g, x1, y1, w1, h1, 1,
                        199, 197,
                        "/mapCorner.png");

        // Kept without ox so hitTest works in the same coordinates as the anchor.
        bounds = new Rect (x1, y1 - ox, w1, h1);

        // draw arrow if out of view
        if (ay < y1 || ay > y1 + h1) {
            // The pointer is only drawn when the anchor lies vertically outside the box: a filled
            // triangle, then its two outer sides in the frame colour.
            g.setColor (Colors.palette[197]);

            if (flipped) {
                g.fillTriangle (anchorX, ay,
                                dx - dy, by1 + 1,
                                dx + dy, by1 + 1);
            } else {
                g.fillTriangle (anchorX, ay,
                                dx - dy, by1,
                                dx + dy, by1);
            }

            g.setColor (Colors.palette[199]);

            g.drawLine (anchorX, ay, dx - dy, by1);
            g.drawLine (anchorX, ay, dx + dy, by1);
        }
    }

    /**
     * fw is compared with the squared distance, so it acts as a squared radius; fw 400 accepts
     * taps within 20 px of the anchor.
     */
    public boolean hitTest (final int x, final int y, final int fw) {
        if (bounds != null && bounds.contains (x, y)) {
            return true;
        } else {
            // check delta vs. anchor point
            int dx = anchorX - x;
            int dy = anchorY - y;
            if (dx * dx + dy * dy < fw) {
                return true;

            }
        }

        return false;
    }

    /*
     * Handles the given event for the callout's location(s); route callouts are ignored.
     */
    public void dismiss (final int event) {

        // Route callouts ignore dismissal.
        if (route == null) {

            // Event 3 becomes menu event 4; any other event becomes 0.
            int menuEvent = event == 3 ? 4 : 0;

            if (items != null) {

                if (items.size () == 1 && items.elementAt(0) instanceof PointOfInterest) {
                    // handle single location with possible pending request

                    ((PointOfInterest)items.elementAt(0)).onMenuClick (
                        3, menuEvent, false, pendingRequest);

                    // The request now belongs to the location, so it is cleared here and a later
                    // cancelPending leaves it running.
                    pendingRequest = null;

                } else {
                    PlaceDetailScreen.showItemsFrom (items, false, 0, menuEvent);
                }

            } else {
                // no items, use the default location
                PointOfInterest.createDefault ().onMenuClick (
                    3, menuEvent,
                    false, pendingRequest);
            }
        }
    }

    public void cancelPending () {
        if (pendingRequest != null) {
            pendingRequest.cancel ();
        }

    }

    /**
     * @return true if the callout has neither items nor a route.
     */
    public boolean isStandalone () {
        return items == null && route == null;
    }

    /**
     * @return true if an expiry time is set and has passed.
     */
    public boolean isExpired () {
        return expiresAt != 0 && expiresAt < System.currentTimeMillis ();
    }

}
