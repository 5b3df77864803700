package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Skin;

/**
 * Abstract base class for all screens that do their own menu rendering.
 */
public abstract class BaseScreen extends WidgetScreen {
   /** Layout ID specific for current subclass. */
   public int layoutMode=0;
   /** Whether the menu strip at the bottom is rendered. */
   public boolean commandsVisible=true;
   /** Canvas that hosts this screen. */
   public MapCanvas display=null;
   public int focusIndex2=-1;

   protected BaseScreen(MapCanvas display, int screenId, int layout) {
      super(screenId);
      this.display=display;
      this.width=((Displayable)display).getWidth();
      this.height=((Displayable)display).getHeight();
      this.title="RouteMate";
      this.layoutMode=layout;
   }

   /** Layout all dynamic widgets after changes that affect their position or size. */
   public abstract void layout();

   /// Notification when this screen is about to appear.
   public void onShow() {}
   /// Notification when another screen will appear on top of this.
   public void onHide() {}

   /**
    * Fills the body from y=13, below the 13-pixel title strip, down to bottom-1, then overwrites
    * that last row with a divider line. It leaves colour 3 selected so that text drawn next uses
    * it.
    */
   protected void drawBackground(Graphics g, int bottom) {
      g.setColor(Skin.colors[99]);
      g.fillRect(0, 13, width, bottom-13);
      g.setColor(Skin.colors[101]);
      g.drawLine(0, bottom-1, width, bottom-1);
      g.setColor(Skin.colors[3]);
   }
}
