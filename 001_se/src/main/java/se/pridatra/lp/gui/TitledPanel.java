/*
 * Draws a floating panel with an optional title bar, a message area that can scroll, and a centred
 * stack of up to three button rows at its bottom. Subclasses build a panel through the
 * constructor, then call setText or setMessage and addRow. Each of these recomputes viewHeight
 * against maxPanelHeight, and layoutRow then re-anchors the rows to the new bottom edge.
 * placeOnScreen positions the panel, and paintContent draws the frame and title before handing off
 * to WidgetPanel to paint the widgets. Throughout, contentHeight is used as the panel's horizontal
 * extent and viewHeight as its vertical one.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.RichText;
import se.pridatra.lp.widget.ScrollBar;
import se.pridatra.lp.widget.TextButton;

/**
 * Base class for panels with an optional title bar, a scrollable message and a column of buttons.
 */
public abstract class TitledPanel extends WidgetPanel {

	/**
	 * Shared by every panel; it stays 0 until computeTitleHeight runs, so panels built before that
	 * call get no room for a title.
	 */
	protected static int titleHeight = 0;

	private TextButton labelField = null;
	private TextButton valueField = null;
	private TextButton extraField = null;

	/**
	 * Vertical space reserved for the button rows; setMessage subtracts it when sizing the message
	 * box, and clearRows leaves it unchanged.
	 */
	private int rowsHeight = 0;
	private int rowsOffset = 0;
	
    protected ScrollBar messageBox = null;
    protected boolean drawBackground = true;
    protected int backgroundColor = Colors.palette[9];
    public TitledPanel parentPanel = null;
    public String footerText = Colors.emptyString;
    public boolean closeOnBack = false;

    public TitledPanel(int style, String title){
    	// A null title leaves only a 3-pixel strip; otherwise the panel starts with the title bar
    	// plus 10 pixels, and padding keeps widgets below the title.
    	super(style + 1);
    	text = title;
    	setWrapAround(true);
    	contentHeight = TitledPanel.availableHeight();

    	if (title == null){
    		viewHeight = 3;
    	} else {
    		viewHeight = titleHeight + 10;
    		padding = titleHeight;
    	}
    }
    
    public static void computeTitleHeight(){
    	// For example, a button line height of 14 gives a title bar of 21 pixels.
    	titleHeight = WidgetPanel.buttonStyle.lineHeight + 5 + 2;
    }
    
    public static int availableHeight(){
    	// For example, a content end of 300 gives 295, or 290 when the screen has no top margin.
    	int height = Lightpilot.activeScreen.getContentEnd() - 5;
    	if (Lightpilot.activeScreen.topMargin == 0) height -= 5;
    	return height;
    }
    
    public static int maxPanelHeight(){
    	int padding = Lightpilot.activeScreen.padding;
    	// The screen padding is capped at 26 and floored at DrawUtil.getZero() before it is
    	// subtracted, together with 4 pixels and the bottom margin, from the canvas height.
    	int height = ((Displayable)Lightpilot.getCanvas()).getHeight() - 4 - Math.max(DrawUtil.getZero(), Math.min(padding, 26 + 0)) - 0 - Lightpilot.activeScreen.bottomMargin;
    	if (Lightpilot.activeScreen.topMargin > 0) height -= 4;
    	return height;
    }

    public void postDelayed(long delay){
    	// Cancels any pending command 901 for this panel before scheduling it again after delay.
    	Lightpilot.controller.cancel(this, (short)901);
    	Lightpilot.controller.schedule(delay, (short)901, this);
    }

    public void setOrigin(int x, int y){
    	originX = x;
    	originY = y;
    }
    
    public void growHeight(int amount){
    	viewHeight += amount;
   }
	
    public boolean contains(int x, int y){
        // Both bounds are inclusive, and contentHeight serves as the width here.
        return x >= originX && x <= originX + contentHeight && y >= originY && y <= originY + viewHeight;
    }

