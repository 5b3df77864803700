/*
 * Holds a fixed-capacity array of widgets for an abstract screen, tracks which one has focus, and
 * turns up and down keys into either a focus move or a scroll step of two text lines. A key goes
 * to the popup first, then to the focused visible widget, and reaches onKey only when neither
 * takes it; onKey runs the scroll methods and sends the stored left and right command codes to
 * handleEvent. paint, the scroll methods and adjustScroll share scrollOffset and contentHeight,
 * with height minus rightPad as the visible span. A static ready flag and a per-screen busy flag,
 * cleared by the scheduled event 175, decide whether tryClose succeeds.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Strings;
import se.pridatra.lp.com.Callback;
import se.pridatra.lp.com.Connection;
import se.pridatra.lp.util.ProgressBar;
import se.pridatra.lp.util.UiUtil;
import se.pridatra.lp.widget.WidgetBase;

public abstract class ListScreen implements Callback
{
	/**
	 * Sized once by the constructor and never grown, so adding more widgets than that capacity
	 * throws ArrayIndexOutOfBoundsException in addWidget.
	 */
	private WidgetBase[] widgets = null;
	private WidgetBase nullWidget = null;
	private int widgetCount = 0;
	/**
	 * -1 means no widget has focus; otherwise an index below widgetCount.
	 */
	private int focusIndex = -1;
	
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public String title = null;
	public boolean showTitle = true;
	public int leftPad = 0;
	public int rightPad = 0;
	public int bottomPad = 0;
	private boolean wrap = false;
	
	String leftLabel = null;
	short leftType = 0;
	String rightLabel = null;
	short rightType = 0;
	String middleLabel = null;
	short middleType = 0;
	short leftKey = 0;
	short rightKey = 0;
	
	public static int instanceCount = 0;
	public int scrollStep = 0;
	/**
	 * Pixels the content is shifted up: paint subtracts it from every widget's y, and the scroll
	 * methods keep it between 0 and contentHeight minus the visible span.
	 */
	public int scrollOffset = 0;
	/**
	 * -1 until a subclass measures its content; scrollDown only clamps against it when it is set.
	 */
	public int contentHeight = -1;
	public boolean scrollable = false;
	public MenuCommand[] menuItems = null;
	public WidgetBase popup = null;
	
	public static TextRenderer titleStyle;
	public static TextRenderer bodyStyle;
	public static TextRenderer hintStyle;
	public static TextRenderer styleMetrics;
	public static TextRenderer menuStyle;
	public static TextRenderer labelStyle;
	
	public static int screenCount;
	public static int layoutVersion;
	public static int gapWidth;
	public static int iconWidth;
	public static int rowHeight;
	public static int lineHeight;
	public static int minHeight;
	
	public static boolean defaultVisible = true;
	public boolean busy = false;
	/**
	 * Static, so it is shared by every screen rather than kept per instance.
	 */
	private static boolean ready = true;
	public static boolean forceRedraw = false;
	
	protected ListScreen(int expectedWidgets)
	{
		this.widgets = new WidgetBase[expectedWidgets];
	}

	public int addWidget(WidgetBase widget)
	{
		this.widgets[(this.widgetCount++)] = widget;
		// The first visible widget added while nothing has focus takes focus at once, which also
		// runs adjustScroll for it.
		if ((this.focusIndex == -1) && (widget.isVisible()))
		{
			setFocus(this.widgetCount - 1);
		}
		return this.widgetCount - 1;
	}

	protected void clearWidgets()
	{
		// Only resets the counters; old array entries stay referenced but are ignored, because
		// every loop stops at widgetCount.
		this.focusIndex = -1;
		this.widgetCount = 0;
	}

	protected WidgetBase getWidget(int index)
	{
		return this.widgets[index];
	}

	protected int getWidgetCount()
	{
		return this.widgetCount;
	}

	/**
	 * Visibility is the only test for whether a widget can take focus.
	 */
	public boolean hasFocusable()
	{
		for (int i = 0; i < this.widgetCount; i++)
		{
			if (this.widgets[i].isVisible()) return true;
		}
		return false;
	}

	public void setWrap(boolean wrap)
	{
		this.wrap = wrap;
	}

	public boolean isWrap()
	{
		return this.wrap;
	}

	public void paint(Graphics g)
	{
		WidgetBase w;
		for (int i = 0; i < this.widgetCount; i++)
		{
			w = this.widgets[i];
			if (w.visible)
			{
				w.paint(g, this.x + w.left, this.y + w.top - this.scrollOffset);
			}
		}
		// scroll marker when the content is taller than the visible area
		if (this.contentHeight > this.height - this.rightPad)
		{
			// Windows measure the marker from below the title bar, and the thumb scales by visible
			// over total: for s = 100 and c = 400 the thumb is 100*100/400 = 25 px and sits at
			// 100*scrollOffset/400.
			if ((this instanceof BaseWindow))
			{
				int h = this.title != null ? BaseWindow.titleHeight : 0;
				int s = this.height - h - 3;
				int c = this.contentHeight - h - 3;
				int thumbHeight = s * s / c;
				int thumbY = s * this.scrollOffset / c;
				// getInnerHeight returns width minus bottomPad, so the marker column sits
				// lineHeight + 1 px left of that edge.
				int ix = this.x + getInnerHeight() - lineHeight - 1;
				if ((this instanceof Dialog))
				{
					// Each window kind passes its own set of four values to drawMarkerLine.
					UiUtil.drawMarkerLine(g, this.y + h + 2, s, ix, thumbY, thumbHeight, 60, 61, 62, 63);
				}
				else if ((this instanceof ContextMenu))
				{
					UiUtil.drawMarkerLine(g, this.y + h + 2, s, ix, thumbY, thumbHeight, 254, 255, 256, 257);
				}
				else
				{
					UiUtil.drawMarkerLine(g, this.y + h + 2, s, ix, thumbY, thumbHeight, 17, 18, 19, 20);
				}
			}
			else if ((Lightpilot.currentScreen == null) && (this.popup == null))
			{
				int s = this.height - this.leftPad - 2 - this.rightPad;
				int c = this.contentHeight - this.leftPad - 2;
				int thumbHeight = s * s / c;
				int thumbY = s * this.scrollOffset / c;
				int ix = this.x + getInnerHeight() - lineHeight - 1;
				UiUtil.drawMarkerLine(g, this.y + this.leftPad + 1, s, ix, thumbY, thumbHeight, 77, 78, 79, 80);
			}
		}
	}

	public void paintBackground(Graphics g)
	{
	}

	public final int getInnerHeight()
	{
		return this.width - this.bottomPad;
	}

	public final int getInnerWidth()
	{
		return this.height - this.rightPad - this.leftPad;
	}

	public void refresh(boolean immediately)
	{
		Lightpilot.getDisplay().refresh(immediately, false);
	}

	public void handleEvent(short event, Object data)
	{
		switch (event)
		{
			// Sends the data string to the platform as a tel: request; any Throwable is logged and
			// not rethrown.
			case 24:
			{
				if (data != null)
				{
					try
					{
						((MIDlet)Lightpilot.midlet).platformRequest("tel:" + (String)data);
					}
					catch (Throwable t)
					{
						Lightpilot.logError("Call", t);
					}
				}
				break;
			}
			case 25:
			{
				if (data != null)
				{
					UiUtil.openUrl((String)data);
				}
				break;
			}
			case 91:
			{
				if (data != null)
				{
					Navigator.showProgress((ProgressBar)data, true);
				}
				break;
			}
			// Scheduled by startBusy; it clears busy and queues a repaint that is not immediate.
			case 175:
			{
				this.busy = false;
				refresh(false);
			}
		}
	}

	public boolean handleKeyPress(int key, boolean firstTime)
	{
		// The popup sees the key first, then the focused widget if it is visible; the result is
		// true whenever either of them consumed the key, and otherwise it is whatever onKey
		// returns.
		if (((this.popup == null) || (!this.popup.handleKey(key, firstTime))) && ((this.focusIndex == -1) || (!this.widgets[this.focusIndex].visible) || (!this.widgets[this.focusIndex].handleKey(key, firstTime))))
		{
			return onKey(key, firstTime);
		}
		return true;
	}

	public void scrollUp()
	{
		// Walks backwards to the previous visible widget; below index 0 it wraps to the last
		// widget when wrap is set, or falls back to the current focus otherwise.
		if (hasFocusable())
		{
			int index = this.focusIndex;
			int adjust = -1;
			int align = 1;
			do
			{
				index--;
				if (index < 0)
				{
					// With nothing focused and neither wrap nor scrollable set, the method leaves
					// without change.
					if ((this.focusIndex == -1) && ((index == -1) || (!this.wrap && !this.scrollable))) return;
					if (this.wrap)
					{
						index = this.widgetCount - 1;
					}
					else
					{
						index = this.focusIndex;
					}
				}
			}
			while ((index != this.focusIndex) && (!this.widgets[index].isVisible()));
			// On a scrollable screen, an index that did not move up scrolls the content by two
			// line heights instead of moving focus, snapping to 0 under 4 px; for example, with
			// lineHeight 12 and offset 20, max(20 - 24, 0) = 0.
			if (this.scrollable)
			{
				int drop = styleMetrics.lineHeight * 2;
				if (index >= this.focusIndex)
				{
					if ((this.scrollOffset > 0) || (!this.wrap))
					{
						this.scrollOffset = Math.max(this.scrollOffset - drop, 0);
						if (this.scrollOffset < 4) this.scrollOffset = 0;
						refresh(this instanceof BaseWindow);
						return;
					}
					// wrapped to the bottom: scroll to the end of the content
					align = 0;
					adjust = 1;
					if (this.contentHeight > 0) this.scrollOffset = Math.max(0, this.contentHeight - (this.height - this.rightPad));
				}
				else
				{
					WidgetBase w = this.widgets[index];
					// If the previous widget's bottom is still more than two lines above the view,
					// the content scrolls by two lines first and focus stays where it is.
					if (w.top + w.height < this.scrollOffset - drop)
					{
						this.scrollOffset -= drop;
						refresh(this instanceof BaseWindow);
						return;
					}
				}
			}
			// gainFocus gets 1 for an upward move here, 2 in scrollDown and 0 from setFocus.
			if (this.focusIndex != index)
			{
				if (this.focusIndex != -1) this.widgets[this.focusIndex].loseFocus();
				this.focusIndex = index;
			}
			this.widgets[this.focusIndex].gainFocus(1);
			// align and adjust choose which edge adjustScroll may bring into view: normally the
			// widget's top, and after a wrap to the bottom its bottom.
			adjustScroll(this.widgets[this.focusIndex], align != 0, adjust == 1);
			refresh(this instanceof BaseWindow);
		}
		else if (this.scrollOffset > 0)
		{
			this.scrollOffset -= styleMetrics.lineHeight * 2;
			if (this.scrollOffset < 4) this.scrollOffset = 0;
			refresh(this instanceof BaseWindow);
		}
	}

	public void scrollDown()
	{
		// Mirrors scrollUp: walks forward to the next visible widget, wrapping to 0 or falling
		// back to the current focus past the end.
		if (hasFocusable())
		{
			int index = this.focusIndex;
			do
			{
				index++;
				if (index == this.widgetCount)
				{
					if (this.focusIndex == -1) return;
					if (this.wrap)
					{
						index = 0;
					}
					else
					{
						index = this.focusIndex;
					}
				}
			}
			while ((index != this.focusIndex) && (!this.widgets[index].isVisible()));
			// When focus cannot move further down on a scrollable screen, the content scrolls
			// toward limit = contentHeight minus the visible span, snapping to limit within 4 px;
			// for example, contentHeight 300, span 200, offset 90 and lineHeight 12 give min(114,
			// 100) = 100.
			if ((index <= this.focusIndex) && (this.scrollable))
			{
				if (this.contentHeight != -1)
				{
					int limit = this.contentHeight - (this.height - this.rightPad);
					if (this.scrollOffset < limit)
					{
						this.scrollOffset = Math.min(this.scrollOffset + styleMetrics.lineHeight * 2, limit);
						if (limit - this.scrollOffset < 4) this.scrollOffset = limit;
						refresh(this instanceof BaseWindow);
						return;
					}
				}
				// Once the end is reached, wrap restarts the view from the top.
				if (this.wrap) this.scrollOffset = 0;
			}
			// Before moving focus down to a widget that is still far below, the content scrolls by
			// two lines, or by the distance between the two tops when that is under four lines, as
			// long as the widget's bottom does not yet fit; for example, with lineHeight 10 a
			// distance of 30 px gives a step of 30.
			if (index >= this.focusIndex)
			{
				WidgetBase w = this.widgets[index];
				int gap = styleMetrics.lineHeight * 2;
				if (this.focusIndex != -1)
				{
					int dist = w.top - this.widgets[this.focusIndex].top;
					if (dist < gap * 2) gap = dist;
				}
				int top = w.top + w.height - (this.height - this.rightPad);
				int n = this.scrollOffset + gap;
				if (n < top)
				{
					this.scrollOffset = n;
					refresh(this instanceof BaseWindow);
					return;
				}
			}
			if (this.focusIndex != -1) this.widgets[this.focusIndex].loseFocus();
			this.focusIndex = index;
			this.widgets[this.focusIndex].gainFocus(2);
			adjustScroll(this.widgets[this.focusIndex], false, true);
			refresh(this instanceof BaseWindow);
		}
		else if (this.contentHeight > 0)
		{
			int limit = this.contentHeight - (this.height - this.rightPad);
			if (this.scrollOffset < limit)
			{
				this.scrollOffset = Math.min(this.scrollOffset + styleMetrics.lineHeight * 2, limit);
				if (limit - this.scrollOffset < 4) this.scrollOffset = limit;
				refresh(this instanceof BaseWindow);
			}
		}
	}

	/**
	 * Only focuses the widget found by reference; the array and widgetCount stay unchanged, and an
	 * unknown widget changes nothing.
	 */
	public void removeWidget(WidgetBase w)
	{
		for (int i = 0; i < this.widgetCount; i++)
		{
			if (w == this.widgets[i])
			{
				setFocus(i);
				return;
			}
		}
	}

	/**
	 * Accepts -1 to clear focus; for a real index it lets adjustScroll align either edge.
	 */
	public void setFocus(int index)
	{
		if (this.focusIndex != -1) this.widgets[this.focusIndex].loseFocus();
		this.focusIndex = index;
		if (this.focusIndex != -1)
		{
			this.widgets[this.focusIndex].gainFocus(0);
			adjustScroll(this.widgets[this.focusIndex], true, true);
		}
	}

	/**
	 * Scrolls just enough to show w: if its bottom plus getPaddingLeft lies below the visible span
	 * and down is set, the offset becomes bottom minus span (span 200, bottom 260, offset 30 gives
	 * 60); otherwise, if up is set, an offset past the top (less padding and leftPad, floored at
	 * 0) is pulled back to it.
	 */
	private void adjustScroll(WidgetBase w, boolean up, boolean down)
	{
		if (this.scrollable)
		{
			int top = Math.max(0, w.top - w.getPaddingTop() - this.leftPad);
			int bottom = w.top + w.height + w.getPaddingLeft();
			if ((this.height - this.rightPad < bottom) && (this.scrollOffset < bottom - (this.height - this.rightPad)) && (down))
			{
				this.scrollOffset = (bottom - (this.height - this.rightPad));
			}
			else if ((this.scrollOffset > top) && (up))
			{
				this.scrollOffset = top;
			}
		}
	}

	public int getFocusIndex()
	{
		return this.focusIndex;
	}

	public WidgetBase getFocused()
	{
		return this.focusIndex != -1 ? this.widgets[this.focusIndex] : null;
	}

	public void focusFirstFocusable()
	{
		for (int i = 0; i < this.widgetCount; i++)
		{
			if (this.widgets[i].isVisible())
			{
				setFocus(i);
				return;
			}
		}
	}

	/**
	 * Up and down keys scroll and return true; the three command codes act only when firstTime is
	 * false and always return false; any other key returns true.
	 */
	public boolean onKey(int key, boolean firstTime)
	{
		switch (key)
		{
			case 1:
			{
				scrollUp();
				afterScroll();
				break;
			}
			case 6:
			{
				scrollDown();
				afterScroll();
				break;
			}
			case 268435203:
			{
				if (!firstTime)
				{
					// rightKey 66 opens the menu; otherwise an open popup gets key 8, and failing
					// that rightKey is sent as an event.
					if (this.rightKey == 66)
					{
						openMenu();
					}
					else if (this.popup != null)
					{
						this.popup.handleKey(8, false);
					}
					else
					{
						handleEvent(this.rightKey, null);
					}
				}
				return false;
			}
			case 268435204:
			{
				if (!firstTime)
				{
					handleEvent(this.leftKey, null);
				}
				return false;
			}
			case 268435205:
			{
				if (!firstTime) handleEvent((short)0, null);
				return false;
			}
		}
		return true;
	}

	public void onKeyReleased(int key)
	{
	}

	public void afterScroll()
	{
	}

	public void onCallback(Connection c, int status, Object result)
	{
	}

	/**
	 * Forwards value and result to Lightpilot.dispatch; the connection and status are not used.
	 */
	public void onCallbackWithValue(Connection c, int status, int value, Object result)
	{
		Lightpilot.dispatch(value, result);
	}

	/**
	 * Starts from the non-null menuItems entries. Subclasses of BaseScreen in state 3 get one more
	 * entry, and two more when Settings.mapMode is 1; states 14 and 23 add nothing. A trailing
	 * element equal to "sep" is dropped, and a menu is created and shown only if entries remain,
	 * otherwise null is returned.
	 */
	public ContextMenu openMenu()
	{
		Vector items = collectMenuItems();
		
		if ((this instanceof BaseScreen))
		{
			int state = Lightpilot.getState();
			boolean cont = (state == 14) || (state == 23);
			if (!cont)
			{
				if (state == 3)
				{
					items.addElement(new MenuCommand(Strings.values[504], (short)128, "settingsMap_40x40"));
					if ((state == 3) && (Settings.mapMode == 1))
					{
						items.addElement(new MenuCommand("Om terrängkartan", (short)131));
						items.addElement(new MenuCommand("Teckenförklaring", (short)122));
					}
				}
			}
			
			int n = items.size();
			if ((n > 0) && (items.elementAt(n - 1).equals("sep")))
			{
				items.removeElementAt(items.size() - 1);
			}
		}
		
		ContextMenu menu = null;
		if (items.size() > 0)
		{
			menu = new ContextMenu(this, items, 0, -1, -1, false);
			Lightpilot.showMenu(menu);
		}
		
		return menu;
	}

	Vector collectMenuItems()
	{
		Vector items = new Vector();
		
		if (this.menuItems != null)
		{
			for (int i = 0; i < this.menuItems.length; i++)
			{
				MenuCommand item = this.menuItems[i];
				if (item == null) continue; items.addElement(item);
			}
		}

		return items;
	}

	/**
	 * Clears the right slot and stores leftKey and rightKey for onKey; the middle slot takes
	 * rightKey as its type.
	 */
	void setCommands(String left, short leftKey, String middle, short rightKey)
	{
		this.rightType = -1;
		this.rightLabel = null;
		
		this.rightKey = rightKey;
		this.leftKey = leftKey;
		
		this.leftLabel = left;
		this.leftType = leftKey;
		this.middleLabel = middle;
		this.middleType = rightKey;
	}

	/**
	 * Puts one command in the right slot and clears left and middle; the leftKey and rightKey that
	 * onKey uses are left unchanged.
	 */
	void setCommand(String left, short leftKey)
	{
		this.leftLabel = null;
		this.leftType = -1;
		
		this.rightLabel = left;
		this.rightType = leftKey;
		
		this.middleLabel = null;
		this.middleType = -1;
	}

	void setCommandsWithMiddle(String right, short rightKey, String left, short leftKey)
	{
		this.leftLabel = left;
		this.leftType = leftKey;
		
		this.rightLabel = right;
		this.rightType = rightKey;
		
		this.middleLabel = null;
		this.middleType = -1;
	}

	void setLeftLabel(String left)
	{
		this.leftLabel = left;
		this.leftType = 0;
		
		this.rightLabel = Strings.values[160];
		this.rightType = 22;
		
		this.middleLabel = null;
		this.middleType = -1;
	}

	public String getTitle()
	{
		return null;
	}

	public WidgetBase getDefaultWidget()
	{
		return null;
	}

	/**
	 * If a subclass names a default widget, that widget gets key code 268435206, lastKeyTime is
	 * reset to 0 and a repaint is queued; the result says whether this happened.
	 */
	public boolean closeMenu()
	{
		WidgetBase w = getDefaultWidget();
		if (w != null)
		{
			w.handleKey(268435206, false);
			Lightpilot.lastKeyTime = 0L;
			refresh(false);
			return true;
		}
		return false;
	}

	public boolean canClose()
	{
		return true;
	}

	public void clipToScreen(Graphics g)
	{
		Displayable d = Lightpilot.getDisplay();
		g.setClip(0, 0, d.getWidth(), d.getHeight());
	}

	/**
	 * True while the shared ready flag is set or this screen still has a pending busy delay.
	 */
	public boolean isBusy()
	{
		return (ready) || (this.busy);
	}

	public boolean isReady()
	{
		return ready;
	}

	/**
	 * ready takes the value of defaultVisible; a positive delay also marks this screen busy until
	 * event 175 arrives.
	 */
	public void startBusy(int delayMillis)
	{
		ready = defaultVisible;
		if (delayMillis > 0)
		{
			this.busy = true;
			// event 175 clears the busy state again
			Lightpilot.eventQueue.schedule(delayMillis, (short)175, this);
		}
	}

	/**
	 * Succeeds only when both ready and busy are false, and then sets ready back to true and
	 * repaints.
	 */
	public boolean tryClose()
	{
		if (!isBusy())
		{
			ready = true;
			Lightpilot.getDisplay().refresh(false, false);
			return true;
		}
		return false;
	}
}
