package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.CommListener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gui.MessageDialog;
import se.pridatra.lp.gui.NavigationScreen;
import se.pridatra.lp.gui.TitledPanel;
import se.pridatra.lp.gui.WidgetPanel;
import se.pridatra.lp.route.Route;

/** List of traffic messages and public transit departures */
public class Departures implements CommListener {
	
	/** Time for a single hour */
	public static long HOUR_MS = 60 * 60 * 1000L;
	
	/** Time for two minutes */
	public static long TWO_MINUTES_MS = 2 * 60 * 1000L;
	
	/** Time for one minute */
	public static long ONE_MINUTE_MS = 1 * 60 * 1000L;
	
	/** Message list */
	private Vector items = null;
	
	/** Current message */
	public TrafficMessage selected = null;
	
	/** Message type filter */
	private int filterFlags = 0;
	
	/** Time when loaded */
	private long loadTime = 0;
	
	/** Time when to check for expired messages */
	private long nextCheck = 0;
	
	/** Time until which the first message is used as selection */
	public long snoozeUntil = 0;
	
	/** True if the list has new alerts */
	public boolean hasAlerts = false;
	
	/** Associated route id */
	public int routeId = -1;
	
	/** Return track segments */
	public ImageHeader[] segments = null;
	
	/** Return track index */
	public int trackIndex = -1;
	
	/** Valid until this time (in absolute time) */
	public long validUntil = 0;

	/** Bounds */
	private GeoBounds route = null;
	
	/** Search distance */
	public float distance = 0;
	
	/** Track */
	public Track track = null;

	/** Create for a bounding box */
	public Departures(GeoBounds route, float distance, int filterFlags) {
		this.route = route;
		this.distance = distance;
		this.filterFlags = filterFlags;
	}

	/** Create for a route */
	public Departures(int routeId, int filterFlags) {
		this.routeId = routeId;
		this.filterFlags = filterFlags;
	}
	
	/** Read from input stream */
	public void read(DataInputStream in, StringIo io) throws IOException {
		
		boolean hasBigText = in.readBoolean();
		// Only route-based lists carry the track index, validity, return segments and optional
		// track before the items. Box-based lists go straight to the item count.
		boolean working = this.routeId != -1;
		
		this.loadTime = System.currentTimeMillis();
		
		if (working) {
			// Read return track index
			this.trackIndex = in.readInt();
			
			// Validity in seconds
			int sec = in.readShort();
			
			// The validity is clamped to at least 60 seconds. For example, 30 becomes 60, giving
			// loadTime + 60000.
			if (sec < 60) {
				Lightpilot.log("Wrong validity " + sec);
				sec = 60;
			}
			
			// sec is a short, so 1000 * sec is at most 32767000 and cannot overflow an int.
			this.validUntil = this.loadTime + 1000 * sec;
			
			// Read return track
			int n = in.readShort();
			this.segments = new ImageHeader[n];
			
			for (int i = 0; i < n; i++) {
				this.segments[i] = new ImageHeader(in);
			}
			
			// Load outbound track
			if (in.readBoolean()) {
				this.track = new Track(in, io);
			}
			
			ServerRequest.bytesTransferred += 1 * 1 + 2 * 4;
		}
		else {
			// Valid for a day
			this.validUntil = this.loadTime + (24 * 60 * 60 * 1000);
		}
		
		int itemCount = in.readShort();
		ServerRequest.bytesTransferred += 3;
		
		// Create list
		this.items = new Vector(itemCount);
		
		if (itemCount > 0) {
			// Read from data stream
			for (int i = 0; i < itemCount; i++) {
				TrafficMessage msg = new TrafficMessage(this, in, io, this.loadTime, hasBigText, working);
				
				// Items outside the filter are dropped at read time, and only kept items can set
				// hasAlerts. read() never clears hasAlerts.
				if (msg.matchesTypeMask(this.filterFlags)) {
					if (msg.severity != -1) {
						this.hasAlerts = true;
					}
					
					this.items.addElement(msg);
				}
			}
		}
		
		// Remove expired messages
		purgeExpired();
	}
	
	/** Return list size */
	public int size() {
		if (this.items == null) {
			return 0;
		}
		
		return this.items.size();
	}
	
	/** Return message at given index */
	public TrafficMessage get(int index) {
		return (TrafficMessage) this.items.elementAt(index);
	}
	
	/** True if there are messages that mach */
	public boolean sameLine(Departures list) {
		if (list != null && size() > 0 && list.size() > 0) {
			TrafficMessage a = get(0);
			TrafficMessage b = list.get(0);
			
			// Only the first message of each list is compared.
			return a.messageId == b.messageId;
		}
		
		return false;
	}
	
	/** Find message having the given id */
	public TrafficMessage findByLine(int messageId) {
		int i, sz = this.items.size();
		TrafficMessage msg;
		
		for (i = 0; i < sz; i++) {
			msg = get(i);
			
			if (msg.messageId == messageId) {
				return msg;
			}
		}
		
		// Not found
		return null;
	}
	