    /**
     * A panel larger than the resized screen is closed.
     */
    public boolean survivesResize(){
    	return contentHeight <= Lightpilot.activeScreen.contentHeight && viewHeight <= Lightpilot.activeScreen.viewHeight;
    }

    public TextButton addRow(String label, short labelCommand, String value, short valueCommand){
    	
    	// Room for two rows of lineHeight plus a 5-pixel gap each, e.g. 40 pixels when lineHeight
    	// is 15, or 60 with the extra field.
    	rowsHeight = (WidgetPanel.lineHeight + 5) * 2;
		if (extraField != null){
			rowsHeight += WidgetPanel.lineHeight + 5;
		}
		// When the rows would push the panel past the maximum height, the message box shrinks to
		// leave room instead; viewHeight never decreases.
		if (viewHeight + rowsHeight > TitledPanel.maxPanelHeight() && messageBox != null){
			int contentHeight = TitledPanel.maxPanelHeight() - titleHeight - rowsOffset - rowsHeight - 5;
			messageBox.height = Math.min(contentHeight, messageBox.contentLength);
			viewHeight = Math.max(messageBox.height + rowsOffset + titleHeight + 5 + rowsHeight, viewHeight);
		} else {
			viewHeight += rowsHeight;
		}

		// Replaces the references to any earlier label and value buttons, so layoutRow positions
		// only the newest pair.
		labelField = new TextButton(this, label, labelCommand);
		valueField = new TextButton(this, value, valueCommand);
		addWidget(labelField);
		addWidget(valueField);

		layoutRow();
		return valueField;
    }
    
    protected void layoutRow(){
    	// The start width is the smaller of the panel width minus 10 and a third of the screen;
    	// each field's getPreferredWidth then receives the previous result.
    	int preferredWidth = Math.min(contentHeight - 10, Lightpilot.activeScreen.contentHeight / 3);
    	if (labelField != null){
    		preferredWidth = labelField.getPreferredWidth(preferredWidth);
    	}
    	if (valueField != null){
    		preferredWidth = valueField.getPreferredWidth(preferredWidth);
    	}
    	if (extraField != null){
    		preferredWidth = extraField.getPreferredWidth(preferredWidth);
    	}
    	
    	int x = (contentHeight - preferredWidth) / 2;
    	// Rows are stacked upward from the bottom: with viewHeight 200 and lineHeight 15, the
    	// value row sits at y 180, the label at 160 and the extra field at 140.
    	int y = viewHeight - WidgetPanel.lineHeight - 5;
    	if (valueField != null){
    		valueField.setBounds(x, y, preferredWidth, WidgetPanel.lineHeight);
    		y -= WidgetPanel.lineHeight + 5;
    	}
    	if (labelField != null){
    		labelField.setBounds(x, y, preferredWidth, WidgetPanel.lineHeight);
    		y -= WidgetPanel.lineHeight + 5;
    	}
    	if (extraField != null){
    		extraField.setBounds(x, y, preferredWidth, WidgetPanel.lineHeight);
    	}
    }
    
    public boolean canScroll(){
        return false;
    }

    public final int textWidth(){
    	return contentHeight - 20;
    }
    
    public void setText(String markdown, int extraHeight) {
    	// turn escaped "\n" sequences into real line breaks
    	while (true){
			int i = markdown.indexOf("\\n");
			if (i == -1) break;
    		markdown = markdown.substring(0, i) + '\n' + markdown.substring(i + 2);
    	}
    	// Text is wrapped to textWidth, leaving 10 pixels at each side of the panel.
    	RichText richText = new RichText(markdown, WidgetPanel.scrollStyle, textWidth());
    	setMessage(richText, extraHeight);
    }
    
