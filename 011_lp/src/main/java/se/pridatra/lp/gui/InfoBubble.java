/*
 * Shows a speech-bubble popup pointing at an anchor point on the map, with one of two layouts. The
 * list layout shows a list of items, or the current position when no list is given, followed by an
 * action line. The route layout shows one turn instruction with its pictogram and distance text.
 * draw picks the layout, which measures its text and then calls drawFrame to place and paint the
 * box and pointer. drawFrame stores the box in bounds, which contains later uses for hit testing,
 * so only the anchor circle counts until the bubble has been drawn once. For a lone Place with one
 * particular name, the constructor starts a server lookup; the bubble shows progress text while it
 * runs and hands it to performAction or cancelRequest.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.ListItem;

public class InfoBubble
{
	private int anchorX = 0;
	private int anchorY = 0;
	private Vector items = null; // Null means the current position.
	private TurnInstruction route = null;
	private Rect bounds = null;
	/**
	 * Lookup started by the list constructor; it is handed to Place.perform on the action and then
	 * dropped.
	 */
	private Connection pendingRequest = null;
	/**
	 * When false, the icon column is left out of both the box width and the drawing.
	 */
	private boolean showAction = true;
	/**
	 * Zero means the bubble never expires; only the anchor-only constructor sets a time.
	 */
	private long expiresAt = 0;

	public boolean visible = true;

	public InfoBubble(final int anchorX, final int anchorY)
	{
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.expiresAt = System.currentTimeMillis() + 5000L;
	}

	public InfoBubble(final Vector items, final int anchorX, final int anchorY)
	{
		this.items = items;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		// A single Place with this name is looked up at the server.
		if (items.size() == 1)
		{
			Object o = items.elementAt(0);
			if (o instanceof Place)
			{
				Place po = (Place)o;
				if (Strings.texts[31].equals(po.getName()))
				{
					// Don't draw item icons.
					showAction = false;
					pendingRequest = Connection.resolvePlace(po.coords, po);
				}
			}
		}
	}

	public InfoBubble(final TurnInstruction route, final int anchorX, final int anchorY)
	{
		this.route = route;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	/* Returns 1 for a single place, otherwise 2.
	 */
	public int draw(final Graphics g, final int sy, final int w, final int h)
	{
		if (route != null)
			return drawRoute(g, route, anchorX, anchorY, sy, w, h);
		else
			return drawItems(g, items, anchorX, anchorY, sy, w, h);
	}

	/* Returns 1 for a single place, otherwise 2.
	 */
	private int drawItems(final Graphics g, final Vector _items, final int x, final int y, final int sy, final int w, final int h)
	{
		// A null list is replaced by a one-element list holding the current position, so drawItems
		// returns 1 in that case.
		Vector items = _items;
		if (items == null)
		{
			items = new Vector();
			items.addElement(Place.fromCurrentPosition());
		}

		final int xMargin = 4;
		final int yMargin = 4;
		// Width of box.
		int ww = 3 * w / 4;

		// Lines of text to draw.
		Vector txtsv = new Vector();

		final int n = items.size();
		final int ret = (n == 1) && (items.elementAt(0) instanceof Place) ? 1 : 2;

		final TextRenderer tf = ListScreen.styleMetrics;

		int maxw = 0;
		// Item rows are at least 24 pixels tall so the icons fit even with a small font.
		int ih = Math.max(tf.lineHeight, 24);
		// Counts the lines drawn in body style instead of as item rows: the "..." line, if any,
		// and the action line.
		int h2 = 0;
		for (int i=0; i < n; ++i)
		{
			// With five or more items, only items 0 to 2 are shown and "..." follows; with exactly
			// four, all four fit.
			if (i == 3 && n > 4)
			{
				// Too many items to display.
				txtsv.addElement("...");
				++h2;
				break;
			}
			Object o = items.elementAt(i);
			String s = o.toString();
			// While the lookup for a lone Place without a location is still running, progress text
			// replaces its name.
			if (i == 0 && n == 1 && pendingRequest != null && !pendingRequest.isDone() &&
					o instanceof Place && ((Place)o).location == null)
				s = Strings.texts[246] + "...";
			s = tf.truncate(s, ww);
			final int sw = tf.getTextWidth(s);
			maxw = Math.max(maxw, sw);
			txtsv.addElement(s);
		}

		// Add space for action.
		String s = Strings.texts[534];
		s = ListScreen.bodyStyle.truncate(s, ww);
		maxw = Math.max(maxw, ListScreen.bodyStyle.getTextWidth(s));
		txtsv.addElement(s);
		++h2;

		// Add width for the icons.
		int w2 = maxw + 2*xMargin;
		// For example, maxw=100 gives 108 with the margins, and 134 with the 22-pixel icon column
		// and its gap.
		if (showAction)
			w2 += xMargin + 22;
		// Height of all lines.
		int h3 = ih * (txtsv.size() - h2) + h2 * ListScreen.bodyStyle.lineHeight + yMargin;
		// drawFrame sets bounds, so it must run before bounds is read below.
		drawFrame(g, h3, w2, sy, w, h);

		int x2 = bounds.x;
		// bounds is kept without the scroll offset, so sy is added back for painting.
		int y2 = bounds.y + sy;

		int xIcon = x2 + xMargin;
		int x3 = x2 + xMargin + (showAction ? 22 + xMargin : 0);
		int y3 = y2 + yMargin;

		g.setColor(Colors.palette[185]);
		for (int i=0; i < txtsv.size(); ++i)
		{
			// The last h2 lines are body lines; with five lines and h2=2, that is i=3 and i=4 (i >
			// 2).
			final boolean isAct = (i > txtsv.size() - 1 - h2);
			if (showAction && i < items.size() && !isAct)
			{
				// When showAction is true, every item must be a ListItem for this cast to succeed.
				final ListItem li = (ListItem)items.elementAt(i);
				// Anchor 6 is Graphics.LEFT|VCENTER, so the icon is centred on the row.
				li.paintIcon(g, xIcon, y3 + ih/2 - 2, 6);
			}
			if (isAct)
			{
				ListScreen.bodyStyle.drawText(g, (String)txtsv.elementAt(i), x3, y3);
				y3 += ListScreen.bodyStyle.lineHeight;
			}
			else
			{
				tf.drawText(g, (String)txtsv.elementAt(i), x3, y3 + (ih - tf.lineHeight)/2);
				y3 += ih;
			}
		}

		return ret;
	}

	/* Always returns 2.
	 */
	private int drawRoute(final Graphics g, final TurnInstruction ti, final int x, final int y, final int sy, final int w, final int h)
	{
		Route r = Lightpilot.routeManager.getRoute();

		int yMargin = 4;
		int ppm = 1;

		String s = ti.getText();
		String dis = ti.getDistanceText(r);

		// The pictogram area is 40x40 with 6 pixels of padding on each side, so the corner is
		// 52x52.
		int iw = 40;
		int ih = 40;
		int pad = yMargin + 2;

		int cornerW = iw + pad * 2;
		int cornerH = ih + pad * 2;

		// Width of box.
		int ww = w < 240 ? w - 2*yMargin : 4 * w / 5;

		TextBlock descB = new TextBlock(ListScreen.styleMetrics,
				ww - cornerW - 3*yMargin);

		descB.addText(s);
		if (dis != null)
		{
			descB.addSpace(yMargin);
			descB.addText(dis);
		}
		int w2 = cornerW + yMargin + pad * 2 + descB.getWidth();
		// The box is as tall as the taller of the text (plus 2) and the corner (plus margin), plus
		// a margin; a 30-pixel text gives max(32,56)+4=60.
		int h2 = Math.max(descB.getHeight() + ppm * 2, cornerH + yMargin) + yMargin;

		drawFrame(g, h2, w2, sy, w, h);

		int x2 = bounds.x;
		int y2 = bounds.y + sy;

		UiUtil.drawCorner(g, x2 + yMargin, y2 + yMargin, cornerW, cornerH,
						  1, 122, 121,
						  "/smallPictogramCorner.png");
		// The instruction is painted at the vertical middle of the corner.
		ti.paint(g, x2 + yMargin + pad, y2 + yMargin + cornerH / 2, true, Colors.palette[121]);

		g.setColor(Colors.palette[185]);
		descB.paint(g, x2 + yMargin * 2 + cornerW, y2 + ppm + yMargin);

		return 2;
	}

	private void drawFrame(final Graphics g, int h2, int w2, final int sy, final int w, final int h)
	{
		final int yMargin = 4;
		final int tipHeight = 22;

		// x centres the box on the anchor, then clamps it to a 4-pixel margin; the right clamp
		// comes last and wins when the box is wider than w-8. For example, w=240, w2=100,
		// anchorX=20 gives 4.
		int x2 = Math.min(Math.max(yMargin, anchorX - w2 / 2), w - w2 - yMargin);
		// The box sits above the anchor, leaving 22 pixels for the pointer.
		int y2 = anchorY - h2 - tipHeight;
		boolean upTip = false;
		if (y2 < 1)
		{
			// Bubble doesn't fit above the coordinate; draw it below instead.
			if (y2 < h/2)
			{
				// The box moves below the anchor, clamped to stay on screen, and the pointer then
				// comes from its top edge.
				y2 = Math.min(anchorY + tipHeight, h - h2 - 1);
				upTip = true;
			}
			else
				y2 = 1;
		}

		final int _y2 = y2 + sy;
		final int tipY = upTip ? _y2 : _y2 + h2 - 1;
		// The pointer base follows the anchor but stays 11 pixels inside either side, so its
		// 12-pixel base always rests on the box.
		int tipX = Math.min(x2 + w2 - 11, Math.max(x2 + 11, anchorX - 10));
		final int hw = 6;

		final int _anchorY = anchorY + sy;

		// Paint the box and its frame.
		UiUtil.drawCorner(g, x2, _y2, w2, h2, 1,
						  186, 184, "/mapCorner.png");

		// Stored in unscrolled coordinates, matching the anchor and the points given to contains.
		bounds = new Rect(x2, _y2 - sy, w2, h2);

		// If the anchor lies within the box's vertical span, no pointer is drawn.
		if (_anchorY < _y2 || _anchorY > _y2 + h2)
		{
			// Don't draw the balloon pointer if it ends up inside the bubble.
			g.setColor(Colors.palette[184]);
			if (upTip)
				g.fillTriangle(anchorX, _anchorY, tipX - hw, tipY+1, tipX + hw, tipY+1);
			else
				g.fillTriangle(anchorX, _anchorY, tipX - hw, tipY, tipX + hw, tipY);
			g.setColor(Colors.palette[186]);
			// Only the two slanted sides get the frame colour, leaving the base open into the box.
			g.drawLine(anchorX, _anchorY, tipX - hw, tipY);
			g.drawLine(anchorX, _anchorY, tipX + hw, tipY);
		}
	}

	public boolean contains(final int x, final int y, final int space)
	{
		if (bounds != null)
		{
			if (bounds.contains(x, y))
				return true;
		}
		// The squared distance is compared with space as given, so a 10-pixel radius needs
		// space=100.
		final int dstSq = (anchorX - x)*(anchorX - x) + (anchorY - y)*(anchorY - y);
		if (dstSq < space)
			return true;

		return false;
	}

	public void performAction(final int index)
	{
		if (route == null)
		{
			int how = 0;
			// Index 3 selects mode 4; every other index uses 0.
			if (index == 3)
				how = 4;
			if (items != null)
			{
				if (items.size() == 1 && items.elementAt(0) instanceof Place)
				{
					Place p = (Place)items.elementAt(0);
					p.perform(3, how, false, pendingRequest);
					// The request is handed over to the Place, so it is cleared here and never
					// passed on twice.
					pendingRequest = null;
				}
				else
					Navigator.start(items, false, 0, how);
			}
			else
			{
				// A null list means the current position, as in drawItems.
				Place.fromCurrentPosition().perform(3, how, false, pendingRequest);
			}
		}
	}

	public void cancelRequest()
	{
		if (pendingRequest != null)
			pendingRequest.cancel();
	}

	public boolean isEmpty()
	{
		// True only for a bubble built from an anchor alone.
		return items == null && route == null;
	}

	public boolean isExpired()
	{
		return expiresAt != 0 && expiresAt < System.currentTimeMillis();
	}
}
