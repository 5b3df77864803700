package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

/**
 * A few one-line texts drawn as badges centred under each other, such as the traffic warnings
 * over the guidance map.
 */
public class TextBlock2 {
	private String[] lines = new String[0];
	private int centerX = 0;
	public int height = 0;

	/**
	 * Keeps at most maxLines of the texts, each cut to maxWidth, and computes the height they
	 * take when painted.
	 */
	public void setText(String[] texts, int maxWidth, int centerX, int maxLines) {
		int count = Math.min(texts.length, maxLines);
		lines = new String[count];
		for (int i = 0; i < count; i++) {
			lines[i] = ListScreen.scrollMetrics.truncateToWidth(texts[i], maxWidth - 4);
		}
		this.centerX = centerX;
		height = count * (ListScreen.scrollMetrics.lineHeight + 1);
	}

	public void paint(Graphics g, int y) {
		for (int i = 0; i < lines.length; i++) {
			y += ListScreen.scrollMetrics.drawBadge(g, lines[i], centerX, y, false);
		}
	}
}
