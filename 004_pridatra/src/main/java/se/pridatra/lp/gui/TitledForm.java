package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.Utils;
import se.pridatra.lp.widget.CommandButton;

/**
 * An abstract popup form with an optional title, an optional scrollable
 * text and up to two buttons.
 */
public abstract class TitledForm extends WidgetScreen
{
    protected final static int titleBarHeight = font.height+1;
    
    private TextBlock text = null;
    private int contentHeight = 0;
    private int visibleHeight = 0;
    private int scrollOffset = 0;
    private CommandButton actionButton = null;
    private CommandButton closeButton = null;
    private int footerHeight = 0;
    
    public boolean enabled = true;
    public TitledForm parent = null;
    
    public static int getUsableWidth()
    {
        return Lightpilot.mainCanvas.width-10;
    }
    
    public void scheduleEvent(long time)
    {
        Lightpilot.eventTimer.schedule(time, (short) 701, this);
    }
    
    public void setPosition(int x, int y) 
    {
        left = x;
        top = y;
    }
    
    public void growHeight(int increase)
    {
        height += increase;
    }
    
    public TitledForm(int subId, String title)
    {
        super(subId);
        this.title = title;
        width = getUsableWidth();
        // The height starts with a 3 px border, plus the title bar when there is one; buttons and
        // text only ever make it taller.
        height = (title==null? 3:titleBarHeight+3);
    }
    
    /**
     * Adds a CommandButton to the form. If needed, excessive longer text 
     * is stored in a scrollable TextBlock.
     * @param caption The button caption
     * @param command The button command
     */
    public CommandButton addButton(String caption, short command)
    {
        // If the button doesn't fit on the screen, shrink the visible
        // text area so that the form fits.
        if (height+buttonHeight+3>((Displayable)Lightpilot.getDisplayable()).getHeight())
        {
            int available = ((Displayable)Lightpilot.getDisplayable()).getHeight()-10-titleBarHeight-
                footerHeight-buttonHeight-3;
            contentHeight = text.getHeight()+3;
            visibleHeight = Math.min(available, contentHeight);
            height = Math.max(visibleHeight+footerHeight+titleBarHeight+3+
                    buttonHeight+3, height);
        }
        else        
            height += buttonHeight+3;   
        
        actionButton = new CommandButton(this, caption, command);
        actionButton.setBounds(3, height-buttonHeight-3, width-6, buttonHeight);
        addWidget(actionButton);
        return actionButton;
    }
    
    /**
     * Adds two CommandButtons to the form. If needed, excessive longer text 
     * is stored in a scrollable TextBlock.
     * @param caption1 The first button caption
     * @param command1 The first button command
     * @param caption2 The second button caption
     * @param command2 The second button command
     */
    public CommandButton addButtons(String caption1, short command1,
            String caption2, short command2)
    {
        // If the buttons don't fit on the screen, shrink the visible
        // text area so that the form fits.
        if (height+buttonHeight+3>((Displayable)Lightpilot.getDisplayable()).getHeight())
        {
            int available = ((Displayable)Lightpilot.getDisplayable()).getHeight()-10-titleBarHeight-
                footerHeight-buttonHeight-3;
            contentHeight = text.getHeight()+3;
            visibleHeight = Math.min(available, contentHeight);
            height = Math.max(visibleHeight+footerHeight+titleBarHeight+3+
                    buttonHeight+3, height);
        }
        else        
            height += buttonHeight+3;   

        // Three 3 px gaps surround two buttons and the second takes the odd pixel. For example,
        // width 230 gives 110 and 111.
        int width1 = (width-9)/2;
        int width2 = width-width1-9;
        actionButton = new CommandButton(this, caption1, command1);
        actionButton.setBounds(3, height-buttonHeight-3, width1, buttonHeight);
        addWidget(actionButton);
        
        closeButton = new CommandButton(this, caption2, command2);
        closeButton.setBounds(width-3-width2, height-buttonHeight-3, width2, buttonHeight);
        addWidget(closeButton);
        // Returns the second button.
        return closeButton;
    }

    private void layoutButtons()
    {
        if (actionButton!=null)
        {
            if (closeButton!=null)
            {
                int width1 = (width-9)/2;
                int width2 = width-width1-9;
                actionButton.setBounds(3, height-buttonHeight-3, width1, buttonHeight);
                closeButton.setBounds(width-3-width2, height-buttonHeight-3, width2, buttonHeight);
            }
            else
                actionButton.setBounds(3, height-buttonHeight-3, width-6, buttonHeight);
        }
    }
    
