/*
 * Base class for panel widgets. It stores the owning panel, the bounds the panel assigns and the
 * focus, highlight and visibility flags. It also supplies default key, pointer and command
 * handlers that do nothing or report the key as unhandled, for subclasses to override.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.TitledPanel;
import se.pridatra.lp.gui.WidgetPanel;

public abstract class Widget {
   protected WidgetPanel canvas = null;
   protected boolean focused = false;
   public boolean highlighted = false;
   public boolean visible = true; 
   public int originX,originY, width, height;
   
   public Widget( WidgetPanel panel){
      canvas = panel;
   }
   
   public void setBounds(int x,int y, int width, int height){
      this.originX = x;
      this.originY = y;
      this.width = width;
      this.height = height;
   }
   public boolean contains(int x,int y){
      // Edges count as inside, so a widget of width 10 at x 0 accepts x 0 through 10; hidden
      // widgets contain nothing.
      return visible && (x >= originX && x <= originX + width && y >= originY && y <= originY + height);
   }
   public abstract void paint(Graphics g, int x, int y);
   public void gainFocus(int direction){
      focused = true;
   }
   public void deactivate(){
      focused = false;
   }
   public boolean isVisible(){
      return visible;
   }
   public void pointerEvent(int x,int y, int type){
   }
   public boolean keyPressed(int keyCode,boolean hard){
      return false;
   }
   public void handleCommand(short command,Object argument){
      
   }
   public void repaint(){
      // Repaints go through the panel, telling it whether it is a TitledPanel.
      canvas.repaint2(canvas instanceof TitledPanel);
   }
   public int getMinWidth(){
      return 10;
   }
   public int getMinHeight(){
      return 10;
   }
   public int getItemType(){
      return 2;
   }
}
