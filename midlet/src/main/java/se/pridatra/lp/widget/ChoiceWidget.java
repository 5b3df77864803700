/*
 * Shows one choice at a time: the selected item's text centred in a box, side arrows where earlier
 * or later choices exist, and an optional label above the right edge. RIGHT and LEFT step through
 * the items, and FIRE cycles forward and wraps. Each handled key ends in refresh.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import se.pridatra.lp.Colors;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.util.UiUtil;

public class ChoiceWidget extends ItemList {
    private String label = null;
    public boolean enabled = true;

    public ChoiceWidget(ListScreen list, String label) {
        super(list);

        this.label = label;
    }

    public boolean isVisible() {
        // Disabling hides the widget whatever visible says.
        return visible && enabled;
    }

    public void paint(Graphics gc, int x, int y) {
        Object item = getSelectedItem();
        int y2 = y + height / 2;
        Image arrow = UiUtil.loadCachedImage("/arrowSide.png");

        // A single arrow image serves both sides, mirrored for the left; each arrow shows only
        // when the selection can move that way.
        boolean arrowLeft = getSelectedIndex() > 0;
        boolean arrowRight = getSelectedIndex() < getItemCount() - 1;

        // The highlighted style needs the active flag and an owner that can both close and report
        // busy.
        boolean selected = active && ((Widget)this).owner.canClose() && ((Widget)this).owner.isBusy();

        if(selected) {
            // The highlighted box is drawn one pixel larger on every side than the normal one.
            UiUtil.drawCornerBox(gc, x - 1, y - 1, width + 2, height + 2, 
							 		(height + 2) / 2, 2,
									113, 110, 111,
									"/selectedChoiceCorner.png");
	        
	        gc.setColor(Colors.palette[112]);
        } else {
        	UiUtil.drawCornerBox(gc, x, y, width, height, 
							 			height / 2, 1,
										109, 106, 107,
										"/normalChoiceCorner.png");
	        
	        gc.setColor(Colors.palette[108]);
        }

        if(item != null) {
            TextPainter font = ListScreen.titleStyle;
            // The text is centred horizontally and placed in the vertical middle, two pixels
            // lower.
            font.drawCentered(gc, item.toString(), x + width / 2, y + 2 + (height - font.lineHeight) / 2);
        }

        if(arrowLeft)
            gc.drawRegion(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), Sprite.TRANS_MIRROR, x + 8, y2, Graphics.LEFT | Graphics.VCENTER);

        if(arrowRight)
            gc.drawImage(arrow, x + width - 8, y2, Graphics.RIGHT | Graphics.VCENTER);

        if(this.label != null) {
        	gc.setColor(Colors.palette[95]);
            // The label sits one scrollMetrics line above the box, right-aligned with the box's
            // right edge.
            int ly = y - ListScreen.scrollMetrics.lineHeight;
            int lx = ListScreen.scrollMetrics.measureWidth(this.label);
            ListScreen.scrollMetrics.drawText(gc, this.label, x + width - lx, ly);
        }
    }

    public boolean keyPressed(int key, boolean repeat) {
        if(key == Canvas.RIGHT)
            selectNext();
        else if(key == Canvas.LEFT)
            selectPrevious();
        else if(key == Canvas.FIRE) {
            int count = getItemCount();
            if(count > 0) {
                int sel = getSelectedIndex();

                // FIRE wraps from the last item back to the first: with three items, index 2 goes
                // to 0. An empty list is left alone but is still refreshed.
                if(sel < count - 1)
                    setSelectedIndex(sel + 1);
                else
                    setSelectedIndex(0);
            }
        } else {
            // Unhandled keys return false without a refresh.
            return false;
        }

        refresh();
        return true;
    }
}
