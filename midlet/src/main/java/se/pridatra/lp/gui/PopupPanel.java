/*
 * Provides the base for popup panels, drawn as a bordered box with an optional title bar over the
 * current view, holding an optional scrolling text box and one or two buttons along the bottom.
 * Height grows as content is added. The constructor leaves room for the title. addTextBox sizes
 * one Scrollbar to its text within the canvas height. addButton and addButtonPair reserve a button
 * row, shrinking the text box to fit when the panel would outgrow the canvas. layoutButtons runs
 * after each of these so the buttons stay on the current bottom edge. paint draws the frame, then
 * the paintContent hook for subclasses, then the added items.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.Scrollbar;

public abstract class PopupPanel extends ListScreen {
    /**
     * One title-style line plus the separator line drawn under the title.
     */
    protected static final int titleBarHeight = ListScreen.titleStyle.lineHeight + 1;
    private Button primaryButton = null; private Button secondaryButton = null;
    private int buttonSpace = 0; private int bottomInset = 0;
    private Scrollbar scrollBox = null; public PopupPanel parentPanel = null;
    private static int margin = 5;

    public static int defaultWidth() {
        return Lightpilot.currentView.width - 10;
    }

    /**
     * Opens one level deeper than the given depth; the starting height is 3 px of padding, plus
     * the title bar when there is a title.
     */
    public PopupPanel(final int depth, final String title) {
        super(depth + 1);
        this.title = title;
        this.width = defaultWidth();
        if (title == null) { this.height = 3; }
        else { this.height = PopupPanel.titleBarHeight + 3; }
    }

    /**
     * Cancelling first leaves at most one pending command 901 for this panel, so calling again
     * restarts the timeout.
     */
    public void scheduleTimer(final long timeoutMs) {
        Lightpilot.controller.cancel(this, (short)901);
        Lightpilot.controller.schedule(timeoutMs, (short)901, this);
    }

    public void setPosition(final int x, final int y) {
        this.originX = x; this.originY = y;
    }

    public void addHeight(final int amount) { this.height += amount; }

    public Button addButton(final String title, final short command) {
        // Both button methods reserve one line plus 3 px, which addTextBox also subtracts from its
        // height limit on later calls.
        this.buttonSpace = ListScreen.lineHeight + 3;
        // If the extra row would exceed the canvas height, the text box is shrunk to make room
        // rather than the panel growing off screen; without a text box the panel simply grows.
        if (this.height + this.buttonSpace > Lightpilot.currentCanvas().getHeight() && this.scrollBox != null) {
            final int maxHeight = Lightpilot.currentCanvas().getHeight() - PopupPanel.margin * 2 - PopupPanel.titleBarHeight - this.bottomInset - this.buttonSpace;
            this.scrollBox.height = Math.min(maxHeight, this.scrollBox.totalHeight);
            this.height = Math.max(this.scrollBox.height + this.bottomInset + PopupPanel.titleBarHeight + 3 + this.buttonSpace, this.height);
        }
        else { this.height += this.buttonSpace; }
        this.primaryButton = new Button(this, title, command);
        this.addItem(this.primaryButton); this.layoutButtons();
        return this.primaryButton;
    }

    public Button addButtonPair(final String title1, final short command1, final String title2, final short command2) {
        this.buttonSpace = ListScreen.lineHeight + 3;
        if (this.height + this.buttonSpace > Lightpilot.currentCanvas().getHeight() && this.scrollBox != null) {
            final int maxHeight = Lightpilot.currentCanvas().getHeight() - PopupPanel.margin * 2 - PopupPanel.titleBarHeight - this.bottomInset - this.buttonSpace;
            this.scrollBox.height = Math.min(maxHeight, this.scrollBox.totalHeight);
            this.height = Math.max(this.scrollBox.height + this.bottomInset + PopupPanel.titleBarHeight + 3 + this.buttonSpace, this.height);
        }
        else { this.height += this.buttonSpace; }
        this.primaryButton = new Button(this, title1, command1);
        this.secondaryButton = new Button(this, title2, command2);
        this.addItem(this.primaryButton); this.addItem(this.secondaryButton);
        this.layoutButtons();
        return this.secondaryButton;
    }

    private void layoutButtons() {
        if (this.primaryButton != null) {
            if (this.secondaryButton != null) {
                // Three 3 px gaps (left, middle, right) take 9 px off the width and the second
                // button gets any odd pixel; for width 230, w1 is 110 and w2 is 111, with the
                // second button at x 116.
                final int w1 = (this.width - 9) / 2, w2 = this.width - w1 - 9;
                this.primaryButton.setBounds(3, this.height - ListScreen.lineHeight - 3, w1, ListScreen.lineHeight);
                this.secondaryButton.setBounds(this.width - 3 - w2, this.height - ListScreen.lineHeight - 3, w2, ListScreen.lineHeight);
            }
            else {
                // A single button spans the width less 3 px on each side, on the same bottom row.
                this.primaryButton.setBounds(3, this.height - ListScreen.lineHeight - 3, this.width - 6, ListScreen.lineHeight);
            }
        }
    }

    public final int textWidth() {
        // Width left for text after a 3 px margin, the stripe and 2 px.
        return this.width - 3 - ListScreen.stripeWidth - 2;
    }

    public void addText(String text, final int bottomSpace) {
        int breakIndex;
        // Turn escaped "\n" sequences into real line breaks
        while ((breakIndex = text.indexOf("\\n")) != -1) {
            text = String.valueOf(text.substring(0, breakIndex)) + '\n' + text.substring(breakIndex + 2);
        }
        this.addTextBox(new TextBlock(text, ListScreen.scrollMetrics, this.textWidth()), bottomSpace);
    }

    public void addTextBox(final TextBlock block, int bottomMargin) {
        // Each panel has one Scrollbar. Later calls replace its content and recompute its size.
        if (this.scrollBox == null) {
            this.scrollBox = new Scrollbar(this);
            this.scrollBox.width = this.width; this.addItem(this.scrollBox);
        }
        // Reset on every call because a previous short text may have moved it down to centre it.
        this.scrollBox.posY = PopupPanel.titleBarHeight + 2;
        // The limit leaves the outer margins, the title bar, the bottom margin and any reserved
        // button row; buttonSpace is still 0 if no button has been added yet.
        final int maxHeight = Lightpilot.currentCanvas().getHeight() - PopupPanel.margin * 2 - PopupPanel.titleBarHeight - bottomMargin - this.buttonSpace;
        final int minHeight = ListScreen.scrollMetrics.lineHeight * 3;
        this.scrollBox.setContent(block, false);
        this.scrollBox.height = Math.min(maxHeight, this.scrollBox.totalHeight);
        // Text shorter than three lines keeps a three-line area, half the extra going above the
        // text; for a 12 px line and 24 px of text, grow is 12, posY moves down 6 and the bottom
        // margin grows by 12.
        if (this.scrollBox.height < minHeight) {
            int grow = minHeight - this.scrollBox.height;
            bottomMargin += grow; this.scrollBox.posY += grow / 2;
        }
        // The height only ever grows here, so an earlier larger size is kept.
        this.height = Math.max(this.scrollBox.height + bottomMargin + PopupPanel.titleBarHeight + 3 + this.buttonSpace, this.height);
        this.layoutButtons();
    }

    public void paint(final Graphics graphics) {
        graphics.setColor(Skin.palette[10]); graphics.fillRect(this.originX, this.originY, this.width, this.height);
        graphics.setColor(Skin.palette[17]); graphics.drawRect(this.originX, this.originY, this.width, this.height);
        // A shadow colour is drawn one pixel to the right of and below the border.
        graphics.setColor(Skin.palette[25]); graphics.drawLine(this.originX + this.width + 1, this.originY + 1, this.originX + this.width + 1, this.originY + this.height + 1);
        graphics.drawLine(this.originX + 1, this.originY + this.height + 1, this.originX + this.width + 1, this.originY + this.height + 1);
        if (this.title != null) {
            graphics.setColor(Skin.palette[15]); graphics.fillRect(this.originX + 1, this.originY + 1, this.width - 1, PopupPanel.titleBarHeight - 1);
            graphics.setColor(Skin.palette[16]);
            // The title is cut to the panel width less 4 and centred on the middle of the current
            // view.
            ListScreen.titleStyle.drawCentered(graphics, ListScreen.titleStyle.truncateToWidth(this.title, this.width - 4), Lightpilot.currentView.width / 2, this.originY + 2);
            graphics.setColor(Skin.palette[17]); graphics.drawLine(this.originX, this.originY + PopupPanel.titleBarHeight, this.originX + this.width, this.originY + PopupPanel.titleBarHeight);
        }
        this.paintContent(graphics);
        if (this.scrolling) {
            final int headerHeight = (this.title != null) ? PopupPanel.titleBarHeight : 0;
            // While scrolling, titled panels clip items to the area below the title bar so
            // scrolled content cannot paint over it; afterwards the clip is reset to the whole
            // canvas.
            if (this.title != null) { graphics.setClip(this.originX, this.originY + headerHeight + 1, this.width, this.height - headerHeight - 1); }
            super.paint(graphics);
            final Displayable canvas = Lightpilot.currentCanvas();
            graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        else {
            super.paint(graphics);
        }
    }

    /**
     * Empty hook that subclasses override to draw their own content between the frame and the
     * items.
     */
    public void paintContent(final Graphics g) {
    }

    protected void paintCorners(final Graphics g) {
        final MainCanvas canvas = Lightpilot.currentCanvas();
        // Corners are drawn only in full-screen mode. Landscape puts the corner at y
        // 26.
        if (canvas.fullScreen) {
            // Portrait anchors the image by its bottom-right corner, landscape by its top-right
            // corner.
            if (MainCanvas.isPortrait()) {
                final int containerHeight = (Lightpilot.getViewType() == 5 && !MainCanvas.isWide()) ? GuidanceScreen.separatorY : canvas.getHeight();
                // On screen 5 in narrow portrait, the corner sits at
                // GuidanceScreen.separatorY instead of the canvas bottom.
                g.drawImage(NavigationUtils.loadImage("/corner_lr_cross.png"), canvas.getWidth(), containerHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
            else { g.drawImage(NavigationUtils.loadImage("/corner_ur_cross.png"), canvas.getWidth(), 26, Graphics.TOP | Graphics.RIGHT); }
        }
    }

    public void reset() {
        // Releases the scroll box and drops the buttons, so the next addTextBox creates a new
        // scroll box.
        this.primaryButton = null; this.secondaryButton = null; if (this.scrollBox != null) { this.scrollBox.release(); }
        this.scrollBox = null;
    }
}
