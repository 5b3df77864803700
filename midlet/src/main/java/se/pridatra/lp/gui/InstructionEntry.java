/*
 * Lays out and paints one block of the route instruction list: an optional turn icon row or title
 * row, an optional lane balloon, wrapped instruction text and an optional footer. The constructor
 * adds up the pixel height of these parts using the same amounts that paint later advances y by.
 * The owner stacks entries using height and top. Changing a margin in one method without the other
 * misaligns every later entry.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.route.Turn;
import se.pridatra.lp.util.TextBlock;

/**
 * Helper class for RouteInstructionScreen.
 */
class InstructionEntry {

    public String title = null;
    public TextBlock textBlock = null;
    public String footer = null;
    /**
     * Route link index this entry belongs to, or -1. The owner compares it with the current link
     * index to pick the highlighted entry.
     */
    public int entryIndex = -1;
    public Turn routePoint = null;
    public Balloon lanes = null;
    public int height = 0;
    /**
     * Pixel offset of this block within the whole list, set by the owner once every entry has been
     * built.
     */
    public int top = 0;

    private final RouteInstructionScreen owner;


    public InstructionEntry(RouteInstructionScreen owner,
                String title, String text, String footer,
                Turn routePoint, String[] lanes,
                int index) {

        this.owner = owner;
        this.title = title;

        // Wraps the text to the owner's clip width less a 3-pixel left margin, using the clip
        // width stored by the owner's layout.
        textBlock = new TextBlock(text, ListScreen.selectedStyle,
                RouteInstructionScreen.getClipWidth(owner) - 3);

        this.footer = footer;
        this.entryIndex = index;
        this.routePoint = routePoint;

        height = 3 + textBlock.getHeight();

        if (routePoint != null) {
            // The turn icon row is at least 20 pixels tall, and taller only when one scroll line
            // plus 2 exceeds that. paint advances y by the same amount.
            height += 2 + Math.max(20, ListScreen.scrollMetrics.lineHeight + 2);
        } else if (title != null) {
            height += 4 + ListScreen.scrollMetrics.lineHeight;
        }

        if (lanes != null) {
            this.lanes = new Balloon();
            this.lanes.layoutText(
                    lanes,
                    RouteInstructionScreen.getClipWidth(owner) - 3,
                    owner.width/2, 2);

            height += this.lanes.height + 3 + 2; // extra margin
        }

        if (footer != null) {
            height += 3 + ListScreen.selectedStyle.lineHeight; // footer string
        }

        height++; // tiny margin under each block

    }

    /**
     * Paints this entry on g at y offset.
     */
    public void paint(Graphics g, int y, boolean selected, boolean bottomLine) {

        g.setColor(Skin.colors[selected ? 63 : 3]);

        // paint text and icons

        y += 3;

        if (routePoint != null) {
            // The turn icon sits at x 3, and titles start at x 38 to clear it.
            routePoint.paint(g, 3, y + 9, true);

            if (title != null)
                ListScreen.scrollMetrics.drawText(g, title, 38, y + 2);

            y += 2 + Math.max(20, ListScreen.scrollMetrics.lineHeight + 2);

        } else if (title != null) {
            ListScreen.scrollMetrics.drawText(g, title, 38, y + 2);
            y += 4 + ListScreen.scrollMetrics.lineHeight;
        }

        if (lanes != null) {
            lanes.paint(g, y - 1);
            y += lanes.height + 3 + 2;

            // restore the text color after painting the lanes
            g.setColor(Skin.colors[selected ? 63 : 3]);

        }

        // The height returned by paintItems moves y to where the footer starts.
        y += textBlock.paintItems(g, 3, y);

        if (footer != null) {
            y += 3;
            ListScreen.selectedStyle.drawText(g, footer, 3, y);
            y += ListScreen.selectedStyle.lineHeight;
        }

        // maybe draw line
        if (bottomLine) {
            // The separator is drawn in the unselected text colour at the y reached after the
            // footer, inside the 1-pixel margin the constructor adds.
            g.setColor(Skin.colors[3]);
            g.drawLine(3, y, RouteInstructionScreen.getClipWidth(owner) - 3, y);
        }
    }
}
