/*
 * Builds HTTP query strings for each kind of server request and runs each request on its own
 * thread, decoding the binary reply and handing the result to a CommandListener2. Static factory
 * methods assemble the query and call a private constructor, which may append credentials and
 * always calls start() at once; run() then opens the connection, reads a leading status byte, may
 * refresh the stored checksum and level, reads a second status byte, and decodes a body chosen by
 * requestType. Static state shared by all requests holds the user id, checksum, access level,
 * message sync id and queued message packets, persisted in records 257 and 7. loadSettings must
 * have set userId before any factory that uses the seven-argument constructor is called.
 */
package se.pridatra.lp.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.NavigationState;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.TrafficDetailsListener;
import se.pridatra.lp.map.MapChunk;
import se.pridatra.lp.poi.PoiItem;
import se.pridatra.lp.poi.SearchQuery;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Bounds;
import se.pridatra.lp.util.CacheEntry;
import se.pridatra.lp.util.Compass;
import se.pridatra.lp.util.Constants;
import se.pridatra.lp.util.DataStreams;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.SearchCriteria;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.util.TimedCache;
import se.pridatra.lp.util.Utils;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.Attribute;

/**
 * Takes various request types and send them <b>asynchronously</b> to server.
 * Always call one of the static request methods to start a request.
 */
public class ServerRequest extends Thread implements CommandListener2 {
	/**
	 * Credentials shared by every request. The first two characters of userId are a check value
	 * and are stripped before the number is sent.
	 */
	private static String userId, checksum;
	/**
	 * Access level stored with the checksum in record 257; run() replaces it only under the level
	 * rules applied to each reply.
	 */
	private static int	  level;

	/**
	 * Message packets of types 1, 2 and 4 received by type 13 requests, oldest first; code that
	 * changes it synchronizes on this Vector and then persists it with saveMessages.
	 */
	public static Vector	allMessages	= new Vector();
	/**
	 * Sent as mid on every credentialed request and replaced by the sync id in each message reply.
	 */
	private static int		userSyncId	= 0;
	/**
	 * Number of map chunks asked for (mcs) in route requests; mapComplRequest uses it to compute
	 * the last id, e.g. id 40 gives lmid 40 + 100 - 1 = 139.
	 */
	private static int		mapCount	= 100;

	/**
	 * Restores credentials from record 257 and queued messages from record 7, then returns whether
	 * a checksum is available. When the stored profile name differs from the current version
	 * string, it also starts a version request (type 14).
	 */
	public static boolean loadSettings() {
		try {
			synchronized (Lightpilot.recordLock) {
				// Record 257 layout: UTF user id, UTF checksum, one level byte, in the same order
				// run() writes it.
				byte[] rb = Lightpilot.readRecord(257);
				if (rb != null) {
					ByteArrayInputStream bin = new ByteArrayInputStream(rb);
					DataInputStream din = new DataInputStream(bin);
					userId = din.readUTF();
					checksum = din.readUTF();
					// read() yields the unsigned byte 0..255, or -1 if the record ends here.
					level = din.read();

					// isValidChecksum reads the static userId, so userId must be assigned before
					// this check.
					if (!isValidChecksum(checksum)) {
						userId = null;
						checksum = null;
						level = 0;
					}
				}
			}
		} catch (Exception e) {
			// A failure partway through leaves whatever fields were assigned before the exception.
			Lightpilot.log("Loader1", e);
		}
		
		// Record 7 layout: int sync id, short count, then that many packets, matching
		// saveMessages.
		try {
			byte[] rb = Lightpilot.readRecord(7);
			if (rb != null) {
				ByteArrayInputStream bin = new ByteArrayInputStream(rb);
				DataInputStream din = new DataInputStream(bin);
				DataStreams ds = new DataStreams();
				userSyncId = din.readInt();
				int count = din.readShort();
				for (int i = 0; i < count; i++) {
					// Packets are appended to what allMessages already holds, so a second call
					// adds the same packets again.
					allMessages.addElement(new Packet(din, ds));
				}
			}
		} catch (Exception e) {
			Lightpilot.log("Loader2", e);
		}

		/** reset map count */
		mapCount = 100;
		
		// With no record or a checksum that failed validation, nothing is sent and false is
		// returned.
		if (checksum == null)
			return false;

		// case 14 and case 12 in run() store exactly this string, so the version request is sent
		// again only after the version changes.
		String version = Lightpilot.versionName + "nav1.example" + "/nav1";
		if (!version.equals(Settings.profileName)) {
			StringBuffer sb = new StringBuffer(200);
			sb.append("cmd=version&version=");
			sb.append(15);
			sb.append("_");
			sb.append(Utils.cleanNonASCII(Lightpilot.versionName));
			// The request starts its own thread; no listener is given, so its callbacks go to this
			// object's empty methods.
			new ServerRequest(14, "User", sb, null, null, null, null);
			Lightpilot.getScreen(14).setState((short) 72);
		}
		return true;
	}

