/*
 * Shows the route of the shared navigator below a 28 px header and lets UP and DOWN step through
 * it. The route is fetched from the navigator on every paint and key, so the screen follows
 * whatever route it holds.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.route.Route;

public class RouteScreen extends Page {

  /**
   * Captured once at construction from Lightpilot.navigation.
   */
  private RouteNavigator routeSource = null;

  public RouteScreen(MainCanvas parent) {

    super(parent, 1, 38);

    title = StringTable.strings[549];

    scrolling = true;
    routeSource = Lightpilot.navigation;
    menuItems = new ActionCommand[1];
    menuItems[0] = ActionCommand.create(StringTable.strings[147], (short) 0, 2);
  }

  /**
   * Empty because paint positions the route itself.
   */
  public void layout() {
  }

  private Route getRoute() {
    return routeSource.getRoute();
  }

  public void onCode(short action) {
    switch (action) {
      case 0:
        Lightpilot.popHistory();
        break;
      default:
        break;
    }
  }

  public void paint(Graphics g) {

    // The route's width leaves room for the scroll bar.
    int dw = width - ListScreen.scrollBarWidth;

    int top = 28;
    int innerHeight = height - top;

    Route route = getRoute();

    // The route keeps its own scroll position between paints.
    route.paint(g, 0, top, dw, innerHeight);

    // The superclass paints after the route, so its parts draw on top.
    super.paint(g);
  }

  public boolean handleKey(int key, boolean longPress) {
    switch (key) {

      // UP and DOWN page through the route itself.
      case Canvas.UP:
        getRoute().moveToPrevious();
        updateDisplay(false);
        return true;
        
      case Canvas.DOWN:
        getRoute().moveToNext();
        updateDisplay(false);
        return true;

      case Canvas.FIRE:
        // FIRE is reported as unhandled and never reaches the superclass.
        return false;
    }

    return super.handleKey(key, longPress);
  }
}
