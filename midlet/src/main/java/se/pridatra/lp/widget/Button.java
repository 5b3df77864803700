/*
 * Draws a push button whose label is centred horizontally, and on fire while visible passes its
 * action code to the owning screen's onCode; setLabel and setAction change the label and code
 * after construction.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.util.NavigationUtils;

public class Button extends Widget {

  public String label;
  public short actionCode;


  public Button(ListScreen owner, String label, short actionCode) {
    super(owner);
    this.label = label;
    this.actionCode = actionCode;
  }


  public void setLabel(String label) {
    this.label = label;
  }

  public void setAction(short actionCode) {
    this.actionCode = actionCode;
  }

  public void paint(Graphics g, int x, int y) {
    NavigationUtils.drawButton(g, active, x, y, width, height);
    if (label != null) {
      TextPainter font = ListScreen.scrollMetrics;
      int textWidth = font.measureWidth(label);
      // Centring example: width 80 and text width 40 give textX = x + 20. When the button is
      // inactive, a copy of the label is first drawn one pixel down and right, under the main
      // text.
      int textX = x + (width - textWidth) / 2;
      int textY = y + 4;

      if (!active) {
        g.setColor(Skin.palette[23]);
        font.drawText(g, label, textX + 1, textY + 1);
      }

      g.setColor(Skin.palette[active ? 22 : 21]);
      font.drawText(g, label, textX, textY);
    }
  }


  /**
   * Returns true only for a consumed key, so any other key is left to the caller.
   */
  public boolean keyPressed(int key, boolean repeat) {
    if (key == Canvas.FIRE && visible) {
      owner.onCode(actionCode);
      return true;
    }
    
    return false;
  }

}
