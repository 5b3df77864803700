/*
 * Tracks a position, heading, offset and fix state with signal and satellite counts, and draws a
 * small GPS status indicator from them. Bearing helpers normalize angle differences for callers
 * such as direction checks on nearby points. A compact byte form stores only position, bearing and
 * offset.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Skin;

public class Compass extends GeoPoint
{
	public int bearing = 0;
	public int accuracy = 0;
	public int offset = 0;
	public int state = 0;
	private int signal = 0;

	private int satellites = 0;

	private long lastUpdate = 0;

	public Compass()
	{
		super();
	}

	/**
	 * Reads the 12-byte layout toBytes writes: int latitude, int longitude, short bearing, short
	 * offset. The bytes don't carry state, signal or satellites, so state is set to 2 and the two
	 * counts to 0.
	 */
	public Compass(byte[] raw) throws IOException
	{
		DataInputStream dis = new DataInputStream(
		                        new ByteArrayInputStream(raw));
		this.latitude = dis.readInt();
		this.longitude = dis.readInt();
		this.bearing = dis.readShort();
		this.offset = dis.readShort();
		this.state = 2;
		this.signal=0;
		this.satellites=0;
	}

	public byte[] toBytes() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeInt(this.latitude);
		dos.writeInt(this.longitude);
		dos.writeShort(this.bearing);
		dos.writeShort(this.offset);

		return baos.toByteArray();
	}

	public Compass(int lat, int lon, int bearing)
	{
		super(lat, lon);
		this.bearing = bearing;
	}

	/**
	 * Usable needs a state other than 1 and a signal below 100; available needs state 0 or 3.
	 */
	public boolean isUsable()
	{
		return this.state != 1 && this.signal < 100;
	}
	public boolean isAvailable()
	{
		return this.state == 0 || this.state == 3;
	}
	public int getSignal()
	{
		return this.signal;
	}

	public int getSatellites()
	{
		return this.satellites;
	}

	public void setStatus(int signal, int satellites)
	{
		this.signal = signal;
		this.satellites = satellites;
	}
	public void markUpdated()
	{
		this.lastUpdate = System.currentTimeMillis();
	}

	/**
	 * The result lies in -180..180 for inputs within one turn. Example: bearing 350 and degrees 10
	 * give -340, wrapped to 20.
	 */
	public int bearingDelta(int degrees)
	{
		int delta = (degrees - this.bearing);

		if (delta < -180)          delta = delta + 360;
		else if (delta > 180)      delta = delta - 360;

		return delta;
	}

	public int absBearingDelta(int degrees)
	{
		return Math.abs(bearingDelta(degrees));
	}

	/**
	 * Example: bearing 120 gives -30, returned as 330.
	 */
	public int directionOffset()
	{
		int offset = 90 - this.bearing;
		return offset < 0 ? offset + 360 : offset;
	}

	/**
	 * Screens 6 and 18 shift the slot 35 left instead of 18.
	 */
	public static int screenOffset(int slot)
	{
		int type = Lightpilot.getCurrentScreenId();
		if (type != 6 && type != 18)
			slot -= 18;
			else
			slot = slot - 18 - 17;
			return slot;
	}

	public void drawIndicator(Graphics g, int slot, boolean showCam)
	{
		int x = Compass.screenOffset(slot);
		int y = 5;
		int ch = 15;

		g.setColor(Skin.colors[101]);
		this.drawLetter(g, x - 9, 2);

		if (showCam)
		{
			g.drawImage(NavigationUtils.loadImage("/pic/barCam.png"), x - 12, 0, Graphics.TOP | Graphics.RIGHT);
		}

		// States other than 0 and 1 draw a thick cross 4 pixels right of the slot x, with each
		// diagonal made of three one-pixel lines.
		if (this.state != 1 && this.state != 0)
		{
			// cross when there is no signal
			final int ox = 4;
			final int oy = 0;
			x += ox;
			y += oy;
			final int s = 7;
			g.setColor(Skin.colors[104]);

			g.drawLine(x, y, x + s, y + s);
			g.drawLine(x + 1, y, x + s, y + s - 1);
			g.drawLine(x, y + 1, x + s - 1, y + s);

			g.drawLine(x + s, y, x, y + s);
			g.drawLine(x + s - 1, y, x, y + s - 1);
			g.drawLine(x + s, y + 1, x + 1, y + s);
		}
		else
		{
			// In state 0 the first min(satellites, 5) bars use color 102 and the rest use 103; in
			// state 1 every bar is 103.
			int sig = 5;
			if (this.state == 0)
			{
				g.setColor(Skin.colors[102]);

				if (this.satellites > 5) sig = 5;
				else               sig = this.satellites;
			}
			else
			{
				g.setColor(Skin.colors[103]);
			}

			int graphTop = 10;
			int height = 11;
			int barWidth = 2;
			int sp = 1;
			int max = 5;
			// With these values bottom is 12, and bar i sits 3i pixels right, is 2 pixels wide and
			// rises to y 10 - 2i, so bar 4 reaches y 2.
			int bottom = graphTop + (ch - height) / 2;

			// five rising bars; from bar number sig on they use color 103
			for (int i = 0; i < max; i++)
			{
				if (i == sig)
				{
					g.setColor(Skin.colors[103]);
				}

				int bx = x + i * (barWidth * 2 - 1);
				int top = bottom - 2 * sp - i * (2 * sp);

				for (int h = 0; h < barWidth; h++)
				{
					g.drawLine(bx + h, bottom, bx + h, top);
				}
			}
		}
		return;
	}

	// draws the label "GPS"
	private void drawLetter(Graphics g, int x, int y)
	{
		//G
		g.drawLine(x + 2, y + 0, x + 1, y + 0);
		g.drawLine(x + 0, y + 1, x + 0, y + 5);
		g.drawLine(x + 1, y + 6, x + 2, y + 6);

		g.drawLine(x + 2, y + 5, x + 2, y + 4);

		//P
		x += 4;
		g.drawLine(x + 0, y + 0, x + 0, y + 6);
		g.drawLine(x + 1, y + 0, x + 1, y + 0);
		g.drawLine(x + 2, y + 1, x + 2, y + 2);

		g.drawLine(x + 1, y + 3, x + 1, y + 3);

		//S
		x += 4;
		g.drawLine(x + 2, y + 1, x + 1, y + 0);
		g.drawLine(x + 0, y + 1, x + 0, y + 2);

		g.drawLine(x + 1, y + 3, x + 1, y + 3);
		g.drawLine(x + 2, y + 4, x + 2, y + 5);
		g.drawLine(x + 1, y + 6, x + 0, y + 5);
	}
}
