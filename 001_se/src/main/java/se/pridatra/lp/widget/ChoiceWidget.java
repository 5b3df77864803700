/*
 * Shows the selected item of a list centred in a rounded box, with a side arrow wherever an item
 * exists beyond the selection, and an optional label above the box. LEFT and RIGHT keys, and taps
 * on the left or right half, step the selection through ItemList, while FIRE steps forward and
 * wraps to the first item. Every handled key ends with a repaint, and paint reads the selection
 * and focus state afresh each time.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.gui.TextStyle;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.util.DrawUtil;

public class ChoiceWidget extends ItemList {

   private String label = null;
   /**
    * Clearing this hides the widget through isVisible even when visible is set.
    */
   public boolean enabled = true;; 
   public ChoiceWidget(WidgetPanel panel,String label){
      super(panel);
      this.label = label;
   }
   public boolean isVisible(){
      return visible && enabled;
   }
   public void paint(Graphics g, int x, int y){
      Object item = getSelectedItem();
      int midY = y + height / 2;
      Image arrow = DrawUtil.getImage("/arrowSide.png");
      // With one item or none, neither arrow is drawn.
      boolean prev = getSelectedIndex() > 0;
      boolean next = getSelectedIndex() < getItemCount() -1;    
      
      // The active frame grows 1 px on every side with a radius of half its height, so the ends
      // are fully round: height 20 gives a 22 px frame with radius 11.
      boolean active = (focused && canvas.isClosable() && (highlighted || canvas.isBusy()));
      if (active){
         DrawUtil.drawRoundedFrame(g, x-1, y-1,width +2 , height + 2,(height +2) / 2,2,119,116,117,"/selectedChoiceCorner.png");
         g.setColor(Colors.palette[118]);
      }else{
         DrawUtil.drawRoundedFrame(g, x, y, width, height, height / 2, 1, 115, 112,113,
               "/normalChoiceCorner.png");
         g.setColor(Colors.palette[114]);
      }
      
      if (item != null){
         TextStyle tipStyle = WidgetPanel.buttonStyle;
         
         // Example: height 24 and lineHeight 16 put the text top 2 + 4 = 6 px below y.
         tipStyle.drawTextCentered(g, item.toString() ,  
               x + width / 2,
            y+2 + (height - tipStyle.lineHeight)/2 
         );
      }

      if (prev){
         // mirrored arrow
         g.drawRegion(arrow, 0,0, arrow.getWidth(),arrow.getHeight(), 
               2, x+10, midY, Graphics.LEFT | Graphics.VCENTER);
      }
      if (next){
         g.drawImage( arrow, x + width - 10, midY, Graphics.RIGHT | Graphics.VCENTER);
      }
      
      if (label != null){
         g.setColor(Colors.palette[101]);
         // The label sits one scrollStyle line above the box, with its right edge flush with the
         // widget's right edge.
         int labelY = y -WidgetPanel.scrollStyle.lineHeight;
         WidgetPanel.scrollStyle.drawText(g, label, x + width - WidgetPanel.scrollStyle.getStringWidth(label), labelY);
      }
      
   }
   
   public boolean keyPressed(int keyCode,boolean hard){
      if (keyCode == Canvas.RIGHT){
         selectNext();
      }else if (keyCode == Canvas.LEFT){
         selectPrevious();
      }else if (keyCode == Canvas.FIRE){
         // FIRE wraps: with three items, index 2 moves to 0. An empty list changes nothing, yet
         // the key still counts as handled.
         int length = getItemCount();
         if (length > 0){
            int selected = getSelectedIndex();
            if (selected < length -1){
               setSelectedIndex(selected +1);
            }else
               setSelectedIndex(0);
         }
      }else {
         return false;
      }
      repaint();
      return true;
   }
   public void pointerEvent(int x, int y, int type){
      if (!focused ){
         canvas.selectWidget(this);
      }
      
      if (type == 3 || type == 2){
         // With width 100, a pointer at x 30 acts as LEFT.
         keyPressed( x< width/ 2 ? Canvas.LEFT : Canvas.RIGHT ,false);
      }else if (type == 0){
         DrawUtil.directFeedback();
      }
   }

}
