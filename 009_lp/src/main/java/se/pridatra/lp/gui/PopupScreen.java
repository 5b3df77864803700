/*
 * Builds the shared popup frame: size comes from the current screen's insets, the body is a
 * scrollable text view, and up to three buttons sit along the bottom edge. The static titleHeight
 * must be set by initTitleHeight before any popup is built, because the constructor, setTextView
 * and painting all read it. setText turns escaped newlines into real ones and hands the text to
 * setTextView. setTextView creates the ScrollBar once, sizes it between three lines and the space
 * left on the display, grows the popup height to fit, and then calls layoutButtons. paintItems
 * draws the background and title bar first, then clips to the body for the child items, then
 * resets the clip to the whole display.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ScrollBar;

/**
 * Popup dialog with an optional title bar, a scrollable text area and up to three buttons at the bottom.
 */
public abstract class PopupScreen extends WidgetScreen {

    /**
     * Shared by every popup and stays 0 until initTitleHeight runs, so any popup built before that
     * gets a zero-height title bar.
     */
    protected static int titleHeight = 0;

    private Button leftButton = null;
    private Button rightButton = null;
    private Button middleButton = null;
    private int textBottomPad = 0;
    private int textTopPad = 0;

    protected ScrollBar textView = null;
    protected boolean filled = true;
    protected int backColor = Colors.palette[9];
    public PopupScreen parentScreen = null;
    public String subtitle = Colors.emptyString;
    public boolean hasFocus = false;
    
    public static void initTitleHeight() {
        // Bold line height plus 6 pixels of padding; a 12-pixel bold font gives 18.
        titleHeight = WidgetScreen.boldFont.lineHeight + 4 + 2;
    }
    
    public static int computeWidth() {
        // Takes 5 pixels off the content width, and 5 more when bottomInset is zero; a content
        // width of 240 gives 230 in that case.
        int width = Lightpilot.currentScreen.getContentWidth() - 5;
        if(Lightpilot.currentScreen.bottomInset == 0) width -= 5;
        return width;
    }
    
    public static int computeHeight() {
        GameScreen display = Lightpilot.getDisplay();
        int leftInset = Lightpilot.currentScreen.leftInset;
        // leftInset is capped at 26 and raised to at least MapUtil.getNoValue(), and rightInset is
        // subtracted in full. With a display height of 320, leftInset 30, rightInset 20 and
        // getNoValue() no more than 26, this gives 320 - 4 - 26 - 20 = 270.
        int height = ((Displayable)display).getHeight() - 4 - Math.max(MapUtil.getNoValue(), Math.min(leftInset, 26)) - Lightpilot.currentScreen.rightInset;
        if(Lightpilot.currentScreen.bottomInset > 0) height -= 4;
        return height; 
    }
    
    public PopupScreen(int itemCount, String title) {
        // Passes one more than itemCount to the superclass, which lines up with the ScrollBar that
        // setTextView adds as an extra item.
        super(itemCount + 1);
        this.title = title;
        setWrapAround(true);
        width = computeWidth();
        // An untitled popup starts 3 pixels tall. A titled one starts at titleHeight + 8 and uses
        // titleHeight as its leftInset.
        if(title == null) {
            height = 3;
        }
        else {
            height = titleHeight + 8;
            leftInset = titleHeight;
        }
    }
    
    public void registerTimer(long delta) {
        // The listener for event 901 is added before the event is scheduled, so it is already in
        // place when the event fires after delta.
        Lightpilot.uiState.addListener(this, (short) 901);
        Lightpilot.uiState.scheduleEvent(delta, (short) 901, this);
    }
    
    public void setPosition(int x, int y) {
        screenX = x;
        screenY = y;
    }
    
    public void addHeight(int delta) {
        height += delta;
    }

