/*
 * Overlay showing seven zoom stops on zoomBar.png, with a dot marking the current zoom. If the
 * zoom given at construction is not one of ZOOM_LEVELS, selectedIndex stays -1 and paint places
 * the dot between the neighboring stops. Left, down and 1 move one stop lower, and up, right and 3
 * move one stop higher. An off-level zoom first snaps to the nearest stop in that direction. Key 2
 * and FIRE apply the zoom through command 21, which centers MapScreen (screen 4) at zoomValue.
 * Other nonzero commands are passed on to that screen.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.NavigationUtils;

public class ZoomBar extends MessageScreen {
  private int selectedIndex = -1;
  private int zoomValue = 0;
  private boolean zoomChanged = false;

  /**
   * Ascending order is required. The snap loops in handleKey and the interpolation in paint
   * depend on it.
   */
  public static final int[] ZOOM_LEVELS = {2270, 11300, 45300, 327000, 853400, 2270000, 7560000};

  public ZoomBar(int zoom) {
    super(1, "Zoom");
    menuItems = new ActionCommand[1];
    menuItems[0] = ActionCommand.create("S\u00e4tt zoom", (short) 21, 1);

    Image img = NavigationUtils.loadImage("/zoomBar.png");
    width = img.getWidth() - 1;
    height = 17;

    // Centered horizontally and placed 10 pixels above the bottom of the active screen. When
    // Lightpilot is busy, it is raised by one line plus 3 pixels.
    originX = (Lightpilot.activeScreen.width  - width)  / 2;
    originY =  Lightpilot.activeScreen.height - height - 10;
    if (Lightpilot.isBusy()) originY -= (lineHeight + 3);

    zoomValue = zoom;

    selectedIndex = -1;
    for (int i = 0; i < ZOOM_LEVELS.length; i++) {
      if (ZOOM_LEVELS[i] == zoom) {
        selectedIndex = i;
        break;
      }
    }
  }

  // Commands
  public void onCode (short cmdID) {
    Lightpilot.clearOverlay();
    if (cmdID == 21) {
      ((MapScreen) Lightpilot.getScreen(4)).centerAt(zoomValue);
    } else if (cmdID != 0) {
      ((MapScreen) Lightpilot.getScreen(4)).onCode(cmdID);
    }
  }

  // Paint
  public void paint (Graphics g) {
    // Recomputed on each paint so the bar follows changes in screen height or busy state.
    originY =  Lightpilot.activeScreen.height - height - 10;
    if (Lightpilot.isBusy()) originY -= (lineHeight + 3);

    boolean dotPainted = false;
    Image img = NavigationUtils.loadImage("/zoomBar.png");
    g.drawImage(img, originX, originY, 0);
    // The first stop sits 21 pixels in, and the stops are spaced evenly across six gaps.
    int spacing = (img.getWidth() - 47) / 6;
    for (int i = 0; i < 7; i++) {
      int x = originX + 21 + i * spacing;
      if (i == selectedIndex) {
        g.drawImage(NavigationUtils.loadImage("/zoomDot.png"), x, originY + 5, 0);
      }
      if (selectedIndex == -1) {
        // For an off-level zoom, the dot goes at the first stop above zoomValue, shifted left by
        // the share of the gap still remaining. A zoom below every stop puts it on stop 0, and a
        // zoom above every stop draws no dot.
        if (ZOOM_LEVELS[i] > zoomValue && !dotPainted) {
          if (i == 0) {
            g.drawImage(NavigationUtils.loadImage("/zoomDot.png"), x, originY + 5, 0);
          } else {
            // Long arithmetic keeps the product from overflowing. For zoom 28300 between 11300 and
            // 45300: 100 - 100*17000/34000 = 50, so the dot sits half a spacing left of stop 2.
            int percent = (int) (100 - 100l * (zoomValue - ZOOM_LEVELS[i-1]) / (ZOOM_LEVELS[i] - ZOOM_LEVELS[i-1]));
            int dotOffset = spacing * percent / 100;
            g.drawImage(NavigationUtils.loadImage("/zoomDot.png"), x - dotOffset, originY + 5, 0);
          }
          dotPainted = true;
        }
      }
    }
  }

  public boolean handleKey (int keyCode, boolean repeat) {
    switch (keyCode) {
      case Canvas.LEFT:
      case Canvas.DOWN:
      case Canvas.KEY_NUM1:
        // This searches from the top for the largest stop below zoomValue, so 28300 snaps to 11300
        // (index 1). If no stop is lower, index 0 is used.
        if (selectedIndex == -1) {
          selectedIndex = 0;
          for (int i = ZOOM_LEVELS.length - 1; i >= 0; i--) {
            if (ZOOM_LEVELS[i] < zoomValue) {
              selectedIndex = i;
              zoomValue = ZOOM_LEVELS[selectedIndex];
              updateDisplay(true);
              return true;
            }
          }
        } else {
          // Already on a stop, it moves one stop lower but never past index 0.
          if (selectedIndex > 0) selectedIndex--;
        }
        zoomValue = ZOOM_LEVELS[selectedIndex];
        updateDisplay(true);
        return true;
      case Canvas.UP:
      case Canvas.RIGHT:
      case Canvas.KEY_NUM3:
        // The mirror case: it takes the smallest stop above zoomValue, or the largest stop if none
        // is higher.
        if (selectedIndex == -1) {
          selectedIndex = ZOOM_LEVELS.length - 1;
          for (int i = 0; i < ZOOM_LEVELS.length; i++) {
            if (ZOOM_LEVELS[i] > zoomValue) {
              selectedIndex = i;
              zoomValue = ZOOM_LEVELS[selectedIndex];
              updateDisplay(true);
              return true;
            }
          }
        } else {
          if (selectedIndex < ZOOM_LEVELS.length - 1) selectedIndex++;
        }
        zoomValue = ZOOM_LEVELS[selectedIndex];
        updateDisplay(true);
        return true;
      case Canvas.KEY_NUM2:
        onCode((short) 21);
        return true;
      case Canvas.FIRE:
        onCode((short) 21);
        return true;
    }
    // Unhandled keys return false.
    return false;
  }
}
