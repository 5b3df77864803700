/*
 * Serves as the base for screens built from a fixed-capacity list of widgets, with one focused
 * entry, vertical scrolling and a popup menu. Keys go through dispatchKey, which offers them first
 * to an open modal widget, then to the focused widget, then to handleKey, where up and down call
 * focusPrevious and focusNext. With smoothScroll on, those methods scroll in steps of two
 * scrollMetrics lines before moving focus to a widget that is still far off screen. adjustScroll
 * keeps the newly focused widget inside the area of visibleHeight minus footerHeight. paint draws
 * the visible widgets shifted by scrollOffset and adds a proportional scroll bar once
 * contentHeight exceeds that area.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.Event;
import se.pridatra.lp.com.EventListener;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.util.ListEntry;
import se.pridatra.lp.widget.Widget;

public abstract class WidgetListScreen implements EventListener
{
	/**
	 * Sized once in the constructor; only the first widgetCount slots are live, and adding past
	 * the capacity throws ArrayIndexOutOfBoundsException.
	 */
	private Widget[] widgets = null;
	private int widgetCount = 0;
	/**
	 * Index of the focused widget, or -1 when none; the focus and paint code check for -1 before
	 * indexing.
	 */
	private int focusIndex = -1;
	public int top = 0;
	public int left = 0;
	public int screenHeight = 0;
	public int visibleHeight = 0;
	public String title = null;
	public boolean visible = true;
	public int leftMargin = 0;
	public int footerHeight = 0;
	public int headerHeight = 0;
	private boolean wrapAround = false;
	String softKeyLabel = null;
	short softKeyCommand = 0;
	String softKeyImage = null;
	short softKeyIcon = 0;
	public int scrollTarget = 0;
	/**
	 * Pixels by which the content is shifted up; paint subtracts it from each widget's top, and
	 * the focus methods move it.
	 */
	public int scrollOffset = 0;
	/**
	 * Stays -1 until a layout sets it; while it is -1, focusNext does no step scrolling past the
	 * last widget.
	 */
	public int contentHeight = -1;
	public boolean smoothScroll = false;
	public MenuCommand[] menuItems = null;
	public Widget modalWidget = null;
	public static Font smallFont;
	public static Font boldFont;
	public static Font font;
	/**
	 * scrollMetrics.height*2 is the scroll step used by focusPrevious and focusNext.
	 */
	public static Font scrollMetrics;
	public static Font symbolFont;
	public static Font accentFont;
	public static int screenWidth;
	public static int displayHeight;
	public static int lineHeight;
	public static int padding;
	public static int anchorFlags;
	public static int scrollBarOffset;
	public static int dividerHeight;
	
	protected WidgetListScreen(int maxWidgetCount)
	{
		this.widgets = new Widget[maxWidgetCount];
	}
	
	protected int addWidget(Widget widget)
	{
		// The first widget added takes focus at once, which also runs adjustScroll.
		this.widgets[this.widgetCount++] = widget;
		if (widgetCount == 1)
		{
			setFocusIndex(0);
		}
		return widgetCount-1;
	}

	protected void clearWidgets()
	{
		// Only the count is reset: old references stay in the array until overwritten, and focus
		// is cleared without deselecting the previous widget.
		widgetCount = 0;
		focusIndex = -1;
	}

	protected Widget getWidget(int index)
	{
		return this.widgets[index];
	}

	protected int getWidgetCount()
	{
		return widgetCount;
	}

	public void setWrapAround(boolean wrapAround)
	{
		this.wrapAround = wrapAround;
	}
	
	public boolean isWrapAround()
	{
		return wrapAround;
	}

	public void paint(Graphics g)
	{
		for (int i = 0; i < widgetCount; i++)
		{
			Widget widget = widgets[i];
			if (widget.visible)
			{
				// Widgets are drawn at left+widget.top-scrollOffset, so scrolling moves them on
				// screen without changing their stored positions.
				widget.draw(g, top+widget.offsetY, left+widget.top-scrollOffset);
			}
		}
		if (contentHeight > visibleHeight-footerHeight)
		{
			// Scroll bar
			if (this instanceof Dialog)
			{
				int titleBarHeight = (title != null ? Dialog.titleBarHeight : 0);
				final int sh = visibleHeight-titleBarHeight-5;
				final int st = contentHeight-titleBarHeight-5;
				// Thumb size and position scale with the visible share: with sh 200, st 400 and
				// scrollOffset 100, the thumb is 100 px long and starts 50 px down.
				final int barHeight = (sh*sh)/st;
				final int barStart = (sh*scrollOffset)/st;
				int barOffset = top+getAvailableHeight()-scrollBarOffset-1;
				// Each kind of dialog passes its own three palette indices to drawScrollBar.
				if (this instanceof CommandMenuScreen)
				{
					Format.drawScrollBar(g, left+titleBarHeight+2, sh, barOffset, barStart, barHeight, 59, 60, 61);
				}
				else if (this instanceof PopupMenu)
				{
					Format.drawScrollBar(g, left+titleBarHeight+2, sh, barOffset, barStart, barHeight, 237, 238, 239);
				}
				else
				{
					Format.drawScrollBar(g, left+titleBarHeight+2, sh, barOffset, barStart, barHeight, 17, 18, 19);
				}
			}
			else if (Lightpilot.activePopup != null || modalWidget != null)
			{}
			else
			{
				// Same proportion as the dialog bar, measured below leftMargin and above the
				// footer; no bar is drawn while a popup or modal widget is up.
				final int sh = visibleHeight-leftMargin-2-footerHeight;
				final int st = contentHeight-leftMargin-2;
				final int barHeight = (sh*sh)/st;
				final int barStart = (sh*scrollOffset)/st;
				int barOffset = top+getAvailableHeight()-scrollBarOffset-1;
				Format.drawScrollBar(g, left+leftMargin+1, sh, barOffset, barStart, barHeight, 73, 74, 75);
			}
		}
	}
	
	public void paintOverlay(Graphics g)
	{}
	
	public final int getAvailableHeight()
	{
		return screenHeight-headerHeight;
	}

	public void refreshDisplay(boolean clearCanvas)
	{
		Lightpilot.getDisplay().update(clearCanvas, false);
	}

	public boolean dispatchKey(int keyCode, boolean repeated)
	{
		// The focused widget is asked only if it is visible, and handleKey runs only when neither
		// the modal widget nor the focused widget consumed the key.
		if (modalWidget != null && modalWidget.handleKey(keyCode, repeated))
		{
			return true;
		}
		if (focusIndex == -1 || !widgets[focusIndex].visible || !widgets[focusIndex].handleKey(keyCode, repeated))
		{
			return handleKey(keyCode, repeated);
		}
		return true;
	}
	
	public void focusPrevious()
	{
		if (widgetCount > 0)
		{
			// Step back to the previous selectable widget, wrapping only if enabled.
			int index = focusIndex;
			// Steps backward past unselectable widgets; the loop also ends when it returns to
			// focusIndex, meaning no other widget is selectable.
			do
			{
				if (--index < 0)
				{
					// With nothing focused, running off the start returns unless wrapping or
					// smooth scrolling is on; otherwise index becomes the last widget when
					// wrapping, or focusIndex, which stops the loop without moving focus.
					if (focusIndex == -1 && (index == -1 || !wrapAround && !smoothScroll))
					{
						return;
					}
					index = (wrapAround ? widgetCount-1 : focusIndex);
				}
			}	while (index != focusIndex && !widgets[index].isSelectable());
			boolean wasLast = false, wasFirst = true;
			if (smoothScroll)
			{
				int delta = scrollMetrics.height*2;
				// No earlier selectable widget was found, or the search wrapped: the content
				// scrolls up one step and snaps to 0 under 4 px, or, if it is already at the top
				// with wrapping on, it jumps to the bottom.
				if (index >= focusIndex)
				{
					if (scrollOffset > 0 || !wrapAround)
					{
						scrollOffset = Math.max(scrollOffset-delta, 0);
						if (scrollOffset < 4)
						{
							scrollOffset = 0;
						}
						refreshDisplay(this instanceof Dialog);
						return;
					}
					else
					{
						// Wrapping around
						wasLast = true;
						wasFirst = false;
						if (contentHeight > 0)
						{
							scrollOffset = Math.max(0, contentHeight-(visibleHeight-footerHeight));
						}
					}
				}
				else
				{
					Widget target = widgets[index];
					// If the earlier widget ends more than one step above the current offset, the
					// screen scrolls one step instead of moving focus. Example: height 12 gives a
					// 24 px step, and a target ending at 50 with scrollOffset 200 scrolls to 176.
					if (target.top+target.height < scrollOffset-delta)
					{
						scrollOffset -= delta;
						refreshDisplay(this instanceof Dialog);
						return;
					}
				}
			}
			// adjustScroll normally only scrolls up to reveal the widget; after wrapping to the
			// end it only scrolls down.
			if (focusIndex != index)
			{
				if (focusIndex != -1)
				{
					widgets[focusIndex].deselect();
				}
				focusIndex = index;
			}
			widgets[focusIndex].setFocusState(1);
			adjustScroll(widgets[focusIndex], wasFirst, wasLast);
			refreshDisplay(this instanceof Dialog);
		}
		else if (scrollOffset > 0)
		{
			// With no widgets, up just scrolls the content by one step, snapping to 0 under 4 px.
			scrollOffset -= scrollMetrics.height*2;
			if (scrollOffset < 4)
			{
				scrollOffset = 0;
			}
			refreshDisplay(this instanceof Dialog);
		}
	}

	public void focusNext()
	{
		if (widgetCount > 0)
		{
			int index = focusIndex;
			do
			{
				if (++index == widgetCount)
				{
					// With nothing focused, running off the end returns unchanged; otherwise index
					// wraps to 0 or falls back to focusIndex, which ends the loop.
					if (focusIndex == -1)
					{
						return;
					}
					index = (wrapAround ? 0 : focusIndex);
				}
			}	while (index != focusIndex && !widgets[index].isSelectable());
			// No later selectable widget: while content remains below, scroll down one step,
			// clamped to delta. Example: contentHeight 300 and a 200 px area give delta 100, so
			// from offset 90 a 24 px step yields 100. Wrapping resets to the top only once fully
			// scrolled.
			if (index <= focusIndex && smoothScroll)
			{
				if (contentHeight != -1)
				{
					int delta = contentHeight-(visibleHeight-footerHeight);
					if (scrollOffset < delta)
					{
						scrollOffset = Math.min(scrollOffset+scrollMetrics.height*2, delta);
						if (delta-scrollOffset < 4)
						{
							scrollOffset = delta;
						}
						
						refreshDisplay(this instanceof Dialog);
						return;
					}
				}
				if (wrapAround)
				{
					scrollOffset = 0;
				}
			}
			if (index >= focusIndex)
			{
				Widget target = widgets[index];
				// When the next widget's bottom is still more than one step below the area, scroll
				// one step and keep focus. Example: target top 280, height 20 and area 200 give
				// lhs 100; from offset 0, rhs 24 < 100, so the offset becomes 24.
				int lhs = target.top+target.height-(visibleHeight-footerHeight);
				int rhs = scrollOffset+scrollMetrics.height*2;
				if (rhs < lhs)
				{
					scrollOffset = rhs;
					refreshDisplay(this instanceof Dialog);
					return;
				}
			}
			// Also runs when index equals focusIndex, in which case the same widget is deselected
			// and refocused.
			if (focusIndex != -1)
			{
				widgets[focusIndex].deselect();
			}
			focusIndex = index;
			widgets[focusIndex].setFocusState(2);
			adjustScroll(widgets[focusIndex], false, true);
			refreshDisplay(this instanceof Dialog);
		}
		else if (contentHeight > 0)
		{
			int delta = contentHeight-(visibleHeight-footerHeight);
			if (scrollOffset < delta)
			{
				scrollOffset = Math.min(scrollOffset+scrollMetrics.height*2, delta);
				if (delta-scrollOffset < 4)
				{
					scrollOffset = delta;
				}
				refreshDisplay(this instanceof Dialog);
			}
		}
	}
	
	public void focusWidget(Widget widget)
	{
		for (int i = 0; i < widgetCount; i++)
		{
			// Matches by identity; a widget that is not in the list leaves focus unchanged.
			if (widget == widgets[i])
			{
				setFocusIndex(i);
				return;
			}
		}
	}
	
	/**
	 * Accepts -1 to clear focus; does not repaint.
	 */
	public void setFocusIndex(int index)
	{
		if (focusIndex != -1)
		{
			widgets[focusIndex].deselect();
		}
		focusIndex = index;
		if (focusIndex != -1)
		{
			widgets[focusIndex].setFocusState(0);
			adjustScroll(widgets[focusIndex], true, true);
		}
	}

	private void adjustScroll(Widget focused, boolean scrollUp, boolean scrollDown)
	{
		if (smoothScroll)
		{
			// scrollY shows the widget's top margin just below leftMargin and is never negative,
			// while nextY is its bottom including the margin. Scrolling down takes priority: with
			// an area of 200 and a widget at top 250 with height 30 and no margin, scrollOffset
			// becomes 80.
			int scrollY = Math.max(0, focused.top-focused.getMarginTop()-leftMargin);
			int nextY = focused.top+focused.height+focused.getMarginBottom();
			if (visibleHeight-footerHeight < nextY && scrollOffset < nextY-(visibleHeight-footerHeight) && scrollDown)
			{
				scrollOffset = nextY-(visibleHeight-footerHeight);
			}
			else if (scrollOffset > scrollY && scrollUp)
			{
				scrollOffset = scrollY;
			}
		}
	}

	public Widget getFocusedWidget()
	{
		return (focusIndex != -1 ? widgets[focusIndex] : null);
	}

	public void focusSelectable()
	{
		for (int i = 0; i < widgetCount; i++)
		{
			if (widgets[i].isSelectable())
			{
				setFocusIndex(i);
				break;
			}
		}
	}
	
	public boolean handleKey(int keyCode, boolean repeated)
	{
		switch (keyCode)
		{
			// Up and down move focus and then call the onFocusMoved hook; any key not matched here
			// is still reported as handled.
			case 1:
				focusPrevious();
				onFocusMoved();
				break;
			case 6:
				focusNext();
				onFocusMoved();
				break;
			case 268435203:
				if (!repeated)
				{
					createMenu();
				}
				break;
			// Both keys run command 0 once per press and report the key as unhandled.
			case 268435204:
			case 268435205:
				if (!repeated)
				{
					handleAction((short) 0);
				}
				return false;
		}
		return true;
	}
	
	public void onSelectionChanged(int index)
	{}
	
	public void onFocusMoved()
	{}
	
	public void onEvent(Event event, int distance, Object data)
	{}

	public void onEventResult(Event event, int status, int destination, Object data)
	{
		Lightpilot.dispatchEvent(destination, data);
	}
	
	public PopupMenu createMenu()
	{
		Vector items = getMenuItems();
		// Screens derived from BaseScreen get standard entries: except on screens 14 and 23, a
		// tools submenu, a help submenu and, outside the listed ids, the settings command; the
		// exit command always comes last.
		if (this instanceof BaseScreen)
		{
			int screenId = Lightpilot.getScreenId();
			final boolean isNavigating = (screenId == 14 || screenId == 23);
			if (!isNavigating)
			{
				if (items.size() > 0)
				{
					// Separators are plain "sep" strings mixed in with MenuCommand objects, added
					// only when something comes before them.
					items.addElement("sep");
				}
				items.addElement(new MenuCommand("Verktyg (*)", (short) 147, Palette.icons, null, buildMenuItems(screenId), 0));
				Vector helpItems = new Vector();
				if (screenId == 3 && Settings.mapMode == 1)
				{
					helpItems.addElement(new MenuCommand("Om terr\u00e4ngkartan", (short) 131));
					helpItems.addElement(new MenuCommand("Teckenf\u00f6rklaring", (short) 122));
					helpItems.addElement("sep");
				}
				helpItems.addElement(new MenuCommand("Om Example Maps", (short) 36));
				helpItems.addElement(new MenuCommand("Onlinehj\u00e4lp", (short) 65));
				if (screenId != 40)
				{
					helpItems.addElement(new MenuCommand("Min webbportal", (short) 154));
				}
				items.addElement(new MenuCommand("Hj\u00e4lp", (short) -1, Palette.icons, null, helpItems, 0));
				if (screenId != 29 && screenId != 30 &&
					screenId != 31 && screenId != 33 && screenId != 32 &&
					screenId != 5 && screenId != 16)
				{
					items.addElement(MenuCommand.settingsCommand());
				}
			}
			items.addElement(new MenuCommand("Avsluta", (short) 37));
		}
		PopupMenu popup = null;
		if (items.size() > 0)
		{
			popup = new PopupMenu(this, items, -1, -1, false);
			Lightpilot.showPopup(popup);
		}
		return popup;
	}
	
	private Vector buildMenuItems(int screenId)
	{
		Vector items = new Vector();
		Vector alerts = AlertScreen.alerts;

		if (screenId == 4)
		{
			boolean canShowTraffic = Lightpilot.navigation.isRouting();
			// Reduces to: navigation active, not routing and a route present.
			if (Lightpilot.navigation.isActive() && (canShowTraffic || Lightpilot.screen.getRoute() != null) && !canShowTraffic)
			{
				items.addElement(new MenuCommand("Visa demorutt", (short) 16));
			}
		}
		items.addElement(new MenuCommand("Ring samtal", (short) 93));
		// Only GPS states 1 and 2 add a toggle entry.
		int state = Lightpilot.navigation.getGpsState();
		if (state == 2)
		{
			items.addElement(new MenuCommand("Sl\u00e5 p\u00e5 GPS", (short) 97));
		}
		else if (state == 1)
		{
			items.addElement(new MenuCommand("Sl\u00e5 av GPS", (short) 98));
		}
		// Screen 21 gets no trip-report entries; elsewhere they follow the active and paused
		// flags, and the view entry appears once reportTime is non-zero.
		if (screenId != 21)
		{
			if (items.size() > 0)
			{
				items.addElement("sep");
			}
			if (Settings.reportActive)
			{
				items.addElement(new MenuCommand("Avsluta reserapport", (short) 87));
				if (Settings.reportPaused)
				{
					items.addElement(new MenuCommand("\u00c5teruppta reserapport", (short) 107));
				}
				else
				{
					items.addElement(new MenuCommand("Pausa reserapport", (short) 106));
				}
			}
			else
			{
				items.addElement(new MenuCommand("Starta reserapport", (short) 86));
			}
			if (Settings.reportTime != 0)
			{
				items.addElement(new MenuCommand("Visa reserapport", (short) 153));
			}
		}
		if (alerts != null)
		{
			boolean separator = false;
			int index = 0;
			for (int i = 0; i < alerts.size(); i++)
			{
				ListEntry alert = (ListEntry) alerts.elementAt(i);
				// Skip hidden entries, and type 5 unless all types are shown.
				if (!alert.hidden && (alert.type != 5 || Lightpilot.navigation.showAllTypes))
				{
					if (!separator)
					{
						items.addElement("sep");
						separator = true;
					}
					// Shortcut labels count only the shown entries and stop after 9, while the id
					// 200+i uses the position in the full list; if entry 0 is hidden, entry 1 gets
					// id 201 and label "0".
					String iconLabel = (index > 9 ? null : Integer.toString(index));
					items.addElement(new MenuCommand(alert.label, (short)(200+i), Palette.icons, iconLabel));
					index++;
				}
			}
		}
		return items;
	}
	
	Vector getMenuItems()
	{
		// A fresh Vector on each call, so createMenu can append to it without touching menuItems;
		// null slots are skipped.
		Vector items = new Vector();
		if (menuItems != null)
		{
			for (int i = 0; i < menuItems.length; i++)
			{
				MenuCommand command = menuItems[i];
				if (command != null)
				{
					items.addElement(command);
				}
			}
		}
		return items;
	}
	
	void setSoftKey(String label, short command, String icon, short iconIndex)
	{
		softKeyLabel = label;
		softKeyCommand = command;
		softKeyImage = icon;
		softKeyIcon = iconIndex;
	}

	public abstract void handleAction(short command);

	public String getSubtitle()
	{
		return null;
	}
	
	public boolean isFullscreen()
	{
		return false;
	}

	public boolean isScrollable()
	{
		return true;
	}

	public void clipToDisplay(Graphics graphics)
	{
		// Resets the clip to the whole display, starting at the origin.
		Displayable display = Lightpilot.getDisplay();
		graphics.setClip(0, 0, display.getWidth(), display.getHeight());
	}
}
