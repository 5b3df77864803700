/*
 * Holds a fixed-capacity list of widgets with one focused index, and turns up and down keys into
 * focus moves and scroll steps. In smooth-scroll mode a key may only scroll by two lines until the
 * next focusable widget comes into view. Paints visible widgets shifted by scrollOffset and draws
 * a proportional scroll tab when content is taller than the view. Soft keys map to the events set
 * by setSoftKeys, setCenterCommand, setCommandPair or setLeftCommand, and handleEvent serves
 * shared events such as opening a URL, placing a call or ending a timed wait. The static active
 * flag is shared by all screens.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.com.ActionListener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.widget.Widget;

/**
 * <p>
 * Base class for screens made of a list of widgets
 * </p>
 */
public abstract class WidgetScreen implements ActionListener {
	/**
	 * Sized once by the constructor; addItem does not grow it, so adding past that capacity throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Widget items[] = null;
	private Widget overlay = null;
	private int itemCount = 0;
	/**
	 * Index into items of the focused widget, or -1 when nothing is focused.
	 */
	private int focusIndex = -1;

	public int screenX = 0, screenY = 0, width = 0, height = 0;
	public String title = null;

	public boolean enabled = true;

	public int leftInset = 0, rightInset = 0, bottomInset = 0;

	// Navigation
	private boolean wrapAround = false;
	String leftLabel = null, centerLabel = null, rightLabel = null;
	short leftAction = 0, centerAction = 0, rightAction = 0,
			backAction = 0, backKey = 0;

	public static int frameCounter = 0;

	public int mode = 0;

	/**
	 * contentHeight stays -1 until a subclass lays out its content; scrolling toward the end is
	 * skipped while it is -1.
	 */
	public int scrollOffset = 0, contentHeight = -1;
	public boolean smoothScroll = false;

	public MenuCommand commands[] = null;

	public Widget modalWidget = null;

	public static TextRenderer mainFont, smallFont, boldFont, scrollMetrics,
			titleFont, hintFont;

	public static int lineHeight, lastKey, selectedLine, fontHeight, itemHeight,
			bottomBarHeight, keyRepeat;

	public static boolean defaultVisible = true;

	public boolean busy = false;

	/**
	 * Static, so one wait or activation state is shared by every screen.
	 */
	private static boolean active = true;

	public static boolean repaintPending = false;

	protected WidgetScreen(int itemCount) {
		items = new Widget[itemCount];
	}

	public int addItem(Widget item) {
		// The first visible item added takes the focus; later items leave the focus as it is.
		items[itemCount++] = item;
		if (focusIndex == -1 && item.isVisible())
			selectItem(itemCount - 1);
		return itemCount - 1;
	}

	protected void clearItems() {
		// Only the count and focus are reset; the old widget references stay in the array until
		// overwritten.
		itemCount = 0;
		focusIndex = -1;
	}

	protected Widget itemAt(int i) {
		return items[i];
	}

	protected int itemCount() {
		return itemCount;
	}

	public boolean hasEnabledItem() {
		for (int i = 0; i < itemCount; i++) {
			if (items[i].isVisible())
				return true;
		}
		return false;
	}

	public void setWrapAround(boolean wrapAround) {
		this.wrapAround = wrapAround;
	}

	public boolean getWrapAround() {
		return wrapAround;
	}

