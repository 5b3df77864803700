/*
 * Shows a modal dialog with a wrapped message, plus either a progress bar or a fixed connecting
 * text, while a remote request runs. The constructor sizes the dialog from the message and adds a
 * cancel command only when cancellable. setProgress stores the values and keeps the request alive,
 * but repaints at most every 200 ms. Cancel, whether from the command or from a key, stops the
 * request, or tells the listener when there is no request. Command 114 reschedules itself every
 * second to advance the bar while this dialog stays active.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RemoteRequest;
import se.pridatra.lp.util.TextLayout;

public class ProgressScreen extends Dialog {
	/**
	 * A progress below zero draws the connecting text instead of the bar; progressMax starts at 1
	 * so the bar arithmetic has a nonzero divisor before the first setProgress.
	 */
	private int progress=-1,progressMax=1;
	private long lastUpdateMillis=0;
	private TextLayout messageText=null;
	private RemoteRequest connection=null;
	private boolean cancellable=false;
	private short cancelCode=-1;
	private Fonts listener=null;

	private static String connectingText="Verbinden...";

public ProgressScreen (String text, RemoteRequest request, boolean cancellable, short cancelCode, Fonts listener) {
	super(1,null);
	final int maxWidth=Lightpilot.display.width;
	text+="...";
	width=(maxWidth*4)/5;
	// Width is 4/5 of the display, widened to fit the longer text plus 6 px, but capped 12 px
	// below the display; e.g. on a 240 px display a 300 px message gives min(228, 306) = 228.
	width=Math.min(maxWidth-12,Math.max(width,Math.max(Fonts.dialogFont.stringWidth(text),Fonts.dialogFont.stringWidth(connectingText))+6));
	messageText=new TextLayout(text,Fonts.dialogFont,width-6);
	// Message height plus one font line for the bar or connecting row, plus 10 px of padding.
	height=messageText.getHeight()+Fonts.dialogFont.height+10;
	connection=request;
	this.cancellable=cancellable;
	this.cancelCode=cancelCode;
	this.listener=listener;
	closable=false;
	if (cancellable) {
		commands=new Command2[1];
		commands[0]=Command2.create("Abbrechen",(short)7,1);
	}
}

public boolean setProgress (int progress, int progressMax) {
	this.progress=progress;
	this.progressMax=progressMax;
	final long currentTimeMillis=System.currentTimeMillis();
	final int refreshIntervalMillis=200;
	if (connection!=null) connection.keepAlive();
	// Progress is always stored, but a repaint only happens when more than 200 ms have passed, so
	// rapid updates do not flood the display; the return value tells the caller whether a repaint
	// happened.
	if (currentTimeMillis-lastUpdateMillis>refreshIntervalMillis) {
		repaint(true);
		lastUpdateMillis=currentTimeMillis;
		return true;
	}
	return false;
}

public void paintContent (Graphics g) {
	g.setColor(Colors.palette[11]);
	final int height=this.height;
	messageText.centered=true;
	messageText.draw(g,left+3,top+3);
	if (progress>=0) {
		final int xpos=left+4;
		// The bar is 10 px high, placed 14 px above the dialog bottom, in the row reserved by the
		// constructor's height.
		final int ypos=top+height-14;
		final int barHeight=10;
		final int barWidth=width-8;
		final int barWidthH=ypos+barHeight;
		final int barWidthV=xpos+barWidth;
		// Filled length scales the inner width; e.g. width 192 gives barWidth 184, and 50 of 100
		// fills (182*50)/100 = 91 px.
		final int barUsedSize=(((barWidth-2)*progress)/progressMax);
		g.setColor(Colors.palette[117]);
		// Palette 117 draws the top and left edges and palette 118 the right and bottom, outlining
		// the bar with two shades.
		g.drawLine(xpos,ypos,barWidthV,ypos);
		g.drawLine(xpos,ypos,xpos,barWidthH);
		g.setColor(Colors.palette[118]);
		g.drawLine(barWidthV,ypos+1,barWidthV,barWidthH);
		g.drawLine(xpos+1,barWidthH,barWidthV,barWidthH);
		g.setColor(Colors.palette[119]);
		g.fillRect(xpos+1,ypos+1,barWidth-1,barHeight-1);
		// The filled part is drawn only when it is at least one pixel long, so a zero progress
		// shows just the empty frame.
		if (barUsedSize>0) {
			final int barWidthU=xpos+barUsedSize;
			g.setColor(Colors.palette[118]);
			g.drawLine(xpos+1,barWidthH-1,xpos+1,ypos+1);
			g.drawLine(xpos+1,ypos+1,barWidthU+1,ypos+1);
			g.setColor(Colors.palette[117]);
			g.drawLine(barWidthU+1,ypos+1,barWidthU+1,barWidthH-1);
			g.drawLine(barWidthU,barWidthH-1,xpos+2,barWidthH-1);
			g.setColor(Colors.palette[120]);
			g.fillRect(xpos+2,ypos+2,barUsedSize-1,barHeight-3);
		}
	} else {
		final int xpos=left+width/2;
		final int ypos=top+height-Fonts.dialogFont.height-2;
		Fonts.dialogFont.drawCentered(g,connectingText,xpos,ypos);
	}
	if (cancellable) paintCommands(g);
}

public boolean onKey (int key, boolean pressed) {
	// Only for a requestType 8 request: key 48 cancels it, and key 53 also cancels it and sends
	// command 601 to screen 5.
	if (key==48 && connection!=null && connection.requestType==8) {
		connection.cancel();
	} else if (key==53 && connection!=null && connection.requestType==8) {
		connection.cancel();
		((NavigationScreen)Lightpilot.getScreen(5)).onCommand((short)601);
	} else {
		// Only the two listed key codes act as cancel, and only when there is a request and the
		// dialog is cancellable; every other key goes to the base dialog.
		if ((key!=268435204 && key!=268435205) || connection==null || !cancellable) return super.onKey(key,pressed);
		onCommand((short)7);
	}
	return false;
}

public void onCommand (short cmd) {
	switch (cmd) {
		case 7:
			// With a request present, cancelling the request takes precedence and the listener is
			// not told; cancelCode goes to the listener only when there is no request.
			if (connection!=null) connection.cancel();
			else if (listener!=null) listener.onCommand(cancelCode);
			break;
		case 114:
			// Rescheduling only while this dialog is active ends the loop once it is dismissed;
			// progress wraps past 100 to 10, e.g. 95 becomes 10 and -1 becomes 9.
			if (Lightpilot.activeDialog==this) {
				final int ms=1000;
				Lightpilot.timer.schedule(ms,(short)114,this);
				setProgress((progress+10>100?10:progress+10),100);
			}
			break;
	}
}

}
