/*
 * Shows a framed dialog box over the current view, built on ListScreen with one more item slot
 * than the content asked for. The dialog starts at its border padding (plus the title band when
 * there is a title), and its height then grows as a message box and a row of buttons are added.
 * The buttons are anchored to the bottom edge, so layoutButtons runs again after each height
 * change. The message box height is capped by the canvas height, and when buttons would overflow
 * the screen, the box shrinks instead. paint draws the frame, shadow and title, then the
 * paintExtra hook, then the items.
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

public abstract class DialogScreen extends ListScreen {
    /**
     * The extra pixel leaves room for the separator line that paint draws at originY +
     * titleHeight.
     */
    protected static final int titleHeight = ListScreen.titleStyle.lineHeight + 1;

    private Button okButton = null;
    private Button cancelButton = null;
    private int buttonSpace = 0;
    private int contentTop = 0;

    private Scrollbar messageBox = null;
    public DialogScreen parentDialog = null;

    public static int defaultWidth() {
        return Lightpilot.currentView.width - 10;
    }

    public DialogScreen(int contentItems, String title) {
        super(contentItems + 1);

        this.title = title;
        this.width = defaultWidth();
        // Three pixels of padding, plus the title band when there is a title; later calls only add
        // to this.
        if (title == null) this.height = 3;
        else this.height = titleHeight + 3;
    }

    public void scheduleAt(long dt) {
        // A pending code 901 is dropped before scheduling, so only the latest timeout stays.
        Lightpilot.controller.cancel(this, (short) 901);
        Lightpilot.controller.schedule(dt, (short) 901, this);
    }

    public void setPosition(int x, int y) {
        originX = x;
        originY = y;
    }

    public void growHeight(int amount) {
        this.height += amount;
    }

    /**
     * One button row takes lineHeight + 3. If that would push the dialog past the canvas height
     * while a message box exists, the box is shrunk to fit instead. For example, with canvas
     * height 320, titleHeight 17, contentTop 0 and buttonSpace 21, the cap is 320 - 10 - 17 - 0 -
     * 21 = 272. The dialog height is then taken with max, so it never shrinks.
     */
    public Button addButton(String label, short code) {
        buttonSpace = ListScreen.lineHeight + 3;
        if (height + buttonSpace > ((Displayable) Lightpilot.currentCanvas()).getHeight() && (messageBox != null)) {
            int maxHeight = ((Displayable) Lightpilot.currentCanvas()).getHeight() - 10 - titleHeight - contentTop
                    - buttonSpace;
            messageBox.height = Math.min(maxHeight, messageBox.totalHeight);
            height = Math.max(messageBox.height + contentTop + titleHeight + 3 + buttonSpace, height);
        } else {
            height += buttonSpace;
        }
        okButton = new Button(this, label, code);
        addItem(okButton);
        layoutButtons();
        return okButton;
    }

    /**
     * Uses the same height handling as addButton, but adds two buttons and returns the cancel
     * button.
     */
    public Button addButtons(String okLabel, short okCode, String cancelLabel, short cancelCode) {
        buttonSpace = ListScreen.lineHeight + 3;
        if (height + buttonSpace > ((Displayable) Lightpilot.currentCanvas()).getHeight() && (messageBox != null)) {
            int maxHeight = ((Displayable) Lightpilot.currentCanvas()).getHeight() - 10 - titleHeight - contentTop
                    - buttonSpace;
            messageBox.height = Math.min(maxHeight, messageBox.totalHeight);
            height = Math.max(messageBox.height + contentTop + titleHeight + 3 + buttonSpace, height);
        } else {
            height += buttonSpace;
        }
        okButton = new Button(this, okLabel, okCode);
        cancelButton = new Button(this, cancelLabel, cancelCode);
        addItem(okButton);
        addItem(cancelButton);
        layoutButtons();
        return cancelButton;
    }

    /**
     * Both buttons sit lineHeight + 3 above the bottom, so this must run whenever height changes.
     * With two buttons, 9 pixels of margin are split 3/3/3. For example, at width 230: halfWidth =
     * 110 and rightWidth = 111, so OK spans x 3 to 113 and Cancel starts at x 116.
     */
    protected void layoutButtons() {
        if (okButton == null) return;
        if (cancelButton != null) {
            int halfWidth = (width - 9) / 2;
            int rightWidth = width - halfWidth - 9;
            okButton.setBounds(3, height - ListScreen.lineHeight - 3, halfWidth, ListScreen.lineHeight);
            cancelButton.setBounds(width - 3 - rightWidth, height - ListScreen.lineHeight - 3, rightWidth,
                    ListScreen.lineHeight);
        } else {
            okButton.setBounds(3, height - ListScreen.lineHeight - 3, width - 6, ListScreen.lineHeight);
        }
    }

    public final int contentWidth() {
        // This is the wrap width for message text: the 3-pixel left margin, the scroll stripe and
        // 2 more pixels are taken off.
        return width - 3 - ListScreen.stripeWidth - 2;
    }

    /**
     * The height argument becomes the top offset in addMessageBox. The loop replaces each
     * two-character backslash-n, so "a\nb" typed literally becomes two lines.
     */
    public void addMessage(String msg, int height) {
        // turn escaped "\n" sequences into real line breaks
        do {
            int n = msg.indexOf("\\n");
            if (n == -1) {
                break;
            }
            msg = msg.substring(0, n) + '\n' + msg.substring(n + 2);
        } while (true);
        addMessageBox(new TextBlock(msg, ListScreen.scrollMetrics, contentWidth()), height);
    }

    /**
     * Only one Scrollbar is ever created; later calls replace its content. Buttons added earlier
     * reserve buttonSpace in the cap. Text shorter than three lines keeps its height, but top
     * grows by the shortfall and the box moves down by half of it. For example, with lineHeight 14
     * the minimum is 42; 28 pixels of text adds 14 to top and 7 to posY.
     */
    public void addMessageBox(TextBlock msg, int top) {
        if (messageBox == null) {
            messageBox = new Scrollbar(this);
            messageBox.width = width;
            addItem(messageBox);
        }
        messageBox.posY = titleHeight + 2;
        int maxHeight = ((Displayable) Lightpilot.currentCanvas()).getHeight() - 10 - titleHeight - top - buttonSpace;
        int minHeight = ListScreen.scrollMetrics.lineHeight * 3;
        messageBox.setContent(msg, false);
        messageBox.height = Math.min(maxHeight, messageBox.totalHeight);
        if (messageBox.height < minHeight) {
            int amount = minHeight - messageBox.height;
            top += amount;
            messageBox.posY += amount / 2;
        }
        height = Math.max(messageBox.height + top + titleHeight + 3 + buttonSpace, height);
        layoutButtons();
    }

    public void paint(Graphics g) {
        g.setColor(Skin.palette[10]);
        g.fillRect(originX, originY, width, height);
        g.setColor(Skin.palette[17]);
        g.drawRect(originX, originY, width, height);
        g.setColor(Skin.palette[25]);
        // These two lines, offset one pixel right and down, draw a shadow along the right and
        // bottom edges.
        g.drawLine(originX + width + 1, originY + 1, originX + width + 1, originY + height + 1);
        g.drawLine(originX + 1, originY + height + 1, originX + width + 1, originY + height + 1);

        if (title != null) {
            g.setColor(Skin.palette[15]);
            g.fillRect(originX + 1, originY + 1, width - 1, titleHeight - 1);
            g.setColor(Skin.palette[16]);
            ListScreen.titleStyle.drawCentered(g, ListScreen.titleStyle.truncateToWidth(title, width - 4),
                    Lightpilot.currentView.width / 2, originY + 2);
            g.setColor(Skin.palette[17]);
            g.drawLine(originX, originY + titleHeight, originX + width, originY + titleHeight);
        }
        paintExtra(g);
        // While scrolling, the clip keeps items out of the title band; afterwards the clip is
        // reset to the whole canvas.
        if (scrolling) {
            g.setClip(originX, originY + titleHeight + 1, width, height - titleHeight - 1);
            super.paint(g);
            Displayable canvas = (Displayable) Lightpilot.currentCanvas();
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        } else {
            super.paint(g);
        }
    }

    /**
     * A subclass hook, drawn after the frame and title and before the items.
     */
    public void paintExtra(Graphics g) {
    }

    protected void paintCornerCross(Graphics graphics) {
        MainCanvas current = Lightpilot.currentCanvas();
        // The cross is drawn only in full-screen mode: bottom-right in portrait, and top-right at
        // y 26 otherwise.
        if (!current.fullScreen) {
            return;
        }

        if (MainCanvas.isPortrait()) {
            // For view type 5 on a screen that is not wide, the cross sits at GuidanceScreen.separatorY
            // instead of the canvas bottom.
            int i = Lightpilot.getViewType() == 5 && !MainCanvas.isWide() ? GuidanceScreen.separatorY : ((Displayable) current).getHeight();
            graphics.drawImage(NavigationUtils.loadImage("/corner_lr_cross.png"),
                    ((Displayable) current).getWidth(),
                    i,
                    Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            graphics.drawImage(NavigationUtils.loadImage("/corner_ur_cross.png"),
                    ((Displayable) current).getWidth(),
                    26,
                    Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Releases the message box and drops the button references.
     */
    public void dispose() {
        okButton = cancelButton = null;
        if (messageBox != null) messageBox.release();
        messageBox = null;
    }
}
