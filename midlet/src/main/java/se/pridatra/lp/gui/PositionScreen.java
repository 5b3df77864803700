/*
 * Shows the device's current coordinates, speed and heading, and, when a target route item is set,
 * a panel with its name, distance and a bearing indicator. Other code sets the target through the
 * static setTarget, which reaches the instance registered as view 17 and navigates there. Digit
 * and soft keys are mapped in handleKey to command ids that onCode handles: it toggles units,
 * requests alternative coordinates whose text reply comes back through onData, or shows the target
 * on the map view.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.BoundingBox;

/**
 * Page that displays the position and other details.
 */
public class PositionScreen extends Page {
  /** Target destination, or null if none. */
  private RouteItem target = null;
  
  /**
   * Sets the target destination.
   * 
   * @param target the target
   */
  public static void setTarget(RouteItem target) {
    // Works on the instance the controller holds as view 17, so that view must be a
    // PositionScreen; the target stays set until setTarget is called again.
    PositionScreen page = (PositionScreen) Lightpilot.getView(17);
    page.target = target;
    
    Lightpilot.navigateTo(17, false);
  }
  
  /**
   * Creates a new <code>PositionScreen</code>.
   * 
   * @param owner the owner navigator
   */
  public PositionScreen(MainCanvas owner) {
    super(owner, 2, 17);
    closable = false;
  }
  
  /**
   * Performs the layout of this page.
   */
  public void layout() {
    // Do nothing
  }
  
  /**
   * Paints this screen.
   */
  public void paint(Graphics g) {
    super.paint(g);
    
    CompassBar f = Lightpilot.locator.position;
    
    TextPainter headerFont = ListScreen.defaultStyle;
    int y = 32;
    
    int w4 = width / 4;
    int w2 = width / 2;
    int w3_4 = width - w4;
    
    // ------------------------------------------------------------------
    // Draw coordinates and heading & speed
    
    int offsetY = ListScreen.selectedStyle.lineHeight - 1;
    String speed = null;
    if (Settings.nauticalUnits) {
      // Converts to tenths of knots by integer division, then prints one decimal place; for
      // example, a speed of 370 gives k = 370000 / 1852 = 199, shown as "19.9 kn".
      int k = f.speed * 1000 / 1852;
      speed = (k / 10) + "." + (k % 10) + " kn";
    } else {
      speed = NavUtils.formatSpeed(f.speed, true);
    }

    g.setColor(Skin.palette[3]);

    ListScreen.defaultStyle.drawCentered(g, 
        f.formatLatitude(), w2, y);
    y += ListScreen.defaultStyle.lineHeight - 1;

    ListScreen.defaultStyle.drawCentered(g, 
        f.formatLongitude(), w2, y);
    y += ListScreen.defaultStyle.lineHeight;

    ListScreen.selectedStyle.drawCentered(g, "Snelheid", w4, y);
    ListScreen.selectedStyle.drawCentered(g, "Rijrichting", w3_4, y);
    y += offsetY;

    // Draw the speed
    if (speed != null) {
      headerFont.drawCentered(g, speed, w4, y);
    }
    headerFont.drawCentered(g, 
        Integer.toString(f.getNorthDelta()) + '\u00b0', w3_4, y);
    y += headerFont.lineHeight;
    
    // ------------------------------------------------------------------
    // Draw direction & distance
    
    if (target != null) {
      GeoPoint point = target.location;
      
      int d = f.distanceTo(point);
      String distance = 
        NavUtils.formatDistanceWithUnits(d, Settings.nauticalUnits);
      
      final int MARGIN = 6;
      final int BORDER = 2;
      
      // The panel starts 4 pixels below the speed rows and fills down to MARGIN above the bottom;
      // its right and bottom edges get an extra shadow line one pixel outside the rectangle.
      int panelTop = y + 4;
      int panelWidth = width - MARGIN * 2;
      int panelHeight = height - panelTop - MARGIN;
      
      // Header height is the title line height plus one, with 19 pixels as the minimum; the title
      // is truncated to the panel width less 38 to leave room beside the icon.
      int h = Math.max(ListScreen.titleStyle.lineHeight + 1, 19);

      // Draw the whole panel
      g.setColor(Skin.palette[10]);
      g.fillRect(MARGIN, panelTop, panelWidth, panelHeight);
      
      // Draw the borders
      g.setColor(Skin.palette[17]);
      g.drawRect(MARGIN, panelTop, panelWidth, panelHeight);
      g.setColor(Skin.palette[25]);
      g.drawLine(MARGIN + panelWidth + 1, panelTop + 1, 
                 MARGIN + panelWidth + 1, panelTop + panelHeight + 1);
      g.drawLine(MARGIN + 1, panelTop + panelHeight + 1, 
                 MARGIN + panelWidth + 1, panelTop + panelHeight + 1);
      
      // Draw the header background and icon
      g.setColor(Skin.palette[15]);
      g.fillRect(MARGIN + BORDER / 2, panelTop + BORDER / 2, 
          panelWidth - BORDER / 2, h - BORDER / 2);
      
      g.setColor(Skin.palette[16]);
      NavUtils.drawCachedSprite(g, "/icons.png", 
          6, 16, 0, MARGIN + 2, panelTop + 2, 0);
            
      // ------------------------------------------------------------------
      
      // Display the title
      ListScreen.titleStyle.drawCentered(g, 
          ListScreen.titleStyle.truncateToWidth(target.getName(), 
              panelWidth - 38), 
          width / 2, panelTop + 2);

      // Draw a line underneath
      g.setColor(Skin.palette[17]);
      g.drawLine(MARGIN, panelTop + h, 
                 MARGIN + panelWidth, panelTop + h);
      
      y += h + 12 - 1;
      
      // ------------------------------------------------------------------
      
      // Draw a heading indicator
      String h4 = null;
      // The bearing and arrow appear only when the target is more than 10 distance units away;
      // when it is closer, only the distance is listed and the Richting rows are skipped.
      if (d > 10) {
        int h2 = f.bearingTo(point);
        int h3 = f.angleDelta(h2);

        int x = w4 + 6;
        int indicatorY = y + (height - y) / 2 - 6;
        
        // Calculate compass bearing
        int bearing = 90 - h2;
        if (bearing < 0) {
          bearing += 360;
        }
        h4 = Integer.toString(bearing) + '\u00b0';
        
        // Arrow size is limited by both the quarter width and the space left below the indicator,
        // keeping a 12-pixel margin on each.
        int s = Math.min(w4 - 12, height - indicatorY - 12);
        NavUtils.drawHeadingIndicator(g, x, indicatorY, s, h3);
      }

      ListScreen.selectedStyle.drawCentered(g, "Afstand", w3_4, y);
      y += offsetY;
      
      headerFont.drawCentered(g, 
          distance, w3_4, y);
      y += headerFont.lineHeight;
      
      if (h4 != null) {
        ListScreen.selectedStyle.drawCentered(g, "Richting", w3_4, y);
        y += offsetY;
        
        headerFont.drawCentered(g, h4, w3_4, y);
        y += headerFont.lineHeight;
      }
    }
    
    super.paint(g);
  }

