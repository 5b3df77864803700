package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.route.Route;

public class RouteTextPage extends Page {
    private RouteNavigator routeHolder;

    public RouteTextPage(MainCanvas screenHost) {
        super(screenHost, 1, 38);
        title = "Route als tekst";
        scrolling = true;
        routeHolder = null;
        // The holder is shared and read on every paint and key, so a route swapped into it shows
        // without rebuilding this page.
        routeHolder = Lightpilot.navigation;
    }

    public void layout() {
    }

    private Route currentRoute() {
        return routeHolder.getRoute();
    }

    public void onCode(short cmd) {
        switch (cmd) {
        case 0:
            Lightpilot.popHistory();
            return;
        default:
            return;
        }
    }

    public void paint(Graphics g) {
        int y = 28;
        // The route keeps its own scroll offset, so later scrolling starts from where it was left.
        currentRoute().paint(g, 0, y, width - ListScreen.scrollBarWidth, height - y);
        super.paint(g);
    }

    public boolean handleKey(int key, boolean repeat) {
        switch (key) {
        // UP and DOWN scroll by the route's own step instead of the base class step.
        case Canvas.UP:
            currentRoute().moveToPrevious();
            updateDisplay(false);
            return true;
        case Canvas.DOWN:
            currentRoute().moveToNext();
            updateDisplay(false);
            return true;
        // FIRE is reported unhandled rather than passed to the base class.
        case Canvas.FIRE:
            return false;
        default:
            return super.handleKey(key, repeat);
        }
    }
}
