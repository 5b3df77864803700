/*
 * Draws the current position, speed and course from Lightpilot.locator.position. When a target is
 * set, it also draws a box with the target's name, distance, bearing and a compass arrow.
 * showTarget stores the item on view 17 and then navigates there. Number keys are turned into
 * codes for onCode: 0 opens view 0, 2 toggles nautical units and schedules a delayed redraw, and 5
 * asks the server for alternative coordinates, which onData shows as a message. Key 8 shows the
 * position and target together on map view 3.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;

/**
 * Screen showing position, speed, course and distance information.
 */
public class PositionInfoScreen extends Page {
  /**
   * While null, no target box is drawn and code 603 does nothing.
   */
  private RouteItem target = null;

  public static void showTarget(RouteItem selected) {
    // The view is fetched and cast first so the target is set before navigation shows it.
    PositionInfoScreen view = (PositionInfoScreen) Lightpilot.getView(17);
    view.target = selected;
    Lightpilot.navigateTo(17, false);
  }

  public PositionInfoScreen(MainCanvas owner) {
    super(owner, 2, 17);

    closable = false;
  }


  /**
   * No child widgets are placed here; paint draws all the text and the box directly.
   */
  public void layout() {
  }


  public void paint(Graphics g) {
    super.paint(g);

    CompassBar course = Lightpilot.locator.position;
    TextPainter bigFont = ListScreen.defaultStyle;
    int y = 32;
    // Column centres sit at one quarter, one half and three quarters of the width; width 240 gives
    // 60, 120 and 180.
    int col1 = width / 4;
    int col2 = width / 2;
    int col3 = width - width / 4;
    int lineHeight = ListScreen.selectedStyle.lineHeight - 1;

    String speedStr;
    if (Settings.nauticalUnits) {
      // The result is printed as tenths. Example: speed 100 gives 100000/1852 = 54, which is shown
      // as "5.4 kn".
      int speed = course.speed * 1000 / 1852;
      speedStr = "" + (speed / 10) + "." + (speed % 10) + " kn";
    } else {
      speedStr = NavigationUtils.formatSpeed(course.speed, true);
    }

    g.setColor(Skin.palette[3]);

    // Position
    bigFont.drawCentered(g, course.formatLatitude(), col2, y);
    y += bigFont.lineHeight - 1;
    bigFont.drawCentered(g, course.formatLongitude(), col2, y);
    y += bigFont.lineHeight;

    // Speed/course
    ListScreen.selectedStyle.drawCentered(g, "Hastighet", col1, y);
    ListScreen.selectedStyle.drawCentered(g, "F\u00e4rdriktning", col3, y);
    y += lineHeight;
    if (speedStr != null) {
      bigFont.drawCentered(g, speedStr, col1, y);
    }
    bigFont.drawCentered(g, Integer.toString(course.getNorthDelta()) + "\u00B0", col3, y);
    y += bigFont.lineHeight;

    // Target box
    if (target != null) {
      GeoPoint to = target.location;
      int distance = course.distanceTo(to);
      String distanceStr = NavigationUtils.formatDistanceDetailed(distance, Settings.nauticalUnits);

      int padding = 6;
      int boxX = padding;
      int boxY = y + 4;
      int boxWidth = width - padding * 2;
      // The box reaches down to the padding above the bottom edge, whatever text is drawn inside
      // it.
      int boxHeight = height - boxY - padding;
      // The header is at least 19 pixels tall, or one pixel taller than a title line if that is
      // larger.
      int headerHeight = Math.max(ListScreen.titleStyle.lineHeight + 1, 19);

      // Area with headline
      g.setColor(Skin.palette[10]);
      g.fillRect(boxX, boxY, boxWidth, boxHeight);
      g.setColor(Skin.palette[17]);
      g.drawRect(boxX, boxY, boxWidth, boxHeight);
      g.setColor(Skin.palette[25]);
      // These two lines, one pixel right of and below the frame, draw a shadow edge.
      g.drawLine(boxX + boxWidth + 1, boxY + 1, boxX + boxWidth + 1, boxY + boxHeight + 1);
      g.drawLine(boxX + 1, boxY + boxHeight + 1, boxX + boxWidth + 1, boxY + boxHeight + 1);
      g.setColor(Skin.palette[15]);
      g.fillRect(boxX + 1, boxY + 1, boxWidth - 1, headerHeight - 1);

      g.setColor(Skin.palette[16]);
      NavigationUtils.drawSpriteByName(g, "/icons.png", 6, 16, 0, boxX + 2, boxY + 2, 0);
      // The name is truncated to the box width minus 38, which leaves room for the icon on the
      // left.
      ListScreen.titleStyle.drawCentered(
          g, ListScreen.titleStyle.truncateToWidth(target.getName(), boxWidth - 38), width / 2, boxY + 2);

      // Area line
      g.setColor(Skin.palette[17]);
      g.drawLine(boxX, boxY + headerHeight, boxX + boxWidth, boxY + headerHeight);

      y += headerHeight + 12 - 1;

      int bearing = 0;
      String bearingStr = null;
      // At 10 or less, neither the arrow nor the bearing text is drawn; only the distance is
      // shown.
      if (distance > 10) {
        bearing = course.bearingTo(to);
        int bearingDiff = course.angleDelta(bearing);
        int arrowY = y + (height - y) / 2 - 6;

        // Align 0 deg north
        int visualBearing = 90 - bearing;
        // Example: bearing 30 shows 60°; bearing 120 gives -30, which wraps to 330°.
        if (visualBearing < 0) {
          visualBearing += 360;
        }
        bearingStr = Integer.toString(visualBearing) + "\u00B0";

        int arrowSize = col1 - 12;
        // The arrow size is capped so it ends at least 12 pixels above the bottom.
        NavigationUtils.drawCompassArrow(g, col1 + 6, arrowY, Math.min(arrowSize, height - arrowY - 12), bearingDiff);
      }

      ListScreen.selectedStyle.drawCentered(g, "Avst\u00e5nd", col3, y);
      y += lineHeight;
      bigFont.drawCentered(g, distanceStr, col3, y);
      y += bigFont.lineHeight;
      if (bearingStr != null) {
        ListScreen.selectedStyle.drawCentered(g, "Riktning", col3, y);
        y += lineHeight;
        bigFont.drawCentered(g, bearingStr, col3, y);
        y += bigFont.lineHeight;
      }
    }

    super.paint(g);
  }


