/*
 * A public-transport departure with type, line, destination, times and location. It draws an icon
 * for the transport type and formats the departure time.
 */
package se.pridatra.lp.util;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

public class TransitDeparture {
	public byte transportType;
	public String lineName;
	public String destination;
	public Date departure;
	public Date arrival;
	public String note;
	public GeoPoint location;
	
	public void paint(Graphics g, int ix, int iy, int flags) {
		String imgName;
		// Known types are the power-of-two codes below; any other value falls back to the bus
		// icon.
		switch (transportType) {
			case 4:
				imgName = "ptTram_26x26";
				break;
			case 8:
				imgName = "ptSubway_26x26";
				break;
			case 16:
				imgName = "ptTrain_26x26";
				break;
			case 2:
				imgName = "ptBus_26x26";
				break;
			case 32:
				imgName = "ptFerry_26x26";
				break;
			case 64:
				imgName = "ptPlane_26x26";
				break;
			case 1:
				imgName = "iPedestrian_26x26";
				break;
			default:
				imgName = "ptBus_26x26";
				break;
		}
		DrawUtil.drawIcon(g, ix, iy, imgName, flags);
	}

	public String formatDeparture() {
		// Formats through a Calendar in the default time zone; departure must be set.
		Calendar date = Calendar.getInstance();
		date.setTime(departure);
		return DrawUtil.formatTime(date);
	}
}
