/*
 * Draws a text label inside a widget whose wrapping, measuring font and visibility come from
 * WrappingText, optionally with a top icon and a sub-icon beside the text. paint first fills a
 * background chosen by visibility, draws the icon, sets the font and text colour, then either
 * stacks every wrapped line at the font height or draws only the first line, optionally centred
 * horizontally and vertically, with the sub-icon placed to its left. Preferred height is the line
 * height times the wrapped line count when wrapping, raised to the icon height if that is taller,
 * while preferred width is the whole text measured on one line. Construction sets the medium
 * TextFont and an always-false focus condition.
 */
package com.bridato.ui.widget;

import com.bridato.snc.a.stringvalue.EmptyStringValue;
import com.bridato.snc.a.stringvalue.StringValue;
import com.bridato.snc.ui.color.Color;
import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.snc.ui.color.TransparentColor;
import com.bridato.snc.ui.image.BlankImage;
import com.bridato.snc.ui.image.Picture;
import com.bridato.ui.DrawUtils;
import com.bridato.ui.PaintContext;
import com.bridato.ui.TextFont;
import com.bridato.ui.command.FalseCondition;
import com.bridato.ui.dropdown.WrappingText;
import com.bridato.ui.graphics.Painter;

import java.util.Vector;

public class ItemList extends WrappingText {
    /**
     * Starts as an empty string value until setText supplies another one.
     */
    private StringValue label = new EmptyStringValue();
    private Color normalColor = ColorRegistry.getColor("black");
    private Color focusColor = ColorRegistry.getColor("black");
    private boolean centered;
    /**
     * Fill colour used only when the widget is not visible; transparent skips the fill.
     */
    private Color titleColor = TransparentColor.getInstance();
    private int spacing = 0;
    /**
     * Fill colour used only while the widget is visible; transparent skips the fill.
     */
    private Color backgroundColor = TransparentColor.getInstance();
    private boolean unused = false;
    private Picture icon = BlankImage.getInstance();
    private Picture subIcon = BlankImage.getInstance();
    private boolean iconCentered;
    private int unusedCount = 0;

    public ItemList() {
        this(TextFont.createMedium());
    }

    /**
     * Installs the font as the measurer that supplies line height and string widths for both
     * painting and preferred size.
     */
    private ItemList(TextFont font) {
        setMeasurer(font);
        setFocusCondition(FalseCondition.getInstance());
    }

    public void paint(PaintContext context) {
        int lineHeight;
        String itemText;
        int textX;
        int textY;
        if (isVisible()) {
            if (!backgroundColor.isTransparent()) {
                DrawUtils.fillRectWithColor(context, backgroundColor, 0, 0, getWidth(), getHeight());
            }
        } else if (!titleColor.isTransparent()) {
            DrawUtils.fillRectWithColor(context, titleColor, 0, 0, getWidth(), getHeight());
        }
        if (!icon.isTransparent()) {
            // A centred icon goes through Painter.drawHorizontalStrip across the full width;
            // otherwise it is drawn at 0, 0 with anchor 20.
            if (iconCentered) {
                Painter.drawHorizontalStrip(context, icon, getWidth(), 0, 0);
            } else {
                context.drawImage(icon.getImage(), 0, 0, 20);
            }
        }
        lineHeight = getMeasurer().getHeight();
        // Applies the measuring font to the context so drawn text matches the widths and heights
        // used for layout.
        getMeasurer().applyTo(context);
        // The focus colour is chosen only while visible and when it is not transparent; otherwise
        // the normal colour is used, and both start as black.
        context.setColor((!isVisible() || (focusColor.isTransparent() ? 0 : 1) == 0 ? normalColor : focusColor).toRgb());
        // Wraps to the current width even in single-line mode, which then draws only element 0.
        Vector lines = wrapText(getText(), getWidth());
        int i;
        // Wrapping mode draws line i at i times the line height, e.g. the third line at 28 with a
        // 14 px font, and draws no sub-icon.
        if (isWrapping()) {
            for (i = 0; i < lines.size(); i++) {
                itemText = lines.elementAt(i).toString();
                context.drawString(itemText, textOffset(itemText), i * lineHeight, 20);
            }
            return;
        }
        itemText = lines.elementAt(0).toString();
        textX = textOffset(itemText);
        if (!subIcon.isTransparent()) {
            // Shifts the text right by half of the sub-icon width plus 2, e.g. 9 for a 16 px icon.
            textX += (subIcon.getWidth() + 2) / 2;
        }
        if (centered) {
            // Half the height minus half the line height, e.g. a 30 px widget and 14 px font give
            // 8.
            textY = getHeight() / 2 - getMeasurer().getHeight() / 2;
        } else {
            textY = 0;
        }
        context.drawString(itemText, textX, textY, 20);
        if (!subIcon.isTransparent()) {
            // The sub-icon sits its width plus 2 px left of the text and is centred vertically in
            // getHeight(), e.g. text at 50 with a 16 px icon puts it at 32.
            textX -= subIcon.getWidth() + 2;
            textY = getHeight() / 2 - subIcon.getHeight() / 2;
            context.drawImage(subIcon.getImage(), textX, textY, 20);
        }
    }

    /**
     * Centred offset is half getWidth() minus half the string width, e.g. 100 and 40 give 30;
     * otherwise 0.
     */
    private int textOffset(String s) {
        if (centered) {
            return (getWidth() / 2) - (getMeasurer().getStringWidth(s) / 2);
        }
        return 0;
    }

    public final String getText() {
        return this.label.getValue();
    }

    public final void setText(StringValue stringValue) {
        this.label = stringValue;
    }

    /**
     * Uses the given width for wrapping, e.g. a 14 px font and 3 wrapped lines give 42, and a 50
     * px icon raises the result to 50.
     */
    public int getPreferredHeight(int width) {
        int rawSpacing = getMeasurer().getHeight();
        if (isWrapping()) {
            rawSpacing *= wrapText(getText(), width).size();
        }
        if (this.icon.getHeight() > rawSpacing) {
            rawSpacing = this.icon.getHeight();
        }
        return rawSpacing;
    }

    /**
     * Ignores wrapping, icons and the height argument, measuring the whole text as one line.
     */
    public final int getPreferredWidth(int height) {
        return getMeasurer().getStringWidth(getText());
    }

    /**
     * Affects both the horizontal text offset and, for a single line, the vertical placement.
     */
    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    public final void setNormalColor(Color color) {
        this.normalColor = color;
    }

    public final void setTitleColor(Color titleColor) {
        this.titleColor = titleColor;
    }

    public final void setFocusColor(Color focusColor) {
        this.focusColor = focusColor;
    }

    public final void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public final void setIcon(Picture picture) {
        this.icon = picture;
    }

    /**
     * Chooses between the full-width strip painting and a plain draw at the origin for the icon.
     */
    public final void setIconCentered(boolean iconCentered) {
        this.iconCentered = iconCentered;
    }
}