	/**
	 * Widgets are drawn only when their visible field is set, at their stored position moved up by
	 * scrollOffset.
	 */
	public void paintItems(Graphics g) {
		for (int i = 0; i < itemCount; i++) {
			Widget item = items[i];
			if (item.visible)
				item.paint(g, screenX + item.posX, screenY + item.posY
						- scrollOffset);
		}
		if (contentHeight > height - rightInset) {
			if (this instanceof PopupScreen) {
				int fillH = title != null ? PopupScreen.titleHeight : 0;
				int sidetabHeight = height - fillH - 3;
				int contentHeight2 = contentHeight - fillH - 3;
				// The tab is the view height scaled by view over content: with a 100 pixel track
				// and 200 pixels of content the tab is 50 high, and scrollOffset 40 puts it at 20.
				int tabHeight = (sidetabHeight * sidetabHeight)
						/ contentHeight2;
				int tabY = (sidetabHeight * scrollOffset) / contentHeight2;
				int tabX = screenX;
				// In mirrored locales the tab stays at the left edge; otherwise it moves to the
				// right edge of the content area.
				if (!Settings.getLocale().mirrored)
					tabX += getContentWidth() - bottomBarHeight - 1;
				// Each popup kind passes its own four image ids to drawRoundedTab.
				if (this instanceof ChoiceScreen) {
					MapUtil.drawRoundedTab(g, screenY + fillH + 2, sidetabHeight,
							tabX, tabY, tabHeight, 63, 64, 65, 66);
				} else if (this instanceof SubMenu) {
					MapUtil.drawRoundedTab(g, screenY + fillH + 2, sidetabHeight,
							tabX, tabY, tabHeight, 257, 258, 259, 260);
				} else {
					MapUtil.drawRoundedTab(g, screenY + fillH + 2, sidetabHeight,
							tabX, tabY, tabHeight, 20, 21, 22, 23);
				}
			} else if (Lightpilot.currentDialog == null && modalWidget == null) {
				int sidetabHeight = height - leftInset - 2 - rightInset;
				int contentHeight2 = contentHeight - leftInset - 2;
				int tabHeight = (sidetabHeight * sidetabHeight)
						/ contentHeight2;
				int tabY = (sidetabHeight * scrollOffset) / contentHeight2;
				int tabX = screenX;
				if (!Settings.getLocale().mirrored)
					tabX += getContentWidth() - bottomBarHeight - 1;
				MapUtil.drawRoundedTab(g, screenY + leftInset + 1,
						sidetabHeight, tabX, tabY, tabHeight, 80, 81, 82, 83);
			}
		}
	}

	public void paintOverlay(Graphics g) {
	};

	/**
	 * Width minus bottomInset, as the code uses it; height is reduced by rightInset and leftInset
	 * in getViewHeight.
	 */
	public final int getContentWidth() {
		return width - bottomInset;
	}

	public final int getViewHeight() {
		return height - rightInset - leftInset;
	}

	/**
	 * <p>
	 * Schedule a repaint
	 * </p>
	 */
	public void refreshDisplay(boolean preserveOverlay) {
		Lightpilot.getCanvas().requestRepaint(preserveOverlay, false);
	}

	public void handleEvent(short type, Object info) {
		switch (type) {
		// Event 175 is the one beginWait schedules; it ends the busy state and repaints.
		case 175:
			busy = false;
			refreshDisplay(false);
			break;
		case 25:
			if (info != null)
				MapUtil.openUrl((String) info);
			break;
		case 24:
			if (info != null) {
				// The number is passed to the platform as a tel: URL; any failure is logged rather
				// than thrown.
				try {
					((MIDlet) Lightpilot.instance)
							.platformRequest(new StringBuffer().append("tel:")
									.append((String) info).toString());
				} catch (Throwable t) {
					Lightpilot.logError("Call", t);
				}
			}
			break;
		case 91:
			if (info != null) {
				TrafficView.show((TrafficMessage) info, true);
			}
			break;
		}
	}

	/**
	 * A key goes first to the modal widget, then to the focused visible widget, and only if
	 * neither takes it to handleKey; the else belongs to the inner if, so a key taken by the
	 * focused widget also returns true.
	 */
	public boolean dispatchKey(int keyCode, boolean repeat) {
		if (modalWidget == null || !modalWidget.keyPressed(keyCode, repeat))
			if (focusIndex == -1 || !items[focusIndex].visible
					|| !items[focusIndex].keyPressed(keyCode, repeat))
				return handleKey(keyCode, repeat);
		else
			return true;
		return true;
	}

