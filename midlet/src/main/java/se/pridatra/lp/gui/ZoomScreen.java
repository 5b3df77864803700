/*
 * Shows a zoom bar along the bottom of the map view and lets keys pick a new map scale before it
 * is applied. Zoom keys double or halve map.scale within the first and last zoomLevels, move
 * map.cursorPosition and set pointerSelecting, and each one restarts a 2-second timer for code 21.
 * Code 21, also sent by Fire and 2, clears the dialog and calls map.centerAt with the chosen
 * scale, while cancel keys stop the timer and reset pointerSelecting. paint draws the track with
 * one marker for map.getZoom() and one for the pending scale.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.NavigationUtils;

public class ZoomScreen extends DialogScreen {

  private MapScreen map = null;
  private boolean zoomLevelIndex = false;
  private Image icon = null;
  private int margin = 0;

  /**
   * Only the first and last entries are read here, as the lowest and highest scale the bar allows.
   */
  public static final int[] zoomLevels = { 2270, 11300, 45300, 327000, 853400, 2270000, 7560000 };

  public ZoomScreen(MapScreen map) {
    super(1, "Zoom");
    this.map = map;
    // The first auto-apply waits 4 seconds; each zoom key later restarts it at 2.
    Lightpilot.controller.schedule(4000L, (short) 21, this);
    menuItems = new ActionCommand[1];
    menuItems[0] = ActionCommand.create("Sätt zoom", (short) 21, 1);
    width = Lightpilot.currentView.width - 20;
    height = 16;
    originX = 10;
    originY = Lightpilot.currentView.height - height - 10;
    margin = 20;
  }

  public void onCode(short code) {
    if (code == 21) {
      // The timer may still fire after the bar was closed another way; this check makes that late
      // code 21 do nothing.
      if (Lightpilot.currentDialog == this) {
        Lightpilot.clearDialog();
        map.centerAt(map.scale);
      }
    } else if (code != 0) {
      Lightpilot.clearDialog();
      Lightpilot.controller.cancel(this, (short) 21);
      map.pointerSelecting = false;
      map.onCode(code);
    } else {
      Lightpilot.clearDialog();
      Lightpilot.controller.cancel(this, (short) 21);
      map.pointerSelecting = false;
    }
  }

  public boolean zoomIn() {
    Lightpilot.controller.cancel(this, (short) 21);
    Lightpilot.controller.schedule(2000L, (short) 21, this);
    // The new scale must stay strictly inside the range: doubling 4,000,000 to 8,000,000 is
    // refused because it is not below 7,560,000, and zoomOut likewise refuses halving 4540 to
    // 2270. A false return skips the repaint in handleKey.
    if (map.scale * 2 < zoomLevels[6]) {
      map.scale = map.scale * 2;
      map.cursorPosition = map.getTargetPoint(map.scale);
      map.pointerSelecting = true;
      return true;
    }
    return false;
  }

  public boolean zoomOut() {
    Lightpilot.controller.cancel(this, (short) 21);
    Lightpilot.controller.schedule(2000L, (short) 21, this);
    if (map.scale / 2 > zoomLevels[0]) {
      map.scale = map.scale / 2;
      map.cursorPosition = map.getTargetPoint(map.scale);
      map.pointerSelecting = true;
      return true;
    }
    return false;
  }

  public boolean handleKey(int keyCode, boolean repeat) {
    boolean scrolled = false;
    switch (keyCode) {
    case Canvas.UP:
    case Canvas.RIGHT:
    case Canvas.KEY_NUM3:
      scrolled = zoomIn();
      break;
    case Canvas.LEFT:
    case Canvas.DOWN:
    case Canvas.KEY_NUM1:
      scrolled = zoomOut();
      break;
    case Canvas.FIRE:
    case 268435203:
      onCode((short) 21);
      return true;
    case Canvas.KEY_NUM2:
      onCode((short) 21);
      return true;
    // These key codes cancel through onCode(0); any unlisted key returns false and is left to the
    // caller.
    case 268435204:
    case 268435205:
      onCode((short) 0);
      return true;
    default:
      return false;
    }
    if (scrolled) {
      updateDisplay(false);
    }
    return true;
  }

  // Maps a scale to a position on the track between trackStart and trackEnd
  private int interpolate(int scale, int trackStart, int trackEnd) {
    // The marker's place is the share of possible halvings among all possible steps. For scale
    // 45300 four halvings stay at or above 2270 and seven doublings at or below 7,560,000, so the
    // fraction is 1000 * 4 / 11 = 363 thousandths, and a 200-pixel track puts the marker 72 pixels
    // from its start.
    int leftCount = 0;
    for (int i = scale; (i / 2) >= zoomLevels[0]; i /= 2) {
      leftCount++;
    }
    int rightCount = 0;
    for (int i = scale; (i * 2) <= zoomLevels[6]; i *= 2) {
      rightCount++;
    }
    int offset = (trackEnd - trackStart) * (1000 * leftCount / (leftCount + rightCount)) / 1000;
    return trackStart + offset;
  }

  public void paint(Graphics g) {
    // Recomputed on every paint so the bar stays 10 pixels above the bottom if the view's height
    // changes.
    originY = Lightpilot.currentView.height - height - 10;
    drawControls(g);
    paintCornerCross(g);
  }

  private void drawFrame(Graphics g, int x, int y, boolean highlited) {
    int fx = x - 9;
    int fy = y - 5;
    int fw = 19;
    int fh = 11;
    // The highlighted frame is drawn 4 pixels narrower and 2 shorter, and without the highlight,
    // shadow and grip lines.
    if (highlited) {
      fx += 2;
      fy += 1;
      fw -= 4;
      fh -= 2;
    }
    // Border
    g.setColor(Skin.palette[highlited ? 25 : 103]);
    g.drawRect(fx, fy, fw, fh);
    // Fill
    g.setColor(Skin.palette[19]);
    g.fillRect(fx + 1, fy + 1, fw - 1, fh - 1);
    if (!highlited) {
      // Highlite
      g.setColor(Skin.palette[24]);
      g.drawLine(fx + 1, fy + 1, fx + fw - 1, fy + 1);
      // Shadow
      g.setColor(Skin.palette[25]);
      g.drawLine(fx + 1, fy + fh - 1, fx + fw - 1, fy + fh - 1);
      // Thumb-grips
      g.setColor(Skin.palette[103]);
      g.drawLine(x - 6, y - 2, x - 6, y + 3);
      g.drawLine(x - 2, y - 2, x - 2, y + 3);
      g.drawLine(x + 2, y - 2, x + 2, y + 3);
      g.drawLine(x + 6, y - 2, x + 6, y + 3);
    }
  }

  private void drawMarker(Graphics g, int trackStart, int trackWidth, int cy, int scale,
      boolean current) {
    int cx = interpolate(scale, trackStart, trackStart + trackWidth);
    drawFrame(g, cx, cy, current);
  }

  private void drawControls(Graphics g) {
    NavigationUtils.drawBorderedBox(g, originX - 3, originY - 3, width + 6 - 1, height + 6, 17, 2,
        25);

    int cy = originY + height - 7;
    int trackStart = originX + margin;
    int trackWidth = width - margin * 2;
    g.setColor(Skin.palette[3]);

    /*
     * Line 
     */
    g.fillRect(originX, cy, 8, 2);
    g.fillRect(originX + width - 8, cy, 8, 2);
    g.fillRect(originX + width - 5, cy - 3, 2, 8);
    g.setColor(Skin.palette[25]);
    g.drawLine(originX + 13, cy, originX + width - 13, cy);
    g.setColor(Skin.palette[19]);
    g.drawLine(originX + 13, cy + 1, originX + width - 13, cy + 1);
    /*
     * Markers
     */
    drawMarker(g, trackStart, trackWidth, cy, map.getZoom(), true);
    drawMarker(g, trackStart, trackWidth, cy, map.scale, false);
  }

}
