/*
 * Draws a callout balloon over the map screen, pointing at an anchor point, for one of four kinds
 * of content: map items, a route turn instruction, a transit departure or a track delta. The
 * constructor that is used decides the kind by which field it sets. paintContent copies the title
 * and command state from the map screen, then calls one draw method. That method measures its
 * content and hands the size to layoutBalloon, which places the balloon, lays out the buttons,
 * sets originX, originY and bounds, and draws the frame and pointer. Most input is forwarded to
 * the map screen, and release cancels any pending address request.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Navigator;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.util.ScreenRect;
import se.pridatra.lp.util.Track;
import se.pridatra.lp.util.TransitDeparture;
import se.pridatra.lp.widget.ListItem2;
import se.pridatra.lp.widget.TextButton;

public class MapCallout extends TitledPanel {
	private int anchorX = 0;
	private int anchorY = 0;
	private Vector items = null;
	private boolean showButton = false;
	private TurnInstruction route = null;
	private TransitDeparture location = null;
	private Track delta = null;
	/**
	 * Balloon rectangle without the yOffset added, rebuilt by layoutBalloon on every paint; null
	 * until the first paint, so containsPoint then relies on the anchor distance alone.
	 */
	private ScreenRect bounds = null;
	/**
	 * Request started only when a single MapItem carries the name in texts[33]; onAction hands it
	 * to the item and release cancels it.
	 */
	private ServerRequest session = null;
	private boolean showIcons = true;
	/**
	 * Zero means the callout never expires; only the anchor-only constructor sets it, to 5000 ms
	 * after creation.
	 */
	private long expiresAt = 0;
	public boolean visible2 = true;
	private TextButton primaryButton = null;
	private TextButton secondaryButton = null;
	/**
	 * Zero means no fixed position; otherwise layoutBalloon places the balloon relative to this y,
	 * above it when fixedYSide is 1 and below it for any other value.
	 */
	private int fixedY = 0;
	private int fixedYSide = 0;

	/**
	 * Anchor-only callout: items stays null, so drawItemList paints the default "here" item;
	 * showButton is forced true, so a primary button is always created.
	 */
	public MapCallout(int anchorX, int anchorY) {
		super(1, null);
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		expiresAt = System.currentTimeMillis()+5000;
		showButton = true;
		if (showButton) {
			primaryButton = new TextButton(this,
				TextTable.texts[264], (short)13);
			addWidget(primaryButton);
		}
	}

	public MapCallout(Vector items, boolean showButton, int anchorX, int anchorY) {
		super(1, null);
		this.items = items;
		this.showButton = showButton;
		this.anchorX = anchorX;
		this.anchorY = anchorY;

		// One MapItem whose name equals texts[33] gets no icons and starts a server request that
		// fills in its address while the balloon is shown.
		if (items.size() == 1) {
			Object item = items.elementAt(0);
			if (item instanceof MapItem) {
				MapItem mapItem = (MapItem)item;
				if (TextTable.texts[33].equals(mapItem.getName())) {
					showIcons = false;
					session = ServerRequest.createForItem(mapItem.location, mapItem);
				}
			}
		}

		if (showButton) {
			primaryButton = new TextButton(this,
				TextTable.texts[264], (short)13);
			addWidget(primaryButton);
		}
	}

	public MapCallout(TurnInstruction route, int anchorX, int anchorY) {
		super(1, null);
		this.route = route;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	public MapCallout(TransitDeparture location, int anchorX, int anchorY) {
		super(1, null);
		this.location = location;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	/**
	 * The delta callout uses panel style 2 and takes its above/below side from delta.direction;
	 * because usesButtons returns true, it always gets both buttons.
	 */
	public MapCallout(Track delta, int anchorX, int anchorY, int fixedY) {
		super(2, null);
		this.delta = delta;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.fixedY = fixedY;
		fixedYSide = delta.direction;
		if (usesButtons()) {
			primaryButton = new TextButton(this,
				TextTable.texts[224], (short)182);
			primaryButton.rightEnabled = true;
			addWidget(primaryButton);
			secondaryButton = new TextButton(this,
				TextTable.texts[167], (short)0);
			secondaryButton.leftEnabled = true;
			addWidget(secondaryButton);
		}
	}

	private TiledMapFrame getMapScreen() {
		return (TiledMapFrame)Lightpilot.getScreen(3);
	}

	/**
	 * Paints nothing and closes itself as soon as the current view is no longer type 3, the same
	 * screen that getMapScreen returns.
	 */
	public void paintContent(Graphics g) {
		if (Lightpilot.getViewType() != 3) {
			Lightpilot.closeCurrentForm();
			return;
		}
		TiledMapFrame mapScreen = getMapScreen();
		int width = mapScreen.viewWidth;
		int height = mapScreen.viewHeight2;
		int barHeight = mapScreen.contentTop;

		// Mirrors the map screen's label, hint, tooltip and command codes, so the title bar and
		// soft keys look unchanged while the callout is open.
		this.label = mapScreen.label;
		this.labelStyleCode = mapScreen.labelStyleCode;
		this.hint = mapScreen.hint;
		this.hintStyleCode = mapScreen.hintStyleCode;
		this.tooltip = mapScreen.tooltip;
		this.tooltipStyleCode = mapScreen.tooltipStyleCode;
		this.commandCode = mapScreen.commandCode;
		this.leftCommandCode = mapScreen.leftCommandCode;

		// Priority is route, then location, then delta, then items; items may be null here, and
		// drawItemList replaces it with a default item.
		if (route != null) {
			drawRouteItem(g, route, anchorX, anchorY, barHeight, width, height);

		} else if (location != null) {
			drawLocationItem(g, location, anchorX, anchorY, barHeight, width, height);

		}else if (delta != null) {
			drawDeltaItem(g, delta, anchorX, anchorY, barHeight, width, height);

		} else {
			drawItemList(g, items, anchorX, anchorY, barHeight, width, height);
		}

		// Buttons must be painted after the draw call, because layoutBalloon sets their bounds and
		// originX/originY during that same pass.
		if (primaryButton != null) {
			primaryButton.paint(g, originX+primaryButton.posX, originY+primaryButton.posY-scrollOffset);
		}
		if (secondaryButton != null) {
			secondaryButton.paint(g,  originX+secondaryButton.posX, originY+secondaryButton.posY-scrollOffset);
		}
	}

	/*-- Implementation: Paint items --*/

	private int drawItemList(Graphics g, Vector list, int pointX, int pointY,
			int yOffset, int screenWidth, int screenHeight) {

		// use default item for not-found
		if (list == null) {
			list = new Vector();
			list.addElement(MapItem.createHere());
		}

		// z is the padding used around and between the parts of the balloon.
		int z = 5;
		int maxTextWidth = 3*screenWidth/4;
		Vector lines = new Vector();
		int maxWidth = 0;
		int size = list.size();

		TextStyle textStyle = Styles.scrollStyle;
		// text style has no set item height, so measure
		int iconHeight = Math.max(textStyle.lineHeight, 28);
		int extraLines = 0;

		// assemble text
		for (int i = 0; i < size; i++) {
			// Lists longer than four show three items plus an ellipsis line; exactly four items
			// are all shown. For size 5, rows 0 to 2 are added and the loop stops at i == 3.
			if (i == 3 && size > 4) {
				// too many items: end the list with an ellipsis line
				lines.addElement("...");
				extraLines++;
				break;
			}
			Object item = list.elementAt(i);
			String text = item.toString();
			// While the address request is still running and the item has no address yet, a
			// placeholder (texts[272] followed by "...") is shown instead of the item text.
			if (i == 0 && size == 1 && session != null
					&& !session.isCancelled() && item instanceof MapItem) {
				// special: we're filling in the address dynamically
				if (((MapItem)item).address == null)
					text = new StringBuffer()
						.append(TextTable.texts[272])
						.append("...")
						.toString();
			}
			// truncate for one line only
			text = textStyle.truncateToWidth(text, maxTextWidth);
			maxWidth = Math.max(maxWidth, textStyle.getStringWidth(text));
			lines.addElement(text);
		}
		// add line for "tap me to see more"
		if (showButton && primaryButton == null) {
			String tap = Styles.bodyStyle.truncateToWidth(TextTable.texts[264], maxTextWidth);
			maxWidth = Math.max(maxWidth, Styles.bodyStyle.getStringWidth(tap));
			lines.addElement(tap);
			extraLines++;
		}

		// Example: widest text 100 px gives 110; with icons a column of 26 plus z is added, giving
		// 141.
		int bubbleWidth = maxWidth+z*2;
		if (showIcons)
			bubbleWidth += z+26;
		// Item rows use iconHeight and extra lines use the body line height. For three items and
		// an ellipsis with a 28 px row height: 3*28 + 1*bodyLineHeight + 5.
		layoutBalloon(g, iconHeight*(lines.size()-extraLines)+extraLines*Styles.bodyStyle.lineHeight+z, bubbleWidth, yOffset, screenWidth, screenHeight);

		// draw names
		int insideX = bounds.x;
		int insideY = bounds.y+yOffset;
		int listX = insideX+z+(showIcons?26+z:0);
		int listY = insideY+z;

		g.setColor(Colors.palette[198]);
		for (int i = 0; i < lines.size(); i++) {
			// Only the last extraLines entries are text lines; with 4 lines and 1 extra, only i ==
			// 3 qualifies.
			boolean textLine = (i > lines.size()-1-extraLines);

			// draw icons
			if (showIcons && i < list.size() && !textLine)
				((ListItem2)list.elementAt(i)).drawIcon(g, insideX+z, listY+iconHeight/2-2, 6);

			// draw text
			if (textLine) {
				Styles.bodyStyle.drawText(g, (String)lines.elementAt(i), listX, listY);
				listY += Styles.bodyStyle.lineHeight;
			} else {
				textStyle.drawText(g, (String)lines.elementAt(i), listX,
						listY + (iconHeight-textStyle.lineHeight)/2);
				listY += iconHeight;
			}
		}
		return 2;
	}

	/*-- Implementation: Paint route item --*/

	private int drawRouteItem(Graphics g, TurnInstruction route, int pointX, int pointY,
			int yOffset, int screenWidth, int screenHeight) {
		Route currentRoute = Lightpilot.navigation.getCurrentRoute();
		final int MARGIN = 5;
		final int BORDER = 1;

		String text = route.getFullDescription();
		String subtext = route.getDistanceText(currentRoute);

		int iconPadding = MARGIN+2;
		// The icon box is 55 px plus 7 px padding on each side, so 69 px square.
		int iconWidth = 55+iconPadding*2;
		int iconHeight = 55+iconPadding*2;

		// top-aligned image and richtext
		int maxTotalWidth = 4*screenWidth/5;
		// Screens narrower than 240 px use the full width minus margins; otherwise 4/5 of the
		// width. For example, 320 gives 256 and 176 gives 166.
		if (screenWidth < 240)
			maxTotalWidth = screenWidth-MARGIN*2;
		// The wrap width leaves room for the icon box and three margins; on a 320 px screen,
		// 256-69-15 = 172.
		RichText richText = new RichText(Styles.scrollStyle,
				maxTotalWidth-iconWidth-MARGIN*3);
		richText.addText(text);
		if (subtext != null) {
			richText.addSpacer(MARGIN);
			richText.addText(subtext);
		}
		int bubbleWidth = iconWidth+MARGIN+iconPadding*2+richText.getMaxWidth();
		// The height is the taller of the wrapped text and the icon box plus a margin, so short
		// text still fits the icon.
		int bubbleHeight = Math.max(richText.getHeight2()+BORDER*2, iconHeight+MARGIN);
		layoutBalloon(g, bubbleHeight+MARGIN, bubbleWidth, yOffset, screenWidth, screenHeight);

		int insideX = bounds.x;
		int insideY = bounds.y+yOffset;

		// icon frame
		DrawUtil.drawCornerBorder(g,
				insideX+MARGIN, insideY+MARGIN, iconWidth, iconHeight,
				1, 128, 127, "/smallPictogramCorner.png");

		// draw icon
		route.drawTurnIcon(g, insideX+MARGIN+iconPadding, insideY+MARGIN+iconHeight/2,
				true, Colors.palette[127]);

		// draw turn description
		g.setColor(Colors.palette[198]);
		richText.paintItems(g, insideX+MARGIN*2+iconWidth, insideY+BORDER+MARGIN);

		return 2;
	}

	/*-- Implementation: Paint location --*/

	private int drawLocationItem(Graphics g, TransitDeparture departure, int pointX, int pointY,
			int yOffset, int screenWidth, int screenHeight) {
		final int MARGIN = 5;
		final int BORDER = 1;

		// Same width rule as drawRouteItem, but the icon column is fixed at 26 px.
		int maxTotalWidth = 4*screenWidth/5;
		if (screenWidth < 240)
			maxTotalWidth = screenWidth-MARGIN*2;
		int iconWidth = 26;
		RichText richText = new RichText(Styles.scrollStyle,
				maxTotalWidth-iconWidth-MARGIN*3);
		richText.addText(departure.formatDeparture());
		richText.addText(departure.lineName);
		richText.addText(departure.destination);
		if (departure.note != null)
			richText.addText(departure.note);

		int bubbleWidth = iconWidth+MARGIN*3+richText.getMaxWidth();
		// Example: text 40 px high with a 26 px icon gives max(40,26)+10 = 50.
		int bubbleHeight = Math.max(richText.getHeight2(), iconWidth)+MARGIN*2;
		layoutBalloon(g, bubbleHeight+BORDER*2, bubbleWidth, yOffset, screenWidth, screenHeight);

		int insideX = bounds.x;
		int insideY = bounds.y+yOffset;

		departure.paint(g, insideX+MARGIN, insideY+MARGIN, 0);

		// draw arrival/departure text
		g.setColor(Colors.palette[198]);
		richText.paintItems(g, insideX+MARGIN*2+iconWidth, insideY+BORDER+MARGIN);

		return 2;
	}


	/**
	 * Returns the widest rendered width of the given strings in this style, or 0 for an empty
	 * array.
	 */
	private int maxTextWidth(String[] texts, TextStyle style) {
		int maxWidth = 0;
		for (String s : texts) {
			int width = style.getStringWidth(s);
			if (width > maxWidth)
				maxWidth = width;
		}
		return maxWidth;
	}

	private int drawDeltaItem(Graphics g, Track delta, int pointX, int pointY,
			int yOffset, int screenWidth, int screenHeight) {
		final int MARGIN = 5;
		final int BORDER = 1;

		int maxTotalWidth = (screenWidth < 240)
				? screenWidth-MARGIN*2 : 4*screenWidth/5;
		// Builds three columns: labels sized to the widest of the three labels, a sign column,
		// then values that start after the width of "+" so they line up.
		int maxColWidth = maxTextWidth(new String[] {
			TextTable.texts[18],
			TextTable.texts[36],
			TextTable.texts[25],
		}, Styles.scrollStyle);
		int colX1 = MARGIN;
		int colX2 = colX1+maxColWidth+MARGIN*2;
		int colX3 = colX2+Styles.scrollStyle.getStringWidth("+");
		Navigator nav = Lightpilot.navigation;

		RichText richText = new RichText(Styles.scrollStyle, maxTotalWidth-MARGIN*2);
		// The heading depends only on whether delta.extra is set.
		if (delta.extra != null) {
			richText.addFormatted(new StringBuffer().append(
					TextTable.texts[657]).append(":").toString(), Styles.buttonStyle);
		} else {
			richText.addFormatted(new StringBuffer().append(
					TextTable.texts[658]).append(":").toString(), Styles.buttonStyle);
		}
		// add delay
		richText.addWrapped(new StringBuffer().append(
				TextTable.texts[18]).append(":").toString(),
				Styles.scrollStyle, colX1, false);
		// The sign is written in its own column and the magnitude as an absolute value, so
		// negative and positive rows align.
		richText.addWrapped((delta.level < 0) ? "-" : "+", Styles.scrollStyle, colX2, false);
		richText.addWrapped(DrawUtil.formatDuration(Math.abs(delta.level), false, 1), Styles.scrollStyle, colX3, true);
		// add distance
		richText.addWrapped(new StringBuffer().append(
				TextTable.texts[36]).append(":").toString(),
				Styles.scrollStyle, colX1, false);
		richText.addWrapped((delta.offset < 0) ? "-" : "+", Styles.scrollStyle, colX2, false);
		richText.addWrapped(DrawUtil.formatDistanceUnits(Math.abs(delta.offset), false),
				Styles.scrollStyle, colX3, true);
		// add delta arrival time
		richText.addWrapped(new StringBuffer().append(
				TextTable.texts[25]).append(":").toString(),
				Styles.scrollStyle, colX1, false);
		// The arrival row has no sign column; its time is the navigator's current offset plus the
		// delta's level.
		richText.addWrapped(DrawUtil.formatTimeOffset(nav.getCurrentOffset()+delta.level),
				Styles.scrollStyle, colX3, true);

		int bubbleWidth = richText.getMaxWidth()+BORDER*2+MARGIN*2;
		int bubbleHeight = richText.getHeight2();
		layoutBalloon(g, bubbleHeight+BORDER*2+MARGIN, bubbleWidth, yOffset, screenWidth, screenHeight);

		int insideX = bounds.x;
		int insideY = bounds.y+yOffset;

		// draw rich text
		g.setColor(Colors.palette[198]);
		richText.paintItems(g, insideX+MARGIN+BORDER, insideY+BORDER+MARGIN);

		return 2;
	}

	/**
	 * Sizes and places the balloon for the given content size, sets the panel origin and bounds,
	 * then draws the frame and a pointer triangle toward the anchor. The buttons add a row at the
	 * bottom.
	 */
	private void layoutBalloon(Graphics g, int contentHeight,
			int contentWidth, int yOffset, int screenWidth, int screenHeight) {

		int minWidth = contentWidth;
		// lay out buttons
		if (primaryButton != null || secondaryButton != null) {
			contentHeight += 5+Styles.lineHeight;
			if (secondaryButton != null) {
				// Assumes primaryButton exists whenever secondaryButton does, which the delta
				// constructor ensures. Both buttons get the wider preferred width, and the balloon
				// widens to fit them plus 20 px. Example: content 100, preferred widths 50 and 60
				// give minWidth 140, buttons 60 at x 5 and x 75.
				int buttonWidth = Math.max(
					primaryButton.getPreferredWidth(0),
					secondaryButton.getPreferredWidth(0));
				minWidth = Math.max(contentWidth, buttonWidth*2+20);
				buttonWidth = (minWidth-20)/2;

				primaryButton.setBounds(5,
						contentHeight-Styles.lineHeight-5,
						buttonWidth, Styles.lineHeight);
				secondaryButton.setBounds(minWidth-buttonWidth-5,
						contentHeight-Styles.lineHeight-5,
						buttonWidth, Styles.lineHeight);
			} else {
				// A single button is centred and its preferred width is kept; the balloon is at
				// least 10 px wider than the button.
				minWidth = Math.max(contentWidth, primaryButton.getPreferredWidth(0)+10);
				int buttonWidth = primaryButton.getPreferredWidth(0);
				primaryButton.setBounds((minWidth-buttonWidth)/2,
					contentHeight-Styles.lineHeight-5, buttonWidth, Styles.lineHeight);
			}
		}

		// Centres on the anchor, then keeps 5 px from each edge; the right clamp is applied last.
		// Example: screen 240, width 100, anchorX 220 gives 170, clamped to 135.
		int itemX = anchorX-minWidth/2;
		int offsetX = Math.max(5, itemX);
		offsetX = Math.min(offsetX, screenWidth-minWidth-5);

		// By default the balloon sits above the anchor, leaving 22 px for the pointer.
		int pointY = anchorY-contentHeight-22;
		int yDirection = 0;
		if (fixedY != 0) {
			/* positioning as for a menu panel override edge & points */
			if (fixedYSide == 1 /* above */) {
				pointY = fixedY-contentHeight-22;
			} else {
				yDirection = 1;
				pointY = fixedY+22;
			}
		} else if (pointY < 1) {
			if (pointY < screenHeight/2) {
				pointY = Math.min(anchorY+22, screenHeight-contentHeight-1);
				yDirection = 1;
			}
			else pointY = 1;
		}
		// Placement is decided in view coordinates; yOffset (the map's content top) is added only
		// for drawing and is removed again for bounds.
		pointY += yOffset;

		originX = offsetX;
		originY = pointY;
		this.contentHeight = minWidth;
		this.viewHeight = contentHeight;

		// draw triangle to voice point
		int baseY = (yDirection != 0) ? pointY : pointY+contentHeight-1;
		// The base centre follows the anchor but stays at least 11 px inside each side, so the
		// triangle never leaves the frame.
		int xMark = Math.min(offsetX+minWidth-1-10,
				Math.max(offsetX+11,anchorX-10));
		int baseWidth = 5+1;
		int voiceY = anchorY+yOffset;

		DrawUtil.drawCornerBorder(g, offsetX, pointY, minWidth, contentHeight,
			1, 199, 197, "/mapCorner.png");

		bounds = new ScreenRect(
			offsetX,
			pointY-yOffset,
			minWidth,
			contentHeight);

		// skip triangle if point on area border
		if (voiceY >= pointY && voiceY <= pointY+contentHeight)
			return;
		g.setColor(Colors.palette[197]);
		// Below the anchor the base moves down 1 px so the fill covers the frame line.
		if (yDirection != 0) {
			g.fillTriangle(anchorX, voiceY,
					xMark-baseWidth, baseY+1,
					xMark+baseWidth, baseY+1);
		} else {
			g.fillTriangle(anchorX, voiceY,
					xMark-baseWidth, baseY,
					xMark+baseWidth, baseY);
		}
		g.setColor(Colors.palette[199]);
		g.drawLine(anchorX, voiceY, xMark-baseWidth, baseY);
		g.drawLine(anchorX, voiceY, xMark+baseWidth, baseY);
	}

	/*-- Implementation: Interaction --*/

	public boolean containsPoint(int viewX, int viewY, int minSquare) {
		if (bounds != null && bounds.contains(viewX, viewY))
			return true;
		int dx = anchorX-viewX;
		int dy = anchorY-viewY;
		if (dx*dx+dy*dy < minSquare)
			return true;
		return false;
	}

	/**
	 * Route and location callouts ignore actions. Command 3 maps to action 4 and any other command
	 * to 0. A single MapItem receives the session, and the field is cleared so release no longer
	 * cancels that request.
	 */
	public void onAction(int command) {
		if (route != null || location != null)
			return;
		int action = (command == 3) ? 4 : 0;
		if (items != null) {
			if (items.size() == 1 && items.elementAt(0) instanceof MapItem) {
				((MapItem)items.elementAt(0)).handleAction(3, action, false, session);
				session = null;
			} else {
				DetailScreen.showItemsFrom(items, false, 0, action);
			}
		} else {
			MapItem.createHere().handleAction(3, action, false, session);
		}
	}

	public void release() {
		if (session != null)
			session.cancel();
	}

	/**
	 * Also true for anchor-only, location and delta callouts, since only items and route are
	 * checked.
	 */
	public boolean hasNoTarget() {
		return items == null && route == null;
	}

	public boolean isExpired() {
		return expiresAt != 0 && expiresAt < System.currentTimeMillis();
	}

	public static int preferredHeight() {
		int height = Styles.buttonStyle.lineHeight+Styles.scrollStyle.lineHeight*3+10+2+22;
		if (usesButtons())
			height += 5+Styles.lineHeight;
		return height;
	}

	private static boolean usesButtons() {
		return true;
	}

	/**
	 * Inside the panel, coordinates are made panel-local for the buttons; if this panel is still
	 * current afterwards, the event also reaches the map. Outside the panel, the event always goes
	 * to the map.
	 */
	public void handlePointer(int x, int y, int mode) {
		if (contains(x, y)) {
			/* inside panel, menu pass to buttons if present */
			super.handlePointer(x-originX, y-originY, mode);
			if (Lightpilot.currentDisplayable == this)
				getMapScreen().handlePointer(x, y, mode);
		} else {
			/* outside panel may always pass on to map */
			getMapScreen().handlePointer(x, y, mode);
		}
	}

	public void handleCommand(short commandCode, Object sender) {
		/* pass to map to generate regular click */
		getMapScreen().handleCommand(commandCode, sender);
	}

	/**
	 * Keys reach the panel's buttons only when a secondary button exists, which happens only for
	 * delta callouts; otherwise the map handles them.
	 */
	public boolean handleKey(int keyCode, boolean repeat) {
		if (hasSecondaryButton()) {
			return super.handleKey(keyCode, repeat);
		} else {
			return getMapScreen().handleKey(keyCode, repeat);
		}
	}

	public void onActivate(int keyCode) {
		if (hasSecondaryButton()) {
			super.onActivate(keyCode);
		} else {
			getMapScreen().onActivate(keyCode);
		}
	}

	/**
	 * The callout closes first, and then the menu items of the map screen are returned.
	 */
	public Vector collectMenuItems() {
		/* menu captured, but attach to map */
		Lightpilot.closeCurrentForm();
		return getMapScreen().collectMenuItems();
	}

	public boolean canScroll() {
		/*-- allow map scrolling when not betting button clicks --*/
		return true;
	}

	public boolean hasSecondaryButton() {
		return secondaryButton != null;
	}
}
