/*
 * Draws a 16-pixel check box with its label to the right and flips its state on fire, left or
 * right. After each flip it repaints and reports code 40 to the owner. The label sits in a
 * TextBlock sized to the width left after the box. That block either wraps the text, which can
 * make the widget taller, or holds the text as one added entry.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.util.TextBlock;

public class CheckBox extends Widget {

  private TextBlock label;
  private boolean checked = false;
  
  
  public CheckBox(ListScreen owner, String label, boolean wrapLabel, int width) {
    super(owner);
    this.width = width;
    TextPainter font = ListScreen.scrollMetrics;
    int lineHeight = font.lineHeight;
    // The height is at least 16 so the box and its border fit even with a small font.
    height = Math.max(16, lineHeight);
    // 16 pixels for the box plus a 3-pixel gap are taken from the text width.
    this.label = new TextBlock(font, width - 16 - 3);
    
    if (label != null) {
      if (wrapLabel) {
        this.label.layoutText(label);
        int iy = 1 + (height - lineHeight) / 2;
        // Only a label that wraps onto more than one line raises the height, to the block's height
        // plus the centring offset iy; a one-line label keeps the box height.
        if (this.label.count() > 1) {
          height = iy + this.label.getHeight();
        }
      } else {
        this.label.addText(label);
      }
    }
  }
  
  
  public void setLabel(String label) {
    this.label.clear();
    this.label.addText(label);
  }
  
  
  public boolean isChecked() {
    return checked;
  }
  
  
  public void setChecked(boolean checked) {
    this.checked = checked;
  }


  public void paint(Graphics g, int x, int y) {
    g.setColor(Skin.palette[active ? 20 : 57]);
    int lineHeight = label.font.lineHeight;
    int ih = Math.max(16, lineHeight) / 2;
    // Centres the 16-pixel box in the row: with lineHeight 20, ih is 10 and the box starts at y +
    // 2.
    int iy = y + ih - 8;
    g.fillRect(x + 1, iy + 1, 14, 14);
    g.setColor(Skin.palette[58]);
    g.drawRect(x, iy, 15, 15);
    
    if (checked) {
      g.drawImage(Skin.loadIcon("cbChecked"), x + 2, iy + 2, 0);
    }
    
    g.setColor(Skin.palette[3]);
    // The label is drawn 3 pixels right of the box and centred the same way when the font is
    // shorter than 16.
    label.paintItems(g, x + 16 + 3, y + 1 + (Math.max(16, lineHeight) - lineHeight) / 2);
  }


  public boolean keyPressed(int key, boolean repeat) {
    if (key == Canvas.FIRE || key == Canvas.LEFT || key == Canvas.RIGHT) {
      checked = !checked;
      refresh();
      owner.onCode((short) 40);
      return true;
    }
    
    return false;
  }

}
