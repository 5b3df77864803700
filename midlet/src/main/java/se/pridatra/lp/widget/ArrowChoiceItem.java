/*
 * Draws one selected entry of the inherited item list between side arrows and changes the
 * selection from key presses. paint picks a highlighted or normal rounded background from the
 * inherited active flag, centres the selected item's text, and shows each arrow only when a
 * neighbour exists in that direction. keyPressed handles LEFT, RIGHT and FIRE, then calls refresh
 * and returns true.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import se.pridatra.lp.Colors;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.MapUtil;

public class ArrowChoiceItem extends ItemList {
    private String valueText = null;
    
    public boolean enabled   = true;

    public ArrowChoiceItem(ListScreen display, String valueText) {
        super(display);
        this.valueText = valueText;
    }

    /**
     * The widget counts as visible only when both the inherited visible flag and enabled are set.
     */
    public boolean isVisible () {
        return visible && enabled;
    }
    
    public void paint(Graphics g, int x, int y) {
        Object item   = getSelectedItem();
        int midY      = y + height / 2;
        Image arrow   = MapUtil.getCachedImage("/arrowSide.png");
        
        // With a single item neither arrow appears, since the index is neither above 0 nor below
        // count minus one.
        boolean leftArrowVisible  = (getSelectedIndex() >  0);
        boolean rightArrowVisible = (getSelectedIndex() < getItemCount() - 1);
        
        boolean highlighted = active;

        if (highlighted) {
            DrawUtil.drawNinePatch(g, x-1, y-1, width+2, height+2, (height+2)/2, 2, 116, 113, 114,  "/selectedChoiceCorner.png");
            g.setColor(Colors.palette[115]);
        } else {
            DrawUtil.drawNinePatch(g,x,y,width,height,height/2,1, 112, 109, 110,  "/normalChoiceCorner.png");
            g.setColor(Colors.palette[111]);
        }

        if (item != null) {
            TextPainter f = ListScreen.titleStyle;
            f.drawCentered(g, item.toString(), x + width/2, y + 2 + (height - f.lineHeight)/2);
        }
            
        if (leftArrowVisible) {
            // The left arrow is the same image mirrored, anchored 8 pixels inside the left edge.
            g.drawRegion(arrow,0,0,arrow.getWidth(),arrow.getHeight(),Sprite.TRANS_MIRROR ,x+8,midY,Graphics.VCENTER | Graphics.LEFT);
        }
        if (rightArrowVisible) {
            g.drawImage(arrow, x + width - 8, midY, Graphics.VCENTER | Graphics.RIGHT);
        }

        if (valueText != null) {
            g.setColor(Colors.palette[98]);
            // The optional label sits one line height above the widget's top edge, right-aligned
            // by subtracting its measured width.
            int textY = y - ListScreen.scrollMetrics.lineHeight;
            ListScreen.scrollMetrics.drawText(g, valueText, x + width - ListScreen.scrollMetrics.measureWidth(valueText), textY);
        }
    }

    public boolean keyPressed(int keyCode, boolean longPress) {
        if (keyCode == Canvas.RIGHT) {
            this.selectNext();
        } else if (keyCode == Canvas.LEFT) {
            this.selectPrevious();
        } else if (keyCode == Canvas.FIRE) {
            // Cycle forward, wrapping to the first item
            int itemCount = this.getItemCount();
            // FIRE wraps around, so with three items index 2 goes back to 0; an empty list keeps
            // its selection but is still refreshed.
            if (itemCount > 0) {
                int sel = this.getSelectedIndex();
                if (sel < itemCount - 1) {
                    this.setSelectedIndex(sel + 1);
                }
                else {
                    this.setSelectedIndex(0);
                }
            }
        }
        else {
            // Unhandled keys skip refresh and report false.
            return false;
        }
        refresh();
        return true;
    }
}