	/** Remove the first message for a line */
	public void removeLine(int messageId) {
		int i, sz = this.items.size();
		TrafficMessage msg;
		
		boolean snoozeAfter = false;
		
		for (i = 0; i < sz; i++) {
			msg = get(i);
			
			if (msg.messageId == messageId) {
				// Only the first matching message is removed. If it was selected, the selection is
				// recomputed from current route progress.
				if (msg == selected) {
					snoozeAfter = true;
				}
				
				this.items.removeElementAt(i);
				break;
			}
		}
			
		if (snoozeAfter) {
			this.selected = null;
			updateNext(Lightpilot.navigation.getProgress());
		}
	}
	
	/** Return bounding box */
	public GeoBounds getRoute() {
		if (this.route != null) {
			return this.route;
		}
		
		// With no stored bounds, a new box is built on each call from all messages plus the
		// current GPS position.
		GeoBounds r = new GeoBounds();
		int i, sz = size();
		
		for (i = 0; i < sz; i++) {
			r.includeBox(get(i).getBounds());
		}
		
		r.includePoint(Lightpilot.locator.position);
		
		return r;
	}
	
	/** Return current filter */
	public int getFilter() {
		return this.filterFlags;
	}
	
	/** Apply filter to list content */
	public boolean applyFilter(int filterFlags) {
		if (this.filterFlags == filterFlags) {
			// Filter is the same
			return true;
		}
		
		// The filter can only narrow. A request for any bit not in the current filter returns
		// false, since the dropped items are gone.
		if ((filterFlags & (~ this.filterFlags)) > 0) {
			// Filter can not be more permissive
			return false;
		}
		
		int i, sz = size();
		
		for (i = 0; i < sz; i++) {
			if (!get(i).matchesTypeMask(filterFlags)) {
				// The index steps back so the element shifted into this slot is checked too.
				this.items.removeElementAt(i--);
				sz--;
			}
			
			this.filterFlags = filterFlags;
		}
		
		return true;
	}

	/** Return true if message does not have to be updated */
	public boolean isFresh() {
		// Any filter bit other than 0x0002 and 0x0200 shortens freshness to two minutes, and
		// otherwise it is one hour.
		long timeout = (this.filterFlags & 0xfdfd) > 0 ? TWO_MINUTES_MS : HOUR_MS;
		
		return (System.currentTimeMillis() - this.loadTime) < timeout;
	}
	
	/** Remove expired messages, return true if no check was due */
	private boolean purgeExpired() {
		long now = System.currentTimeMillis();
		
		if (now > this.nextCheck) {
			int i, sz = size();
			long nearestTime = Long.MAX_VALUE;
			
			for (i = 0; i < sz; i++) {
				TrafficMessage item = (TrafficMessage) get(i);	
				
				if (item.expiryTime != 0) {
					// An expiry time of 0 means the message never expires.
					if (item.expiryTime <= now) {
						// Remove item when time expires
						this.items.removeElementAt(i--);
						sz--;
					}
					else if (nearestTime > item.expiryTime) {
						nearestTime = item.expiryTime;
					}
				}
			}
			
			return false;
		}
		
		return true;
	}
	
	/** Update message timing. Return true if screen was opened */
	public boolean updateNext(int deltaTime) {
		// Only the first three messages are checked on each update.
		int k, sz = Math.min(size(), 3);
		
		TrafficMessage item = null;
		TrafficMessage best = null;
		boolean hasAlerted = false;
		
		for (k = 0; k < sz; k++) {
			item = (TrafficMessage) get(k);
			
			// Messages whose minDelay has been passed are removed, and k steps back to check the
			// next one in the same slot.
			if (item.minDelay < deltaTime) {
				this.items.removeElementAt(k--);
				sz--;
			}
			else {
				int t = item.routeOffset - deltaTime;
				
				// The first message within its radius becomes the selection. Because cached is
				// set, the dispatch fires once per message.
				if (t < item.radius && best == null) {
					if (Lightpilot.getViewType() == 4 && !item.cached) {
						Lightpilot.audio.dispatch((byte) 55, (byte) 0);
						item.lastUpdate = System.currentTimeMillis();
					}
					
					item.cached = true;
					
					best = item;
				}
				
				// Do we need to trigger alert?
				if (item.distance != 0 && t < item.distance) {
					// At most one dialog opens per call. The distance below is cleared even when a
					// dialog was already shown, so each message can trigger an alert only once.
					if (!hasAlerted) { // No more than one alert at a time
						Lightpilot.audio.dispatch((byte) 55, (byte) 0);
					
						// Open dialog
						MessageDialog alert =
							new MessageDialog(
									TextTable.texts[638], 
									item.getTypeName(),
									TextTable.texts[240],
									TextTable.texts[158],
									Lightpilot.getScreen(0), 
									(short) 91,
									(short) -1,
									(short) -1,
									null);
						alert.payload = item;
						// The dialog is posted with a 20 second delay.
						alert.postDelayed(20 * 1000L);
					
						// Add message content to dialog
						RichText richDetails = new RichText(WidgetPanel.scrollStyle, TitledPanel.availableHeight() - 10 - WidgetPanel.borderWidth);
						int foreground = Colors.palette[11];
						int y = 5;
						
						// Add detail icon
						y += richDetails.addIndentedText(item.getIcon(), 4);
						
						richDetails.layoutText(item.getTypeName(), WidgetPanel.buttonStyle, foreground, y);
						richDetails.addActionItem(item, WidgetPanel.buttonStyle, y);
						
						alert.setMessage(richDetails, 0);
						Lightpilot.setScreen(alert);
						hasAlerted = true;
					}
					
					item.distance = 0;
				}
			}
		}
		
		// Remove expired messages
		purgeExpired();
		
		// If item not inside radius use first item
		if (best == null) {
			// With no message in range, the first message stays selected only while snooze is
			// active. Otherwise the snooze is cleared.
			if (size() > 0 && this.snoozeUntil > System.currentTimeMillis()) {
				item = get(0);
				
				if (Lightpilot.getViewType() == 4 && item.lastUpdate == 0) {
					Lightpilot.audio.dispatch((byte) 55, (byte) 0);
	
					item.lastUpdate = System.currentTimeMillis();
				}
				
				best = item;
			}
			else {
				this.snoozeUntil = 0;
			}
		}
		
		this.selected = best;

		return hasAlerted;
	}
	