	/**
	 * Parses the user id without its two leading check digits, e.g. "4200001234" gives 1234; a
	 * null or non-numeric id gives -1.
	 */
	public static int getUserNumber() {
		try {
			return Integer.parseInt(userId.substring(2));
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Type 13 request; run() also starts one by itself whenever a reply's first byte is 65.
	 */
	public static ServerRequest newMessageRequest(){
		StringBuffer sb = new StringBuffer(200);
		sb.append("cmd=message&bnr=");
		sb.append(4846);
		sb.append("&u=");
		sb.append(15);
		return new ServerRequest(13, "User", sb, null, null, null, null);
	}
	
	/**
	 * Writes record 7 in the layout loadSettings reads; both callers hold the allMessages lock.
	 */
	private static void saveMessages() throws IOException {
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bin);
		int count = allMessages.size();
		
		dout.writeInt(userSyncId);
		dout.writeShort(count);
		for (int i = 0; i < count; i++) {
			((Packet) allMessages.elementAt(i)).write(dout);
		}
		Lightpilot.writeRecord(7, bin.toByteArray(), true);
		dout.close();
	}

	/**
	 * Removes the first count messages, which are the oldest, and saves the rest. A count larger
	 * than the queue makes removeElementAt throw ArrayIndexOutOfBoundsException, which the try
	 * below does not catch.
	 */
	public static void deleteMessages(int count) {
		synchronized (allMessages) {
			for (int i = 0; i < count; i++) {
				allMessages.removeElementAt(0);
			}
			try {
				saveMessages();
			} catch (Exception e) {
				Lightpilot.log("deleteMessages", e);
			}
		}
	}

	/**
	 * Throws IOException if the RMS file could not be written.
	 * Does not save anything if silent is true.
	 */
	public static ServerRequest register(String lightpilotCode, CommandListener2 listener, boolean silent) throws IOException {
		// The code must have 20 characters: a 10-digit user id followed by a 10-character key. Any
		// format or check failure returns null before anything is stored.
		if (lightpilotCode.length() != 20) return null;
		String userId = lightpilotCode.substring(0, 10);
		String key = lightpilotCode.substring(10);
		for (int i = 0; i < 10; i++) {
			// Every user-id character must be a digit and every key character must not be one.
			if (!Character.isDigit(userId.charAt(i)) || Character.isDigit(key.charAt(i)))
				return null;
		}
		// The first two digits are the check value. The remaining eight digits, XORed with each
		// key character, must give that value as x % 99 + 1. Example: suffix 00000000 and key
		// "AAAAAAAAAA" XOR 65 ten times back to 0, and 0 % 99 + 1 = 1, so the id must start with
		// "01".
		int rightChecksum = Integer.parseInt(userId.substring(0, 2));
		int checksum = Integer.parseInt(userId.substring(2));
		for (int i = 0; i < 10; i++) {
			checksum ^= key.charAt(i);
		}
		if (rightChecksum != checksum % 99 + 1)
			return null;
		// Raw id and key go to both records 258 and 8; run() later reads 258 to register again
		// silently.
		if (!silent) {
			synchronized (Lightpilot.recordLock) {
				ByteArrayOutputStream bin = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(bin);
				dout.writeUTF(userId);
				dout.writeUTF(key);
				byte[] bytes = bin.toByteArray();
				Lightpilot.writeRecord(258, bytes, true);
				Lightpilot.writeRecord(8, bytes, true);
				dout.close();
			}
		}
		// Compared before the static field is overwritten below, and only for a non-silent
		// registration.
		if (ServerRequest.userId != null) {
			if (!silent) {
				if (!ServerRequest.userId.equals(userId)) {
					/* The user has changed, delete list of saved destinations */
					((FavouritesScreen) Lightpilot.getScreen(3)).resetDestinationList();
				}
			}
		}
		// With level 0 any valid checksum in the reply is accepted: a higher new level passes the
		// first test and a new level of 0 passes the last.
		level = 0;
		ServerRequest.userId = userId;
		
		// Built as a full path for the six-argument constructor, so the stored credentials are not
		// appended; the new id and key travel in the query instead.
		StringBuffer message = new StringBuffer();
		message.append("User?cmd=register2&eula=1&version=");
		message.append(15);
		message.append("_");
		message.append(Utils.cleanNonASCII(Lightpilot.versionName));
		message.append("&lang=");
		message.append("sv");
		message.append("&key=");
		message.append(key);
		message.append("&user=");
		message.append(userId);
		// The device identifier is sent only when getImei finds one.
		String imei = getImei();
		if (imei != null) {
			message.append("&imei=");
			message.append(Utils.cleanNonASCII(imei));
		}
		return new ServerRequest(12, message.toString(), null, null, null, listener);
	}

	/**
	 * Type 22; run() returns the length-prefixed body as a byte array.
	 */
	public static ServerRequest lookupExtraCategories(CommandListener2 listener) {
		StringBuffer sb = new StringBuffer();
		sb.append("cmd=getExtraCat");
		sb.append("&pf=");
		sb.append("eu");
		return new ServerRequest(22, "Lookup", sb, null, null, null, listener);
	}

	/**
	 * Type 20 without credentials; run() skips the level and checksum block for it and completes
	 * with null.
	 */
	public static ServerRequest comCheckRequest(CommandListener2 listener) {
		return new ServerRequest(20, "User?cmd=comcheck", null, null, null, listener);
	}
	
	/**
	 * Type 21 without credentials; the reply has no level and checksum block and completes with
	 * one compact string.
	 */
	public static ServerRequest testAccountRequest(CommandListener2 listener) {
		StringBuffer sb = new StringBuffer();
		sb.append("User");
		sb.append("?cmd=testaccount");
		String imei = getImei();
		if (imei != null) {
			sb.append("&imei=");
			sb.append(Utils.cleanNonASCII(imei));
		}
		sb.append("&lang=");
		sb.append("sv");

		if (Settings.autoRoute) {
			sb.append("&impu=true");
		}
		
		return new ServerRequest(21, sb.toString(), null, null, null, listener);
	}

	/**
	 * Type 19; the reply sets Settings.unitType and completes with a URL string.
	 */
	public static ServerRequest upgradeRequest(String upCode, CommandListener2 listener) {
		StringBuffer name = new StringBuffer();
		name.append("cmd=upgrade2&key=");
		name.append(Utils.cleanNonASCII(upCode));
		return new ServerRequest(19, "User", name, null, null, null, listener);
	}

	/**
	 * Type 0. The MapRenderer built here is the payload and receives the decoded PNG as its base
	 * image; when routeTarget is non-null, the renderer also becomes that route's guide.
	 */
	public static ServerRequest mapRequest(GeoPoint point, int zoom, boolean retina, int width, int height, Route routeTarget, CommandListener2 listener) {
		StringBuffer message = new StringBuffer(200);
		message.append("cmd=png");
		message.append("&la=");
		message.append(point.latitude);
		message.append("&lo=");
		message.append(point.longitude);
		message.append("&z=");
		message.append(zoom);
		if (retina)
			message.append("&r=2");
		message.append("&w=");
		message.append(width);
		message.append("&h=");
		message.append(height);
		message.append("&s=");
		message.append(Settings.autoRoute ? "E" : "M");

		MapRenderer mr = new MapRenderer(point, zoom, retina);

		return new ServerRequest(0, "Map", message, null, mr, routeTarget, listener);
	}

	/**
	 * Type 7. The start position and heading come from the compass, and the single destination
	 * comes from to.location, which is what currentPos holds. The reply is loaded into the new
	 * Route, then map chunks are streamed to the listener through loadMaps.
	 */
	public static ServerRequest routeRequest(Compass compass, Constants to, int truncate, NavigationState listener) {
		GeoPoint currentPos = to.location;

		StringBuffer sb = new StringBuffer();
		sb.append("cmd=route");
		sb.append("&mm=1");
		sb.append("&fla=");
		sb.append(compass.latitude);
		sb.append("&flo=");
		sb.append(compass.longitude);
		sb.append("&dir=");
		sb.append(compass.bearing);
		sb.append("&spd=");
		sb.append(compass.offset);
		sb.append("&prcsn=");
		sb.append(compass.getSignal());
		sb.append("&rm=");
		// The same truncate value is sent as rm and given to the Route that will hold the reply.
		sb.append(truncate);
		sb.append("&ndest=1");
		sb.append("&la0=");
		sb.append(currentPos.latitude);
		sb.append("&lo0=");
		sb.append(currentPos.longitude);

		/* Add search string if special name has been attached */
		SearchCriteria sc = to.criteria;
		// sn0 is added only when the destination has criteria with a surname.
		if (sc != null && sc.getSurname() != null) {
			sb.append("&sn0=");
			sb.append(Utils.cleanNonASCII(sc.getSurname()));
		}
 
		sb.append("&mcs=");
		sb.append(mapCount);

		return new ServerRequest(7, "Route", sb, null, new Route(to, truncate), null, listener);
	}

	/**
	 * Same query as routeRequest but type 8, with nosm for the offset and nomm for a non-zero id.
	 */
	public static ServerRequest rerouteRequest(Compass compass, Constants to, int truncate, int offset, int id, NavigationState routeTarget)
			{
		GeoPoint currentPos = to.location;

		StringBuffer sb = new StringBuffer();
		sb.append("cmd=reroute");
		sb.append("&mm=1");
		sb.append("&fla=");
		sb.append(compass.latitude);
		sb.append("&flo=");
		sb.append(compass.longitude);
		sb.append("&dir=");
		sb.append(compass.bearing);
		sb.append("&spd=");
		sb.append(compass.offset);
		sb.append("&prcsn=");
		sb.append(compass.getSignal());
		sb.append("&rm=");
		sb.append(truncate);
		sb.append("&ndest=1");
		sb.append("&la0=");
		sb.append(currentPos.latitude);
		sb.append("&lo0=");
		sb.append(currentPos.longitude);

		/* Add search string if special name has been attached */
		SearchCriteria sc = to.criteria;
		if (sc != null && sc.getSurname() != null) {
			sb.append("&sn0=");
			sb.append(Utils.cleanNonASCII(sc.getSurname()));
		}
		sb.append("&mcs=");
		sb.append(mapCount);
		sb.append("&nosm=");
		sb.append(offset);
		// An id of 0 leaves nomm out.
		if (id != 0) {
			sb.append("&nomm=");
			sb.append(id);
		}

		return new ServerRequest(8, "Route", sb, null, new Route(to, truncate), null, routeTarget);
	}

	/**
	 * Type 9 asks for map ids id through id + mapCount - 1. Its reply goes to loadMaps with
	 * lockFisrst true, so no chunk is passed to addFirstMap except the null one for an empty
	 * reply.
	 */
	public static ServerRequest mapComplRequest(int id, NavigationState current) {
		StringBuffer sb = new StringBuffer();
		sb.append("cmd=mapcompl");
		sb.append("&fmid=");
		sb.append(id);
		sb.append("&lmid=");
		sb.append(id + mapCount - 1);
		return new ServerRequest(9, "Route", sb, null, null, null, current);
	}

	/**
	 * Only CacheEntry elements whose details are null are requested; other elements are skipped.
	 * Entries 7 and 9 lacking details give "ids=2,7,9".
	 */
	public static ServerRequest trafficDetailsRequest(Vector list, CommandListener2 listener) {
		StringBuffer header = new StringBuffer();
		header.append("type=details");
		header.append("&ids=");

		StringBuffer body = new StringBuffer();
		int count = 0;
		for (int i = 0; i < list.size(); i++) {
			Object o = list.elementAt(i);
			if (o instanceof CacheEntry) {
				CacheEntry tm = (CacheEntry) o;
				if (tm.details == null) {
					body.append(",");
					body.append(tm.id);
					count++;
				}
			}
		}

		// The count is written first; each id carries its own leading comma, which separates it
		// from the count.
		header.append(count);
		header.append(body.toString());

		return new ServerRequest(11, "Traffic", header, null, null, null, listener);
	}

	/**
	 * Type 10 sends the bounding box of the cache's owner plus the cache flags. The cache itself
	 * is the payload that readEntries fills from the reply.
	 */
	public static ServerRequest trafficRequest(TimedCache c, CommandListener2 listener) {
		Bounds box = c.getOwner();
		StringBuffer header = new StringBuffer();
		header.append("type=traffic");
		header.append("&mila=" + box.minLatitude);
		header.append("&milo=" + box.minLongitude);
		header.append("&mala=" + box.maxLatitude);
		header.append("&malo=" + box.maxLongitude);
		header.append("&tf=");
		header.append(c.getFlags());
		return new ServerRequest(10, "Traffic", header, null, c, null, listener);
	}

	/**
	 * @param filter
	 *            Search criteria
	 */
	public static ServerRequest addressRequest(SearchCriteria filter, boolean doNotSearch, CommandListener2 listener) {
		// Type 1; the filter is the payload used to build the SearchResult. getFirstName must not
		// be null because equals is called on it.
		StringBuffer message = new StringBuffer();
		message.append("cmd=adr");
		if (doNotSearch)
			message.append("&final=1");
		message.append("&country=");
		message.append(Utils.cleanNonASCII(filter.getCountry()));
		message.append("&region=");
		message.append(Utils.cleanNonASCII(filter.getCounty()));
		message.append("&city=");
		message.append(Utils.cleanNonASCII(filter.getStreet()));
		message.append("&citypart=");
		message.append(Utils.cleanNonASCII(filter.getCity()));
		message.append("&postal=");
		message.append(Utils.cleanNonASCII(filter.getDistrict()));
		message.append("&street=");
		message.append(Utils.cleanNonASCII(filter.getSurname()));
		String number = filter.getFirstName();
		// An empty house number is left out.
		if (!number.equals("")) {
			message.append("&number=");
			message.append(Utils.cleanNonASCII(number));
		}
		return new ServerRequest(1, "Lookup", message, null, filter, null, listener);
	}

	/**
	 * Type 2; the reply is two ints that become a GeoPoint.
	 */
	public static ServerRequest coordRequest(String north, String east, CommandListener2 listener) {
		StringBuffer message = new StringBuffer();
		message.append("cmd=coord");
		message.append("&x=");
		message.append(Utils.cleanNonASCII(north));
		message.append("&y=");
		message.append(Utils.cleanNonASCII(east));
		return new ServerRequest(2, "Lookup", message, null, null, null, listener);
	}

	/**
	 * Type 3; the reply is decoded into a SearchCriteria.
	 */
	public static ServerRequest positionRequest(GeoPoint point, CommandListener2 listener) {
		StringBuffer message = new StringBuffer();
		message.append("cmd=pos");
		message.append("&la=");
		message.append(point.latitude);
		message.append("&lo=");
		message.append(point.longitude);
		return new ServerRequest(3, "Lookup", message, null, null, null, listener);
	}

	/**
	 * Type 4; the reply is one string.
	 */
	public static ServerRequest altPositionRequest(GeoPoint point, CommandListener2 listener) {
		StringBuffer message = new StringBuffer();
		message.append("cmd=altPos");
		message.append("&la=");
		message.append(point.latitude);
		message.append("&lo=");
		message.append(point.longitude);
		return new ServerRequest(4, "Lookup", message, null, null, null, listener);
	}

	/**
	 * Type 5. orderIndex 2 sends nearby-destination parameters instead of a position. orderIndex 3
	 * requires query.location to be a Compass and adds heading fields. Result count and radius are
	 * sent only when non-zero, and the reply becomes a PoiList.
	 */
	public static ServerRequest poiRequest(SearchQuery query, CommandListener2 listener) {
		StringBuffer message = new StringBuffer();
		message.append("cmd=poi3");
		if (query.orderIndex == 2) {
			// Nearby destinations
			message.append("&nd=1&sp=");
			message.append(query.count);
			message.append("&r=");
			message.append(query.rating);
		} else {
			GeoPoint pos = query.location;
			if (query.orderIndex == 3) {
				// Throws ClassCastException if the location is a plain GeoPoint.
				Compass compass = (Compass) pos;
				message.append("&dir=");
				message.append(compass.bearing);
				message.append("&spd=");
				message.append(compass.offset);
			}
			message.append("&la=");
			message.append(pos.latitude);
			message.append("&lo=");
			message.append(pos.longitude);
		}

		if (query.maxResults != 0) {
			message.append("&cn=");
			message.append(query.maxResults);
		}

		if (query.radius != 0) {
			message.append("&acn=");
			message.append(query.radius);
		}

		message.append("&n=");
		message.append(query.flags);

		String text = query.text;
		// Text is sent only when it is non-null and non-empty.
		if (text != null && !"".equals(text)) {
			message.append("&bn=");
			message.append(Utils.cleanNonASCII(text));
		}

		return new ServerRequest(5, "Lookup", message, null, query, null, listener);
	}

	/**
	 * Type 23. POI name, position and category are sent only while the item is not yet extended.
	 * The image id is sent only when an id exists and no image is loaded. The reply fills the same
	 * object.
	 */
	public static ServerRequest destDetailsRequest(Constants to, int iw, CommandListener2 listener) {
		StringBuffer message = new StringBuffer();
		message.append("cmd=destDetails");
		message.append("&iw=");
		message.append(iw);

		/* Add POI details */
		if (to instanceof PoiItem) {
			PoiItem item = (PoiItem) to;
			if (!item.extended) {
				message.append("&name=");
				message.append(Utils.cleanNonASCII(item.getTitle()));
				message.append("&la=");
				message.append(item.location.latitude);
				message.append("&lo=");
				message.append(item.location.longitude);
				message.append("&cn=");
				message.append(item.categoryId);
			}
		}
		/* Add image details */
		if (to.imageId != 0 && to.image == null) {
			message.append("&iid=");
			message.append(to.imageId);
		}

		return new ServerRequest(23, "Lookup", message, null, to, null, listener);
	}

	/**
	 * Type 17; dataType is boxed as the payload because run() needs it to build the PoiList.
	 */
	public static ServerRequest ywpRequest(String country, String ywpID, String ywpName, int dataType, CommandListener2 listener) {
		StringBuffer message = new StringBuffer();
		message.append("cmd=ywp");
		message.append("&compr=1");
		message.append("&type=");
		message.append(dataType);
		message.append("&country=");
		message.append(Utils.cleanNonASCII(country));
		message.append("&name=");
		message.append(Utils.cleanNonASCII(ywpID));
		if (ywpName != null) {
			message.append("&city=");
			message.append(Utils.cleanNonASCII(ywpName));
		}
		return new ServerRequest(17, "Lookup", message, null, new Integer(dataType), null, listener);
	}

	/**
	 * Type 6. The destination list becomes a POST body: clean flag, short count, then each entry
	 * written with the current time in seconds. If writing fails, body stays null and the request
	 * goes out as a GET. run() casts the listener to FavouritesScreen.
	 */
	public static ServerRequest destSyncRequest(boolean cleanSync, Vector destinationList, CommandListener2 listener) {
		StringBuffer header = new StringBuffer();
		int size = destinationList.size();
		byte[] body = null;
		// Seconds since the epoch, truncated to int.
		int now = (int) (System.currentTimeMillis() / 1000);
		header.append("cmd=destSync2");
		try {
			ByteArrayOutputStream bin = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bin);
			dout.writeBoolean(cleanSync);
			dout.writeShort(size);
			for (int i = 0; i < size; i++) {
				Constants d = (Constants) destinationList.elementAt(i);
				d.write(dout, now, false);
			}
			body = bin.toByteArray();
			dout.close();
		} catch (Exception e) {
			Lightpilot.log("sendSynchronizationRequest", e);
		}
		return new ServerRequest(6, "User", header, body, null, null, listener);
	}
	