	/**
	 * Searches backwards for the previous visible item; without wrapAround, falling off the top
	 * keeps the current index, which ends the search.
	 */
	public void scrollUp() {
		int newFocus;
		if (hasEnabledItem()) {
			newFocus = focusIndex;
			while (true) {
				newFocus--;
				if (newFocus < 0) {
					// With nothing focused and neither wrapping nor smooth scrolling, there is
					// nothing to move to.
					if (focusIndex == -1 && (newFocus == -1 || !wrapAround && !smoothScroll))
						return;
					if (wrapAround)
						newFocus = itemCount - 1;
					else
						newFocus = focusIndex;
				}
				if (newFocus == focusIndex
						|| items[newFocus].isVisible())
					break;
			}
			boolean allowScrollUp = true, allowScrollDown = false;
			if (smoothScroll) {
				// One scroll step is two lines of the scroll font.
				int skip = scrollMetrics.lineHeight * 2;
				// No earlier item was found, so the content scrolls up instead; an offset under 4
				// snaps to 0.
				if (newFocus >= focusIndex) {
					if (scrollOffset > 0 || !wrapAround) {
						scrollOffset = Math.max(scrollOffset - skip, 0);
						if (scrollOffset < 4)
							scrollOffset = 0;
						refreshDisplay(this instanceof PopupScreen);
						return;
					}
					// Wrap around
					allowScrollUp = false;
					allowScrollDown = true;
					if (contentHeight > 0)
						scrollOffset = Math.max(0,
								contentHeight - (height - rightInset));
				} else {
					Widget item = items[newFocus];
					// If the target item still lies more than one step above the view, only the
					// content scrolls and the focus stays.
					if (item.posY + item.height < scrollOffset - skip) {
						scrollOffset -= skip;
						refreshDisplay(this instanceof PopupScreen);
						return;
					}
				}
			}
			if (focusIndex != newFocus) {
				if (focusIndex != -1)
					items[focusIndex].focusLost();
				focusIndex = newFocus;
			}
			// scrollUp passes 1, scrollDown 2 and selectItem 0 to focusGained.
			items[focusIndex].focusGained(1);
			adjustScroll(items[focusIndex], allowScrollUp, allowScrollDown);
			refreshDisplay(this instanceof PopupScreen);
		} else if (scrollOffset > 0) {
			scrollOffset -= scrollMetrics.lineHeight * 2;
			if (scrollOffset < 4)
				scrollOffset = 0;
			refreshDisplay(this instanceof PopupScreen);
		}
	}

	/**
	 * Mirrors scrollUp: it finds the next visible item, or keeps the current index at the end
	 * unless wrapAround is set.
	 */
	public void scrollDown() {
		int newFocus;
		if (hasEnabledItem()) {
			newFocus = focusIndex;
			while (true) {
				newFocus++;
				if (newFocus == itemCount) {
					if (focusIndex == -1)
						return;
					if (wrapAround)
						newFocus = 0;
					else
						newFocus = focusIndex;
				}
				if (newFocus == focusIndex
						|| items[newFocus].isVisible())
					break;
			}
			// No later item: the content scrolls toward its end bh = contentHeight minus view
			// height, snapping to bh within 4 pixels, before any wrap resets the offset to 0.
			if (newFocus <= focusIndex && smoothScroll) {
				// Only scroll when at the end
				if (contentHeight != -1) {
					int bh = contentHeight - (height - rightInset);
					if (scrollOffset < bh) {
						scrollOffset = Math.min(
								scrollOffset + scrollMetrics.lineHeight * 2,
								bh);
						if (bh - scrollOffset < 4)
							scrollOffset = bh;
						refreshDisplay(this instanceof PopupScreen);
						return;
					}
				}
				if (wrapAround)
					scrollOffset = 0; // Wrap around
			}
			if (newFocus >= focusIndex) {
				Widget item = items[newFocus];
				int skip = scrollMetrics.lineHeight * 2;
				// The step shrinks to the gap between items when that gap is under two steps, so
				// 20 pixel steps with items 15 apart scroll by 15.
				if (focusIndex != -1) {
					int dy = item.posY - items[focusIndex].posY;
					if (dy < skip * 2)
						skip = dy;
				}
				// If one step still leaves the new item's bottom below the view, only the content
				// scrolls and the focus stays.
				int minimumY = item.posY + item.height
						- (height - rightInset), newScrollY = scrollOffset
						+ skip;
				if (newScrollY < minimumY) {
					scrollOffset = newScrollY;
					refreshDisplay(this instanceof PopupScreen);
					return;
				}
			}
			if (focusIndex != -1)
				items[focusIndex].focusLost();
			focusIndex = newFocus;
			items[focusIndex].focusGained(2);
			adjustScroll(items[focusIndex], false, true);
			refreshDisplay(this instanceof PopupScreen);
		} else if (contentHeight > 0) {
			int bh = contentHeight - (height - rightInset);
			if (scrollOffset < bh) {
				scrollOffset = Math.min(
						scrollOffset + scrollMetrics.lineHeight * 2, bh);
				if (bh - scrollOffset < 4)
					scrollOffset = bh;
				refreshDisplay(this instanceof PopupScreen);
			}
		}
	}

