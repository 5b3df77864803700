/*
 * Paints a selectable menu row and sends its action code to the owner on fire while visible. The
 * static getRowHeight lets a screen size rows before any item exists. It takes the largest of 20,
 * the title font height plus 2, and the icon image height plus 4.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.util.NavigationUtils;

/**
 * Menu row with an icon taken from the main menu icon strip, a label and an
 * optional right-aligned text.
 */
public class IconMenuItem extends Widget {

    private int iconIndex;
    private String text;
    public short actionCode;
    public String rightText;


    public IconMenuItem(ListScreen owner, int iconIndex, String text, String rightText, short actionCode) {
      super(owner);
      this.iconIndex = iconIndex;
      this.text = text;
      this.rightText = rightText;
      this.actionCode = actionCode;
    }


    public static int getRowHeight() {
      int height = Math.max(20, ListScreen.titleStyle.lineHeight + 2);

      Image iconSet = NavigationUtils.loadImage("/mainMenuIcons.png");
      height = Math.max(height, iconSet.getHeight() + 4);
      return height;
    }


    public void paint(Graphics g, int x, int y) {

      Image iconSet = NavigationUtils.loadImage("/mainMenuIcons.png");
      // The icon strip holds 12 icons side by side
      int iconWidth = iconSet == null ? 0 : iconSet.getWidth() / 12;

      // The text starts 10 pixels past the icon slot: a 5-pixel left margin, then the icon centred
      // at x + 5 + iconWidth / 2.
      int fgIndent = 10 + iconWidth;
      int fgWidth = 1000;

      int tx = x + fgIndent;
      // Vertically centres the title line in the row, plus one pixel.
      int ty = y + (height - ListScreen.titleStyle.lineHeight) / 2 + 1;

      // The active row gets a panel background; the colour set here is used for both the title and
      // the right text.
      if (active) {
        NavigationUtils.drawPanel(g, x, y, width- 1, height - 1);
        g.setColor(Skin.palette[32]);
      } else {
        g.setColor(Skin.palette[31]);
      }

      int right;
      if (iconIndex != -1) {
        NavigationUtils.drawSprite(g, iconSet, iconIndex, iconWidth, 0, x + 5 + iconWidth / 2, y + height / 2, Graphics.VCENTER | Graphics.HCENTER);
      }

      // Without right text, the title may run to 2 pixels before the right edge.
      fgWidth = x + width - tx - 2;

      if (rightText != null) {
        TextPainter right_style = ListScreen.selectedStyle;
        TextPainter left_style = ListScreen.titleStyle;
        // The right text ends 3 pixels from the edge, and the title may then only reach its left
        // side. Example: x 0, width 120 and a 30-pixel right text give right 87.
        right = x + width - right_style.measureWidth(rightText) - 3;
        right_style.drawText(g, rightText, right, ty + (left_style.lineHeight - right_style.lineHeight) / 2);
        fgWidth = right - tx;
      }

      ListScreen.titleStyle.drawText(g, ListScreen.titleStyle.truncateToWidth(text, fgWidth), tx, ty);
    }


    public boolean keyPressed(int key, boolean repeat) {
      if (key == Canvas.FIRE && visible) {
        owner.onCode(actionCode);
        return true;
      }

      return false;
    }

}