	/**
	 * Type 15; the reply completes with null.
	 */
	public static ServerRequest subscriptionUpgradeRequest(int days, CommandListener2 listener) {
		StringBuffer header = new StringBuffer();
		header.append("cmd=subscriptionupgrade");
		header.append("&id=");
		header.append(days);
		return new ServerRequest(15, "User", header, null, null, null, listener);
	}
	
	/**
	 * Type 16; the reply completes with one string.
	 */
	public static ServerRequest subscriptionInfoRequest(CommandListener2 listener) {
		StringBuffer header = new StringBuffer();
		header.append("cmd=subscriptioninfo");
		return new ServerRequest(16, "User", header, null, null, null, listener);
	}
	
	/**
	 * Appends language, sync id and user credentials to the query and starts the request.
	 * 
	 * @param post
	 *            If non-null a POST will be done with this body.
	 */
	private ServerRequest(int requestType, String script, StringBuffer message, byte[] post, Object payload, Object extra, CommandListener2 listener) {
		// Runs on the caller's thread, so a null userId throws here and no thread starts. The
		// checksum follows the user number directly, with no separator.
		message.append("&lang="); message.append("sv");
		message.append("&mid="); message.append(userSyncId);
		message.append("&user=");
		/* Chop off the first 2 characters from the user number */
		message.append(ServerRequest.userId.substring(2));

		message.append(checksum);
		this.requestType = requestType;
		// Only the path after the scheme is stored; run() prefixes host and port.
		this.path = "//nav1/" + script + "?" + message;
		this.postBody = post;
		this.payload = payload;
		this.extra = extra;
		// Falling back to this routes callbacks to the empty methods below, so results are
		// dropped.
		this.listener = (listener != null) ? listener : this;

		// The thread starts before the factory returns, so every field must be assigned before
		// this call.
		start();
	}

