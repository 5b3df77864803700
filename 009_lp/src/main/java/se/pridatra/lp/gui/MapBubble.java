/*
 * Draws a speech-bubble popup on the map that points at an anchor pixel. It shows either a short
 * list of items, a single turn instruction, or the current location when no items are given. draw
 * chooses the turn or list layout; each measures its content and then calls drawFrame, which
 * places the frame above or below the anchor, draws the pointer and records the frame in bounds.
 * hitTest reads those bounds, so the frame can only be hit after a draw. A lone place item may
 * start a position request at construction; dismiss passes that request on with the item's action,
 * and cancel stops it.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.widget.Item;

/*
  .------------.
 /   item 1     \
|   item 2      |
|   ...         |
|        mid... |
'----v  --------'
 */
public class MapBubble {


    /**
     * Padding in pixels, used between the frame edge and the content and between the icon column
     * and the text.
     */
    private static final int inset = 4;

    /**
     * Map pixel the pointer aims at, in view coordinates before the scroll offset is added.
     */
    private int anchorX = 0;
    private int anchorY = 0;

    private Vector items = null;
    private TurnInstruction route = null;

    /**
     * Frame rectangle from the last drawFrame call, stored without the offset; it stays null until
     * the first draw.
     */
    private Rect bounds = null;

    private ServerRequest request = null;
    /**
     * When false, drawList leaves out the icon column and its 22 + inset pixels of width.
     */
    private boolean hasHeader = true;

    /**
     * Zero means the bubble never expires; only the empty-bubble constructor sets a time.
     */
    private long expireTime = 0;
    public boolean active = true;

    public MapBubble( int ax, int ay ) {
        // Empty bubble: shows the current location
        this.anchorX = ax;
        this.anchorY = ay;
        // An empty bubble expires 5000 ms after it is built; bubbles with items or a route keep
        // expireTime 0.
        this.expireTime = System.currentTimeMillis() + 5000;
    }

    public MapBubble( Vector items, int ax, int ay ) {

        this.items = items;
        this.anchorX = ax;
        this.anchorY = ay;

        if ( items.size() == 1 ) {
            Object o = items.elementAt( 0 );
            if ( o instanceof PlaceItem ) {
                PlaceItem p = (PlaceItem) o;
                // A single place whose name matches this table entry gets no icon column, and a
                // position request is started at once so the text can be filled in while the
                // bubble is open.
                if ( StringTable.strings[31].equals( p.getName() ) ) {
                    // Fetch the address for this position now.
                    this.hasHeader = false;
                    this.request =
                        ServerRequest.createPositionRequest( p.coordinate, p );
                }
            }
        }
    }

    public MapBubble( TurnInstruction route, int ax, int ay ) {
        this.route = route;
        this.anchorX = ax;
        this.anchorY = ay;
    }

    /**
     * Returns 1 when a list bubble shows exactly one place item and 2 for every other case,
     * including route bubbles.
     */
    public int draw( Graphics g, int offset, int vw, int vh ) {
        if ( route != null ) {
            return drawRoute( g, route, this.anchorX, this.anchorY, offset, vw, vh );
        } else {
            return drawList( g, this.items, this.anchorX, this.anchorY, offset, vw, vh );
        }
    }

