package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteHolder;
import se.pridatra.lp.route.Route;

public class RouteTextPage extends BottomBarScreen {
    private RouteHolder routeHolder;

    public RouteTextPage(ScreenHost screenHost) {
        super(screenHost, 1, 38);
        title = "Route als tekst";
        scrollable = true;
        routeHolder = null;
        // The holder is shared and read on every paint and key, so a route swapped into it shows
        // without rebuilding this page.
        routeHolder = Lightpilot.routeHolder;
        scrollStep = 0;
        setTitle("Route als tekst", "textDescription_28x28");
    }

    public boolean layoutContent() {
        return true;
    }

    private Route currentRoute() {
        return routeHolder.getRoute();
    }

    public void handleCommand(short cmd) {
        switch (cmd) {
        case 0:
            Lightpilot.goBack();
            return;
        default:
            return;
        }
    }

    public void paint(Graphics g) {
        int width = getContentWidth();
        int y = topMargin;
        // The returned array holds [scroll offset, text height]. The offset is written back so
        // later scrolling starts from where the route left it.
        int[] ret = currentRoute().drawText(g, scrollY, 0, y, width - ListScreen.footerHeight, viewHeight - (bottomMargin + y));
        scrollY = ret[0];
        contentHeight = ret[1] + y;
        super.paint(g);
    }

    public boolean handleKey(int key, boolean repeat) {
        switch (key) {
        // Keys 1 and 6 scroll by the route's own step instead of the base class step.
        case 1:
            scrollY = currentRoute().scrollUp(scrollY);
            setBacklight(false);
            return true;
        case 6:
            scrollY = currentRoute().scrollDown(scrollY);
            setBacklight(false);
            return true;
        // Key 8 is reported unhandled rather than passed to the base class.
        case 8:
            return false;
        default:
            return super.handleKey(key, repeat);
        }
    }
}
