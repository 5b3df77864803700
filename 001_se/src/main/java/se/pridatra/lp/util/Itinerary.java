package se.pridatra.lp.util;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.gui.TextStyle;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.widget.ListItem2;
import se.pridatra.lp.widget.MenuList;

/** Journey itinerary */
public class Itinerary implements ListItem2 {
	
	/** Departure list */
	private TransitDeparture[] segments;
	
	/** Return the number of segments not of type 1, less one */
	public int getSegmentCount() {
		// Segments of transport type 1 are skipped here, as in getFirstSegment and getLastSegment.
		// Three other segments give 2, and an itinerary with none of them gives -1.
		int count = 0;
		
		for (int i = 0; i < this.segments.length; i++) {
			if (this.segments[i].transportType != 1) {
				count++;
			}
		}
		
		// Less 1
		return count - 1;
	}
	
	/** Return the first segment not of type 1 */
	public TransitDeparture getFirstSegment() {
		for (int i = 0; i < this.segments.length; i++) {
			if (this.segments[i].transportType != 1) {
				return this.segments[i];
			}
		}
		
		return null;
	}
	
	/** Return the last segment not of type 1 */
	public TransitDeparture getLastSegment() {
		for (int i = this.segments.length - 1; i >= 0; i --) {
			if (this.segments[i].transportType != 1) {
				return this.segments[i];
			}
		}
		
		return null;
	}
	
	/** Return the required extra space needed for the item */
	public int getExtraWidth() {
		// The reserved width is the list's preferred row height, not a fixed value.
		return MenuList.getPreferredHeight(true);
	}

	/** Paint list item */
	public void paintItem(MenuList list, Graphics g, boolean selected, int x, int y, int width, int height) {
		TextStyle textStyle = WidgetPanel.buttonStyle;
		TextStyle smallStyle = WidgetPanel.scrollStyle;
		
		int iconLeft = 0;
		int mirrored = 0;
		int truncateInfo = 1;
		int iconTop = 0;
		
		String itemText = this.toString();
		String itemText2 = this.getCountLabel();
		
		// The second line starts below a 5 px top margin, one button-style line and a 2 px gap.
		int textTop = 5 + WidgetPanel.buttonStyle.lineHeight + 2;
		int textY = y + 5;
		int textLeft = x + 5;
		
		int textWidth = textStyle.getStringWidth(itemText2);
		int infoWidth = x + width - textLeft - 5;
		int countLeft = textLeft + infoWidth - textWidth;
		// This is the room left for the main text after the count label and 5 px margins on each
		// side. For example, x = 0, width 240 and a 40 px count give 240 - 5 - 5 - 40 - 5 = 185.
		int itemWidth = x + width - textLeft - 5 - textWidth - 5;
		
		// A selected item is not truncated, because an overlong selected text is scrolled in full
		// further down.
		if (!selected) {
			itemText = textStyle.truncateToWidth(itemText, itemWidth);
		}
		
		int itemTextWidth = textStyle.getStringWidth(itemText);
		String infoText = this.getSecondaryText();
		
		if (truncateInfo != 0) {
			infoText = smallStyle.truncateToWidth(infoText, infoWidth);
		}
		
		int clipLeft;
		int scrollLeft;
		int infoLeft;
		
		// When mirrored, the main and info texts are right-aligned with a 10 px right margin, and
		// the count moves to the left edge.
		if (Settings.rightToLeft) {
			mirrored = 1;
			clipLeft = x + 5;
			textLeft = x + width - 5 - 5 - itemTextWidth;
			scrollLeft = x + width - 5 - 5 - itemTextWidth;
			countLeft = x + 5;
			infoLeft = x + width - 5 - 5 - smallStyle.getStringWidth(infoText);
		}
		else {
			clipLeft = textLeft;
			scrollLeft = textLeft;
			infoLeft = textLeft;
		}
		
		if (this.getStyle() == 1) {
			g.setColor(Colors.palette[selected ? 78 : 72]);
		}
		else {
			g.setColor(Colors.palette[selected ? 73 : 71]);
		}
		
		// Scroll the item text when selected and too wide
		if (itemTextWidth > itemWidth && selected) {
			// The marquee is clipped to the main-text column, and the clip is then reset to the
			// whole item so the count and info lines still draw.
			int offset = list.getMarqueeOffset(itemTextWidth, itemWidth);
			
			g.setClip(clipLeft, y, itemWidth, height);
			// The scroll direction flips in mirrored layout so the text always moves toward its
			// start edge.
			textStyle.drawText(g, itemText, mirrored != 0 ? scrollLeft + offset : scrollLeft - offset, textY);
			g.setClip(x, y, width, height);
			// Clearing the text stops it being drawn a second time, unclipped, below.
			itemText = null;
		}
		
		// Draw the item text
		if (itemText != null) {
			textStyle.drawText(g, itemText, textLeft, textY);
		}
		
		// Draw the count text
		if (itemText2 != null) {
			textStyle.drawText(g, itemText2, countLeft, textY);
		}
		
		g.setColor(Colors.palette[selected ? 74 : 71]);
		
		smallStyle.drawText(g, infoText, infoLeft, y + textTop);
	}
	
	/** Plot routing icons */
	public void drawIcon(Graphics g, int x, int y, int smallIconSize) {
		
	}

	/** Return the item type */
	public int getItemType() {
		return 0;
	}

	/** Return the item command */
	public short getCommand() {
		return 0;
	}

	/** Return the style of the item */
	public int getStyle() {
		return 0;
	}

	/** Return true if the item has an icon */
	public boolean hasIcon() {
		return false;
	}
	
	/** Return the count as a label */
	public String getCountLabel() {
		int count = this.getSegmentCount();
		
		return 
			count + 
			" " + 
			TextTable.texts[(count == 1 ? 746 : 747)];
	}
	
	/** Return the main label */
	public String toString() {
		// This needs at least one segment not of type 1, because both ends come from those
		// segments.
		Date departure = getFirstSegment().departure;
		Date arrival = getLastSegment().arrival;
		// The duration is in whole seconds. For example, 08:00 to 09:30 gives 5400.
		int duration = (int) ((arrival.getTime() - departure.getTime()) / 1000L);
		
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(departure);
		String timeString = DrawUtil.formatTime(cal);
		
		cal.setTime(arrival);
		timeString = timeString + " - " + DrawUtil.formatTime(cal);
		
		// Add duration
		timeString += " (" + DrawUtil.formatDuration(duration, false, 1) + ") ";
		
		return timeString; 
	}
	
	/** Return the secondary text */
	public String getSecondaryText() {
		StringBuffer stops = new StringBuffer();
		
		// Unlike the other methods, this lists every segment, type 1 included, as destinations
		// joined by ", ".
		for (int i = 0; i < this.segments.length; i++) {
			TransitDeparture dep = this.segments[i];
			
			if (stops.length() > 0) {
				stops.append(", ");
			}
			
			stops.append(dep.destination);
		} 
		
		return stops.toString();
	}

	/** Return the alternate text */
	public String getAltText() {
		return null;
	}
}
