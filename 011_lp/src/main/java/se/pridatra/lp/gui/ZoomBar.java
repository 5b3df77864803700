/*
 * Shows a horizontal zoom scale over a RouteScreen2 map and changes map.scale by factors of two,
 * within threshold and getMaxDistance. The constructor schedules event 21 after 4000 ms, and every
 * zoom or passed-on arrow key cancels it and schedules it again at holdDelay ms. When event 21
 * arrives while this bar is the current screen, the overlay is cleared and map.setDistance gets
 * the current scale. Other events cancel the timeout, mark the map inactive and clear the overlay,
 * and non-zero ones are also forwarded to the map. paint draws a pressed marker at the map's
 * distance scale and a raised one at the current scale.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Strings;
import se.pridatra.lp.util.UiUtil;

public class ZoomBar extends BaseWindow
{
	private static int lastIndex = -1;
	
	private RouteScreen2 map = null;
	public boolean locked = false;
	private boolean pending = false;
	
	private Image icon = null;
	private int barMargin = 0;
	private int holdDelay = 1000;
	
	public ZoomBar(RouteScreen2 map, boolean locked)
	{
		super(1, Strings.values[30]);
		this.map = map;
		this.locked = locked;
		
		this.scrollStep = 2;
		
		// event 21 closes the bar when nothing has been pressed for a while
		Lightpilot.eventQueue.schedule(4000L, (short)21, this);
		
		// The width is the display's getInnerHeight, which that class computes as width minus
		// bottomPad, less 20; the bar sits 10 px above the bottom minus rightPad.
		this.width = Lightpilot.display.getInnerHeight() - 20;
		this.height = 13;
		this.x = 10;
		this.y = Lightpilot.display.height - Lightpilot.display.rightPad - this.height - 10;
		this.barMargin = 20;
		
		setCommands(Strings.values[147], (short)0, null, (short)-1);
	}

	public void handleEvent(short event, Object data)
	{
		if (event == 21)
		{
			if (Lightpilot.currentScreen == this)
			{
				Lightpilot.clearOverlay();
				this.map.setDistance(this.map.scale);
			}
		}
		else if (event != 0)
		{
			Lightpilot.clearOverlay();
			Lightpilot.eventQueue.cancel(this, (short)21);
			this.map.active = false;
			this.map.handleEvent(event, null);
		}
		else
		{
			Lightpilot.eventQueue.cancel(this, (short)21);
			this.map.active = false;
			Lightpilot.clearOverlay();
		}
	}

	public boolean zoomIn()
	{
		Lightpilot.eventQueue.cancel(this, (short)21);
		Lightpilot.eventQueue.schedule(this.holdDelay, (short)21, this);
		
		// Doubles only if the result stays within getMaxDistance (500 becomes 1000 only when the
		// maximum is at least 1000); a refused step returns false, so onKey skips the repaint.
		if (this.map.scale * 2.0F <= this.map.getMaxDistance())
		{
			this.map.scale *= 2.0F;
			this.map.currentRoute = this.map.getFrameFor(this.map.scale);
			this.map.active = true;
			return true;
		}
		return false;
	}

	public boolean zoomOut()
	{
		Lightpilot.eventQueue.cancel(this, (short)21);
		Lightpilot.eventQueue.schedule(this.holdDelay, (short)21, this);
		
		if (this.map.scale / 2.0F >= RouteScreen2.threshold)
		{
			this.map.scale /= 2.0F;
			this.map.currentRoute = this.map.getFrameFor(this.map.scale);
			this.map.active = true;
			return true;
		}
		return false;
	}
	
	public boolean onKey(int keyCode, boolean firstTime)
	{
		if (!this.locked)
		{
			// Unless the bar is locked, these four key codes go to the map instead of zooming, and
			// they still restart the timeout.
			if ((keyCode == 1) || (keyCode == 6) || (keyCode == 2) || (keyCode == 5))
			{
				Lightpilot.eventQueue.cancel(this, (short)21);
				Lightpilot.eventQueue.schedule(this.holdDelay, (short)21, this);
				return this.map.onKey(keyCode, firstTime);
			}
		}
		
		boolean needsRefresh = false;
		switch (UiUtil.identity(keyCode))
		{
			case 1:
			case 5:
			case 51:
				needsRefresh = zoomIn();
				break;
				
			case 2:
			case 6:
			case 49:
				needsRefresh = zoomOut();
				break;
				
			case 50:
				handleEvent((short)21, null);
				return true;
				
			// Like key 50 above, these end the bar as the timeout does, so setDistance is applied.
			case 8:
			case 268435203:
				handleEvent((short)21, null);
				return true;
				
			// These cancel: event 0 clears the overlay without calling setDistance.
			case 268435204:
			case 268435205:
				handleEvent((short)0, null);
				return true;
				
			default:
				return false;
		}
		
		if (needsRefresh)
		{
			refresh(false);
		}
		
		return true;
	}

	// position of the zoom level between the lowest and the highest level
	private int scaleFor(float scale, int x1, int x2)
	{
		int metersFromLower = 0;
		int metersFromHigher = 0;
		
		float level = scale;
		while (level / 2.0F >= RouteScreen2.threshold)
		{
			metersFromLower++;
			level /= 2.0F;
		}
		
		level = scale;
		while (level * 2.0F <= RouteScreen2.maxRouteDistance)
		{
			metersFromHigher++;
			level *= 2.0F;
		}

		return x1 + (x2 - x1) * (1000 * metersFromLower / (metersFromLower + metersFromHigher)) / 1000;
	}

	public void paint(Graphics g)
	{
		// y is taken from the display on every paint, and drawZoomBar resets x the same way.
		y = Lightpilot.display.height - Lightpilot.display.rightPad - height - 10;
		drawZoomBar(g);
	}

	/**
	 * Draws a 20 x 12 outline centred on (x, y); pressed, it shrinks 2 px on each side and 1 px at
	 * top and bottom and takes one fill colour, while raised it has two halves and four grip
	 * lines.
	 */
	private void drawButton(Graphics g, int x, int y, boolean pressed)
	{
		int x1 = x - 9;
		int y1 = y - 5;
		int x2 = 19;
		int y2 = 11;
		if (pressed)
		{
			x1 += 2;
			y1++;
			x2 -= 4;
			y2 -= 2;
			
			g.setColor(Colors.palette[199]);
			g.drawRect(x1, y1, x2, y2);
			
			g.setColor(Colors.palette[198]);
			g.fillRect(x1 + 1, y1 + 1, x2 - 1, y2 - 1);
		}
		else
		{
			g.setColor(Colors.palette[197]);
			g.drawRect(x1, y1, x2, y2);
			
			int top = (y2 - 1) / 2;
			
			g.setColor(Colors.palette[194]);
			g.fillRect(x1 + 1, y1 + 1, x2 - 1, top);
			
			g.setColor(Colors.palette[195]);
			g.fillRect(x1 + 1, y1 + 1 + top, x2 - 1, y2 - 1 - top);
			
			g.setColor(Colors.palette[196]);
			g.drawLine(x - 6, y - 2, x - 6, y + 3);
			g.drawLine(x - 2, y - 2, x - 2, y + 3);
			g.drawLine(x + 2, y - 2, x + 2, y + 3);
			g.drawLine(x + 6, y - 2, x + 6, y + 3);
		}
	}

	private void drawBar(Graphics g, int x, int width, int y, float scale, boolean pressed)
	{
		int dx = scaleFor(scale, x, x + width);
		drawButton(g, dx, y, pressed);
	}

	private void drawZoomBar(Graphics g)
	{
		// Centres the bar on the display's getInnerHeight.
		x = ((Lightpilot.display.getInnerHeight() - width) / 2);
		
		UiUtil.drawBevel(g, x - 4, y - 4, width + 8 - 1, height + 8, 193, 192, -1);
		int y1 = y + height - 7;
		int x1 = x + barMargin;
		int x2 = width - barMargin * 2;
		
		g.setColor(Colors.palette[202]);
		g.fillRect(x, y1, 8, 2);
		g.fillRect(x + width - 8, y1, 8, 2);
		g.fillRect(x + width - 5, y1 - 3, 2, 8);
		
		g.setColor(Colors.palette[201]);
		g.drawLine(x + 13, y1, x + width - 13, y1);
		
		g.setColor(Colors.palette[200]);
		g.drawLine(x + 13, y1 + 1, x + width - 13, y1 + 1);
		
		// The pressed marker is drawn first, so the current-scale marker covers it when both sit
		// at the same place.
		drawBar(g, x1, x2, y1, this.map.getDistanceScale(), true);
		drawBar(g, x1, x2, y1, this.map.scale, false);
	}
}