	/**
	 * The path already holds script and query; nothing is appended. register, comCheckRequest and
	 * testAccountRequest use this form so that no stored credentials are needed.
	 */
	private ServerRequest(int requestType, String path, byte[] post, Object payload, Object extra, CommandListener2 listener) {
		this.requestType = requestType;
		this.path = "//nav1/" + path;
		this.postBody = post;
		this.payload = payload;
		this.extra = extra;
		this.listener = (listener != null) ? listener : this;
		start();
	}

	/**
	 * Held in fields so that cancel() can close them from another thread while run() blocks on
	 * them.
	 */
	private StreamConnection connection = null;
	private DataInputStream input = null;

	/** Type of request */
	public int requestType = 0;

	private String path = null;
	private byte[] postBody = null;

	/**
	 * Object supplied by the factory that run() fills or uses to decode the reply, such as a
	 * MapRenderer, Route, cache, query or boxed type.
	 */
	private Object payload = null; // Data to provide to the network method that don't come with the
								// answer

	private Object extra = null; // Data that helps but are not needed to complete a request

	private CommandListener2 listener = null;

	/**
	 * Set by cancel() and on every exit of run(); while it is true, run() reports no error for
	 * exceptions caused by a closed connection.
	 */
	private boolean cancelled = false;

	/**
	 * Closing the connection and input makes a blocking read in run() throw. run() then sees
	 * cancelled and stays silent, so the listener gets only status 1002 from here.
	 */
	public void cancel() {
		cancelled = true;
		try {
			if (connection != null)
				connection.close();
		} catch (Exception e) {
			Lightpilot.log("cancelRequest1", e);
		}
		connection = null;
		try {
			if (input != null) {
				input.close();
				input = null;
			}
		} catch (Exception e) {
			Lightpilot.log("cancelRequest2", e);
		}
		if (listener != null)
			listener.onStatus(requestType, 1002, null);
	}
	