  /**
   * Handles the specified command.
   * 
   * @param id the command id
   */
  public void onCode(short id) {
    switch (id) {
    case 0:
      Lightpilot.openView(0);
      break;
      
    case 32:
      Lightpilot.openView(0);
      Lightpilot.clearDialog();
      break;
      
    // Toggle the nautical units
    case 53:
    case 54: {
      // Ids 53 and 54 both flip the flag; the setting is saved at once, and a repaint is requested
      // through id 69 after a delay of 200 instead of repainting here.
      Settings.nauticalUnits = !Settings.nauticalUnits;
      Lightpilot.saveSettings();
      
      Lightpilot.controller.schedule(200, (short) 69, this);
      break;
    }
      
    // 5 = refresh
    case 55: {
      // Refresh location
      Lightpilot.showRequest("Gegevens ophalen", 
          ServerRequest.createAltPosRequest(Lightpilot.locator.position, this));
      
      break;
    }
      
    case 66: {
      handleKey(Canvas.UP, false);
      break;
    }

    // Repaint after the units were toggled
    case 69: 
      updateDisplay(false);
      break;
      
    // 8 = new route
    case 603: {
      // Without a target there is nothing to frame; otherwise the map view is shown with a
      // bounding box that spans the current position and the target.
      if (target == null) {
        break;
      }
      GeoPoint rp = target.location;

      BoundingBox request = new BoundingBox();
      request.includePoint(Lightpilot.locator.position);
      request.includePoint(rp);
      
      MapScreen rsp = 
        (MapScreen) Lightpilot.getView(3);
      rsp.showSelection(request, target);
      
      break;
    }
    
    default:
    }
  }
  
  /**
   * Handles events to this component.
   * 
   * @param id the event id
   * @param arg optional argument
   */
  public void onData(int id, Object arg) {
    // Receives the reply to the request sent for id 55; the argument is cast to String, so any
    // other payload type fails with a ClassCastException.
    String s = (String) arg;
    Lightpilot.showMessage("Alt. coördinaten", s, null);
  }

  /**
   * Handles the given keypress.
   * 
   * @param key the key code
   * @param repeat keypress occurred before
   */
  public boolean handleKey(int key, boolean repeat) {
    // Always returns false, even for handled keys; keys 268435204 and 268435205 and digit 0 all
    // lead to command 0, which opens view 0.
    switch (key) {
    case 268435203:
      Lightpilot.showDialog(new ContextMenu(this));
      break;
      
    case 268435204:
    case 268435205:
      onCode((short) 0);
      break;
      
    // Digit keys
    case Canvas.KEY_NUM0:
      onCode((short) 0);
      break;

    case Canvas.KEY_NUM2:
      // Both ids toggle the units, so key 2 flips them either way.
      onCode((Settings.nauticalUnits ? (short) 53 : (short) 54));
      break;

    case Canvas.KEY_NUM5:
      onCode((short) 55);
      break;
      
    case Canvas.KEY_NUM8: 
      onCode((short) 603);
      break;
      
    default: 
    }

    return false;
  }

}
