/*
 * Lays out and paints a balloon sign centered on a given x, with a text and an optional flag label
 * box at its left. layout must run before paint: it splits or truncates the text into one or two
 * lines, measures the box and the flag, and stores the results in fields. paint then draws the
 * box, the flag and the lines from those fields. The layout is recomputed only when either text
 * (compared by reference) or the width changes.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;

public class SignBalloon 
{
	/**
	 * Horizontal offsets are relative to the x passed to paint; boxX is minus half the width, so
	 * the balloon is centered there.
	 */
	private int boxX;
	public int boxWidth;
	public int boxHeight;
    private int flagX;
    private int flagY;
    private int flagWidth;
    private int flagHeight;
    
	private String line1;
    private String line2;
    private String flagLabel;
    
    private String rawText;
    private int maxWidth;
        
    public SignBalloon() 
    {
    }

    public void layout(String[] texts, int availableWidth, int anchorPosition)
    {
    	// 10 px are reserved for 5 px of padding on each side.
    	availableWidth -= 10; 
        String balloonString = texts[0];
        String flagString = texts[1];
        
        // Strings are compared by reference, so an equal but new string object still forces a new
        // layout.
        if (flagString != flagLabel || balloonString != rawText || availableWidth != maxWidth)
        {        
            TextPainter tr = ListScreen.defaultStyle;
            int flagWidth = 0;
            rawText = balloonString;
            flagLabel = flagString;
            maxWidth = availableWidth;
    
            if (flagLabel != null)
                flagLabel = tr.truncateToWidth(flagLabel, maxWidth);
    
            flagWidth = tr.measureWidth(flagLabel);
                    
            // Width left for the first line beside the flag and its 10 px padding.
            int preferredWidth = maxWidth - (flagWidth > 0 ? flagWidth + 10 : 0);
            line1 = rawText;
            line2 = null;
    
            if (line1 != null)
            {    
                // Anchor 1 always gives a single truncated line.
                if (anchorPosition == 1)
                {
                    line1 = tr.truncateToWidth(rawText, preferredWidth);
                }
                else
                {
                    int width = tr.measureWidth(line1);
                    if (width > preferredWidth)
                    {
                        // Splits at the last '/', dropping one character on each side, and moves
                        // left while too wide. For "A / B / C" the first split gives "A / B" and
                        // "C", and the next gives "A" and "B / C", since line2 is always cut from
                        // the full text.
                        int pos = line1.lastIndexOf('/');
                        while (width > preferredWidth && pos != -1)
                        {
                            line1 = rawText.substring(0, Math.max(pos - 1, 0));
                            line2 = rawText.substring(Math.min(pos + 2, rawText.length()));
                            pos = line1.lastIndexOf('/');
                            width = tr.measureWidth(line1);
                        }
    
                        // If no split fits: without a flag, one truncated line at full width; with
                        // a flag, the text moves to the second line under the flag row.
                        if (pos == -1 && width > preferredWidth)
                        {
                            if (flagLabel == null)
                            {
                                line1 = tr.truncateToWidth(rawText, maxWidth);
                                line2 = null;
                            }
                            else
                            {
                                line1 = null;
                                line2 = tr.truncateToWidth(rawText, maxWidth);
                            }
                        }
                        else if (line2 != null)
                        {
                            line2 = tr.truncateToWidth(line2, maxWidth);
                        }
                    }
                }
            }
            
            // Width is line1 plus 10, plus the flag and its 10 px padding, but never less than
            // line2 plus 10.
            int w = (line1 != null ? tr.measureWidth(line1) + 10 : 0) + flagWidth + (flagLabel != null ? 10 : 0);
            w = Math.max(w, (line2 != null ? tr.measureWidth(line2) + 10 : 0));
            int left = w / 2;
            boxHeight = line2 == null ? tr.lineHeight + 3 : tr.lineHeight * 2 + 3;
            
            if (rawText != null)
            {
                flagX = -left;
                
                // When the text sits only on the second line, the flag spans the whole balloon
                // width.
                if (flagLabel != null && line1 == null && line2 != null)
                {
                    this.flagWidth = w - 1;
                }
                else
                {
                    this.flagWidth = (flagWidth > 0 ? flagWidth + 10 : 0) - 1;
                }
            }
            else
            {
                this.flagX = -left;
                this.flagWidth = w - 1;
            } 
            
            boxX = -left;
            boxWidth = w - 1; 
        }
    }

    public void paint(Graphics g, int x, int y)
    {
        TextPainter tr = ListScreen.defaultStyle;
    	
        if (line1 != null || flagLabel != null)
        {
            // The y passed in is the top edge; it is moved to the bottom, and everything is drawn
            // relative to it.
            y += boxHeight;
            if (flagLabel != null)
            {
                flagY = y - boxHeight;
                // With a second line the flag covers only the first row, leaving the text line and
                // 2 px below it.
                if (line2 != null)
                    flagHeight = boxHeight - tr.lineHeight - 2;
                else
                    flagHeight = boxHeight;
            }
    
            g.setColor(Colors.palette[219]);
            g.fillRect(x + boxX, y - boxHeight, boxWidth, boxHeight);
    
            if (flagLabel != null)
            {
                g.setColor(Colors.palette[220]);
                g.fillRect(x + flagX, flagY, flagWidth, flagHeight);
    
                g.setColor(Colors.palette[217]);
                g.drawRect(x + flagX, flagY, flagWidth, flagHeight);
    
                g.setColor(Colors.palette[218]);
                tr.drawText(g, flagLabel, x + flagX + 5, flagY + 3);
            }
    
            g.setColor(Colors.palette[217]);
            g.drawRect(x + boxX, y - boxHeight, boxWidth, boxHeight);
    
            g.setColor(Colors.palette[218]);
            if (line1 != null)
            {
                // The first line starts right after the flag box, or at the box's left edge when
                // there is no flag.
                int left = flagLabel != null ? x + flagX + flagWidth + 1 : x + boxX;
                tr.drawText(g, line1, left + 5, y - boxHeight + 3);
            }
    
            if (line2 != null)
            {
                tr.drawText(g, line2, x + boxX + 5, y - boxHeight + 3 + tr.lineHeight);
            }
        }
    }
}
