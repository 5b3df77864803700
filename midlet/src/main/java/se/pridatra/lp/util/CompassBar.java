package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;

public class CompassBar extends GeoPoint {
	public int bearing = 0;
	public int index = 0;
	public int speed = 0;

	/** 
	 * GPS state. 
	 */
	public int state = 0;
	
	/**
	 * Precision from which the bar count is derived when satellites is 0
	 */
	public int precision = 0;
	
	/**
	 * Number of satellites, drawn as status bars
	 */
	public int satellites = 0;

	/**
	 * Time of the last reset
	 */
	public long timestamp = 0;
	
	public CompassBar() {
		resetTimestamp();
	}
	
	public CompassBar(DataInputStream in, boolean withState) throws IOException {
		latitude = in.readInt();
		longitude = in.readInt();
		bearing = in.readShort();
		speed = in.readShort();

		if (withState) {
			state = in.readByte();
			timestamp = in.readInt() * 1000L;
		}						
	}
	
	/**
	 * Reads the stateless layout toBytes writes, then stamps the current time and sets state 2.
	 */
	public CompassBar(byte[] buf) throws IOException {
		this(new DataInputStream(new ByteArrayInputStream(buf)), false);
		resetTimestamp();
		state = 2;
	}
	
	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		write(new DataOutputStream(bout), false);
		return bout.toByteArray();
	}
	
	public void write(DataOutputStream out, boolean withState) throws IOException {
		out.writeInt(latitude);
		out.writeInt(longitude);
		out.writeShort(bearing);
		out.writeShort(speed);
		
		if (withState) {
			out.writeByte(state);
			out.writeInt((int)(timestamp / 1000));
		}
	}

	public CompassBar(int lat, int lon, int bearing) {
		super(lat, lon);
		this.bearing = bearing;
	}

	/**
	 * Hidden in state 1, and in state 0 when precision is over 100.
	 */
	public boolean isVisible() {
		return state != 1 
			&& !(state == 0 && precision > 100);
	}

	public final boolean isReady() {
		return state == 0
			|| state == 3
			|| state == 4;
	}
	
	public final boolean isBusy() {
		return state == 3
			|| state == 4;
	}
	
	public void resetTimestamp() {
		timestamp = System.currentTimeMillis();
	}

	/**
	 * The relative offset from the bearing to the matching bearing 
	 * @param matchBearing The bearing to compare with. 
	 * @return Delta in degrees.
	 */
	public int angleDelta(int matchBearing) {
		int deltaBearing = matchBearing - bearing;
		// Wraps once into -180..180, so inputs must lie within one turn. Example: bearing 350,
		// match 10 gives -340, then 20.
		if (deltaBearing < -180)
			deltaBearing += 360;
		else if (deltaBearing > 180)
			deltaBearing -= 360;

		return deltaBearing;
	}

	/**
	 * The absolute offset from the bearing to the matching bearing 
	 * @param matchBearing The bearing to compare with. 
	 * @return Delta in degrees.
	 */
	public int angleDistance(int matchBearing) {
		return Math.abs(angleDelta(matchBearing));
	}
	
	public int getNorthDelta() {
		// Example: bearing 135 gives -45, wrapped to 315.
		int res = 90 - bearing;
		if (res < 0)
			res += 360;
		return res;
	}
	
	public static int layoutX(int gapH) {
		// Example: gapH 100 gives 75, or 49 in full screen.
		int mainX = gapH - 18;
		if (Lightpilot.currentCanvas().fullScreen)
			mainX -= 26;
		mainX -= 7;
		return mainX;
	}

	private void drawLabel(Graphics g, int rightX, String text) {
		TextPainter p = ListScreen.titleStyle;
		int textWidth = p.measureWidth(text);
		Image camIcon = NavigationUtils.loadImage("/barCam.png");
		int camIconWidth = camIcon.getWidth();
		int camIconHeight = camIcon.getHeight();

		// Width is the text plus icon plus 10 pixels of padding. Height is the taller of icon and
		// text line plus 8.
		int w = textWidth + camIconWidth + 10;
		int h = Math.max(camIconHeight, p.lineHeight) + 8;
		
		int leftX = rightX - w - 1;
		g.setColor(Skin.palette[133]);
		// Three nested rectangles form a 3-pixel border; the lines below add a 1-pixel shadow
		// right and below.
		g.drawRect(leftX, 1, w, h);
		g.drawRect(leftX + 1, 2, w - 2, h - 2);
		g.drawRect(leftX + 2, 3, w - 4, h - 4);

		g.setColor(Skin.palette[134]);
		g.drawLine(leftX + 1, h + 2, leftX + w, h + 2);
		g.drawLine(leftX + w + 1, 2, leftX + w + 1, h + 2);

		g.setColor(Skin.palette[124]);
		g.fillRect(leftX + 3, 4, w - 5, h - 5);
		
		g.drawImage(camIcon, leftX + 4, (h - camIconHeight) / 2 + 1, 0);

		g.setColor(Skin.palette[129]);
		p.drawText(g, text, leftX + camIconWidth + 6, (h - p.lineHeight) / 2 + 4);
	}

	public void drawStatus(Graphics g, boolean nightMode, int gapH, boolean cameraOnly, String text, boolean showAntenna) {
    	int gapX = layoutX(gapH);

   		g.setColor(Skin.palette[129]);

       	// Draw antenna
    	int antennaY = 5;
    	int antennaHeight = 16;
        if (showAntenna) {
	    	drawGlyph(g, gapX - 9, 2);
        	drawPole(g, gapX - 18, antennaY, antennaHeight);
    	}
		else {
        	drawGlyph(g, gapX - 9, 2);
		}
        
       	// Draw camera
        if (text != null) {
        	drawLabel(g, gapX - 12, text);
        }
        else {
	        if (cameraOnly) {
		        int x = gapX - (showAntenna ? 19 : 11);
		        g.drawImage(NavigationUtils.loadImage(nightMode ? "/barCam_n.png" : "/barCam.png"), x, 0, Graphics.RIGHT | Graphics.TOP);
	        }
        }
        
        // Draw GPS status 
        if (state == 1 || state == 3 || state == 0 || state == 4) {
			// Draw progress bars
			
			// Use the number of satellites, or derive it from the precision when none are set
			int value = 5;
			if (state == 0) {
				g.setColor(Skin.palette[130]);
				// Integer division: precision 25 gives 4 bars and precision 30 gives 3. Precision over
				// 100 gives 0, which the clamp below raises to 1.
				value = satellites == 0 && precision > 0 ? 100 / precision : satellites;
			}
			else {
				g.setColor(Skin.palette[131]);
			}

			int w = 3;
			int dx = 2;
			int h = 3;
			int hSize = 2;
			int maxBars = 6;

			gapX = gapX - 5;
			
			// Clamped to 1..6 so at least one bar is filled.
			value = (value < 1) ? 1 : ((value > maxBars) ? maxBars : value);
			int bottom = 23;
			for(int i = 0; i < maxBars; i++) {
				// Bars from index value on are drawn in the unfilled color; outside state 0 all
				// six are.
				if (i == value)
					g.setColor(Skin.palette[131]);
				
				int x = gapX + i * (w + dx);
				// Bar i is 3 pixels wide and h + 2i - 1 tall: 2, 4 ... 12 pixels, spaced 5 pixels
				// apart.
				int height = h + i * hSize - 1;
				for(int j = 0; j < w; j++) {
					g.drawLine(x + j, bottom, x + j, bottom - height);
				}
			}
        }
    	else {
    		// Draw error symbol
        	int x = gapX + 7;
        	int y = 12;
        	int s = 11;
			g.setColor(Skin.palette[132]);
			// Each diagonal is three adjacent lines, so the 11-pixel cross is 3 pixels thick.
			g.drawLine(x, y, x + s, y + s);			
			g.drawLine(x + 1, y, x + s, y + s -1);			
			g.drawLine(x, y + 1, x + s -1, y + s);			

			g.drawLine(x + s, y, x, y + s);			
			g.drawLine(x + s -1, y, x, y + s -1);			
			g.drawLine(x + s, y + 1, x + 1, y + s);			
        }		
	}

	private void drawPole(Graphics g, int leftX, int topY, int height) {
		g.setColor(Skin.palette[130]);

		int bottomY = topY + height;
    	
		g.fillRect(leftX + 1, bottomY - 3, 5, 3);
		g.drawLine(leftX, bottomY - 2, leftX + 6, bottomY - 2);
		
		g.fillRect(leftX + 2, topY, 3, height - 5);

		g.drawLine(leftX, bottomY - 8, leftX + 6, bottomY - 8);
		g.drawLine(leftX + 1, bottomY - 7, leftX + 5, bottomY - 7);
		g.drawLine(leftX + 3, bottomY - 5, leftX + 3, bottomY - 5);
	}
	
	private void drawGlyph(Graphics g, int x, int y) {
       	// Each letter is at most 9 pixels wide and 8 tall, with an advance of 11.
       	x += 2;
		// Draw G
    	
    	g.fillRect(x + 1, y + 0, 8, 2);
    	g.fillRect(x + 0, y + 1, 2, 6);
    	g.fillRect(x + 1, y + 6, 8, 2);
    	g.fillRect(x + 7, y + 5, 2, 1);
    	g.fillRect(x + 4, y + 3, 5, 2);

    	x += 11;
		// Draw P
    	
    	g.fillRect(x + 0, y + 0, 8, 2);
    	g.fillRect(x + 0, y + 0, 2, 8);
    	g.fillRect(x + 2, y + 4, 6, 2);
    	g.fillRect(x + 7, y + 1, 2, 4);

    	x += 11;
		// Draw S
    	
    	g.fillRect(x + 1, y + 0, 7, 2);
    	g.fillRect(x + 0, y + 1, 2, 3);
    	g.fillRect(x + 1, y + 3, 6, 2);
    	g.fillRect(x + 6, y + 4, 2, 3);
    	g.fillRect(x + 0, y + 6, 7, 2);
	}

	/** Speed in tenths of knots and altitude in tenths of metres, from an NMEA receiver */
	public int speedKnots = 0;
	public int altitude = 0;
}
