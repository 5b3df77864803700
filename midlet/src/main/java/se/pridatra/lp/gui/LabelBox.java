/*
 * Lays out and draws a box holding a main text and an optional secondary label, centred on an x
 * origin, wrapping the main text onto a second line when it is too wide. setLabels does all
 * measuring with ListScreen.defaultStyle and stores offsets relative to x; drawLabel paints from
 * those fields, so setLabels must run first. The layout is kept until the text, label or width
 * changes.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;

public class LabelBox {
    private int left; //offset for background box
    public int width; //width of all items
    public int height; //height of all items
    private int labelLeft; //offset for secondary label
    private int labeltop;
    private int labelHeight; //height for secondary label
    private int labelWidth; //width for secondary label
    private String text; 
    private String remainder;  //line 2 label
    private String label; 
    private String oldText;
    private int oldWidth;

    public LabelBox() {
        super();
    }
    
    private static final int TRUNCATE_ONLY = 1;
    private static final int PADDING = 10;
    private static final int MARGIN = 5;
  
    public void setLabels(String[] labels, int text_width, int wrap_strategy) 
    {
        text_width -= PADDING;//textframe padding
        
        String text = labels[0];
        String label2 = labels[1];
        // Strings are compared by reference, so an equal string in a new object still forces a new
        // layout; the stored label is the truncated one.
        if (label2 != label || text != oldText || text_width != oldWidth) 
        {
            TextPainter font = ListScreen.defaultStyle;
            int label2Width = 0;
            oldText = text;
            label = label2;
            oldWidth = text_width;

            if (label != null) 
            {
                label = font.truncateToWidth(label, oldWidth);
                label2Width = font.measureWidth(label);
            }
            // The main text gets the width left after the label and a margin on each side of it.
            int maxWidth = oldWidth - (label2Width > 0 ? label2Width + MARGIN + MARGIN : 0);//space for main text
            int width_main;
            this.text = text;
            this.remainder = null;
            if (text != null) //has main text
            {
                // Wrap strategy 1 only truncates; any other value tries to wrap.
                if(wrap_strategy == TRUNCATE_ONLY)
                {
                    this.text = font.truncateToWidth(text, maxWidth);
                } else 
                {
                    // Wrap at '/' separators until the first line fits
                    width_main = font.measureWidth(this.text);
                    int next = this.text.lastIndexOf('/');
                    while ( (width_main > maxWidth) && next  != -1)   
                    {    
                        // Cuts at the last '/' and drops one character on each side of it; the
                        // remainder is always taken from the full text, so it holds everything
                        // after the chosen slash. E.g. "A / B / C" first gives "A / B" and "C",
                        // then, if still too wide, "A" and "B / C".
                        this.text = text.substring(0, Math.max(next - 1, 0));
                        this.remainder = text.substring(Math.min(next + 2, text.length()));
                        next = this.text.lastIndexOf('/');
                        width_main = font.measureWidth(this.text);
                    }
                    if(next == -1 && width_main > maxWidth )
                    {//no successful wrap
                        if(label == null) 
                        {//only main
                            this.text = font.truncateToWidth(text, oldWidth);
                            this.remainder = null;
                        } else 
                        {
                            this.text = null;
                            this.remainder =  font.truncateToWidth(text, oldWidth);
                        }
                    } else if(this.remainder != null) 
                    {
                        this.remainder = font.truncateToWidth(this.remainder, oldWidth);
                    }
                }
            }
            
            labelWidth = label2Width;
            int width_total = labelWidth + (label != null ? PADDING : 0);                                   
            int width_main_padded = (this.text != null ? (PADDING + font.measureWidth(this.text)) : 0); //padding + string
            int width_remain = (remainder != null ? (PADDING + font.measureWidth(this.remainder)) : 0);
            width_total = Math.max(width_total + width_main_padded ,width_remain);//decides left offset
            int leftOffset = width_total / 2; //sub from origin
            // 3 pixels plus one line height, or two when a second line exists.
            height = 3 + (remainder == null ? font.lineHeight : (font.lineHeight*2)); //background
            //boxes are centered
            if (oldText != null) 
            {
                labelLeft = -leftOffset;
                if(label != null && this.text == null && remainder != null) 
                {//label box spans the full width
                    labelWidth = width_total - 1;
                } else 
                {
                    labelWidth = (label2Width > 0 ? label2Width + PADDING : 0) - 1;
                }
            } else 
            {//one full wide box
                labelLeft = -leftOffset;
                labelWidth = width_total - 1;
            }
            left =  -leftOffset;
            width = width_total - 1;
        }
    }

    public void drawLabel(Graphics g, int x, int y) 
    {
        TextPainter font = ListScreen.defaultStyle;
        
        if (text != null || label != null) 
        {
            int top = y + height;

            if (label != null) 
            {
                // labeltop equals y; with a second line the label box covers only the first row.
                labeltop = top - height;
                if(remainder != null) 
                {
                    labelHeight = height - font.lineHeight - 2;
                } else 
                {
                    labelHeight = height;
                }
            }
            
            // Drawing order: background, then the label box and its text, then the outer border,
            // then the main text, so the border lies over the filled areas.
            g.setColor(Colors.palette[197]);
            g.fillRect(x + left, y, width, height );

            if (label != null) 
            {
                g.setColor(Colors.palette[198]);
                g.fillRect(x + labelLeft, labeltop, labelWidth, labelHeight);
                g.setColor(Colors.palette[195]);
                g.drawRect(x + labelLeft, labeltop, labelWidth, labelHeight);
                g.setColor(Colors.palette[196]);
                font.drawText(g, label, x + labelLeft + MARGIN, labeltop + 3);
            }

            g.setColor(Colors.palette[195]);
            g.drawRect(x + left, y, width, height);
            g.setColor(Colors.palette[196]);
            if (text != null) 
            {
                // Main text starts right after the label box when there is a label, otherwise at
                // the box's left edge, plus MARGIN.
                int offset = (label != null ? x + labelLeft + labelWidth + 1 : x + left);
                font.drawText(g, text, offset + MARGIN, y + 3);
            }
            if(remainder != null) 
            {
                // The second line always starts at the left edge, one line height below the first.
                font.drawText(g, remainder, x + left + MARGIN, y + 3 + font.lineHeight);
            }
        }
    }
}