    private int drawList( Graphics g, Vector items,
        int ax, int ay, int offset, int vw, int vh ) {

        // The current-location item is built only for this draw and is not stored, so isEmpty
        // still reports true.
        if ( items == null ) {
            items = new Vector();
            items.addElement( PlaceItem.createFromCurrent() );
        }

        int inset = MapBubble.inset;
        // Text lines are cut to three quarters of the view width; on a 240 px view that is 180 px.
        int mw = 3 * vw / 4;
        Vector list = new Vector();
        int c = items.size();
        int isPlace = ( c == 1 && items.elementAt( 0 ) instanceof PlaceItem ? 1 : 2 );
        TextRenderer tf = WidgetScreen.mainFont;
        int mh = 0;
        // Item rows are at least 24 px tall so the icons fit, even when the font line is shorter.
        int lh = Math.max( tf.lineHeight, 24 );
        // Counts the lines drawn in the small font: the closing line and, if present, the "..."
        // line.
        int lc = 0;
        int i;

        for ( i = 0; i < c; i++ ) {
            // With more than four items, three are listed and "..." replaces the rest. Exactly
            // four items are all listed, because the ellipsis costs a line anyway.
            if ( i == 3 && c > 4 ) {
                list.addElement( "..." );
                lc++;
                break;
            }
            Object o = items.elementAt( i );
            String line = o.toString();
            // While the position request is still running and no address has arrived, the place
            // line shows a loading text instead of the item's own text.
            if ( i == 0 && c == 1 &&
                this.request != null && !this.request.isCancelled() ) {
                if ( o instanceof PlaceItem && ( (PlaceItem) o ).address == null ) {
                    line = StringTable.strings[252] + "...";
                }
            }
            line = tf.truncateText( line, mw );
            // Despite its name, mh collects the widest line here, and it is passed to drawFrame as
            // the frame width.
            mh = Math.max( mh, tf.measureWidth( line ) );
            list.addElement( line );
        }
        String end = WidgetScreen.smallFont.truncateText( StringTable.strings[541], mw );
        mh = Math.max( mh, WidgetScreen.smallFont.measureWidth( end ) );
        list.addElement( end );
        lc++;
        mh += 2 * inset;
        if ( this.hasHeader ) {
            mh += inset + 22;
        }
        // Frame height is the item rows, plus the small-font lines, plus one inset. For example,
        // with two items, lh 24 and a 16 px small line: 24*2 + 16*1 + 4 = 68.
        int bh = lh * ( list.size() - lc ) + lc * WidgetScreen.smallFont.lineHeight + inset;
        this.drawFrame( g, bh, mh, offset, vw, vh );
        int mx = this.bounds.x;
        int my = this.bounds.y + offset;
        int tx = mx + inset + ( this.hasHeader ? 22 + inset : 0 );
        int y = my + inset;
        g.setColor( Colors.palette[188] );
        for ( i = 0; i < list.size(); i++ ) {
            // The last lc entries of the list are the small-font lines, so they get no icon and
            // are drawn in the smaller line pitch.
            boolean isVerb = ( i > list.size() - 1 - lc );
            if ( this.hasHeader && i < items.size() && !isVerb ) {
                Item item = (Item) items.elementAt( i );
                // Icons are drawn only for real item rows; the row index also indexes items
                // because the "..." line comes after them.
                item.drawIcon( g, mx + inset, y + lh / 2 - 2, 6 );
            }
            if ( isVerb ) {
                WidgetScreen.smallFont.drawText( g, (String) list.elementAt( i ), tx, y );
                y += WidgetScreen.smallFont.lineHeight;
            } else {
                tf.drawText(
                    g, (String) list.elementAt( i ), tx, y + ( lh - tf.lineHeight ) / 2 );
                y += lh;
            }
        }
        return isPlace;
    }

    private int drawRoute( Graphics g, TurnInstruction ti,
        int ax, int ay, int offset, int vw, int vh ) {

        Route route = Lightpilot.navigation.getCurrentRoute();
        int inset = MapBubble.inset;
        int isPlace = 1;
        String s1 = ti.getDescription();
        String s2 = ti.getDetailText( route );
        // Icon box sizes come from a 40 px pictogram plus padding: ch = 6, so the box is 52 by 52.
        int ch = inset + 2;
        int cw = 40 + 2 * ch;
        int ih = 40 + 2 * ch;
        // Narrow views under 240 px use almost the full width; wider views use four fifths, e.g.
        // 256 px on a 320 px view.
        int mw = ( vw < 240 ? vw - 2 * inset : 4 * vw / 5 );
        ItemList il = new ItemList( WidgetScreen.mainFont, mw - cw - 3 * inset );
        il.addWrappedText( s1 );
        if ( s2 != null ) {
            il.addSpacing( inset );
            il.addWrappedText( s2 );
        }
        // Frame width is the icon box plus its gaps plus the widest wrapped line, i.e. 68 + text
        // width with the default inset.
        int mw2 = cw + inset + ch * 2 + il.maxTextWidth();
        // The frame is at least tall enough for the icon box and one inset (56 px). isPlace here
        // only adds a 1 px top margin to the text.
        int mh = Math.max( il.contentHeight() + 2 * isPlace, ih + inset );
        drawFrame( g, mh + inset, mw2, offset, vw, vh );
        int x = this.bounds.x;
        int y = this.bounds.y + offset;
        MapUtil.drawLabelFrame( g, x + inset, y + inset, cw, ih, 1,
            125, 124, "/smallPictogramCorner.png" );
        ti.drawIcon( g, x + inset + ch, y + inset + ih / 2, true, Colors.palette[124] );
        g.setColor( Colors.palette[188] );
        il.drawItems( g, x + 2 * inset + cw, y + isPlace + inset );
        return 2;
    }

