/*
 * Holds one row of the route instruction list and draws it. The row can have an optional distance
 * label, a maneuver icon, signpost icons, wrapped text and a detail line. The constructor totals
 * the row's height from the same parts and spacings that draw paints, so Route can stack rows by
 * height and top.
 */
package se.pridatra.lp.route;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TwoLineLabel;
import se.pridatra.lp.util.TextBlock;

class InstructionItem {

	public String label = null;
    public TextBlock textBlock = null;
    public String detail = null;
    /**
     * The link index this row belongs to, compared with Route's highlighted link index when
     * drawing.
     */
    public int index = -1;
    public Turn maneuver = null;
	public TwoLineLabel icons = null;

    private final Route route;

	public int height = 0;
    public int top = 0;

	public InstructionItem(Route route, String label, String text, String detail, Turn maneuver, String[] refs, int index) {
        this.route = route;
        this.label = label;
        this.textBlock = new TextBlock(text, ListScreen.scrollMetrics, Route.getTextWidth(route) - 3);
        this.detail = detail;
        this.index = index;
        this.maneuver = maneuver;

        // Each addition matches a step in draw: the 3-pixel top margin, the text block, the icon
        // or label band, the signposts, the detail line and 1 pixel for the divider. The order
        // differs from draw, but the total is the same.
        height += 3;

        height += this.textBlock.getHeight();

        if (maneuver!=null) {
            height += 2 + Math.max(Route.getPictoHeight(route) + 1, ListScreen.titleStyle.lineHeight + 2);
		}
		else if (label!=null) {
			height += 4 + ListScreen.titleStyle.lineHeight;
		}
		
        if (refs!=null) {
			icons = new TwoLineLabel();
			icons.setText(refs, Route.getTextWidth(route) - 10, Route.getWidth(route)/2, 2);
			height += icons.height + 3 + 2;
		}

		if (detail!=null) {
            height += 3 + ListScreen.scrollMetrics.lineHeight;
		}
		
        height += 1;
	}
	
	public void draw(Graphics g, int top, boolean current, boolean divide) {
		
        // Palette entry 63 marks the highlighted row, and entry 3 the other rows and the divider.
        int color = Skin.palette[current ? 63 : 3];
        g.setColor(color);
		int py = top + 3;
        
        if (this.maneuver !=null) {
            // The icon is centred vertically on the band that the constructor reserved for it.
            this.maneuver.paint(g, 3, py+Route.getPictoHeight(this.route)/2, true);
            // The colour is restored because paint draws with its own colour.
            g.setColor(color);
            if (this.label!=null) ListScreen.titleStyle.drawText(g, this.label, 3 + Route.getPictoWidth(this.route) + 5, py + 2);
            py += 2 + Math.max(Route.getPictoHeight(this.route) + 1, ListScreen.titleStyle.lineHeight + 2);
		}
        else if (this.label !=null) {
            ListScreen.titleStyle.drawText(g, this.label, 3 + Route.getPictoWidth(this.route) + 5, py + 2);
			py+= 4 + ListScreen.titleStyle.lineHeight;
        }
		
        if (this.icons !=null) {
            this.icons.paint(g, py-1);
			py+= this.icons.height + 3 + 2;
			g.setColor(color);
		}
        
        py+= this.textBlock.paintItems(g, 3, py);

		if (this.detail !=null) {
            py+= 3;
            ListScreen.scrollMetrics.drawText(g, this.detail, 3, py);
            py+= ListScreen.scrollMetrics.lineHeight;
		}
		if (divide) {
            g.setColor(Skin.palette[3]);
            g.drawLine(3, py, Route.getTextWidth(this.route) - 3, py);
		}
	}
	
}