	/** Return hashcode for the list */
	public int hashCode() {
		int i, sz = size();
		int hash = 0;
		TrafficMessage item;
		
		for (i = 0; i < sz; i++) {
			item = get(i);
			
			// Avoided messages add 100000, so changing a mark changes the hash.
			hash = 31 * hash + item.messageId + (item.avoided ? 100000 : 0);
		}
		
		return hash;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return DrawUtil.formatMessage(650, Integer.toString(size()));
	}
	
	/** Remove all messages */
	public void clear() {
		this.items = null;
		this.selected = null;
	}

	/** Return filter based on avoided messages */
	public String joinLines(String extra) {
		TrafficMessage msg;
		StringBuffer sb = new StringBuffer();
		int sz = size();
		
		int i;
		
		for (i = 0; i < sz; i++) {
			msg = get(i);
			
			if (msg.avoided) {
				if (sb.length() != 0) {
					sb.append(',');
				}
				
				// The result holds the avoided message ids, then extra, joined by commas. For
				// example, ids 12 and 40 with extra "R" give "12,40,R".
				sb.append(msg.messageId);
			}
		}
		
		if (extra != null) {
			if (sb.length() != 0) {
				sb.append(',');
			}
			
			sb.append(extra);
		}
		
		return sb.toString();
	}
	
	/** Return true if there are any marked messages in the list */
	public boolean hasMarked() {
		int i, sz = size();
		
		for (i = 0; i < sz; i++) {
			if (get(i).avoided) {
				return true;
			}
		}
		
		return false;
	}
	
	/** Remove all marks */
	public void clearMarks() {
		int i, sz = size();
		
		for (i = 0; i < sz; i++) {
			get(i).avoided = false;
		}
	}
	
	/** Request departures */
	public void requestDepartures() {
		Route route = Lightpilot.navigation.getCurrentRoute();
		ServerRequest avoidRequest = ServerRequest.createAvoidInfoRequest(
			joinLines(route.label),
			Lightpilot.locator.position,
			route.getAllNodes(),
			route.getStartIndex(),
			route.getType(),
			this);
		
		Lightpilot.showFormDefault(TextTable.texts[284], avoidRequest);
		
	}

	/** Handle server response */
	public void onResponse(ServerRequest request, int id, Object data) {
		// The response holds the error message, title, track and the list of avoided message ids,
		// in that order.
		Object[] obj = (Object[]) data;
		String msg = (String) obj[0];
		String title = (String) obj[1];
		Track track = (Track) obj[2];
		int[] codes = (int[]) obj[3]; 
		
		if (msg != null) {
			// Show error message
			Lightpilot.showMessage(msg, title, null);
		}
		else {
			// Return to route information
			Lightpilot.closeCurrentForm();
		}
		
		// Remove avoided messages from list
		if (codes != null) {
			for (int i = 0; i < codes.length; i++) {
				// Each removal can reselect through removeLine when the selected message goes.
				removeLine(codes[i]);
			}
		}
		
		if (track != null) {
			((NavigationScreen) Lightpilot.getScreen(3)).setTrack(track);
		}
		else {
			Lightpilot.backTo(4);
		}
	}

	/** Handle status update */
	public void onStatus(short status, Object data) {
	}

	/** Handle request failure */
	public void onMessage(ServerRequest client, int messageId, int arg, Object data) {
		// List could not be retrieved
		Lightpilot.dispatchCommand(arg, data);
	}
}