    /**
     * Each button is selectedLine tall and sits 4 pixels in from the sides and the bottom. When
     * left and right buttons both exist, they share width - 12, which leaves room for the two side
     * margins and a 4-pixel gap. A middle button takes width - 8 on a row above them, at height -
     * 2 * (selectedLine + 4). With width 200, height 150 and selectedLine 20, the side buttons are
     * 94 wide at y 126 and the middle row sits at y 102.
     */
    protected void layoutButtons() {
        if(leftButton != null) {
            if(rightButton != null) {
                int rightWidth;
                int leftWidth;
                if(middleButton != null) {
                    rightWidth = width - 8;
                    middleButton.setBounds(4, height - (WidgetScreen.selectedLine + 4) * 2, rightWidth,  WidgetScreen.selectedLine);
                }
                // Integer halving gives the odd pixel to the right button; width 201 gives
                // leftWidth 94 and rightWidth 95.
                leftWidth = (width - 12) / 2;
                rightWidth = width - leftWidth - 12;
                leftButton.setBounds(4, height - WidgetScreen.selectedLine - 4, leftWidth, WidgetScreen.selectedLine);
                rightButton.setBounds(width - 4 - rightWidth,  height - WidgetScreen.selectedLine - 4, rightWidth, WidgetScreen.selectedLine);
                leftButton.rightEnabled = true;
                rightButton.leftEnabled = true;
            }
            else {
                if(middleButton != null) {
                    middleButton.setBounds(4, height - (WidgetScreen.selectedLine + 4) * 2, width - 8, WidgetScreen.selectedLine);
                }
                leftButton.setBounds(4, height - WidgetScreen.selectedLine - 4, width - 8,  WidgetScreen.selectedLine);
            }
        }
        else if(middleButton != null) {
                leftButton.setBounds(4, height - WidgetScreen.selectedLine - 4, width - 8,  WidgetScreen.selectedLine);
        }
    }

    public final int getTextWidth() {
        // 8 pixels of margin on each side; setText wraps its text to this width.
        return width - 16;
    }

    public void setText(String text, int sizeBias) {
        int index;
        // Each two-character backslash-n sequence becomes a real newline, and the search restarts
        // from the start after each replacement. "a\\nb" becomes "a", newline, "b". text must not
        // be null, because indexOf is called on it.
        while((index = text.indexOf("\\n")) != -1) {
            text = text.substring(0, index) + '\n' + text.substring(index + 2);
        }
        setTextView(new ItemList(text, scrollMetrics, getTextWidth()), sizeBias);
    }
    
    public void setTextView(ItemList content, int sizeBias) {
        // The view is created and added only once; later calls reuse it, so calling setText again
        // replaces the content instead of stacking another view.
        if(textView == null) {
            textView = new ScrollBar(this);
            addItem(textView);
        }

        textView.width = width;
        textView.posY = titleHeight + 2;
        // The ceiling is the display space left after the title, the caller's sizeBias,
        // textBottomPad and 4 pixels. The floor is three lines of the scroll font.
        int maxHeight = computeHeight() - titleHeight - sizeBias - textBottomPad - 4;
        int minHeight = scrollMetrics.lineHeight * 3;
        textView.setContent(content, false);
        // Content taller than maxHeight is capped here and scrolls inside the view.
        textView.height = Math.min(maxHeight, textView.totalHeight);

        // A short text still reserves three lines. The shortfall is added to sizeBias and half of
        // it moves the view down so the text sits centred. With lineHeight 10 (floor 30) and
        // content 18, the gap is 12, posY moves down 6 and sizeBias grows by 12.
        if(textView.height < minHeight) {
            int difference = minHeight - textView.height;
            sizeBias += difference;
            textView.posY += difference / 2;
        }
        // The height only ever grows, so a taller height from the constructor or addHeight is
        // kept. The buttons are then placed against this final height.
        height = Math.max(textView.height + sizeBias + titleHeight + 4 + textBottomPad, height);
        layoutButtons();
    }