    /**
     * Sets a message to be displayed at the desired footer height.
     * @param message The message to display, with escaped "\n" sequences
     * for line termination
     * @param footerHeight The height of the footer.
     */
    public void setMessage(String message, int footerHeight)
    {
        int i;
        for (;;)
        {
            // Turns each literal backslash-n pair into a real line break, repeating until none is
            // left.
            i = message.indexOf("\\n");
            if (i==-1)
                break;
            message = message.substring(0, i)+"\n"+message.substring(i+2);
        }
        
        setTextBlock(new TextBlock(message, smallFont, width-6-1), 
                footerHeight);
    }
    
    public void setTextBlock(TextBlock text, int footerHeight)
    {
        // Reserves room for a button row added earlier, and layoutButtons moves the buttons to the
        // new bottom edge.
        int available = ((Displayable)Lightpilot.getDisplayable()).getHeight()-10-titleBarHeight-
            footerHeight-(actionButton!=null? buttonHeight+3:0);

        this.text = text; 
        contentHeight = text.getHeight()+3;
        visibleHeight = Math.min(available, contentHeight);
        scrollOffset = 0;
        height = Math.max(visibleHeight+footerHeight+titleBarHeight+3+
                (actionButton!=null? buttonHeight+3:0), height);
        layoutButtons();
    }
    
    public void paint(Graphics g)
    {
        g.setColor(Skin.colors[10]);
        g.fillRect(left, top, width, height);
        g.setColor(Skin.colors[16]);
        g.drawRect(left, top, width, height);
        g.setColor(Skin.colors[24]);
        // These lines draw a shadow one pixel outside the right and bottom edges.
        g.drawLine(left+width+1, top+1, left+width+1, top+height+1);
        g.drawLine(left+1, top+height+1, left+width+1, top+height+1);
        if (title!=null)
        {
            g.setColor(Skin.colors[14]);
            g.fillRect(left+1, top+1, width-1, titleBarHeight-1);
            g.setColor(Skin.colors[15]);
            // The title is centered on the screen's midpoint, not on left+width/2.
            font.drawCentered(g, font.wrapText(title, width-4), 
                    Lightpilot.mainCanvas.width/2, top+2);
            g.setColor(Skin.colors[16]);
            g.drawLine(left, top+titleBarHeight, left+width, top+titleBarHeight);
        }
        paintExtra(g);
        if (text!=null)
        {
            // Draw optional scrollbar.
            if (contentHeight>visibleHeight)
            {
                g.setColor(Skin.colors[41]);
                Utils.drawScrollbar(g, left+width, 
                        top+titleBarHeight+2,
                        scrollOffset, visibleHeight, contentHeight);
            }

            g.setColor(Skin.colors[3]);
            // Text is clipped to the visible area; afterwards the clip is widened to 1000 by 1000
            // rather than restored.
            g.setClip(left, top+titleBarHeight+2, width, visibleHeight);
            text.drawScrolled(g, left+3, 
                    top+titleBarHeight+3, 
                    scrollOffset, visibleHeight);
            g.setClip(0, 0, 1000, 1000);
        }
        super.paint(g);
    }
    
    /**
     * May be implemented by subclasses for special paint needs.
     * @param g The graphics context.
     */
    public void paintExtra(Graphics g)
    {        
    }

    public boolean onKey(int code, boolean repeat)
    {
        // Scrolling moves one small-font line at a time, keeping the offset between 0 and
        // contentHeight-visibleHeight. Key 1 at the top returns false without reaching the base
        // screen.
        if (text!=null && contentHeight>visibleHeight)
        {
            switch (code)
            {
            case 1:
                if (scrollOffset>0)
                {
                    scrollOffset = Math.max(0, scrollOffset
                               -smallFont.height);
                    setFullscreen(true);
                    return true;
                }
                return false;
            case 6:
                if (contentHeight>visibleHeight)
                {
                    scrollOffset = Math.min(scrollOffset+smallFont.height, 
                        contentHeight-visibleHeight);
                    setFullscreen(true);
                    return true;
                }
                else
                    return false;
            }
        }
        
        return super.onKey(code, repeat);
    }

}