	/**
	 * Finds the widget by reference and focuses it; the item list is left unchanged.
	 */
	public void removeItem(Widget item) {
		for (int i = 0; i < itemCount; i++) {
			if (item == items[i]) {
				selectItem(i);
				break;
			}
		}
	}

	/**
	 * Index -1 clears the focus; other values are not range-checked.
	 */
	public void selectItem(int index) {

		if (focusIndex != -1)
			items[focusIndex].focusLost();

		focusIndex = index;

		if (focusIndex != -1) {
			items[focusIndex].focusGained(0);
			adjustScroll(items[focusIndex], true, true);
		}
	}

	/**
	 * Make sure the currently selected widget is visible
	 */
	private void adjustScroll(Widget item, boolean allowScrollUp,
			boolean allowScrollDown) {
		if (smoothScroll) {
			// Bounds are the item's top minus getPreferredWidth and leftInset, clamped at 0, and
			// its bottom plus getPreferredHeight.
			int minimumScrollY = Math
					.max(0, item.posY - item.getPreferredWidth() - leftInset);
			final int maximumScrollY = item.posY + item.height
					+ item.getPreferredHeight();
			// If the lower bound is below the view, scroll down until it reaches the bottom edge;
			// otherwise, if the view starts past the upper bound, scroll up to it.
			if (height - rightInset < maximumScrollY
					&& scrollOffset < maximumScrollY - (height - rightInset)
					&& allowScrollDown) {
				scrollOffset = maximumScrollY - (height - rightInset);
			} else if ((scrollOffset > minimumScrollY) && allowScrollUp) {
				scrollOffset = minimumScrollY;
			}
		}
	}

	public int getFocusIndex() {
		return focusIndex;
	}

	public Widget getFocusItem() {
		return focusIndex != -1 ? items[focusIndex] : null;
	}

	public void focusFirstEnabled() {
		for (int i = 0; i < itemCount; i++) {
			if (items[i].isVisible()) {
				selectItem(i);
				break;
			}
		}
	}

	/**
	 * <p>
	 * Default implementation, processes list navigation
	 * </p>
	 */
	public boolean handleKey(int keyCode, boolean repeat) {
		// Key 1 moves up and key 6 moves down; any key not listed returns true.
		switch (keyCode) {
		case 1:
			scrollUp();
			onSelectionChanged();
			break;
		case 6:
			scrollDown();
			onSelectionChanged();
			break;
		// Soft keys ignore repeats and return false; when backKey is 66 this key opens the command
		// menu.
		case 268435203:
			if (!repeat) {
				if (backKey == 66)
					buildMenu();
				else if (modalWidget != null)
					modalWidget.keyPressed(8, false);
				else
					handleEvent(backKey, null);
			}
			return false;
		// backAction holds the left action given to setSoftKeys.
		case 268435204:
			if (!repeat)
				handleEvent(backAction, null);
			return false;
		case 268435205:
			if (!repeat)
				handleEvent((short) 0, null);
			return false;
		}

		return true;
	}

	public void onIdle(int idleTime) {
	}

	public void onSelectionChanged() {
	}

	public void onResult(ServerRequest req, int responseCode,
			Object responseData) {
	}

	public void showMessage(ServerRequest req, int code, int errorType,
			Object param) {
		Lightpilot.showMessage(errorType, param);
	}