    public void paintItems(Graphics g) {
        if(filled) {
            // With a title, the fill starts below the title bar, because the gradient panel paints
            // the bar itself.
            int filledTop = title != null ? titleHeight : 0;
            g.setColor(backColor);
            g.fillRect(screenX + 1, screenY + filledTop, width - 1, height - filledTop);
        }
        if(title != null) {
            int startColor = 15;
            int endColor = 16;
            int textColor = 18;
            int bottomColor = 17;
            int edgeColor = 19;
            // ChoiceScreen popups use a second set of palette indices for the title bar colours.
            if(this instanceof ChoiceScreen) {
                startColor = 50;
                endColor = 51;
                textColor = 53;
                bottomColor = 52;
                edgeColor = 54;
            }

            int titleWidth = width - 8;
            // Two frame variants. With a positive bottomInset, the top line runs to width - 1 and
            // the left edge and bottom line are drawn, but no right edge. Otherwise the top line
            // and both side edges are drawn, with no bottom line. The single-point lines place the
            // corner pixels.
            if(Lightpilot.currentScreen.bottomInset > 0) {
                MapUtil.drawGradientPanel(g, screenX + 1, screenY + 1, width - 2, titleHeight - 1, startColor, endColor);
                g.setColor(Colors.palette[textColor]);
                // The title is cut to width - 8, centred horizontally, and centred vertically in
                // the bar below a 2-pixel offset.
                boldFont.drawCentered(g, boldFont.truncateText(title, titleWidth), screenX + width / 2, screenY + 2 + (titleHeight - boldFont.lineHeight) / 2);
                g.setColor(Colors.palette[edgeColor]);
                g.drawLine(screenX + 2, screenY, screenX + width - 1, screenY);
                g.drawLine(screenX + 1, screenY + 1, screenX + 1, screenY + 1);
                g.drawLine(screenX, screenY + 2, screenX, screenY + height - 2);
                g.drawLine(screenX + 2, screenY + height, screenX + width - 1, screenY + height);
                g.drawLine(screenX + 1, screenY + height - 1, screenX + 1, screenY + height - 1);
            }
            else {
                MapUtil.drawGradientPanel(g, screenX + 1, screenY + 1, width - 2, titleHeight - 1, startColor, endColor);
                g.setColor(Colors.palette[textColor]);
                boldFont.drawCentered(g, boldFont.truncateText(title, titleWidth), screenX + width / 2, screenY + 2 + (titleHeight - boldFont.lineHeight) / 2);
                g.setColor(Colors.palette[edgeColor]);
                g.drawLine(screenX + 2, screenY, screenX + width - 2, screenY);
                g.drawLine(screenX + 1, screenY + 1, screenX + 1, screenY + 1);
                g.drawLine(screenX + width - 1, screenY + 1, screenX + width - 1, screenY + 1);
                g.drawLine(screenX, screenY + 2, screenX, screenY + height - 1);
                g.drawLine(screenX + width, screenY + 2, screenX + width, screenY + height - 1);
            }
            g.setColor(Colors.palette[bottomColor]);
            g.drawLine(screenX + 1, screenY + titleHeight, screenX + width - 1, screenY + titleHeight);
        }
        
        // paintExtras runs before the body clip is set. The child items then draw clipped below
        // the title bar, the overlay follows, and the fade image is tiled over the top of the
        // body. The final setClip restores the whole display so later painting is not cut to this
        // popup.
        paintExtras(g);
        clipToDisplay(g);
        super.paintItems(g);
        GameScreen display = Lightpilot.getDisplay();
        display.paintOverlay(g);
        if(title != null) {
            g.setClip(screenX + 1, screenY, width - 1, height);
            MapUtil.tileImage(g, "/titleFading.png", screenX, screenY + titleHeight, width, 0);
        }
        g.setClip(0, 0, ((Displayable)display).getWidth(), ((Displayable)display).getHeight());
    }
    
    public void clipToDisplay(Graphics g) {
        if(title != null) {
            // The clip skips the title rows plus one pixel, so items scrolled up cannot draw over
            // the title bar.
            int clipOffset = titleHeight;
            g.setClip(screenX, screenY + clipOffset + 1, width, height - clipOffset - 1);
        }
        else {
            g.setClip(screenX, screenY + 1, width, height - 1);
        }
    }
    
    public void paintExtras(Graphics g) {
    }

    /**
     * The text view is released before the reference is dropped, so the next setTextView builds
     * and adds a fresh ScrollBar.
     */
    public void clearComponents() {
        leftButton = null;
        rightButton = null;
        if(textView != null) {
            textView.release();
        }
        textView = null;
    }

    public void positionDialog(float offsetFactor) {
        // The 26-pixel menu allowance is left out only when the screen type is 4.
        int menuHeight = Lightpilot.getScreenType() == 4 ? 0 : 26;
        int offsetX = 0;
        int offsetY = 0;

        WidgetScreen screen = Lightpilot.currentScreen;
        int contentWidth = screen.getContentWidth();
        int contentHeight = screen.height - screen.rightInset;

        // With a positive bottomInset the popup hugs the right edge and is centred vertically.
        // Otherwise it is centred horizontally and bottom-aligned. A factor of -1 means no slide;
        // any other factor shifts the popup by (1 - factor) of the span. For example, factor 0.5
        // with contentWidth 400 moves it 200 pixels right, and factor 0 in the other layout pushes
        // it down by height + rightInset.
        if(screen.bottomInset > 0) {
            if(offsetFactor != -1.0F) {
                offsetX = (int)((1.0F - offsetFactor) * contentWidth);
            }
            setPosition(contentWidth - width + offsetX, (contentHeight - height + menuHeight) / 2);
        }
        else {
            if(offsetFactor != -1.0F) {
                offsetY = (int)((1.0F - offsetFactor) * (height + screen.rightInset));
            }
            setPosition((contentWidth - width) / 2, contentHeight - height + offsetY);
        }
    }

    public boolean isFullScreen() {
        return false;
    }
}
