/*
 * Shows a non-focusable popup with a message and a progress bar while a server request runs. The
 * caller feeds it through updateProgress, which also watches free memory, and paintExtra draws the
 * result. If a request is given, the popup gets a cancel command that is passed back to that
 * request.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;
import se.pridatra.lp.com.ServerRequest;

public class ProgressPopup extends TitledForm {
	private int progress = -1;
	private int maximum = 1;
	private String message = null;
	private long lastUpdate = 0;
	private ServerRequest callback = null;
	
	public ProgressPopup(String msg,ServerRequest callback) {
		super(1,null);
		// The popup is four fifths of the main screen wide and two settings-screen lines plus 10
		// pixels high. That leaves room for the message line and the bar or connecting text.
		width = (Lightpilot.mainScreen.width * 4) / 5;
		height = (WidgetScreen.settingsScreen.lineHeight * 2) + 10;
		message = msg + "...";
		this.callback = callback;
		enabled = false;
		// Only a popup with a request gets the cancel command, so onCommand can call
		// callback.cancel() without a null check.
		if (callback != null) {
			commands = new Command2[1];
			commands[0] = Command2.create("Avbryt",(short)7,1);
		}
	}
	
	/**
	 * Stores the values every call, but returns true and calls setFullscreen(true) at most once
	 * per 200 ms. For example, calls at 1000, 1150 and 1250 ms return true, false and true.
	 */
	public boolean updateProgress(int progress,int maximum) {
		this.progress = progress;
		this.maximum = maximum;
		long now = System.currentTimeMillis();
		int interval = 200;
		
		Runtime runtime = Runtime.getRuntime();
		// Below 40000 free bytes a collection is forced. If fewer than 20000 remain afterwards,
		// the request is cancelled and an alert is shown. The throttle check below still runs.
		if (runtime.freeMemory() < 40000) {
			System.gc();
			if (runtime.freeMemory() < 20000) {
				/* Out of memory */
				if (callback != null) {
					callback.cancel();
				}
				if (callback != null && callback.requestType == 7) {
					Lightpilot.showAlert("Slut på minne","Finns inte tillräckligt mycket ledigt minne för Java. Välj en närmare destination!",null);
				} else {
					Lightpilot.showAlert("Slut på minne","Finns inte tillräckligt mycket ledigt minne för Java.",null);
				}
			}
		}
		if (now - lastUpdate > interval) {
			setFullscreen(true);
			lastUpdate = now;
			return true;
		}
		return false;
	}
	
	public void paintExtra(Graphics g) {
		g.setColor(Skin.colors[3]);
		int lineHeight = WidgetScreen.settingsScreen.lineHeight;
		int w = width;
		int h = height;
		WidgetScreen.settingsScreen.drawCentered(g,message,left + (w / 2),top + 3);
		// A negative progress, the initial value, means no data has arrived, so connecting text is
		// drawn in place of the bar.
		if (progress >= 0) {
			int x = left + 4;
			int y = top + h - 14;
			int w2 = w - 8;
			int h2 = 10;
			int x2 = x + w2;
			int y2 = y + h2;
			// The bar's inner span is scaled by progress/maximum. With w2 = 100, progress 49 and
			// maximum 98, the fill is 98*49/98 = 49 px. This local shadows the popup's width
			// field.
			int width = ((w2 - 2) * progress) / maximum;
			// The colour 92 top-left edge and colour 93 bottom-right edge give the bar frame a
			// sunken look. The filled part below swaps the two for a raised look.
			g.setColor(Skin.colors[92]);
			g.drawLine(x,y,x2,y);
			g.drawLine(x,y,x,y2);
			g.setColor(Skin.colors[93]);
			g.drawLine(x2,y + 1,x2,y2);
			g.drawLine(x + 1,y2,x2,y2);
			g.setColor(Skin.colors[94]);
			g.fillRect(x + 1,y + 1,w2 - 1,h2 - 1);
			if (width > 0) {
				int width2 = x + width;
				g.setColor(Skin.colors[93]);
				g.drawLine(x + 1,y2 - 1,x + 1,y + 1);
				g.drawLine(x + 1,y + 1,width2 + 1,y + 1);
				g.setColor(Skin.colors[92]);
				g.drawLine(width2 + 1,y + 1,width2 + 1,y2 - 1);
				g.drawLine(width2,y2 - 1,x + 2,y2 - 1);
				g.setColor(Skin.colors[95]);
				g.fillRect(x + 2,y + 2,width - 1,h2 - 3);				
			}
		} else {
			WidgetScreen.settingsScreen.drawCentered(g,"Ansluter...",left + (w / 2),top + h - lineHeight - 2);
		}
	}
	
	public void onCommand(short command) {
		switch (command) {
			case 7:
				callback.cancel();
				break;
		}
	}

}