    public void setMessage(RichText message, int extraHeight){
    	// The ScrollBar is created once and reused; clearRows drops it, so the next call makes a
    	// new one.
    	if (messageBox == null){
    		messageBox = new ScrollBar(this);
    		addWidget(messageBox);
    	}
    	messageBox.width = contentHeight;
    	messageBox.posY = titleHeight + 2;
    	
    	// Height left for the message once the title, the caller's extra space, the rows and a
    	// 5-pixel margin are taken from maxPanelHeight.
    	int availableHeight = TitledPanel.maxPanelHeight() - titleHeight - extraHeight - rowsHeight - 5;
    	int minHeight = WidgetPanel.scrollStyle.lineHeight * 3;
    	messageBox.setContent(message, false);
    	
    	messageBox.height = Math.min(availableHeight, messageBox.contentLength);
		// A message shorter than three scroll lines is padded and centred: with a line height of
		// 12 and content of 20, diff is 16, the box moves down by 8 and the panel grows by 16.
		if (messageBox.height < minHeight){
			int diff = minHeight - messageBox.height;
			extraHeight += diff;
			messageBox.posY += diff / 2;
		}
    	// The panel only grows here, so a height set by an earlier addRow is kept if it is larger.
    	viewHeight = Math.max(messageBox.height + extraHeight + titleHeight + 5 + rowsHeight, viewHeight);

    	// Rows must be re-anchored because viewHeight may have changed.
    	layoutRow();
    }
    
    public void paintContent(Graphics g) {
    	if (drawBackground){
    		// The background starts below the title bar so the gradient drawn next is not covered.
    		int offset = (text != null) ? titleHeight : 0;
    	    g.setColor(backgroundColor);
    	    g.fillRect(originX + 1, originY + offset, contentHeight - 1, viewHeight - offset);
    	}

	    if (text != null){
			
			int addButtonFill = 15;
			int addButtonOut = 16;
			int addButtonFg = 18;
			int addButtonBorder = 17;
			int addButtonShadow = 19;

	    	// MenuScreen panels take their title colours from a second set of palette indices.
	    	if (this instanceof MenuScreen){
				addButtonFill = 50;
				addButtonOut = 51;
				addButtonFg = 53;
				addButtonBorder = 52;
				addButtonShadow = 54;
	    	}
			
	    	int textWidth = contentHeight - 10;
			// In the wide layout the frame shadow runs along the top, left and bottom edges;
			// otherwise it runs down both sides from the top.
			if (Lightpilot.activeScreen.topMargin > 0){

				{
					DrawUtil.drawGradient(g, originX + 1, originY + 1, contentHeight - 2, titleHeight - 1, addButtonFill, addButtonOut);
					
					g.setColor(Colors.palette[addButtonFg]);
					WidgetPanel.buttonStyle.drawTextCentered(g, WidgetPanel.buttonStyle.truncateToWidth(text, textWidth), originX + contentHeight / 2, originY + 2 + (titleHeight - WidgetPanel.buttonStyle.lineHeight) / 2);
				}
				
		        g.setColor(Colors.palette[addButtonShadow]);
		        g.drawLine(originX + 2, originY, originX + contentHeight - 1, originY);
		        g.drawLine(originX + 1, originY + 1, originX + 1, originY + 1);
		        g.drawLine(originX, originY + 2, originX, originY + viewHeight - 2);
		        
		        g.drawLine(originX + 2, originY + viewHeight, originX + contentHeight - 1, originY + viewHeight);
		        g.drawLine(originX + 1, originY + viewHeight - 1, originX + 1, originY + viewHeight - 1);
			} else {

				{
					DrawUtil.drawGradient(g, originX + 1, originY + 1, contentHeight - 2, titleHeight - 1, addButtonFill, addButtonOut);
					
					g.setColor(Colors.palette[addButtonFg]);
					WidgetPanel.buttonStyle.drawTextCentered(g, WidgetPanel.buttonStyle.truncateToWidth(text, textWidth), originX + contentHeight / 2, originY + 2 + (titleHeight - WidgetPanel.buttonStyle.lineHeight) / 2);
				}
				
		        g.setColor(Colors.palette[addButtonShadow]);
		        g.drawLine(originX + 2, originY, originX + contentHeight - 2, originY);
		        g.drawLine(originX + 1, originY + 1, originX + 1, originY + 1);
		        g.drawLine(originX + contentHeight - 1, originY + 1, originX + contentHeight - 1, originY + 1);
		        
		        g.drawLine(originX, originY + 2, originX, originY + viewHeight - 1);
		        g.drawLine(originX + contentHeight, originY + 2, originX + contentHeight, originY + viewHeight - 1);
			}
	        g.setColor(Colors.palette[addButtonBorder]);
	        // Border line separating the title bar from the content.
	        g.drawLine(originX + 1, originY + titleHeight, originX + contentHeight - 1, originY + titleHeight);
	    }
	    paintExtra(g);
	    // Widgets are clipped below the title so scrolled content cannot paint over it.
	    clipToScreen(g);
	    super.paintContent(g);	    

	    GameView view = Lightpilot.getCanvas();
	    view.paintOverlay(g);
	    if (text != null){
		    g.setClip(originX + 1, originY, contentHeight - 1, viewHeight);
	    	// The fade image is drawn after the widgets so it lies on top of content scrolled up
	    	// to the title edge.
	    	DrawUtil.drawRepeatedImage(g, "/titleFading.png", originX, originY + titleHeight, contentHeight, 0);
	    }
    	// Resets the clip to the whole canvas so later drawing is not cut to this panel.
    	g.setClip(0, 0, ((Displayable)view).getWidth(), ((Displayable)view).getHeight());
    }
    
