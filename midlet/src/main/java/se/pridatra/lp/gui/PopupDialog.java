/*
 * Draws a popup box with an optional title band, an optional scrollable text block, subclass
 * content, and a bottom row of one or two buttons. Height starts at 3 px, or the title height plus
 * 3, and only grows as text and buttons are added. setTextBlock, addButton and addButtons each
 * work out how much text fits on the canvas and then move the buttons to the new bottom edge.
 * paint draws the frame, the title, paintContent, the clipped text and finally the list items.
 * handleKey scrolls overflowing text one scrollMetrics line at a time and passes every other key
 * to the list.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;

public abstract class PopupDialog extends ListScreen {
    /**
     * The extra pixel leaves room for the separator line that paint draws under the title.
     */
    protected static final int titleHeight = titleStyle.lineHeight + 1;

    // Screen writer for text-only dialogs
    private TextBlock textBlock = null;
    /**
     * textHeight is the full wrapped text plus 3 px of padding, and visibleHeight is the part that
     * fits on the canvas. Scrolling is active only while textHeight exceeds visibleHeight.
     */
    private int textHeight = 0, visibleHeight = 0;
    /**
     * Pixel offset into the text block, kept by handleKey between 0 and textHeight -
     * visibleHeight.
     */
    private int scrollPos = 0;

    // Buttons at the bottom of the dialog
    private Button primaryButton = null, secondaryButton = null;
    /**
     * Stays 0 until a button is added, so a setTextBlock call made before then reserves no button
     * space.
     */
    private int buttonRowHeight = 0;

    private int topOffset = 0;
    public boolean dismissable = true;
    public PopupDialog parentDialog = null;

    // Computes the width of a popup form
    public static int computeWidth() {
        // The popup is 10 px narrower than the current view.
        return Lightpilot.currentView.width - 10;
    }

    // Initialize a popup narrow dialog
    public PopupDialog(int explicitSize, String title) {
        super(explicitSize);
        this.title = title;
        this.width = computeWidth();
        // Without a title the dialog starts as 3 px of padding; with a title, the title band is
        // added to that.
        if(title == null)
            this.height = 3;
        else
            this.height = titleHeight + 3;
    }

    public void scheduleUpdate(long delay) {
        Lightpilot.controller.cancel(this, (short) 701);
        Lightpilot.controller.schedule(delay, (short) 701, this);
    }

    public void setPosition(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public void growHeight(int n) {
        this.height += n;
    }

    public Button addButton(String str, short command) {
        // The button row is one line plus 3 px of padding.
        buttonRowHeight = lineHeight + 3;
        // If the row would not fit on the canvas, the text area shrinks instead. h is the canvas
        // height minus a 10 px margin, the title, topOffset and the row. Example: canvas 320,
        // title 20, topOffset 0, row 18 gives h 272, so 400 px of text shows 272 px and scrolls.
        // textBlock is read here, so it must already be set on this path.
        if(height + buttonRowHeight > ((Displayable) Lightpilot.currentCanvas()).getHeight()) {
            int h = ((Displayable) Lightpilot.currentCanvas()).getHeight() - 10 -
                titleHeight - topOffset - buttonRowHeight;

            textHeight = textBlock.getHeight() + 3;
            visibleHeight = Math.min(h, textHeight);
            // max keeps the dialog from shrinking below the height it has already reached.
            height = Math.max(visibleHeight + topOffset + titleHeight + 3 + buttonRowHeight, height);
        } else
            height += buttonRowHeight;
        
        primaryButton = new Button(this, str, command);
        addItem(primaryButton);
        // Buttons are placed from height, so layout has to run after height is final.
        layoutButtons();
        return primaryButton;
    }

    public Button addButtons(String str1, short com1, String str2, short com2) {
        buttonRowHeight = lineHeight + 3;
        // Same fitting rule as addButton, applied to a two-button row.
        if(height + buttonRowHeight > ((Displayable) Lightpilot.currentCanvas()).getHeight()) {
            int h = ((Displayable) Lightpilot.currentCanvas()).getHeight() - 10 -
                titleHeight - topOffset - buttonRowHeight;

            textHeight = textBlock.getHeight() + 3;
            visibleHeight = Math.min(h, textHeight);
            height = Math.max(visibleHeight + topOffset + titleHeight + 3 + buttonRowHeight, height);
        } else
            height += buttonRowHeight;

        primaryButton = new Button(this, str1, com1);
        addItem(primaryButton);
        secondaryButton = new Button(this, str2, com2);
        addItem(secondaryButton);

        layoutButtons();
        // Only the secondary button is returned; the primary button has still been added to the
        // item list.
        return secondaryButton;
    }

    private void layoutButtons() {
        if(primaryButton != null) {
            if(secondaryButton != null) {
                // Width minus 9 px (3 px on the left, between and on the right) is split in two,
                // and w2 takes the odd pixel. Example: width 100 gives w1 45 and w2 46; width 101
                // gives 46 and 46.
                int w1 = (width-9)/2;
                int w2 = width - w1 - 9;
                // Buttons sit one line plus 3 px above the bottom edge, so they follow every
                // change to height.
                primaryButton.setBounds(3, height - lineHeight-3, w1, lineHeight);
                secondaryButton.setBounds(width - 3 - w2, height - lineHeight-3, w2, lineHeight);
            } else 
                primaryButton.setBounds(3, height - lineHeight-3, width-6, lineHeight);
        }
    }

    // Turns escaped "\n" sequences into line breaks
    public void setMessage(String text, int topOffset) {
        // Each pass replaces the first literal backslash-n pair and searches again from the start.
        // Example: a, backslash, n, b becomes "a", a newline, then "b".
        while(true) {
            int n = text.indexOf("\\n");
            if(n == -1) break;
            text = text.substring(0, n) + '\n' + text.substring(n + 2);
        }
        
        // Text wraps at the dialog width minus 7 px.
        setTextBlock(new TextBlock(text, scrollMetrics, width - 6 - 1), topOffset);
    }

    public void setTextBlock(TextBlock text, int topOffset) {
        // Space left for text after the canvas height loses the 10 px margin, the title, the
        // caller's topOffset and any button row.
        int available = ((Displayable) Lightpilot.currentCanvas()).getHeight() - 10 -
            titleHeight - topOffset - buttonRowHeight;

        this.textBlock = text;
        textHeight = textBlock.getHeight() + 3;
        visibleHeight = Math.min(available, textHeight);
        // New text always starts at its top.
        scrollPos = 0;

        // The dialog grows to hold the title, text and buttons but never shrinks. layoutButtons
        // then moves the buttons to the new bottom.
        height = Math.max(visibleHeight + topOffset + titleHeight + 3 + buttonRowHeight, height);
        layoutButtons();
    }
    
    public void paint(Graphics g) {
        g.setColor(Skin.palette[10]);
        g.fillRect(originX, originY, width, height);
        g.setColor(Skin.palette[16]);
        g.drawRect(originX, originY, width, height);
        g.setColor(Skin.palette[24]);
        // These offset lines are drawn one pixel outside the right and bottom edges of the frame.
        g.drawLine(originX + width + 1, originY + 1, originX + width + 1, originY + height + 1);
        g.drawLine(originX + 1, originY + height + 1, originX + width + 1, originY + height + 1);

        if(title != null) {
            g.setColor(Skin.palette[14]);
            g.fillRect(originX+1, originY+1, width-1, titleHeight-1);
            g.setColor(Skin.palette[15]);
            // The title is truncated to fit and centred on the current view's width, not on
            // originX.
            titleStyle.drawCentered(g, titleStyle.truncateToWidth(title, width-4), Lightpilot.currentView.width/2, originY+2);
            g.setColor(Skin.palette[16]);
            g.drawLine(originX, originY + titleHeight, originX + width, originY + titleHeight);
        }

        paintContent(g);
        

        if(textBlock != null) {
            if(textHeight > visibleHeight) {
                g.setColor(Skin.palette[41]);
                // The stripe's offset and length scale visibleHeight by scrollPos/textHeight and
                // by visibleHeight/textHeight. Example: visible 100, text 400, scrollPos 200 gives
                // an offset of 50 and a length of 25.
                NavigationUtils.drawStripe(g, originY + titleHeight + 2, visibleHeight, originX+width, visibleHeight * scrollPos / textHeight, visibleHeight * visibleHeight / textHeight, false);
            }
            
            g.setColor(Skin.palette[3]);
            // The clip keeps scrolled lines out of the title and button areas. It is reset to the
            // whole canvas afterwards so that super.paint draws the buttons unclipped.
            g.setClip(originX, originY + titleHeight+2, width, visibleHeight);
            textBlock.paintScrolled(g, originX + 3, originY + titleHeight + 3, scrollPos, visibleHeight);
            Displayable di = Lightpilot.currentCanvas();
            g.setClip(0, 0, di.getWidth(), di.getHeight());
        }

        // List items, including the buttons, are drawn last, on top of everything else.
        super.paint(g);
    }

    public void paintContent(Graphics g) {
    }
        
    public boolean handleKey(int key, boolean repeat) {
        // Scroll textbox if it overflows
        if(textBlock != null && textHeight > visibleHeight) {
            switch(key) {
            case Canvas.UP:
                // At the top of the text, UP returns false without reaching the list's handler.
                if(scrollPos > 0) {
                    scrollPos = Math.max(0, scrollPos - scrollMetrics.lineHeight);
                    updateDisplay(true);
                    return true;
                } else
                    return false;
                
            case Canvas.DOWN:
                if(textHeight > visibleHeight) {
                    // Clamped so the last page of text ends flush with the bottom of the visible
                    // area.
                    scrollPos = Math.min(scrollPos + scrollMetrics.lineHeight,
                                         textHeight - visibleHeight);
                    updateDisplay(true);
                    return true;
                } else
                    return false;
            }
        }
        // Keys other than UP and DOWN reach the list, and so does every key when the text does not
        // overflow.
        return super.handleKey(key, repeat);
    }
}