  public void onCode(short code) {
    switch (code) {
      case 0:
        Lightpilot.openView(0);
        break;

      case 32:
        Lightpilot.openView(0);
        Lightpilot.clearDialog();
        break;

      case 53:
      case 54:
        // Codes 53 and 54 both flip the setting; key 2 only chooses which code to send from the
        // current value.
        Settings.nauticalUnits = !Settings.nauticalUnits;
        Lightpilot.saveSettings();
        // The redraw is done through code 69 after 200 ms rather than here.
        Lightpilot.controller.schedule(200L, (short) 69, this);
        break;

      case 55:
        // The request is given this view, and its answer arrives in onData as a String.
        Lightpilot.showRequest("H\u00e4mtar data", ServerRequest.createAltPosRequest(Lightpilot.locator.position, this));
        break;

      case 66:
        handleKey(Canvas.UP, false);
        break;

      case 69:    // Redraw
        updateDisplay(false);
        break;

      case 603:
        if (target == null) {
          break;
        }
        // The box includes both the current position and the target, so the map shows both.
        BoundingBox bbox = new BoundingBox();
        bbox.includePoint(Lightpilot.locator.position);
        bbox.includePoint(target.location);
        ((MapScreen)Lightpilot.getView(3)).showSelection(bbox, target);
        break;
    }
  }


  public void onData(int loadingAction, Object data) {
    Lightpilot.showMessage("Alt. koordinater", (String) data, null);
  }


  public boolean handleKey(int key, boolean pressed) {
    switch (key) {
      case Canvas.KEY_NUM0:
        onCode((short) 0);
        return false;

      case Canvas.KEY_NUM2:
        onCode(Settings.nauticalUnits ? (short) 53 : (short) 54);
        return false;

      case Canvas.KEY_NUM5:
        onCode((short) 55);
        return false;

      case Canvas.KEY_NUM8:
        onCode((short) 603);
        return false;

      // This key opens the context menu, and the next two keys act like code 0.
      case 268435203:
        Lightpilot.showDialog(new ContextMenu(this));
        break;

      case 268435204:
      case 268435205:
        onCode((short) 0);
        break;
    }
    // Every key, handled or not, reports false to the caller.
    return false;
  }
}
