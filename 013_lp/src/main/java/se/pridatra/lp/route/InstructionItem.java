package se.pridatra.lp.route;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Palette;
import se.pridatra.lp.gui.Fonts;
import se.pridatra.lp.gui.SignPanel;
import se.pridatra.lp.util.TextBlock;

/**
 * One row of the instruction list. Its height is fixed in the constructor and must equal what draw
 * advances, since Route stacks rows by height.
 */
class InstructionItem {

	public String label = null;
    public TextBlock textBlock = null;
    public String detail = null;
    public int index = -1;
    public Maneuver maneuver = null;
	public SignPanel icons = null;

    private final Route route;

	public int height = 0;
    public int top = 0;

	public InstructionItem(Route route, String label, String text, String detail, Maneuver maneuver, String[] refs, int index) {
        this.route = route;
        this.label = label;
        // Minus 3 because the text is drawn at x 3.
        this.textBlock = new TextBlock(text, Fonts.bodyFont, route.textWidth - 3);
        this.detail = detail;
        this.index = index;
        this.maneuver = maneuver;

        // The parts are summed in the same amounts draw uses: top margin, icon or label row,
        // signs, text, detail, divider.
        height += 3;

        height += this.textBlock.getHeight2();

        if (maneuver!=null) {
            height += 2 + Math.max(route.maneuverIconHeight + 1, Fonts.boldFont.height + 2);
		}
		else if (label!=null) {
			height += 4 + Fonts.boldFont.height;
		}
		
        if (refs!=null) {
			icons = new SignPanel();
			icons.setSigns(refs, route.textWidth - 10, route.lastWidth/2, 2);
			height += icons.height + 3 + 2;
		}

		if (detail!=null) {
            height += 3 + Fonts.bodyFont.height;
		}
		
        // One pixel for the divider line.
        height += 1;
	}
	
	public void draw(Graphics g, int top, boolean current, boolean divide) {
		
        int color = Palette.colors[current ? 63 : 3];
        g.setColor(color);
		int py = top + 3;
        
        if (this.maneuver !=null) {
            this.maneuver.paintIcon(g, 3, py+this.route.maneuverIconHeight/2, true, Palette.colors[2]);
            // The colour is restored because paintIcon draws with its own colour.
            g.setColor(color);
            if (this.label!=null) Fonts.boldFont.drawString(g, this.label, 3 + this.route.maneuverIconWidth + 5, py + 2);
            py += 2 + Math.max(this.route.maneuverIconHeight + 1, Fonts.boldFont.height + 2);
		}
        else if (this.label !=null) {
            // The label sits right of the icon column even without an icon, so all labels line up.
            Fonts.boldFont.drawString(g, this.label, 3 + this.route.maneuverIconWidth + 5, py + 2);
			py+= 4 + Fonts.boldFont.height;
        }
		
        if (this.icons !=null) {
            this.icons.paint(g, py-1);
			py+= this.icons.height + 3 + 2;
			g.setColor(color);
		}
        
        py+= this.textBlock.paintContent(g, 3, py);

		if (this.detail !=null) {
            py+= 3;
            Fonts.bodyFont.drawString(g, this.detail, 3, py);
            py+= Fonts.bodyFont.height;
		}
		if (divide) {
            g.setColor(Palette.colors[3]);
            g.drawLine(3, py, this.route.textWidth - 3, py);
		}
	}
	
}