	/**
	 * Collects the screen's commands and shows them in a popup; it returns null and shows nothing
	 * when there are none.
	 */
	public SubMenu buildMenu() {
		Vector cmds = collectCommands();

		if (this instanceof BaseScreen) {
			int screen = Lightpilot.getCurrentScreenId();
			boolean interactive = screen == 14 || screen == 23;
			if (!interactive) {
				// Map entries are added for BaseScreen only when the current screen id is 3; the
				// two extra lines also need Settings.fontSize 1.
				if (screen == 3) {
					cmds.addElement(new MenuCommand(StringTable.strings[511],
							(short) 128, "settingsMap_40x40"));
					if (screen == 3 && Settings.fontSize == 1) {
						cmds.addElement(new MenuCommand("Om terr\u00e4ngkartan", (short) 131));
						cmds.addElement(new MenuCommand("Teckenf\u00f6rklaring", (short) 122));
					}
				}
			}
			int size = cmds.size();
			// A trailing element equal to "sep" is dropped so the menu does not end on it.
			if (size > 0 && cmds.elementAt(size - 1).equals("sep"))
				cmds.removeElementAt(cmds.size() - 1);
		}
		SubMenu sm = null;
		if (cmds.size() > 0) {
			sm = new SubMenu(this, cmds, 0, -1, -1, false);
			Lightpilot.showPopup(sm);
		}
		return sm;
	}

	Vector collectCommands() {
		Vector cmds = new Vector();
		if (commands != null)
			for (int i = 0; i < commands.length; i++) {
				MenuCommand cmd = commands[i];
				if (cmd != null)
					cmds.addElement(cmd);
			}

		return cmds;
	}

	/**
	 * <p>
	 * Set the left and right soft key commands
	 * </p>
	 */
	void setSoftKeys(String left, short leftAction, String right,
			short rightAction) {
		// The right action becomes backKey and the left one backAction, so handleKey's first soft
		// key fires the right action and the second fires the left.
		centerAction = -1;
		centerLabel = null;
		this.backKey = rightAction;
		this.backAction = leftAction;
		leftLabel = left;
		this.leftAction = leftAction;
		rightLabel = right;
		this.rightAction = rightAction;
	}

	/**
	 * <p>
	 * Put a single centered command
	 * </p>
	 */
	void setCenterCommand(String center, short centerEvent) {
		leftAction = -1;
		leftLabel = null;
		centerLabel = center;
		centerAction = centerEvent;
		rightLabel = null;
		rightAction = -1;
	}

	/**
	 * <p>
	 * Put both left and center, only right is empty
	 * </p>
	 */
	void setCommandPair(String center, short centerEvent, String left,
			short leftEvent) {
		leftLabel = left;
		leftAction = leftEvent;
		centerLabel = center;
		centerAction = centerEvent;
		rightLabel = null;
		rightAction = -1;
	}

	/**
	 * The left key fires event 0, and the center key fires event 22, which subclasses such as
	 * OptionsScreen handle.
	 */
	void setLeftCommand(String left) {
		leftLabel = left;
		leftAction = 0;
		centerLabel = StringTable.strings[163];
		centerAction = 22;
		rightLabel = null;
		rightAction = -1;
	}

	public String getHelpText() {
		return null;
	}

	public Widget getSubWidget() {
		return null;
	}

	/**
	 * Sends key 268435206 to the sub widget and resets Lightpilot.positionTimeout; returns false
	 * when getSubWidget gives null.
	 */
	public boolean dismissPopup() {
		Widget w = getSubWidget();
		if (w != null) {
			w.keyPressed(268435206, false);
			Lightpilot.positionTimeout = 0;
			refreshDisplay(false);
			return true;
		}
		return false;
	}

	public boolean canGoBack() {
		return true;
	}

	public void clipToDisplay(Graphics g) {
		Displayable d = Lightpilot.getCanvas();
		g.setClip(0, 0, d.getWidth(), d.getHeight());
	}

	/**
	 * True while the shared active flag is set or this screen is waiting on its timer.
	 */
	public boolean isInteractive() {
		return active || busy;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Sets the shared flag from defaultVisible; a positive timeout marks this screen busy until
	 * event 175 arrives back in handleEvent.
	 */
	public void beginWait(int timeout) {
		active = defaultVisible;
		if (timeout > 0) {
			busy = true;
			Lightpilot.uiState.schedule(timeout, (short) 175, this);
		}
	}

	/**
	 * Only switches active on and repaints when neither active nor busy; returns whether it did
	 * so.
	 */
	public boolean tryActivate() {
		if (!isInteractive()) {
			active = true;
			Lightpilot.getCanvas().requestRepaint(false, false);
			return true;
		}
		return false;
	}
}
