package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;

public class Tooltip
{
/** Base coordinates for the control */
private int x, width;

/** Coordinates for the value-part of the control */
private int valueX, valueY, valueWidth, valueHeight;

/** Height of the tooltip */
public int height;

/** First text line - command text */
private String label;

/** Second text line - detail text */
private String subLabel;

/** Text for the value box */
private String valueText;

private String fullText;

/**
 * Set the texts of the tooltip and center it around arrowX.
 * With adjustMode 1 the label is truncated to fit, otherwise it is
 * split into two lines at a '/' separator.
 */
void setContent(String[] aux, int maxWidth, int arrowX, int adjustMode)
{
    String newLabel = aux[0];
    String newValue = aux[1];

    // The check compares references, not string contents. Equal but distinct strings redo the
    // layout, and only the same String objects passed again skip it.
    if (newValue == valueText && newLabel == fullText)
    {
        // Content is the same
        return;
    }

    TextPainter font = ListScreen.titleStyle;
    int valueLabelWidth = 0;
    fullText = newLabel;
    valueText = newValue;

    // Check if value-part fits
    if (valueText != null)
    {
        valueText = font.truncateToWidth(valueText, maxWidth);
        valueLabelWidth = font.measureWidth(valueText);
    }

    // avail is the width left for the label after the value box and its 10 pixels of padding. For
    // example, maxWidth 120 and a value 40 wide give avail 70.
    int avail = maxWidth - (valueLabelWidth > 0 ? (valueLabelWidth + 10) : 0);

    label = fullText;
    subLabel = null;

    if (label != null)
    {
        int labelWidth;

        if (adjustMode == 1)
        {
            label = font.truncateToWidth(fullText, avail);
            // In mode 1 the width is set to avail, so the labelWidth > avail test below is false
            // and the label is never split in this mode.
            labelWidth = avail;
        }
        else
        {
            labelWidth = font.measureWidth(label);
        }

        if (labelWidth > avail)
        {
            int sepIndex = label.lastIndexOf('/');
            // Each pass searches only the already shortened first line, so splits move leftward
            // until the first line fits or no '/' remains.
            while (labelWidth > avail && sepIndex != -1)
            {
                // First line is too wide. Try to adjust it to whole words by inserting a line shift.
                label = fullText.substring(0, Math.max(sepIndex - 1, 0));
                subLabel = fullText.substring(Math.min(sepIndex + 2, fullText.length()));

                // Retry to measure first line
                labelWidth = font.measureWidth(label);
                sepIndex = label.lastIndexOf('/');
            }

            // If no split fits, a tooltip without a value truncates the text to one line. With a
            // value, the text moves to the second line, under the value box.
            if (sepIndex == -1 && labelWidth > avail)
            {
                // Couldn't adjust it. The text didn't contain any slashes, so just truncate it
                if (valueText == null)
                {
                    label = font.truncateToWidth(fullText, maxWidth);
                    subLabel = null;
                }
                else
                {
                    label = null;
                    subLabel = font.truncateToWidth(fullText, maxWidth);
                }
            }
            else if (subLabel != null)
            {
                subLabel = font.truncateToWidth(subLabel, maxWidth);
            }
        }
    }

    // Get base dimensions
    int labelWidth = label != null ? ((font.measureWidth(label) + 10)) : 0;
    int subLabelWidth = subLabel != null ? ((font.measureWidth(subLabel) + 10)) : 0;
    int requiredWidth = labelWidth + valueLabelWidth + (valueText != null ? 10 : 0);
    int width = Math.max(requiredWidth, subLabelWidth);
    int halfWidth = width / 2;

    // Center the tooltip around the arrow
    int moveX = arrowX;

    // One or two text lines
    int labelHeight = subLabel != null ? (font.lineHeight * 2 + 1) : (font.lineHeight + 1);
    height = labelHeight;
    if (fullText != null)
    {
        valueX = moveX - halfWidth;

        // The value box spans the whole width when it is alone on the first line above the wrapped
        // text.
        if (valueText != null && (label == null) && (subLabel != null))
        {
            valueWidth = width - 1;
        }
        else
        {
            valueWidth = (valueLabelWidth > 0 ? (valueLabelWidth + 10) : 0) - 1;
        }
    }
    else
    {
        valueX = moveX - halfWidth;
        valueWidth = width - 1;
    }

    this.x = moveX - halfWidth;
    // Widths are stored one less because drawRect covers width + 1 pixels.
    this.width = width - 1;
}

void paint(Graphics g, int y)
{
    TextPainter font = ListScreen.titleStyle;

    // Check if there is anything to render
    if (label == null && valueText == null)
    {
        return;
    }

    int ey = y + height;
    if (valueText != null)
    {
        valueY = ey - height;
        // With a second line, the value box covers only the first line.
        valueHeight = subLabel != null ? height - font.lineHeight - 2 : height;
    }

    g.setColor(Skin.palette[88]);
    g.fillRect(x, y, width, height);

    if (valueText != null)
    {
        g.setColor(Skin.palette[89]);
        g.fillRect(valueX, valueY, valueWidth, valueHeight);

        g.setColor(Skin.palette[86]);
        g.drawRect(valueX, valueY, valueWidth, valueHeight);

        g.setColor(Skin.palette[87]);
        font.drawText(g, valueText, (valueX + 5), valueY + 2);
    }

    // Render border
    g.setColor(Skin.palette[86]);
    g.drawRect(x, y, width, height);
    g.setColor(Skin.palette[90]);
    // A one-pixel shadow right of and below the border, outside the filled area.
    g.drawLine(x + width + 1, y + 1, x + width + 1, y + height + 1);
    g.drawLine(x + 1, y + height + 1, x + width + 1, y + height + 1);

    g.setColor(Skin.palette[87]);

    // Render text
    if (label != null)
    {
        // The label is drawn to the right of the value box when there is a value.
        int labelX = (valueText != null) ? (valueX + valueWidth + 1) : x;
        font.drawText(g, label, labelX + 5, y + 2);
    }

    // Draw second line, if any
    if (subLabel != null)
    {
        font.drawText(g, subLabel, x + 5, y + 2 + (font.lineHeight));
    }
}

}
