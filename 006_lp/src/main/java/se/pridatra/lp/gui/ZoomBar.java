/*
 * Shows a zoom overlay above a RouteScreen. zoomIn and zoomOut double or halve the map's zoom
 * within the bounds set by the first and last zoomLevels entries, recompute its scale and mark it
 * as zooming. The constructor arms the timer with cmdZoomExit after 4000 ms, and every zoom step
 * re-arms it at 2000 ms. cmdZoomExit commits the zoom through setZoom. Any other command closes
 * the overlay, cancels the timer, clears the zooming flag and, if non-zero, passes the command to
 * the map. paint draws the bar image near the bottom edge with a dot placed by levelToX.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.NavUtils;

public class ZoomBar extends DialogScreen {
   
   /**
    * The map whose zoom, scale and zooming fields this overlay changes directly.
    */
   private RouteScreen mapView = null;
   private boolean incTrip     = false;
   
   public ZoomBar(RouteScreen map) {
      super(1, "Zoomen");
      mapView   = map;
      Lightpilot.timer.schedule(4000, cmdZoomExit, this);

      menuItems = new Command2[1];
      menuItems[0] = Command2.create("Zoomfactor kiezen", 
                                 cmdZoomExit, 1);

      zoomBarImage = NavUtils.loadImage("/zoomBar.png");
      width   = zoomBarImage.getWidth();
      height  = zoomBarImage.getHeight();      
      
      //Our location
      left = (Lightpilot.canvas.width - width) / 2;
      // Centred horizontally and 10 px above the canvas bottom. paint recomputes top on every
      // call, so a changed canvas height is followed.
      top = Lightpilot.canvas.height - height - 10;
      zoomBarOffset = 23;
   }
   
   public void onCommand(short cmd) {
      
      if(cmd == cmdZoomExit) {            
         // A timer firing after the overlay has closed does nothing. Calling setZoom with the
         // map's own zoom commits the value built up by zoomIn and zoomOut.
         if(Lightpilot.currentDialog == this) {
            Lightpilot.closeDialog();
            mapView.setZoom(mapView.zoom);
         }
         return;
         
      } else if(cmd != 0) {
         Lightpilot.closeDialog();
         Lightpilot.timer.cancel(this, cmdZoomExit);
         mapView.zooming = false;
         mapView.onCommand(cmd);
         return;
      }
      
      // Command 0 closes without the setZoom call of the exit path.
      Lightpilot.timer.cancel(this, cmdZoomExit);
      mapView.zooming = false;
      
      Lightpilot.closeDialog();
   }
   
   private Image zoomBarImage = null;
   private int zoomBarOffset  = 0;
   /**
    * Within this class only the first and last entries are read, as the lower and upper zoom
    * bounds.
    */
   public static final int zoomLevels[] = {
      2270,
      11300,
      45300,
      327000,
      853400,
      2270000,
      7560000
   };
   
   private static final short cmdZoomExit = 21;
   
   public boolean zoomIn() {
      Lightpilot.timer.cancel(this, cmdZoomExit);
      Lightpilot.timer.schedule(2000, cmdZoomExit, this);
      // The bound is strict: from 3000000 the doubled 6000000 is accepted, while from 4000000 the
      // doubled 8000000 is not below 7560000 and is refused.
      if(mapView.zoom * 2 < zoomLevels[zoomLevels.length - 1]) {
         mapView.zoom *= 2;
         mapView.scale = mapView.zoomToScale(mapView.zoom);
         mapView.zooming = true;
         return true;
      }
      return false;
   }
   
   public boolean zoomOut() {
      Lightpilot.timer.cancel(this, cmdZoomExit);
      Lightpilot.timer.schedule(2000, cmdZoomExit, this);
      // From 4540 the halved 2270 is not above zoomLevels[0], so the zoom stays unchanged and
      // false is returned.
      if(mapView.zoom / 2 > zoomLevels[0]) {
         mapView.zoom /= 2;
         mapView.scale = mapView.zoomToScale(mapView.zoom);
         mapView.zooming = true;
         return true;
      }
      return false;
   }
   
   
   public boolean handleKeyPress(int key, boolean repeat) {
      boolean paint = false;
      boolean handled = true;
      
      switch(key) {
       
         case 1: 
         case 5:
         case 51: {
            // Zoom keys count as handled even when a bound blocks the change; only an actual
            // change repaints.
            paint = zoomIn();
            break;
         }
         case 2:
         case 6:
         case 49: {
            paint = zoomOut();
            break;
         }
         // Keys 8, 268435203 and 50 leave through cmdZoomExit and keep the new zoom. Keys
         // 268435204 and 268435205 leave through command 0.
         case 8:
         case 268435203: {
            onCommand((short) 21);
            return true;
         }
         case 50: 
             onCommand((short) 21);
             return true;
         case 268435204:
         case 268435205: {
            onCommand((short) 0);
            return true;
         }
         
         default:
            handled = false;
       }
       if(paint) {
          repaint(false);
       }
       
       return handled;
   }
   
   // Maps a zoom level to a position between from and to along the bar
   private int levelToX(int zl, int from, int to) {
      // toSteps counts the halvings down to zoomLevels[0] and fromSteps the doublings up to the
      // last entry. For 72640 they are 5 and 6, so perc is 1000*5/11 = 454 and the result lies
      // 45.4 % of the way from from to to.
      int toSteps = 0;
      for(int level = zl; level / 2 >= zoomLevels[0]; level /= 2) {
         toSteps++;
      }
      int fromSteps = 0;
      for(int level = zl; level * 2 <= zoomLevels[zoomLevels.length - 1]; level *= 2) {
         fromSteps++;
      }
      int perc = 1000 * toSteps / (toSteps + fromSteps);
      
      return from + (to - from) * perc / 1000;
   }
   
   public void paint(Graphics g) {
      top = Lightpilot.canvas.height - this.height - 10;      
      
      drawZoomBar(g);
      paintFrame(g);      
   }
   
   private void drawZoomDot(Graphics g, int x, int y, int barlen) {
      Image window = NavUtils.loadImage("/zoomDot.png");
      int wHeight = window.getHeight();
      int wWidth  = window.getWidth();
      // The first call draws the top barlen-2 rows of the dot image and the second draws its last
      // 2 rows directly below, giving a marker exactly barlen pixels tall.
      g.drawRegion(window, 0, 0, wWidth, barlen - 2, 0, x, y, 0);
      g.drawRegion(window, 0, wHeight - 2, wWidth,2      , 0, x, y + barlen - 2, 0);
   }

   private void drawZoomBar(Graphics g) {

      g.drawImage(zoomBarImage, left, top, 0);

      // The track is the image width minus 47 and starts 20 px inside the image's left edge.
      int barW = zoomBarImage.getWidth() - 47;
      
      // Position of the current zoom level
      int currX = left + 20 + levelToX(mapView.zoom, 0, barW);
      int recW  = 6;
      
      // areaX is a vertical position: with recW 6 the dot starts at top+7 and is 7+24 = 31 px
      // tall.
      int areaX = top + 19 - 2 * recW;
      drawZoomDot(g, currX, areaX, 7 + 4 * recW);
   }

}