    private void drawFrame( Graphics g, int mh, int mw, int offset, int vw, int vh ) {

        int inset = MapBubble.inset;
        // First tries to place the frame above the anchor, leaving 22 px for the pointer.
        int ly = this.anchorY - mh - 22;
        // Centres the frame on the anchor but clamps it inside the view. For example, with vw 240,
        // mw 100 and anchorX 20, sx becomes 4 instead of -30.
        int sx = Math.min( Math.max( inset, this.anchorX - mw / 2 ), vw - mw - inset );
        boolean isBelow = false;

        // If the frame would go past the top, it moves below the anchor, clamped so it still ends
        // 1 px above the bottom edge. Otherwise it is pinned to y = 1.
        if ( ly < 1 ) { // Place below the target
            if ( ly < vh / 2 ) {
                ly = Math.min( this.anchorY + 22, vh - mh - 1 );
                isBelow = true;
            } else {
                ly = 1;
            }
        }

        // bounds keeps the position without the offset, while drawing uses the offset position.
        int frameY = ly;
        ly += offset;
        int y = ly;
        // y is the frame edge the pointer joins: the bottom edge when the frame is above, the top
        // edge when below.
        if ( !isBelow ) {
            y += mh - 1;
        }

        int e = 6;
        // The pointer base stays at least 11 px from either side of the frame so it does not cross
        // the rounded corners.
        int tx = Math.min( sx + mw - 11, Math.max( sx + 11, this.anchorX - 10 ) );
        final int ty = this.anchorY + offset;
        MapUtil.drawLabelFrame( g, sx, ly, mw, mh, 1, 189, 187, "/mapCorner.png" );
        this.bounds = new Rect( sx, frameY, mw, mh );

        // The pointer is drawn only when the anchor lies outside the frame's vertical span; if the
        // frame was clamped over the anchor, no pointer is shown.
        if ( ty < ly || ty > ly + mh ) { // Arrow is visible
            g.setColor( Colors.palette[187] );
            if ( isBelow ) {
                // The filled triangle is shifted 1 px into the frame when below, so it covers the
                // frame border where they meet.
                g.fillTriangle( this.anchorX, ty, tx - e, y + 1, tx + e, y + 1 );
            } else {
                g.fillTriangle( this.anchorX, ty, tx - e, y, tx + e, y );
            }
            g.setColor( Colors.palette[189] );
            // The two sides are outlined in the border colour after the fill; the base is left
            // open so it merges with the frame.
            g.drawLine( this.anchorX, ty, tx - e, y );
            g.drawLine( this.anchorX, ty, tx + e, y );
        }
    }

    public boolean hitTest( int x, int y, int fudge ) {
        if ( this.bounds != null && this.bounds.contains( x, y ) ) {
            return true;
        } else {
            int dx = this.anchorX - x, dy = this.anchorY - y;
            // fudge is compared against the squared distance, so it is a squared radius: 400
            // accepts taps within 20 px of the anchor.
            if ( dx * dx + dy * dy < fudge ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Route bubbles do nothing here. Source 3 asks the chosen action to zoom in with level 4; any
     * other source passes 0.
     */
    public void dismiss( int source ) {
        if ( this.route == null ) {
            int zoom;
            if ( source == 3 ) {
                zoom = 4;
            } else {
                zoom = 0;
            }
            if ( this.items != null ) {
                if ( this.items.size() == 1 &&
                    this.items.elementAt( 0 ) instanceof PlaceItem ) {
                    ( (PlaceItem) this.items.elementAt( 0 ) )
                        .performAction( 3,
                            zoom, false, this.request );
                    // The request now belongs to the item's action, so the reference is dropped
                    // and a later cancel cannot stop it.
                    this.request = null;
                } else {
                    // Several items open in the pager instead of acting on one.
                    ItemPagerScreen.showItems( this.items, false, 0, zoom );
                }
            } else { // Empty, perform action for current location -> zoom
                PlaceItem.createFromCurrent()
                    .performAction( 3, zoom, false, this.request );
            }
        }
    }

    /**
     * Stops the pending position request if one is still held; after dismiss has passed it on,
     * this does nothing.
     */
    public void cancel() {
        if ( this.request != null ) {
            this.request.cancel();
        }
    }

    public boolean isEmpty() {
        // True only for the bubble built by the anchor-only constructor.
        return this.items == null && this.route == null;
    }

    public boolean isExpired() {
        // Only bubbles with a set expireTime can expire, i.e. only empty ones.
        return this.expireTime != 0 && this.expireTime < System.currentTimeMillis();
    }

}
