/*
 * Abstract base for full screens on the main canvas. It takes its size from the canvas, stores an
 * id and type, leaves layout to subclasses, and has empty show and hide hooks.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Skin;

public abstract class BaseScreen extends ListScreen {
   private int type = 0;
   public boolean active = true;
   public MainCanvas display = null;
   public int focusIndex2 = -1;

   protected BaseScreen(MainCanvas display, int id, int type) {
      super(id);
      this.display = display;
      this.width = ((Displayable)display).getWidth();
      this.height = ((Displayable)display).getHeight();
      this.title = "Roadmate";
      this.type = type;
   }

   public abstract void layout();

   public void onShow() {
   }

   public void onHide() {
   }

   public int getType() {
      return this.type;
   }

   protected void drawHeader(Graphics graphics, int headerBottom) {
      graphics.setColor(Skin.colors[96]);
      // The fill covers rows 15 through headerBottom - 1, and the divider is drawn over its last
      // row. The pen is left in colors[3] for the caller's text.
      graphics.fillRect(0, 15, this.width, headerBottom - 15 - 1 + 1);
      graphics.setColor(Skin.colors[98]);
      graphics.drawLine(0, headerBottom - 1, this.width, headerBottom - 1);
      graphics.setColor(Skin.colors[3]);
   }
}