    public void clipToScreen(Graphics g){
        if (text != null){
            
            int yOffset = (text != null) ? titleHeight : 0;
            // The clip starts one pixel below the title border line, or below the top edge when
            // there is no title.
            g.setClip(originX, originY + yOffset + 1, contentHeight, viewHeight - yOffset - 1);
        } else {
            g.setClip(originX, originY + 1, contentHeight, viewHeight - 1);
        }
    }
    
    /**
     * Hook for subclasses, called after the frame and before the widgets are painted.
     */
    public void paintExtra(Graphics g){}
	
	public void clearRows(){
		labelField = null;
		valueField = null;
		if (messageBox != null){
			messageBox.clearContent();
		}
		messageBox = null;
		clearWidgets();
	}
	
	public void placeOnScreen(float verticalFactor){
		// The vertical centring adds 26 pixels unless the view type is 4.
		int offset = (Lightpilot.getViewType() == 4) ? 0 : 26;
		int wideXoffset = 0;
		int wideYoffset = 0;
		int screenWidth = Lightpilot.activeScreen.getContentEnd();
		int screenHeight = Lightpilot.activeScreen.viewHeight - Lightpilot.activeScreen.bottomMargin;
		// slides in from the right side in the wide layout, otherwise from the bottom
		if (Lightpilot.activeScreen.topMargin > 0){
			if (verticalFactor != -1){
				// verticalFactor -1 skips the slide; otherwise 1 is the final position and smaller
				// values move the panel outwards, e.g. 0.5 on a 400-pixel screen shifts it 200
				// pixels to the right.
				wideXoffset = (int)((float)(1 - verticalFactor) * (float)(screenWidth));
			}
			setOrigin(screenWidth - contentHeight + wideXoffset, (screenHeight - viewHeight + offset) / 2);
		} else {
			if (verticalFactor != -1){
				// The offset spans the panel height plus the bottom margin, so at factor 0 the
				// panel sits just below the visible area.
				wideYoffset = (int)((float)(1 - verticalFactor) * (float)(viewHeight + Lightpilot.activeScreen.bottomMargin));
			}
			setOrigin((screenWidth - contentHeight) / 2, screenHeight - viewHeight + wideYoffset);
		}
	}
}
