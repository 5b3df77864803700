/*
 * Extends GeoPoint with GPS fix data, classifies the fix, stores it in a compact binary form and
 * draws the GPS status-bar icons. Coordinates are integers in 1/100000 degree, as the float
 * constructor and isValidPosition show. The stream constructor and write share a layout of two
 * ints and two shorts, optionally followed by a status byte and a timestamp in seconds; the
 * boolean flag must match on both sides. fixStatus picks icons and texts: 0 connected, 1
 * searching, others disconnected.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;

public class GpsPosition extends GeoPoint {
	
	public int heading = 0;
	public int accuracy = 0;
	public int satellites = 0;
	public byte fixStatus = 0;
	public int age = 0;
	public int altitude = 0;
	public long timestamp = 0;
	public int quality = 0;
	
	public GpsPosition() {
		updateTimestamp();
	}

	/**
	 * Restores a position from toBytes output, which has no status or time, so it stamps the
	 * current time and sets status 2 with zero satellites.
	 */
	public GpsPosition(byte[] data) throws IOException {
		this(new DataInputStream(new ByteArrayInputStream(data)), false);
		updateTimestamp();
		fixStatus = 2;
		satellites = 0;
	}

	/**
	 * With the flag set, also reads a status byte and an int of seconds, which is converted to
	 * milliseconds.
	 */
	public GpsPosition(DataInputStream dis, boolean update_lika_mycket)
		throws IOException
	{
		latitude = dis.readInt();
		longitude = dis.readInt();
		heading = dis.readShort();
		satellites = dis.readShort();
		if (update_lika_mycket) {
			fixStatus = dis.readByte();
			timestamp = dis.readInt() * 1000L;
		}
	}
	
	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		write(new DataOutputStream(baos), false);
		return baos.toByteArray();
	}
	
	public void write(DataOutputStream dos, boolean update_lika_mycket)
		throws IOException
	{
		dos.writeInt(latitude);
		dos.writeInt(longitude);
		dos.writeShort(heading);
		dos.writeShort(satellites);
		if (update_lika_mycket) {
			dos.writeByte(fixStatus);
			// Stores whole seconds, dropping milliseconds; reading multiplies back by 1000.
			dos.writeInt((int)(timestamp/1000));
		}
	}

	public GpsPosition(float lat, float lon, int course) {
		// Scales degrees to 1/100000 units, truncating toward zero, so 59.33 becomes about
		// 5933000.
		super((int) (lat * 100000), (int) (lon * 100000));
		heading = course;
	}
	
	/**
	 * Hidden while the status is 1, or while the status is 0 and age exceeds 100.
	 */
	public boolean isVisible() {
		return fixStatus != 1 &&
			!(fixStatus == 0 && age > 100);
	}
	
	public final boolean isFixed() {
		return fixStatus == 0 ||
			fixStatus == 3 ||
			fixStatus == 4;
	}
	
	public final boolean isLost() {
		return fixStatus == 3 ||
			fixStatus == 4;
	}
	
	public void updateTimestamp() {
		timestamp = System.currentTimeMillis();
	}

	/**
	 * Folds the signed turn from heading to d2 into -180..180 by adding or subtracting 360 once.
	 * For example, heading 350 and d2 10 give -340, plus 360, which is 20.
	 */
	public int getHeadingDelta(int d2) {
		int delta = d2 - heading;
		if (delta < -180) {
			delta += 360;
		} else if (delta > 180) {
			delta -= 360;
		}
		return delta;
	}

	public int getHeadingDistance(int d2) {
		return Math.abs(getHeadingDelta(d2));
	}
	
	/**
	 * Converts a clockwise compass heading to a counter-clockwise angle from east; heading 120
	 * gives -30, wrapped to 330.
	 */
	public int getScreenAngle() {
		int a = 90 - heading;
		if (a < 0) {
			a += 360;
		}
		return a;
	}
	
	public boolean isAccurate() {
		return satellites > 70;
	}
	
	private static int applyOffset(int x, boolean partA) {
		// Only in right-to-left locales and only for partA, shifts x left by DrawUtil.getNull().
		if (Settings.getLocale().rightToLeft && partA) {
			x -= DrawUtil.getNull();
		}
		return x;
	}
	
	/**
	 * Draws a framed box whose right edge sits at rightX. The frame is three nested outlines with
	 * a shadow on the bottom and right and a filled interior. The camera image sits at the left
	 * with the text after it, both centred in a height of the taller of image and text line plus
	 * 8.
	 */
	private void drawLabel(Graphics g, int rightX, String text) {
		TextPainter style = ListScreen.scrollMetrics;
		int tw = style.measureWidth(text);
		Image img = DrawUtil.getImage("/barCam.png");
		int iw = img.getWidth();
		int ih = img.getHeight();
		int outerWidth = tw + iw + 10;
		int outerHeight = Math.max(ih, style.lineHeight) + 8;
		int left = rightX - (outerWidth + 1);
		g.setColor(Colors.palette[251]);
		g.drawRect(left, 1, outerWidth, outerHeight);
		g.drawRect(left + 1, 2, outerWidth - 2, outerHeight - 2);
		g.drawRect(left + 2, 3, outerWidth - 4, outerHeight - 4);
		g.setColor(Colors.palette[252]);
		g.drawLine(left + 1, outerHeight + 2, left + outerWidth, outerHeight + 2);
		g.drawLine(left + outerWidth + 1, 2, left + outerWidth + 1, outerHeight + 2);
		g.setColor(Colors.palette[242]);
		g.fillRect(left + 3, 4, outerWidth - 5, outerHeight - 5);
		g.drawImage(img, left + 4, (outerHeight - ih)/ 2 + 1, 0);
		g.setColor(Colors.palette[247]);
		style.drawText(g, text, left + iw + 6, (outerHeight - style.lineHeight) / 2 + 4);
	}
	
	private String getStatusIcon() {
		switch(fixStatus) {
		case 0:
			return "/statusBarGpsConnected.png";
		case 1:
			// Animated searching icon, one frame per second
			String sfx = "" + ((int)(System.currentTimeMillis()/1000)%6+1);
			return "/statusBarGpsSearching" + sfx + ".png";
		default:
			return "/statusBarGpsDisconnected.png";
		}
	}
	
	/**
	 * Draws leftward from x: the status icon, the report icon if allowed, then either the label
	 * box 12 pixels further left or, when navigating without a label, the camera icon. Only the
	 * status icon's area, 26 pixels tall, is returned as the tap target.
	 */
	public ScreenRect drawStatusBar(Graphics g, boolean large, int x, int y,
		boolean navigating, String statusLabel, boolean canReportPosition,
		boolean partA)
	{
		x = applyOffset(x, partA);
		g.setColor(Colors.palette[247]);
		Image img = DrawUtil.getImage(getStatusIcon());
		int imgWidth = img.getWidth();
		x -= imgWidth;
		g.drawImage(img, x, y, 0);
		ScreenRect button = new ScreenRect(x, y, imgWidth, 26);
		
		if (canReportPosition) {
			Image reportImg = DrawUtil.getImage("/statusBarPositionReport.png");
			x -= reportImg.getWidth();
			g.drawImage(reportImg, x, y, 0);
		}

		if (statusLabel != null) {
			drawLabel(g, x - 12, statusLabel);
		} else if (navigating) {
			img = DrawUtil.getImage("/statusBarCam.png");
			x -= img.getHeight();
			g.drawImage(img, x, y, 0);
		}
		return button;
	}

	public String getStatusText() {
		// A locator status of 2 takes priority over this position's fix status.
		if (Lightpilot.locator.status == 2) {
			return TextTable.texts[52];
		}
		if (this.fixStatus == 2) {
			return TextTable.texts[51];
		} else {
			return TextTable.texts[50];
		}
	}

	public boolean isValidPosition() {
		// Latitude must lie strictly within ±85 degrees and longitude within ±180 inclusive, both
		// in 1/100000-degree units.
		return latitude > -85000 * 100f && latitude < 85000 * 100f &&
			longitude >= -180000 * 100f && longitude <= 180000 * 100f;
	}
}
