/*
 * Paints a non-focusable widget, and only while enabled: an optional background colour fill, a
 * fill in the registry's lightGrey colour over the whole area while visible, then its picture
 * centred on the widget. The preferred size is the picture's image size, or zero in each direction
 * when the picture is transparent, so an empty picture takes no space in layout.
 */
package com.bridato.ui.widget;

import com.bridato.snc.ui.color.Color;
import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.snc.ui.color.TransparentColor;
import com.bridato.snc.ui.image.ImageProvider;
import com.bridato.snc.ui.image.Picture;
import com.bridato.ui.DrawUtils;
import com.bridato.ui.PaintContext;
import com.bridato.ui.Widget;

public final class ImageBackground extends Widget {
    private ImageProvider image;
    private Color backgroundColor = TransparentColor.getInstance();
    private Color borderColor = ColorRegistry.getColor("lightGrey");

    public ImageBackground(Picture picture) {
        this.image = new FocusHolder(this, picture);
    }

    public final void paint(PaintContext context) {
        if (isEnabled()) {
            // The background colour starts transparent, in which case this fill is skipped.
            if (!this.backgroundColor.isTransparent()) {
                DrawUtils.fillRectWithColor(context, this.backgroundColor, 0, 0, getWidth(), getHeight());
            }
            if (isVisible()) {
                // Covers the full rectangle after the background fill, so while visible it hides
                // that fill.
                context.setColor(this.borderColor.toRgb());
                context.fillRect(0, 0, getWidth(), getHeight());
            }
            // The picture is drawn at the midpoint of getWidth() and getHeight().
            if (!getImageHolder().isTransparent()) {
                // For example, a 100 by 40 widget places the picture at 50, 20.
                context.drawImage(getImageHolder().getImage(), getWidth() / 2, getHeight() / 2, 3);
            }
        }
    }

    private Picture getImageHolder() {
        return this.image.getPicture();
    }

    public final int getWidth() {
        return super.getWidth();
    }

    public final int getHeight() {
        return super.getHeight();
    }

    /**
     * Returns 0 for a transparent picture so the widget collapses; otherwise the image width,
     * ignoring the height argument.
     */
    public final int getPreferredWidth(int height) {
        if (getImageHolder().isTransparent()) {
            return 0;
        }
        return getImageHolder().getImage().getWidth();
    }

    public final int getPreferredHeight(int width) {
        if (getImageHolder().isTransparent()) {
            return 0;
        }
        return getImageHolder().getImage().getHeight();
    }

    public final boolean isFocusable() {
        return false;
    }
}