	/**
	 * Becomes false after cancel() or once run() has finished, whatever the outcome.
	 */
	public boolean isActive() {
		return !cancelled;
	}

	/** @see CommandListener2 */
	public void onStatus(int requestType, int status, Object msg) {
		
	}

	/** @see CommandListener2 */
	public void onComplete(int requestType, Object result) {
		
	}

	/**
	 * A valid checksum has 10 characters; its last two are digits forming the check value. The
	 * user number (userId minus two characters) XORed with each of the first eight characters must
	 * give that value as x % 99 + 1. With user number 0, "AAAAAAAA01" is valid. Non-numeric parts
	 * give false.
	 */
	private static boolean isValidChecksum(String checksum) {
		if (checksum.length() == 10) {
			try {
				int rightChecksum = Integer.parseInt(checksum.substring(8, 10));
				int checksum2 = Integer.parseInt(userId.substring(2));
				/* XOR the user number with the first 8 checksum characters */
				for (int i = 0; i < 8; i++) {
					checksum2 = checksum2 ^ (int) checksum.charAt(i);
				}
				return rightChecksum == (checksum2 % 99) + 1;
			} catch (NumberFormatException e) {
			}
		}
		return false;
	}

	/** Execution thread, do NOT execute this method directly, use {@link Thread#start()} instead */
	public void run() {
		// Lower than the default thread priority, so the download yields to the UI.
		setPriority(2);
		// Collects garbage first when under 200000 bytes are free.
		if (Runtime.getRuntime().freeMemory() < 200000) {
			System.gc();
		}

		OutputStream os = null;
		DataStreams ds = new DataStreams();
		boolean changedMasterKey = false;

		try {
			/* Build url */
			String host = "http://nav1.example";
			String port = null;
			// The port depends on Settings.useMetric.
			if (Settings.useMetric) {
				port = ":9090";
			} else {
				port = ":8080";
			}
			host = host + port;

			// READ_WRITE is needed only when there is a body to post; the third argument asks for
			// timeout exceptions.
			connection = (StreamConnection) Connector.open(host + this.path, (this.postBody != null) ? Connector.READ_WRITE : Connector.READ, true);
			if (this.postBody != null) {
				// Send post header
				((HttpConnection) connection).setRequestMethod(HttpConnection.POST);

				// Write contentbodys
				os = connection.openOutputStream();
				os.write(this.postBody);
			}

			// Sends the request, including any body written above. A non-200 code is thrown and
			// reported as status 1000 by the catch below.
			int responseCode = ((HttpConnection) connection).getResponseCode();

			Lightpilot.setProgress(0, 1);

			if (responseCode != HttpConnection.HTTP_OK) {
				throw new Exception("Http error:" + responseCode);
			}
			
			input = connection.openDataInputStream();
			
			// 0 means the reply continues, and 65 means the same but also fetches messages. Any
			// other byte, including -1 at end of stream, ends the request and is reported as a
			// status: 70 carries a string, 67 a pair of strings, 63 starts a silent
			// re-registration from record 258, and 90 becomes 60 when the local checksum is also
			// invalid.
			int byte0 = input.read();
			if (byte0 != 0 && byte0 != 65) {
				Object status = null;
				if (byte0 == 70) {
					status = ds.readString(input);
				} else if (byte0 == 63) {
					try {
						byte[] data = null;
						synchronized (Lightpilot.recordLock) {
							data = Lightpilot.readRecord(258);
						}
						if (data != null) {
							ByteArrayInputStream bin = new ByteArrayInputStream(data);
							DataInputStream din = new DataInputStream(bin);
							String name = din.readUTF();
							String key = din.readUTF();
							// A silent register writes no records and leaves favourites alone. Its
							// own request uses this object as listener, so only its side effects
							// on settings and checksum remain.
							register(name + key, this, true);
						}
					} catch (Exception e) {
						Lightpilot.log("recover", e);
					}
				} else if (byte0 == 67) {
					String[] msg = new String[2];
					msg[0] = ds.readCompactString(input);
					msg[1] = ds.readString(input);
					status = msg;
				} else if (byte0 == 61) {
					Lightpilot.log("SECURITY_USER_NOT_ACTIVE", (Throwable) null);
				} else if (byte0 == 68) {
					Lightpilot.log("SECURITY_WRONG_OR_NO_ACTIVATION", (Throwable) null);
				} else if (byte0 == 90 && !isValidChecksum(checksum)) {
					/* The local checksum is invalid too */
					byte0 = 60;
				}
				// Set before the callback so that a later exception from this request is not
				// reported again; finally still closes the streams.
				cancelled = true;
				listener.onStatus(requestType, byte0, status);
				return;
			}

			// Every reply except types 20 and 21 carries a level byte and a compact checksum
			// string here.
			if (requestType != 21 && requestType != 20) {
				int level = input.read();
				String checksum = ds.readCompactString(input);
				/* Check cs */
				boolean updateLocalChecksum = isValidChecksum(checksum);
				// update the cs
				synchronized (Lightpilot.recordLock) {
					if (updateLocalChecksum) {
						// A valid checksum is stored when it raises the level, goes from 255 to 1,
						// or has level 0. Stored 3 and new 5 is stored; stored 5 and new 3 is
						// kept; stored 255 and new 1 is stored.
						if (ServerRequest.level < level || (ServerRequest.level == 255 && level == 1) || level == 0) {
							ByteArrayOutputStream bin = new ByteArrayOutputStream();
							DataOutputStream dout = new DataOutputStream(bin);
							ServerRequest.checksum = checksum;
							ServerRequest.level = level;
							dout.writeUTF(ServerRequest.userId);
							dout.writeUTF(ServerRequest.checksum);
							dout.write(ServerRequest.level);
							Lightpilot.writeRecord(257, bin.toByteArray(), true);
							// Makes finally copy record 257 into record 1 after the streams are
							// closed.
							changedMasterKey = true;
							dout.close();
						}
					}
				}
			}

			// The message fetch runs on its own thread while this reply is decoded.
			if (byte0 == 65) {
				newMessageRequest();
			}

			// A second status byte: 0 means a body follows. 73 gives an Object[] of version string
			// and Vector of Attribute entries. 70 gives a string. Other values give null.
			int status = input.read();
			if (status != 0) {
				Object errorMessage = null;
				if (status == 73) {
					String version = ds.readString(input);
					int imgSize = input.read();
					Vector images = new Vector();
					Object[] dataObj = new Object[] { version, images };
					for (int i = 0; i < imgSize; i++) {
						Attribute tI = new Attribute(input, ds);
						images.addElement(tI);
					}
					errorMessage = dataObj;
				} else if (status == 70) {
					errorMessage = ds.readString(input);
				}
				listener.onStatus(requestType, status, errorMessage);
			} else {
				// Each case must consume exactly the body layout the server sends for that type.
				switch (requestType) {
				case 14:
					// Storing this string stops loadSettings from sending the version request
					// again.
					Settings.profileName = Lightpilot.versionName + "nav1.example" + "/nav1";
					Lightpilot.saveSettings();
					listener.onComplete(requestType, null);
					break;
				case 13 : {
					// Reads the sync id, then packets. Types 1, 2 and 4 are queued and saved with
					// the new sync id under the lock; type 3 packets are dispatched afterwards;
					// other types are dropped. The listener is not called.
					int userSyncId = input.readInt();
					int messageCount = input.readShort();
					Vector messages = new Vector();
					Packet p;
					for (int i = 0; i < messageCount; i++) {
						messages.addElement(new Packet(input, ds));
					}
					Lightpilot.saveSettings();
					Vector is = new Vector();
					synchronized (allMessages) {
						for (int i = 0; i < messages.size(); i++) {
							p = (Packet) messages.elementAt(i);
							switch (p.type) {
							case 1:
							case 2:
							case 4:
								allMessages.addElement(p);
								break;
							case 3:
								is.addElement(p);
								break;
							}
						}
						/* Save the messages together with the new sync id */
						ServerRequest.userSyncId = userSyncId;
						saveMessages();
					}
					// Dispatching happens after the lock is released, so a packet may itself
					// change allMessages.
					for (int i = 0; i < is.size(); i++) {
						((Packet) is.elementAt(i)).dispatch();
					}
					break;
				}
				case 22: {
					byte[] maniFile = readBytes(input);
					listener.onComplete(requestType, maniFile);
					break;
				}
				case 12 : {
					// Object[5] with the user type as a Byte, two compact strings and two strings.
					// Settings are updated and saved before the listener runs.
					Object[] data = new Object[5];
					
					/* Get user type */
					byte userType = input.readByte();

					data[0] = new Byte(userType);
					data[1] = ds.readCompactString(input);
					data[2] = ds.readCompactString(input);
					data[3] = ds.readString(input);
					Lightpilot.setProgress(50, 100);
					data[4] = ds.readString(input);
					/* Set the client to use the new server */
					Settings.profileName = Lightpilot.versionName + "nav1.example" + "/nav1";
					Settings.unitType = userType;
					Lightpilot.saveSettings();
					listener.onComplete(requestType, data);
					break;
				}
				case 20: {
					listener.onComplete(requestType, null);
					break;
				}
				case 21: {
					String account = ds.readCompactString(input);
					listener.onComplete(requestType, account);
					break;
				}
				case 0: {
					// A chunk flag followed by a length-prefixed PNG that becomes the renderer's
					// base image.
					boolean bigChunk = input.readBoolean();
					byte[] mapImage = readBytes(input);
					MapRenderer mr = (MapRenderer) payload;
					mr.setBaseImage(bigChunk, Image.createImage(mapImage, 0, mapImage.length));
					if (extra != null) ((Route) extra).guide = mr;
					listener.onComplete(requestType, mr);
					break;
				}
				case 8:
				case 7: { /* apply new route */
					// The Route consumes its part of the stream, the listener receives it, and
					// loadMaps reads the map chunks that follow; the listener must be a
					// NavigationState.
					System.gc();
					Route route = (Route) payload;
					route.load(input, ds);
					listener.onComplete(requestType, route);
					loadMaps(input, false, (NavigationState) listener);
					break;
				}
				case 9:
					// Only map chunks follow; onComplete is not called for this type.
					loadMaps(input, true, (NavigationState) listener);
					break;
				case 1: {
					listener.onComplete(requestType, new SearchResult((SearchCriteria)this.payload, input));
					break;
				}
				case 2 : {
					int la = input.readInt();
					int lo = input.readInt();
					GeoPoint loc = new GeoPoint(la, lo);
					listener.onComplete(requestType, loc);
					break;
				}
				case 3 : {
					listener.onComplete(requestType, new SearchCriteria(input, ds));
					break;
				}
				case 4 : {
					String message = ds.readString(input);
					listener.onComplete(requestType, message);
					break;
				}
				case 5: {
					SearchQuery query = (SearchQuery)this.payload;
					listener.onComplete(requestType, new PoiList(query.owner, query.maxResults, input));
					break;
				}
				case 16: {
					String subscriptionInfo = ds.readString(input);
					listener.onComplete(requestType, subscriptionInfo);
					break;
				}
				case 17: {
					int type = ((Integer) payload).intValue();
					listener.onComplete(requestType, new PoiList(type, input));
					break;
				}
				case 18:
					break;
				case 19: {
					/* Get user type */
					Settings.unitType = input.readByte();
					Lightpilot.saveSettings();

					String authoUrl = ds.readString(input);
					listener.onComplete(requestType, authoUrl);
					break;
				}
				case 15:
					listener.onComplete(requestType, null);
					break;
				case 6: {
					// Four unsigned bytes: updated, new and deleted counts, then the number of
					// entries that follow; the listener must be a FavouritesScreen.
					int nrCurrentUpdated = input.read();
					int nrCurrentNew = input.read();
					int nrCurrentDeleted = input.read();
					int nrAll = input.read();
					Constants[] list = new Constants[nrAll];
					int now = (int) (System.currentTimeMillis() / 1000);
					for (int i = 0; i < nrAll; i++) {
						list[i] = new Constants(input, ds, now, 6);
					}
					((FavouritesScreen) listener).deliverData(nrCurrentUpdated, nrCurrentNew, nrCurrentDeleted, list);
					break;
				}
				case 23: {
					Constants to = (Constants) payload;
					// First flag: extended POI details follow, and the payload must be a PoiItem.
					// Second flag: an expiry in seconds and a length-prefixed JPEG follow.
					if (input.readBoolean()) {
						PoiItem poi = (PoiItem) to;
						if (input.readBoolean()) { // alternativ location
							poi.criteria = new SearchCriteria(input, ds);
						}
						poi.siteUrl = ds.readCompactString(input);
						poi.infoUrl = ds.readCompactString(input);
						poi.imageId = input.readInt();
						poi.moreInfo = ds.readString(input);
						poi.extended = true;
					}

					if (input.readBoolean()) {
						int seconds = input.readShort();
						// 0 seconds means no expiry; otherwise an absolute time, e.g. 3600 seconds
						// at time 1000000 gives 1003600.
						to.imageExpiry = (seconds == 0) ? 0 : (int) ((System.currentTimeMillis() / 1000) + seconds);
						byte[] jpeg = readBytes(input);
						to.image = Image.createImage(jpeg, 0, jpeg.length);
					}

					listener.onComplete(requestType, to);
					break;
				}
				case 10 : {
					TimedCache c = (TimedCache) payload;
					c.readEntries(input);
					listener.onComplete(requestType, c);
					break;
				}
				case 11: {
					// The listener must be a TrafficDetailsListener. Each entry is an id and two
					// strings, with lastEntry true only for the final one; a count of 0 produces
					// no callback.
					final TrafficDetailsListener notify = (TrafficDetailsListener) listener;
					int count = input.read();
					for (int i = 0; i < count; i++) {
						int id = input.readInt();
						String description = ds.readString(input);
						String examples = ds.readString(input);
						boolean lastEntry = i == count - 1;
						
						notify.addTrafficDetails(id, description, examples, lastEntry);
					}
					break;
				}
				default:
					// An unknown type is reported as status -2.
					listener.onStatus(requestType, -2, null);
				}
			}

		} catch (SecurityException e) {
			// Thrown when the platform denies the connection; reported as 1001 even after a
			// cancel.
			cancelled = true;
			Lightpilot.log("Loader", e);
			listener.onStatus(requestType, 1001, null);
		} catch (Throwable e) {
			/* Expected when the request was cancelled */
			if (!cancelled) {
				cancelled = true;
				Lightpilot.log("Loader", e);
				e.printStackTrace();
				listener.onStatus(requestType, 1000, null);
			}
		} finally {
			// Input, output and connection are closed in that order; failures are only logged.
			try {
				if (input != null) {
					input.close();
					input = null;
				}
				if (os != null) {
					os.close();
					os = null;
				}
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Throwable e) {
				Lightpilot.log("Loader.finally", e);
			}
			if (changedMasterKey) {
				synchronized (Lightpilot.recordLock) {
					// Record 1 receives a copy of record 257 only after the response has been
					// handled.
					Lightpilot.writeRecord(1, Lightpilot.readRecord(257), true);
				}
			}
		}
		// Marks every finished run inactive for isActive().
		cancelled = true;
	}

