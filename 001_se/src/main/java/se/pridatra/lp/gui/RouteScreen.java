package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.NavigationState;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.route.Route;

/**
 * Browse the route in an scrollable window.
 */
public class RouteScreen extends BaseScreen
{
   private NavigationState navigator = null;

   /**
    * Create new screen.
    */
   public RouteScreen(GameView gameView)
   {
      super(gameView, 1, 38);
      text = TextTable.texts[599];
      scrollable = true;
      navigator = Lightpilot.navigation;
      pendingScroll = 0;
      setTitle(TextTable.texts[599]);
      setMessage(TextTable.texts[157], (short) 0, null, (short) -1);
   }

   /**
    * Check if layout is needed.
    * Content size is computed while painting.
    */
   public boolean layoutContent()
   {
      // Always true, because the real content size is only known after the route has been painted.
      return true;
   }

   /**
    * Get route to show.
    */
   private Route getRoute()
   {
      return navigator.getRoute();
   }

   /**
    * Handle commands sent from this screen.
    */
   public void handleCommand(short command, Object argument)
   {
      switch (command) {
         case 0:
            Lightpilot.popHistory();
            break;
      }
   }

   /**
    * Paints the list of route points and updates the scroll offset
    * from the painted result.
    */
   public void paintContent(Graphics g)
   {
      int headerHeight = getContentEnd();
      // Lowest y the route may paint to, above the bottom margin and padding.
      int bottomMark = viewHeight - (padding + bottomMargin);
      Route route = getRoute();
      // The route returns the scroll offset it actually used and the height it painted. Both
      // replace this screen's values, so the route decides where scrolling stops.
      int[] result = route.paint(g, scrollOffset, 0, padding, headerHeight, bottomMark);
      scrollOffset = result[0];
      contentSize = padding + result[1];
      super.paintContent(g);
   }

   /**
    * Handle action.
    */
   public boolean handleAction(int keyCode, boolean pressed)
   {
      Route route;
      // Keys 1 and 6 step the offset through the route's own positions rather than by pixels. Key
      // 8 is reported as unhandled and is not passed to the base class.
      switch (keyCode) {
         case 1:
            route = getRoute();
            scrollOffset = route.previousPosition(scrollOffset);
            repaint2(false);
            return true;
         case 6:
            route = getRoute();
            scrollOffset = route.nextPosition(scrollOffset);
            repaint2(false);
            return true;
         case 8:
            return false;
         default:
            return super.handleAction(keyCode, pressed);
      }
   }
}
