/*
 * Shows a horizontal zoom slider over the map and changes the map's pending zoomScale by powers of
 * two. Each zoom key reschedules event 21, and the scale is applied with map.setScale when that
 * event fires, when a confirm key is pressed, or after the first 4000 ms without input. While not
 * locked, arrow keys go on to the map and only re-arm the timer. The slider shows two knobs, one
 * for the applied scale and one for the pending one, placed by counting zoom steps between
 * MapScreen.minZoom and scaleLimit.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.MapUtil;

public class ZoomScreen extends PopupScreen {
	private MapScreen map = null;

	public boolean locked = false;
	private boolean dirty = false;
	private Image background = null;

	private int sliderMargin = 0;
	private static int cachedIndex = -1;

	private int repeatDelay = 1000;

	public ZoomScreen(MapScreen map, boolean usePortal) {
		super(1, StringTable.strings[30]);
		this.map = map;
		locked = usePortal;
		mode = 2;
		// First auto-close after 4000 ms; each later key re-arms it with repeatDelay.
		Lightpilot.uiState.schedule(4000L, (short) 21, this);

		width = Lightpilot.currentScreen.getContentWidth() - 20;
		height = 13;

		screenX = 10;
		// Sits 10 pixels above the lower edge of the current screen's view; paintItems recomputes
		// this on every paint.
		screenY = Lightpilot.currentScreen.height - Lightpilot.currentScreen.rightInset
				- height - 10;

		sliderMargin = 20;

		setSoftKeys(StringTable.strings[149], (short) 0, null, (short) -1);
	}

	public void handleEvent(short cmdId, Object param) {
		if (cmdId == 21) {
			// Timer event: close the slider and apply the chosen scale
			if (Lightpilot.currentDialog == this) {
				Lightpilot.closeDialog();
				map.setScale(map.zoomScale);
			}
		} else if (cmdId != 0) {
			Lightpilot.closeDialog();
			Lightpilot.uiState.cancel(this, (short) 21);
			map.active2 = false;
			map.handleEvent(cmdId, null);
		} else {
			// Event 0 cancels: the timer and the preview flag are cleared, and zoomScale is not
			// applied.
			Lightpilot.uiState.cancel(this, (short) 21);
			map.active2 = false;
			Lightpilot.closeDialog();
		}
	}

	public boolean zoomIn() {
		boolean zoomed = false;
		Lightpilot.uiState.cancel(this, (short) 21);
		Lightpilot.uiState.schedule(repeatDelay, (short) 21, this);
		// Doubling is allowed up to the limit inclusive: with limit 8, scale 4 becomes 8, and the
		// next call returns false and changes nothing.
		if ((zoomed = map.zoomScale * 2 <= map.getScaleLimit())) {
			map.zoomScale *= 2;
			map.map = map.getMapAt(map.zoomScale);
			map.active2 = true;
		}
		return zoomed;
	}

	public boolean zoomOut() {
		boolean zoomed = false;
		Lightpilot.uiState.cancel(this, (short) 21);
		Lightpilot.uiState.schedule(repeatDelay, (short) 21, this);
		// Halving stops at MapScreen.minZoom, inclusive.
		if ((zoomed = map.zoomScale / 2 >= MapScreen.minZoom)) {
			map.zoomScale /= 2;
			map.map = map.getMapAt(map.zoomScale);
			map.active2 = true;
		}
		return zoomed;
	}

	public boolean handleKey(int keyCode, boolean repeat) {
		if (locked
				|| (keyCode != 1 && keyCode != 6
						&& keyCode != 2 && keyCode != 5)) {
			// Zoom keys are matched only after MapUtil.passThrough maps the code.
			keyCode = MapUtil.passThrough(keyCode);

			boolean result = false;
			switch (keyCode) {
			case 1:
			case 5:
			case 51:
				result = zoomIn();
				break;
			case 2:
			case 6:
			case 49:
				result = zoomOut();
				break;
			case 8:
			case 268435203:
				// These keys apply the pending scale at once through the same path as the timer.
				handleEvent((short) 21, null);
				return true;
			case 50:
				handleEvent((short) 21, null);
				return true;
			case 268435204:
			case 268435205:
				handleEvent((short) 0, null);
				return true;
			// Unknown keys return false so the caller can handle them.
			default:
				return false;
			}
			if (result) {
				refreshDisplay(false);
			}
			return true;
		} else { // not locked: arrow keys are passed on to the map

			// Arrow keys in unlocked mode move the map, and the slider stays open for another
			// repeatDelay.
			Lightpilot.uiState.cancel(this, (short) 21);
			Lightpilot.uiState.schedule(repeatDelay, (short) 21, this);
			return map.handleKey(keyCode, repeat);
		}
	}

	// Position of the scale between from and to, counted in zoom steps
	private int interpolate(float scale, int from, int to) {
		// Counts halvings down to minZoom and doublings up to scaleLimit; with minZoom 1, limit 16
		// and scale 4 that is 2 and 2, so the result is 500 thousandths, the midpoint of from and
		// to.
		int stepsDown = 0;
		for (float s = scale; s / 2 >= MapScreen.minZoom; s /= 2)
			stepsDown++;
		int stepsUp = 0;
		for (float s = scale; s * 2 <= MapScreen.scaleLimit; s *= 2)
			stepsUp++;
		stepsDown = stepsDown * 1000 / (stepsDown + stepsUp);
		return from + ((to - from) * stepsDown) / 1000;
	}

	public void paintItems(Graphics g) {
		screenY = Lightpilot.currentScreen.height - Lightpilot.currentScreen.rightInset
				- height - 10;
		paintSlider(g);
	}

	private void drawKnob(Graphics g, int x, int y, boolean selected) {
		// The knob is 19 by 11 pixels centered on x, y.
		x -= 9;
		y -= 5;
		int w = 19, h = 11;
		// The selected knob is drawn smaller, inset by 2 horizontally and 1 vertically, as one
		// filled box.
		if (selected) {
			x += 2;
			y++;
			w -= 4;
			h -= 2;
			g.setColor(Colors.palette[202]);
			g.drawRect(x, y, w, h);
			g.setColor(Colors.palette[201]);
			g.fillRect(x + 1, y + 1, w - 1, h - 1);
		} else {
			g.setColor(Colors.palette[200]);
			g.drawRect(x, y, w, h);
			// The unselected knob is filled in two halves and gets four vertical grip lines.
			int waterLevel = h - 1;
			int waterLevel2 = waterLevel / 2;
			g.setColor(Colors.palette[197]);
			g.fillRect(x + 1, y + 1, w - 1, waterLevel2);
			g.setColor(Colors.palette[198]);
			g.fillRect(x + 1, y + 1 + waterLevel2, w - 1, waterLevel - waterLevel2);

			g.setColor(Colors.palette[199]);
			g.drawLine(x + 3, y + 3, x + 3, y + 8);
			g.drawLine(x + 7, y + 3, x + 7, y + 8);
			g.drawLine(x + 11, y + 3, x + 11, y + 8);
			g.drawLine(x + 15, y + 3, x + 15, y + 8);
		}
	}

	private void drawMarker(Graphics g, int screenX, int cols, int screenY,
			float scale, boolean selected) {
		int x = interpolate(scale, screenX, screenX + cols);
		drawKnob(g, x, screenY, selected);
	}

	private void paintSlider(Graphics g) {
		// Recentered on every paint so it follows the current screen's width.
		screenX = (Lightpilot.currentScreen.getContentWidth() - width) / 2;

		MapUtil.drawBevelFrame(g, screenX - 4, screenY - 4, width + 8 - 1,
				height + 8, 196, 195, -1);
		// The knob track leaves sliderMargin pixels free at each end.
		int cols = width - sliderMargin * 2;
		int sy = screenY + height - 7;
		int sx = screenX + sliderMargin;
		g.setColor(Colors.palette[205]);
		g.fillRect(screenX, sy, 8, 2);
		g.fillRect(screenX + width - 8, sy, 8, 2);
		g.fillRect(screenX + width - 5, sy - 3, 2, 8);

		g.setColor(Colors.palette[204]);
		g.drawLine(screenX + 13, sy, screenX + width - 13, sy);
		g.setColor(Colors.palette[203]);
		g.drawLine(screenX + 13, sy + 1, screenX + width - 13, sy + 1);

		// The applied scale is drawn first, so the pending zoomScale knob lies on top when both
		// are at the same position.
		drawMarker(g, sx, cols, sy, map.getScale(), true);
		drawMarker(g, sx, cols, sy, map.zoomScale, false);
	}
}
