package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.EventQueue;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.route.Route;

public class RouteScreen extends TitleBarScreen {

  private EventQueue routeSource = null;

  public RouteScreen(Display parent) {

    super(parent, 1, 38);

    title = Strings.table[549];

    scrollable = true;
    // The route is read from this queue on every paint and key press, so the screen follows the
    // queue's current route.
    routeSource = Lightpilot.routeQueue;
    scrollStep = 0;
    setTitle(Strings.table[549]);
    setCommands(Strings.table[137], (short) 0, null, (short) -1);
  }

  public boolean isDirty() {
    return true;
  }

  private Route getRoute() {
    return routeSource.getRoute();
  }

  public void handleEvent(short action, Object source) {
    switch (action) {
      case 0:
        Lightpilot.goBack();
        break;
      default:
        break;
    }
  }

  public void paint(Graphics g) {

    int dw = getInnerHeight();

    int top = leftPad;
    int innerHeight = height - (leftPad + rightPad);

    Route route = getRoute();

    // draw returns the adjusted scroll offset and the content height; the returned offset replaces
    // the current one.
    int c[] = route.draw(g, scrollOffset, 0, top, dw, innerHeight);
    
    scrollOffset = c[0];
    contentHeight = c[1] + leftPad;

    super.paint(g);
  }

  public boolean onKey(int key, boolean longPress) {
    switch (key) {

      // Keys 1 and 6 page through the route itself instead of using scrollStep, which is 0.
      case 1:
        scrollOffset = getRoute().pageDown(scrollOffset);
        refresh(false);
        return true;
        
      case 6:
        scrollOffset = getRoute().pageUp(scrollOffset);
        refresh(false);
        return true;

      case 8:
        // Key 8 is reported as unhandled and never reaches the superclass.
        return false;
    }

    return super.onKey(key, longPress);
  }
}