	/**
	 * Reads an int length and then that many bytes in chunks of at most 1024, updating progress as
	 * it goes. A 2500-byte body takes at least three reads of up to 1024, 1024 and 452 bytes. End
	 * of stream before the length is reached throws IOException.
	 */
	private byte[] readBytes(DataInputStream data) throws IOException {
		int dataSize = data.readInt();
		byte[] jpeg = new byte[dataSize];

		int read;
		int total = 0;
		while (total < dataSize) {
			read = data.read(jpeg, total, Math.min(1024, dataSize - total));
			if (read < 0)
				throw new IOException("Unexpected end of stream");
			total += read;
			Lightpilot.setProgress(total, dataSize);
		}
		Lightpilot.setProgress(100, 100);
		return jpeg;
	}

	/**
	 * The header is five shorts. If firstLocked equals lockCount and reserveCount is 0, one
	 * addFirstMap with a null map is sent. Otherwise two ranges are read: chunk up to firstLocked
	 * - lockCount - 1, then firstLocked - reserveCount, both capped at topChunk. Example: 0, 9,
	 * 10, 4, 3 reads chunks 0..5 then 7..9.
	 */
	private void loadMaps(DataInputStream data, boolean lockFisrst, NavigationState listener) throws IOException {
		short chunk, topChunk, firstLocked, lockCount, reserveCount;

		chunk = data.readShort();
		topChunk = data.readShort();
		firstLocked = data.readShort();
		lockCount = data.readShort();
		reserveCount = data.readShort();

		/* No maps to load */
		if (firstLocked == lockCount && reserveCount == 0) {
			listener.addFirstMap(null, 0, firstLocked, lockCount, reserveCount);
		} else {
			// With lockFisrst false, the first chunk read goes to addFirstMap and every later one
			// to addMap.
			boolean lock = lockFisrst == false;

			for (int i = chunk; i < firstLocked - lockCount && i <= topChunk; i++) {
				MapChunk map = new MapChunk(data);

				if (lock) {
					listener.addFirstMap(map, i, firstLocked, lockCount, reserveCount);
					try {
						// Sets priority 2 again once the first map is delivered.
						this.setPriority(2);
					} catch (Throwable t) {
						Lightpilot.log("RouteLoader.loadMaps:", t);
					}
					lock = false;
				} else
					listener.addMap(map, i, lockCount, reserveCount);

				// Gives other threads a turn between chunks.
				yield();
			}
			for (int i = firstLocked - reserveCount; i <= topChunk; i++) {
				MapChunk newMap = new MapChunk(data);
				if (lock) {
					listener.addFirstMap(newMap, i, firstLocked, lockCount, reserveCount);
					try {
						this.setPriority(2);
					} catch (Throwable t) {
						Lightpilot.log("RouteLoader.loadMaps:", t);
					}
					lock = false;
				} else
					listener.addMap(newMap, i, lockCount, reserveCount);

				yield();
			}
		}
	}

	/**
	 * Tries several vendor-specific system properties in turn, then the Bluetooth address prefixed
	 * with "BTADDR". Returns null when none is available; Bluetooth errors are ignored.
	 */
	public static String getImei() {
		String imei = null;
		String dummy = null;
		imei = System.getProperty("com.sonyericsson.imei");
		if (imei == null)
			imei = System.getProperty("com.siemens.IMEI");
		if (imei == null)
			imei = System.getProperty("IMEI");
		if (imei == null)
			imei = System.getProperty("com.nokia.IMEI");
		if (imei == null)
			imei = System.getProperty("phone.imei");
		if (imei == null) {
			try {
				dummy = LocalDevice.getLocalDevice().getBluetoothAddress();
				if (dummy != null)
					imei = "BTADDR" + dummy;
			} catch (Exception e) {
			}
		}

		return imei;
	}
}
