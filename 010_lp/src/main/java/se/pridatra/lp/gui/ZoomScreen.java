/*
 * Shows a zoom bar dialog near the bottom of the current screen and changes a NavigationScreen's
 * zoom by factors of two. Each zoom key restarts a timer for command 21; when it fires or the user
 * confirms, the dialog closes and the map applies its zoom, while command 0 stops the timer and
 * closes without applying. Unless passThrough is set, arrow keys go to the map view instead of
 * zooming. The dot on the bar is placed by how many halvings separate the zoom from minZoom.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Formatter;

public class ZoomScreen extends DialogScreen {

  private NavigationScreen mapView = null;
  public boolean passThrough = false;
  private boolean active = false;
  private Image barImage = null;
  private int marginTop = 0;

  /**
   * Delay passed to the timer after each key; the constructor's first schedule uses 4000 instead.
   */
  private int repeatDelay = 2000;

  private static int lastZoomIndex = -1;

  public ZoomScreen(NavigationScreen _mapView, boolean pass) {
    super(1, "Zoomen");
    mapView = _mapView;
    passThrough = pass;
    scrollStep = 2;

    Lightpilot.timer.schedule(4000L, (short) 21, this);

    barImage = Formatter.loadImage("/zoomBar.png");
    width = barImage.getWidth();
    viewHeight = barImage.getHeight();
    // Centered in the current screen's content, 10 pixels above its bottom margin; paint repeats
    // the originY calculation on every frame.
    originX = (Lightpilot.currentScreen.getContentWidth() - width) / 2;
    originY = Lightpilot.currentScreen.viewHeight - Lightpilot.currentScreen.bottomMargin - viewHeight - 10;
    marginTop = 23;

    setLeftCommand("Annuleren", (short) 0, null, (short) -1);
  }

  public void handleCommand(short commandId) {
    switch (commandId) {
      case 21: {
        // korta tiden man ser zoom-rutan
        if (Lightpilot.activeDialog == this) {
          Lightpilot.closeDialog();

          mapView.applyZoom(mapView.zoom);
        }
        break;
      }
      // Clears zooming and closes without calling applyZoom.
      case 0: {
        Lightpilot.timer.cancel(this, (short) 21);
        mapView.zooming = false;
        Lightpilot.closeDialog();
        break;
      }
      // Any other command closes the dialog and is forwarded to the map view.
      default: {
        Lightpilot.closeDialog();
        Lightpilot.timer.cancel(this, (short) 21);
        mapView.zooming = false;
        mapView.handleCommand(commandId);
      }
    }

  }

  /**
   * The timer restarts even at the limit; false tells handleKey to skip the backlight refresh.
   */
  public boolean zoomIn() {
    Lightpilot.timer.cancel(this, (short) 21);
    Lightpilot.timer.schedule(repeatDelay, (short) 21, this);

    if (mapView.zoom * 2 <= mapView.getZoomLimit()) {
      mapView.zoom *= 2;
      mapView.zoomLevel = mapView.getZoomLevel(mapView.zoom);
      mapView.zooming = true;
      return true;
    }
    return false;
  }

  public boolean zoomOut() {
    Lightpilot.timer.cancel(this, (short) 21);
    Lightpilot.timer.schedule(repeatDelay, (short) 21, this);

    if (mapView.zoom / 2 >= NavigationScreen.minZoom) {
      mapView.zoom /= 2;
      mapView.zoomLevel = mapView.getZoomLevel(mapView.zoom);
      mapView.zooming = true;
      return true;
    }
    return false;
  }

  public boolean handleKey(int gameKey, boolean longClick) {
    // Raw arrow codes are handled here before mapKey runs, so without passThrough they move the
    // map and only extend the dialog's timer.
    if (!passThrough
        && (gameKey == Canvas.UP || gameKey == Canvas.DOWN ||
            gameKey == Canvas.LEFT || gameKey == Canvas.RIGHT)) {
      Lightpilot.timer.cancel(this, (short) 21);
      Lightpilot.timer.schedule(repeatDelay, (short) 21, this);
      return mapView.handleKey(gameKey, longClick);
    }
    int normalizedKey = Formatter.mapKey(gameKey);
    int step = 1;
    switch (normalizedKey) {
      case Canvas.UP:
      case Canvas.RIGHT:
      case Canvas.KEY_NUM3: {
        if (zoomIn()) {
          setBacklight(false);
        }
        return true;
      }
      case Canvas.LEFT:
      case Canvas.DOWN:
      case Canvas.KEY_NUM1: {
        if (zoomOut()) {
          setBacklight(false);
        }
        return true;
      }
      case Canvas.FIRE:
      case 268435203:
        handleCommand((short) 21);
        return true;
      case Canvas.KEY_NUM2:
        handleCommand((short) 21);
        return true;
      case 268435204:
      case 268435205:
        handleCommand((short) 0);
        return true;
    }
    return false;
  }

  /**
   * Returns a position proportional to the halvings down to minZoom out of all doubling steps
   * between minZoom and maxZoom, scaled by 1000 to stay in integers. Example: minZoom 1, maxZoom
   * 16, zoom 4 gives steps 2 and stepsHigh 2, so oneStep 500 and the result is the left margin
   * plus half of totalSize.
   */
  private int zoomToX(float zoom, int zoomBarLeftMargin, int zoomBarRightMargin) {
    float scale = zoom;
    int steps = 0;
    while (scale / 2 >= NavigationScreen.minZoom) {
      scale /= 2;
      steps++;
    }
    scale = zoom;
    int stepsHigh = 0;
    while (scale * 2 <= NavigationScreen.maxZoom) {
      scale *= 2;
      stepsHigh++;
    }

    int totalSize = zoomBarRightMargin - zoomBarLeftMargin;
    int oneStep = 1000 * steps / (steps + stepsHigh);
    return zoomBarLeftMargin + (totalSize * oneStep) / 1000;
  }


  public void paint(Graphics g) {
    originY = Lightpilot.currentScreen.viewHeight - Lightpilot.currentScreen.bottomMargin - viewHeight - 10;
    drawBar(g);
  }

  /**
   * Copies the top size - 2 rows of the image, then its last 2 rows just below them, so the dot's
   * height follows size without scaling.
   */
  private void drawDot(Graphics g, int x, int y, int size) {
    Image dotImage = Formatter.loadImage("/zoomDot.png");
    int height = dotImage.getHeight();
    int width = dotImage.getWidth();
    g.drawRegion(dotImage, 0, 0, width, (size - 2), Sprite.TRANS_NONE, x, y, 0);
    g.drawRegion(dotImage, 0, height - 2, width, 2, Sprite.TRANS_NONE, x, y + (size - 2), 0);
  }

  private void drawBar(Graphics g) {
    // draw bar
    g.drawImage(barImage, originX, originY, 0);

    // draw dot
    int dotSize = 6;
    int barMarginLeft = 20;
    int marging = 19;
    int barMarginRight = barImage.getWidth() - 47;
    int localOriginX = barMarginLeft;
    // Adds 20 pixels to the bar origin and maps the zoom onto a track whose length is the bar
    // width minus 47.
    int x = originX + localOriginX + zoomToX(mapView.zoom, 0, barMarginRight);
    int y = originY;
    int size = 4 * dotSize + 7;
    // With dotSize 6, size is 31 and the dot starts 7 pixels below the bar's top.
    drawDot(g, x, y + marging - 2 * dotSize, size);
  }

}
