package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.Formatter;
import se.pridatra.lp.util.ScreenWriter;
import se.pridatra.lp.widget.Button;

public abstract class PopupDialog extends FormBase {
    /**
     * The title bar is one pixel taller than the font.
     */
    protected static final int titleHeight = font.height + 1;

    // Screen writer for text-only dialogs
    private ScreenWriter textBlock = null;
    private int textHeight = 0, visibleHeight = 0;
    private int scrollPos = 0;

    // Buttons at the bottom of the dialog
    private Button primaryButton = null, secondaryButton = null;
    private int buttonRowHeight = 0;

    private int topOffset = 0;
    public boolean dismissable = true;
    public PopupDialog parentDialog = null;

    // Computes the width of a popup form
    public static int computeWidth() {
        return Lightpilot.screen.width - 10;
    }

    // Initialize a popup narrow dialog
    public PopupDialog(int explicitSize, String title) {
        super(explicitSize);
        this.title = title;
        this.width = computeWidth();
        if(title == null)
            this.height = 3;
        else
            this.height = titleHeight + 3;
    }

    /**
     * Cancels first so only one update with id 701 is ever pending.
     */
    public void scheduleUpdate(long delay) {
        Lightpilot.scheduler.cancel((short) 701);
        Lightpilot.scheduler.schedule(delay, (short) 701, this);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void growHeight(int n) {
        this.height += n;
    }

    public Button addButton(String str, short command) {
        buttonRowHeight = buttonHeight + 3;
        // If the button row overflows the display, only the text area shrinks. This path needs a
        // text block already set. Example: display 320, titleHeight 13, button row 23 gives h =
        // 320-10-13-23 = 274.
        if(height + buttonRowHeight > Lightpilot.getDisplayable().getHeight()) {
            int h = Lightpilot.getDisplayable().getHeight() - 10 -
                titleHeight - topOffset - buttonRowHeight;

            textHeight = textBlock.getTextHeight() + 3;
            visibleHeight = Math.min(h, textHeight);
            // Height only grows; the text area is limited to what fits.
            height = Math.max(visibleHeight + topOffset + titleHeight + 3 + buttonRowHeight, height);
        } else
            height += buttonRowHeight;
        
        primaryButton = new Button(this, str, command);
        add(primaryButton);
        layoutButtons();
        return primaryButton;
    }

    public Button addButtons(String str1, short com1, String str2, short com2) {
        buttonRowHeight = buttonHeight + 3;
        if(height + buttonRowHeight > Lightpilot.getDisplayable().getHeight()) {
            int h = Lightpilot.getDisplayable().getHeight() - 10 -
                titleHeight - topOffset - buttonRowHeight;

            textHeight = textBlock.getTextHeight() + 3;
            visibleHeight = Math.min(h, textHeight);
            height = Math.max(visibleHeight + topOffset + titleHeight + 3 + buttonRowHeight, height);
        } else
            height += buttonRowHeight;

        primaryButton = new Button(this, str1, com1);
        add(primaryButton);
        secondaryButton = new Button(this, str2, com2);
        add(secondaryButton);

        layoutButtons();
        return secondaryButton;
    }

    private void layoutButtons() {
        if(primaryButton != null) {
            if(secondaryButton != null) {
                // Three 3 px margins share the width, and the second button takes the odd pixel.
                // Width 230 gives buttons of 110 and 111 at x 3 and 116.
                int w1 = (width-9)/2;
                int w2 = width - w1 - 9;
                primaryButton.setBounds(3, height - buttonHeight-3, w1, buttonHeight);
                secondaryButton.setBounds(width - 3 - w2, height - buttonHeight-3, w2, buttonHeight);
            } else 
                primaryButton.setBounds(3, height - buttonHeight-3, width-6, buttonHeight);
        }
    }

    // Turns escaped "\n" sequences into line breaks
    public void setMessage(String text, int topOffset) {
        // Repeats until no literal backslash-n sequence is left.
        while(true) {
            int n = text.indexOf("\\n");
            if(n == -1) break;
            text = text.substring(0, n) + '\n' + text.substring(n + 2);
        }
        
        setTextBlock(new ScreenWriter(text, smallFont, width - 6 - 1), topOffset);
    }

    public void setTextBlock(ScreenWriter text, int topOffset) {
        // buttonRowHeight is 0 until a button is added, so addButton recomputes these sizes in the
        // overflow case.
        int available = Lightpilot.getDisplayable().getHeight() - 10 -
            titleHeight - topOffset - buttonRowHeight;

        this.textBlock = text;
        textHeight = textBlock.getTextHeight() + 3;
        visibleHeight = Math.min(available, textHeight);
        scrollPos = 0;

        height = Math.max(visibleHeight + topOffset + titleHeight + 3 + buttonRowHeight, height);
        layoutButtons();
    }
    
    public void paint(Graphics g) {
        g.setColor(Skin.palette[10]);
        g.fillRect(x, y, width, height);
        g.setColor(Skin.palette[16]);
        g.drawRect(x, y, width, height);
        g.setColor(Skin.palette[24]);
        // One-pixel shadow along the right and bottom edges.
        g.drawLine(x + width + 1, y + 1, x + width + 1, y + height + 1);
        g.drawLine(x + 1, y + height + 1, x + width + 1, y + height + 1);

        if(title != null) {
            g.setColor(Skin.palette[14]);
            g.fillRect(x+1, y+1, width-1, titleHeight-1);
            g.setColor(Skin.palette[15]);
            font.drawCentered(g, font.wrap(title, width-4), Lightpilot.screen.width/2, y+2);
            g.setColor(Skin.palette[16]);
            g.drawLine(x, y + titleHeight, x + width, y + titleHeight);
        }

        paintContent(g);
        

        if(textBlock != null) {
            if(textHeight > visibleHeight) {
                g.setColor(Skin.palette[41]);
                Formatter.drawScrollbar(g, x+width, y + titleHeight + 2, scrollPos, visibleHeight, textHeight);
            }
            
            g.setColor(Skin.palette[3]);
            // Clips text to the visible area, then restores the full display so buttons drawn by
            // super.paint are not cut.
            g.setClip(x, y + titleHeight+2, width, visibleHeight);
            textBlock.draw(g, x + 3, y + titleHeight + 3, scrollPos, visibleHeight);
            Displayable di = Lightpilot.getDisplayable();
            g.setClip(0, 0, di.getWidth(), di.getHeight());
        }

        super.paint(g);
    }

    public void paintContent(Graphics g) {
    }
        
    public boolean handleKey(int key, boolean firstPress) {
        // Scroll textbox if it overflows
        if(textBlock != null && textHeight > visibleHeight) {
            switch(key) {
            case 1:
                // At the top, Up returns false without passing the key to the buttons.
                if(scrollPos > 0) {
                    scrollPos = Math.max(0, scrollPos - smallFont.height);
                    refresh(true);
                    return true;
                } else
                    return false;
                
            case 6:
                if(textHeight > visibleHeight) {
                    // Down stops at textHeight - visibleHeight and is still consumed, so it never
                    // reaches the buttons while the text overflows.
                    scrollPos = Math.min(scrollPos + smallFont.height,
                                         textHeight - visibleHeight);
                    refresh(true);
                    return true;
                } else
                    return false;
            }
        }
        return super.handleKey(key, firstPress);
    }
}
