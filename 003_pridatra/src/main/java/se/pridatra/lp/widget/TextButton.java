package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.gui.TextFont;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.NavUtils;

public class TextButton extends Widget {

	private String caption;

	private short command;

	public TextButton(WidgetScreen canvas, String caption, short command) {
		super(canvas);
		this.caption = caption;
		this.command = command;
	}

	public void paint(Graphics g, int x, int y) {
		NavUtils.drawButton(g, focused, x, y, width, height);
		
		if (caption != null) {
			TextFont font = WidgetScreen.boldFont;
			int textWidth = font.textWidth(caption);
			// Centres the caption; one wider than the button gets a negative offset and overflows
			// on both sides.
			int tx = x + (width - textWidth) / 2;
			int ty = y + 4;

			// An unfocused button first draws a shadow 1 px down and right in colour 22.
			if (!focused) {
				g.setColor(Skin.colors[22]);
				font.drawText(g, caption, tx + 1, ty + 1);
			}
			
			g.setColor(Skin.colors[focused ? 21 : 20]);
			font.drawText(g, caption, tx, ty);
		}
	}

	public boolean handleKey(int keyCode, boolean repeat) {
		if (keyCode == Canvas.FIRE && selectable) {
			canvas.handleCommand(command);
			return true;
		}
		return false;
	}
}
