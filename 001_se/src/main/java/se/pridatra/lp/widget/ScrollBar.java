/*
 * Shows RichText inside a clipped box and scrolls it vertically, by whole text lines on UP and
 * DOWN or by dragging, drawing a scroll track when the content is taller than the widget.
 * setContent fixes contentLength and clamps scrollPos. paint, keyPressed and pointerEvent all work
 * from those two fields and height, keeping scrollPos within 0 to contentLength - height. A
 * release that is not a drag runs commandId on the panel when it is set.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.TitledPanel;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.RichText;

public class ScrollBar extends Widget {

   private RichText content = null;
   /**
    * Text height plus 20 px; paint insets the content by 10 px.
    */
   public int contentLength = 0;
   public int scrollPos=0;
   public short commandId = -1 ;
   private int scrollStep = WidgetPanel.scrollStyle.lineHeight; 
   public boolean scrollable = false;
   
   public ScrollBar(WidgetPanel panel){
      super(panel);
      
   }
   public void setContent(RichText text,boolean resetScroll){
      content = text;
      contentLength = text.getHeight2() + 20;
      // Without a reset the old position is clamped: contentLength 300, height 100 and scrollPos
      // 250 give 200, and content shorter than the widget gives 0.
      scrollPos = resetScroll ? 0 : Math.max(0, Math.min(scrollPos,contentLength - height));
      scrollable = contentLength > height;
   }
   public void paint(Graphics g, int x, int y){
      
      if (content != null){
         if (contentLength > height && canvas.isClosable()){
            int barHeight = height  - 1;
            
            // Example: height 101, contentLength 400 and scrollPos 150 give a thumb at 37 px that
            // is 25 px tall.
            int topY =   barHeight * scrollPos / contentLength;
            int topH =  barHeight * barHeight / contentLength ;
            
            int arrowX = x;
            if (!Settings.verySmallScreen){
               arrowX = x + width - WidgetPanel.borderWidth -1;
            }
            
            if (canvas instanceof TitledPanel){
               DrawUtil.drawScrollTrack(g, y, barHeight, arrowX, topY, topH, 20, 21,   22, 23);
            } else
               DrawUtil.drawScrollTrack(g, y, barHeight, arrowX, topY, topH, 80, 81,   82, 83);
         }
         g.setColor(Colors.palette[canvas instanceof TitledPanel ? 10 : 3]);
         
         Displayable dp = Lightpilot.getCanvas();
         
         // Content is clipped to the widget, then the clip is reset to the whole canvas for later
         // drawing.
         g.setClip(x, y, width, height);
         content.paint(g, x + 10, y + 10, 
               scrollPos, height);
         g.setClip(0, 0, dp.getWidth(), dp.getHeight());
      }
   }
   public boolean isVisible(){
      // The widget only counts as visible when its content overflows.
      return visible && contentLength > height;
   }
   public boolean keyPressed(int keyCode,boolean hard){
      int maxScroll = contentLength - height;
      switch (keyCode){
      case Canvas.UP:
         if (content != null && contentLength > height && scrollPos > 0){
            scrollPos = Math.max(0,scrollPos-scrollStep);
            // A remainder under half a step snaps to the top: step 16 and scrollPos 20 end at 0,
            // not 4.
            if (scrollPos < scrollStep / 2){
               scrollPos = 0;
            }
            canvas.repaint2(canvas instanceof TitledPanel);
            return true;
         }
         break;
      case Canvas.DOWN:
         if (content != null && contentLength > height && scrollPos < maxScroll){
            scrollPos = Math.min(scrollPos+scrollStep,maxScroll);
            if (maxScroll - scrollPos < scrollStep / 2){
               scrollPos = maxScroll;
            }
            canvas.repaint2(canvas instanceof TitledPanel);
            return true;
         }
         break;
      }
       
      // At either end, and for any other key, returning false leaves the key to the caller.
      return false;
   }
   int pressX =-1;
   int pressY = -1;
   boolean dragging = false;

   public void pointerEvent(int x, int y, int type){
     
      // While content overflows, every event except a non-drag release is consumed here.
      boolean eat = true;
      
      if (contentLength > height){
         if (type == 0){
            pressX = x;
            pressY = y;
            dragging = false;
         }
         else if (type == 1){
            
            // Only vertical travel counts toward the tap slop.
            int d = (y - pressY) * (y - pressY);
            if (!dragging && d > WidgetPanel.tapSlopSquared) {
               dragging = true;
            }

            
            if (dragging && d > 1){
               if (y != pressY){
                  // Moving the pointer up scrolls down: going from pressY 200 to y 180 adds 20 to
                  // scrollPos.
                  int diff = pressY - y;
                  int newScrollPos = scrollPos +  diff;
                  int maxScrollPos = contentLength - height ;
                  
                  if (newScrollPos < 0)
                     newScrollPos = 0;
                  else if (newScrollPos > maxScrollPos)
                     newScrollPos = maxScrollPos;
   
                  if (scrollPos != newScrollPos){
                     scrollPos = newScrollPos;
                     repaint();
                  }
               }
               // The press point follows the pointer, so each move scrolls by its own delta only.
               pressX = x;
               pressY = y;
            }
         }  
         else if (type == 2){

            // A release re-checks the slop, so a jump with no move events still counts as a drag.
            if (!dragging && (y - pressY) * (y - pressY) > WidgetPanel.tapSlopSquared) {
               dragging = true;
            }
            
            eat = dragging;
            dragging = false;
            pressX = -1;
            pressY = -1;
            
         } 
         if (eat){
            return;
         }
      }

      if (commandId != -1 && (type == 3 || type == 2)){
         canvas.handleCommand( commandId, null);
      }
      else
         super.pointerEvent(x, y, type);      
   }
   public void clearContent(){
      if (content != null){
         content.clear();
      }
      // contentLength and scrollPos keep their last values.
      content=null;
   }
}
