/*
 * Shows a TextBlock clipped to the widget at the current offset, with a proportional stripe when
 * the text is taller than the widget. Up and down move the offset by one scroll-font line, within
 * 0 to totalHeight - height, and ask the owner to redraw. When the text fits, the widget reports
 * itself invisible and lets those keys pass. release frees the block and detaches it.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.DialogScreen;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TextBlock;

public class Scrollbar extends Widget {
  
  private TextBlock content = null;
  public int totalHeight = 0;
  public int offset = 0;
  private int lineHeight = ListScreen.scrollMetrics.lineHeight;

  
  public Scrollbar(ListScreen owner) {
    super(owner);
  }
  
  
  public void setContent(TextBlock content, boolean reset) {
    this.content = content;
    // 3 pixels are added for the top inset used in paint. Without reset, the old offset is
    // clamped: offset 50 with totalHeight 120 and height 100 becomes 20.
    totalHeight = content.getHeight() + 3;
    offset = reset ? 0 : Math.max(0, Math.min(offset, totalHeight - height));
  }


  public void paint(Graphics g, int x, int y) {
    if (content != null) {
      if (totalHeight > height) {
        // Example: height 80, totalHeight 160 and offset 40 give a 40-pixel bar at 20.
        int barHeight = height * height / totalHeight;
        int barY = height * offset / totalHeight;
        int barX = x + width - ListScreen.stripeWidth - 1;
        
        NavigationUtils.drawStripe(g, y, height, barX, barY, barHeight, false);
      }

      // Text inside a DialogScreen uses a different palette colour.
      g.setColor(Skin.palette[owner instanceof DialogScreen ? 11 : 3]);
      g.setClip(x, y, width, height);
      content.paintScrolled(g, x + 3, y + 3, offset, height);
      Displayable view = Lightpilot.currentCanvas();
      g.setClip(0, 0, view.getWidth(), view.getHeight());
    }
  }
  
  
  public boolean isVisible() {
    return visible && totalHeight > height;
  }


  public boolean keyPressed(int key, boolean repeat) {

    switch (key) {
      case Canvas.UP:
        if (content != null && totalHeight > height && offset > 0) {
          offset = Math.max(0, offset - lineHeight);
          owner.updateDisplay(owner instanceof DialogScreen);
          return true;
        }

        break;

      case Canvas.DOWN:
        if (content != null && totalHeight > height && offset < totalHeight - height) {
          offset = Math.min(offset + lineHeight, totalHeight - height);
          owner.updateDisplay(owner instanceof DialogScreen);
          return true;
        }

        break;
    }

    return false;
  }


  public void setOffset(int offset) {
    // The upper limit is totalHeight - height, or 0 when the text fits.
    int maxOffset = totalHeight - height;
    if (maxOffset < 0) {
      maxOffset = 0;
    }

    this.offset = offset > maxOffset ? maxOffset : offset;
  }


  public void release() {
    if (content != null) {
      content.release();
    }

    content = null;
  }


}
