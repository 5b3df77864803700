/*
 * A row with left text and optional right-aligned text. Focus fills the background and changes the
 * text colour, and fire while visible sends the row's action code to the owner.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;

public class TextRow extends Widget {

  private String leftText;
  private String rightText;
  private short actionCode;


  public TextRow(ListScreen owner, String leftText, String rightText, short actionCode) {
    super(owner);
    this.leftText = leftText;
    this.rightText = rightText;
    this.actionCode = actionCode;
  }


  public void paint(Graphics g, int x, int y) {

    if (active) {
      g.setColor(Skin.palette[29]);
      g.fillRect(x, y, width, height);
    }
    g.setColor(Skin.palette[active ? 33 : 37]);
    int ix = x + 3;
    int iy = y + 2;
    TextPainter left_style = ListScreen.titleStyle;
    left_style.drawText(g, leftText, ix, iy);
    if (rightText != null) {
      TextPainter right_style = ListScreen.selectedStyle;
      // The right text ends 3 pixels from the edge and is centred against the left line height:
      // heights 20 and 14 shift it down 3.
      ix = x + width - right_style.measureWidth(rightText) - 3;
      right_style.drawText(g, rightText, ix, iy + (left_style.lineHeight - right_style.lineHeight) / 2);
    }
  }


  public boolean keyPressed(int key, boolean repeat) {
    if (key == Canvas.FIRE && visible) {
      owner.onCode(actionCode);
      return true;
    }
    
    return false;
  }
}
