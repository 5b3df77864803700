/*
 * Draws a short-lived strip at the right side of the parent that shows the characters of a key and
 * highlights the active one. show() stores the characters and the index of the active one, sets an
 * expiry one second ahead and asks RepaintManager for a repaint. paint() draws only while the
 * preview is flagged as shown and the expiry has not passed. It clears the flag once the time is
 * reached, so a later paint draws nothing. One shared instance is handed out by getInstance().
 */
package com.bridato.keyboard;

import com.bridato.snc.ui.color.Color;
import com.bridato.snc.ui.color.ColorRegistry;
import com.bridato.snc.core.repaint.RepaintManager;
import com.bridato.snc.core.system.SystemUtil;
import com.bridato.ui.PaintContext;
import com.bridato.ui.TextFont;
import com.bridato.ui.Widget;

/**
 * The KeyPreview is shown when a key is pressed. It shows the characters of the pressed key
 * and highlights the active one.
 */
public final class KeyPreview extends Widget
{
    private static KeyPreview instance = null;
    private Color blackColor = ColorRegistry.getColor("black");
    private Color greyColor = ColorRegistry.getColor("grey");
    private Color whiteColor = ColorRegistry.getColor("white");
    private TextFont font = TextFont.createSmall();
    private String keyChars = "";
    private boolean previewShown = false;
    private int padding = 3;
    private int margin = 1;
    private int cursorIndex = 0;
    private int charSpacing = 1;
    private int offsetY = 20; 
    private long expireTime = 0;

    public final void paint(PaintContext g)
    {
        // Checks expiry before drawing so that a preview whose time has already passed is not
        // painted again.
        if (previewShown && SystemUtil.getInstance().currentTimeMillis() >= expireTime)
            previewShown = false;
        if (previewShown)
        {
            font.applyTo(g);
            	
            // getPreferredWidth ignores its argument and returns the preview width plus offsetY.
            int left = this.getParentOrEmpty().getWidth() - this.getPreferredWidth(0);
            
            g.setColor(this.blackColor.toRgb());
            // The background uses the text width, not the preferred width, so a gap of offsetY
            // pixels stays free at the right. For example, with a parent 176 wide and a text width
            // of 40, left is 176 - 60 = 116 and the box covers 116 to 155.
            g.fillRect(left, 0, this.getTextWidth(), this.getPreferredHeight(0));

            // The index is -1 when the active char is not among keyChars, as with the mode-switch
            // previews that pass ' '; then no highlight is drawn.
            if (cursorIndex != -1)
            {
                g.setColor(this.greyColor.toRgb());
                // Sums the width plus spacing of every character before the active one, starting
                // at padding. The later -charSpacing and +2*charSpacing widen the highlight by one
                // spacing on each side.
                int x = this.padding;
                for (int i = 0; i < this.cursorIndex; i++)
                	x += this.font.getStringWidth(String.valueOf(this.keyChars.charAt(i))) + this.charSpacing;
                x = left + x - this.charSpacing;
                g.fillRect(x, 0, this.font.getStringWidth(String.valueOf(this.keyChars.charAt(this.cursorIndex))) + 2 * this.charSpacing, this.font.getHeight() + 2 * this.margin);
            }

            g.setColor(this.whiteColor.toRgb());
            int y = this.margin;
            int x = left + this.padding;
            for (int i = 0; i < this.keyChars.length(); i++)
            {
                // Anchor 20 equals Graphics.TOP | Graphics.LEFT in MIDP lcdui.
                g.drawString(String.valueOf(this.keyChars.charAt(i)), x, y, 20);
                x += this.charSpacing + this.font.getStringWidth(String.valueOf(this.keyChars.charAt(i)));
            }
            // Checks again after drawing so the next paint after the deadline removes the preview.
            if (SystemUtil.getInstance().currentTimeMillis() >= expireTime)
            	previewShown = false;
        }
    }

    public final int getPreferredWidth(int height)
    {
    	return this.getTextWidth() + offsetY;
    }

    private int getTextWidth()
    {
      // Text width plus padding on both sides plus one spacing between each pair of characters.
      // With an empty string the last term becomes -charSpacing.
      return font.getStringWidth(keyChars) + 2 * padding + (keyChars.length() - 1) * charSpacing;
    }

    public final int getPreferredHeight(int width)
    {
      // One text row plus a margin above and below; the highlight box uses the same height.
      return font.getHeight() + 2 * margin;
    }

    public final void show(String keyChars, char activeChar)
    {
    	this.keyChars = keyChars;
        // indexOf gives -1 when activeChar is absent, which turns off the highlight in paint.
        cursorIndex = keyChars.indexOf(activeChar);
        previewShown = true;
    	// The preview stays visible for 1000 ms after the last show() call; each call moves the
    	// deadline forward.
    	expireTime = SystemUtil.getInstance().currentTimeMillis() + 1000;
    	RepaintManager.getInstance().scheduleRepaint(1000);
    }
    
    public static KeyPreview getInstance()
    {
    	if (instance == null)
    		instance = new KeyPreview();
    	return instance;
    }
}
