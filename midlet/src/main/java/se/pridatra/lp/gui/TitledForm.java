package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.widget.Button;

/**
 * An abstract popup form with an optional title, an optional scrollable
 * text and up to two buttons.
 */
public abstract class TitledForm extends ListScreen
{
    protected final static int titleBarHeight = scrollMetrics.lineHeight+1;
    
    private TextBlock text = null;
    private int contentHeight = 0;
    private int visibleHeight = 0;
    private int scrollOffset = 0;
    private Button actionButton = null;
    private Button closeButton = null;
    private int footerHeight = 0;
    
    public boolean enabled = true;
    public TitledForm parent = null;
    
    public static int getUsableWidth()
    {
        return Lightpilot.activeScreen.width-10;
    }
    
    public void scheduleEvent(long time)
    {
        Lightpilot.notifier.schedule(time, (short) 701, this);
    }
    
    public void setPosition(int x, int y) 
    {
        originX = x;
        originY = y;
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
     * Adds a Button to the form. If needed, excessive longer text 
     * is stored in a scrollable TextBlock.
     * @param caption The button caption
     * @param command The button command
     */
    public Button addButton(String caption, short command)
    {
        // If the button doesn't fit on the screen, shrink the visible
        // text area so that the form fits.
        if (height+lineHeight+3>((Displayable)Lightpilot.getCanvas()).getHeight())
        {
            int available = ((Displayable)Lightpilot.getCanvas()).getHeight()-10-titleBarHeight-
                footerHeight-lineHeight-3;
            contentHeight = text.getHeight()+3;
            visibleHeight = Math.min(available, contentHeight);
            height = Math.max(visibleHeight+footerHeight+titleBarHeight+3+
                    lineHeight+3, height);
        }
        else        
            height += lineHeight+3;   
        
        actionButton = new Button(this, caption, command);
        actionButton.setBounds(3, height-lineHeight-3, width-6, lineHeight);
        addItem(actionButton);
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
    public Button addButtons(String caption1, short command1,
            String caption2, short command2)
    {
        // If the buttons don't fit on the screen, shrink the visible
        // text area so that the form fits.
        if (height+lineHeight+3>((Displayable)Lightpilot.getCanvas()).getHeight())
        {
            int available = ((Displayable)Lightpilot.getCanvas()).getHeight()-10-titleBarHeight-
                footerHeight-lineHeight-3;
            contentHeight = text.getHeight()+3;
            visibleHeight = Math.min(available, contentHeight);
            height = Math.max(visibleHeight+footerHeight+titleBarHeight+3+
                    lineHeight+3, height);
        }
        else        
            height += lineHeight+3;   

        // Three 3 px gaps surround two buttons and the second takes the odd pixel. For example,
        // width 230 gives 110 and 111.
        int width1 = (width-9)/2;
        int width2 = width-width1-9;
        actionButton = new Button(this, caption1, command1);
        actionButton.setBounds(3, height-lineHeight-3, width1, lineHeight);
        addItem(actionButton);
        
        closeButton = new Button(this, caption2, command2);
        closeButton.setBounds(width-3-width2, height-lineHeight-3, width2, lineHeight);
        addItem(closeButton);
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
                actionButton.setBounds(3, height-lineHeight-3, width1, lineHeight);
                closeButton.setBounds(width-3-width2, height-lineHeight-3, width2, lineHeight);
            }
            else
                actionButton.setBounds(3, height-lineHeight-3, width-6, lineHeight);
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
        
        setTextBlock(new TextBlock(message, selectedStyle, width-6-1), 
                footerHeight);
    }
    
    public void setTextBlock(TextBlock text, int footerHeight)
    {
        // Reserves room for a button row added earlier, and layoutButtons moves the buttons to the
        // new bottom edge.
        int available = ((Displayable)Lightpilot.getCanvas()).getHeight()-10-titleBarHeight-
            footerHeight-(actionButton!=null? lineHeight+3:0);

        this.text = text; 
        contentHeight = text.getHeight()+3;
        visibleHeight = Math.min(available, contentHeight);
        scrollOffset = 0;
        height = Math.max(visibleHeight+footerHeight+titleBarHeight+3+
                (actionButton!=null? lineHeight+3:0), height);
        layoutButtons();
    }
    
    public void paint(Graphics g)
    {
        g.setColor(Skin.colors[10]);
        g.fillRect(originX, originY, width, height);
        g.setColor(Skin.colors[16]);
        g.drawRect(originX, originY, width, height);
        g.setColor(Skin.colors[24]);
        // These lines draw a shadow one pixel outside the right and bottom edges.
        g.drawLine(originX+width+1, originY+1, originX+width+1, originY+height+1);
        g.drawLine(originX+1, originY+height+1, originX+width+1, originY+height+1);
        if (title!=null)
        {
            g.setColor(Skin.colors[14]);
            g.fillRect(originX+1, originY+1, width-1, titleBarHeight-1);
            g.setColor(Skin.colors[15]);
            // The title is centered on the screen's midpoint, not on originX+width/2.
            scrollMetrics.drawCentered(g, scrollMetrics.truncateToWidth(title, width-4), 
                    Lightpilot.activeScreen.width/2, originY+2);
            g.setColor(Skin.colors[16]);
            g.drawLine(originX, originY+titleBarHeight, originX+width, originY+titleBarHeight);
        }
        paintExtra(g);
        if (text!=null)
        {
            // Draw optional scrollbar.
            if (contentHeight>visibleHeight)
            {
                g.setColor(Skin.colors[41]);
                NavigationUtils.drawStripe(g, originY+titleBarHeight+2, 0, 
                        originX+width-3, visibleHeight*scrollOffset/contentHeight,
                        visibleHeight*visibleHeight/contentHeight, true);
            }

            g.setColor(Skin.colors[3]);
            // Text is clipped to the visible area; afterwards the clip is widened to 1000 by 1000
            // rather than restored.
            g.setClip(originX, originY+titleBarHeight+2, width, visibleHeight);
            text.paintScrolled(g, originX+3, 
                    originY+titleBarHeight+3, 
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

    public boolean handleKey(int code, boolean repeat)
    {
        // Scrolling moves one small-font line at a time, keeping the offset between 0 and
        // contentHeight-visibleHeight. Key 1 at the top returns false without reaching the base
        // screen.
        if (text!=null && contentHeight>visibleHeight)
        {
            switch (code)
            {
            case Canvas.UP:
                if (scrollOffset>0)
                {
                    scrollOffset = Math.max(0, scrollOffset
                               -selectedStyle.lineHeight);
                    updateDisplay(true);
                    return true;
                }
                return false;
            case Canvas.DOWN:
                if (contentHeight>visibleHeight)
                {
                    scrollOffset = Math.min(scrollOffset+selectedStyle.lineHeight, 
                        contentHeight-visibleHeight);
                    updateDisplay(true);
                    return true;
                }
                else
                    return false;
            }
        }
        
        return super.handleKey(code, repeat);
    }

}
