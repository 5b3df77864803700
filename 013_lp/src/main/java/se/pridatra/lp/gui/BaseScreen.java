package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Palette;

/**
 * Base class for all screens.
 */
public abstract class BaseScreen extends Fonts {

	public int layoutMode = 0;
	public boolean scrollable = true;
	public GameCanvas canvas = null;
	public int focusIndex = -1;
	
	/**
	 * Screen size is read from the canvas once, at construction time.
	 */
	protected BaseScreen(GameCanvas canvas, int menuStyle, int layoutMode) {
		super(menuStyle);

		this.canvas = canvas;
			
		width = canvas.getWidth();
		height = canvas.getHeight();
		
		title = "Roadly Maps";
		this.layoutMode = layoutMode;
	}

	/**
	 * Screen layout
	 */
	public abstract boolean layout();

	public void onShow() {
		// Does nothing by default
	}
	
	public void onHide() {
		// Does nothing by default
	}
	
	/**
	 * Fills the background from y 26 down to the given height and draws a
	 * border line at its bottom.
	 */
	protected void paintBackground(Graphics g, int sh) {
		g.setColor(Palette.colors[121]);
		// The fill starts below the 26-pixel top band, so sh must be larger than 26 for anything
		// to be drawn.
		g.fillRect(0, 26, width, sh - 26);
		g.setColor(Palette.colors[123]);
		g.drawLine(0, sh - 1, width, sh - 1);
		// Leaves colour 3 set for whatever is drawn next.
		g.setColor(Palette.colors[3]);
	}
}
