/*
 * Builds the client's server requests, runs each one on its own thread and turns the binary HTTP
 * reply into objects handed to a Listener. A static factory method fills a query StringBuffer and
 * passes it, with a numeric request type, to a private constructor that starts the thread at once.
 * run() then appends the session parameters and opens the connection under requestLock. It checks
 * the header byte and may store a new session token, then reads a status byte and parses the
 * payload by request type. Static state shared by all requests holds the user key, token, token
 * level, stored messages and map count; restoreSession() or registerUser() must set userKey before
 * any request that appends the session.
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
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.gui.DestinationScreen;
import se.pridatra.lp.gui.FavoritesScreen;
import se.pridatra.lp.map.HatchMap;
import se.pridatra.lp.poi.Poi;
import se.pridatra.lp.poi.PoiFilter;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CompassArrow;
import se.pridatra.lp.util.ContactInfo;
import se.pridatra.lp.util.ExpiringCache;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapView;
import se.pridatra.lp.util.NavUtils;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PlaceLookup;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.util.StoredRecord;
import se.pridatra.lp.util.StringIO;
import se.pridatra.lp.util.TrafficEntry;

public class ServerRequest extends Thread implements Listener {
	/**
	 * userKey holds the 10-digit user string whose first two digits are a check value over the
	 * rest; token is a 10-character session token checked against it by isValidToken().
	 */
	private static String userKey, token;
	/**
	 * Security level that came with the current token; persisted with it in record 257 and used in
	 * run() to decide whether a newly received token replaces it.
	 */
	private static int tokenLevel;

	/**
	 * Messages of types 1, 2 and 4 kept across sessions; changes are made while holding this
	 * Vector's own monitor and are saved to record 7.
	 */
	public static Vector messages = new Vector();
	/**
	 * Id of the last message batch received; sent as the mid parameter on every request that
	 * carries the session.
	 */
	private static int lastMessageId=0;
	/**
	 * Serialises the session phase of all request threads: URL building, connecting, header check
	 * and token update.
	 */
	private static Object requestLock = new Object();
	/**
	 * Number of route maps per set, sent as mcs and used to compute the last map id in
	 * requestMapComplete().
	 */
	private static int mapCount=100;
	/**
	 * Per-request connection and reply stream; closed either by cancel() or by the finally block
	 * in run().
	 */
	private StreamConnection connection=null;
	private DataInputStream input=null;
	/**
	 * Selects how run() parses the reply and is passed back to the listener with every event and
	 * notification.
	 */
	public int requestType=0;
	private String url=null;
	/**
	 * True for requests built by the StringBuffer constructor, which get lang, mid and user/token
	 * appended in run().
	 */
	private boolean appendSession=false;
	/**
	 * When non-null the request is sent as a POST with this body; otherwise the connection is
	 * opened read-only.
	 */
	private byte[]postData=null;
	/**
	 * payload is the object the reply fills in (for example a MapView, Route or PoiFilter);
	 * extraData is passed along but not read by the parser.
	 */
	private Object payload=null, extraData=null;
	private Listener listener=null;
	/**
	 * Becomes true on cancel(), on any reported error, and when run() finishes; isActive() reports
	 * its negation.
	 */
	private boolean cancelled=false;

	/**
	 * Loads the stored session and messages at start-up. Returns true only when a stored token
	 * survived validation. In that case it may also send a version notice (type 14) when
	 * Settings.siteName differs from the string that cases 12 and 14 store after a successful
	 * registration or version check.
	 */
	public static boolean restoreSession(){
		try{
			synchronized(Lightpilot.sharedLock){
				// Record 257 holds userKey, token (both UTF) and one level byte, written in the
				// same order by the token update in run().
				byte[]record = Lightpilot.readRecord(257);
				if(record!=null){
					ByteArrayInputStream bis = new ByteArrayInputStream(record);
					DataInputStream dis = new DataInputStream(bis);
					userKey=dis.readUTF();
					token = dis.readUTF();
					tokenLevel = dis.read();
					// userKey is already set here, which isValidToken needs because it checks the
					// token against the user number.
					if(!isValidToken(token)){
						userKey=token=null;
						tokenLevel=0;
					}
				}
			}
		}catch(Exception e){ Lightpilot.logError("Loader1", e); }
		try{
			// Record 7 layout: int lastMessageId, short count, then the messages, matching
			// saveMessages().
			byte[]record = Lightpilot.readRecord(7);
			if(record!=null){
				ByteArrayInputStream bis = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bis);
				StringIO sio = new StringIO();
				lastMessageId=dis.readInt();
				short numberOfImportantMessages=dis.readShort();
				for(int i=0; i<numberOfImportantMessages; i++){
					messages.addElement(new Message(dis, sio));
				}
			}
		}catch(Exception e){ Lightpilot.logError("Loader2", e); }
		// Resets the map set size to its default for each restored session.
		mapCount=100;
		if(token!=null){
			// Cases 12 and 14 of run() store exactly this string in siteName, so a mismatch means
			// the running version has not been reported yet.
			if((Lightpilot.version+"navserver.example"+"/partner1").equals(Settings.siteName)==false){
				//New version detected!
				StringBuffer request = new StringBuffer(200);
				request.append("cmd=version&version=");
				request.append(19);
				request.append('_');
				request.append(NavUtils.urlEncode(Lightpilot.version));
				// Constructed without a listener, so the request reports to its own no-op
				// onEvent/onNotify; the constructor has already started the thread.
				new ServerRequest(14, "User", request, null, null, null, null);
				Lightpilot.getScreen(14).handleCommand((short)72);
			}
			return true;
		}
		return false;
	}
	/**
	 * Strips the two check digits from userKey and parses the remaining eight. It returns -1 when
	 * no user is set or the rest is not numeric, because the NullPointerException or
	 * NumberFormatException is caught.
	 */
	public static int getUserId(){
		try{ return Integer.parseInt(userKey.substring(2)); }
		catch(Exception e){ return -1; }
	}
	/**
	 * Fetches new messages with the session appended. run() starts it when the reply header byte
	 * is 65, and case 13 stores or executes what comes back.
	 */
	public static ServerRequest createMessageRequest(){
		StringBuffer request = new StringBuffer(200);
		request.append("cmd=message&bnr=");
		request.append(5631);
		request.append("&u=");
		request.append(19);
		return new ServerRequest(13, "User", request, null, null, null, null);
	}
	/**
	 * Callers hold the messages monitor so the count written matches the elements written. The
	 * record is written before the stream is closed, which works because toByteArray() already
	 * holds the data.
	 */
	private static void saveMessages() throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int size=messages.size();
		dos.writeInt(lastMessageId);
		dos.writeShort(size);
		for(int i=0; i<size; i++) ((Message)messages.elementAt(i)).write(dos);
		Lightpilot.writeRecord(7, baos.toByteArray(), true);
		dos.close();
	}
	/**
	 * Removes the oldest count messages and rewrites record 7; count must not exceed
	 * messages.size().
	 */
	public static void deleteMessages(int count){
		synchronized(messages){
			for(int i=0; i<count; i++) messages.removeElementAt(0);
			try{ saveMessages(); }catch(Exception e){ Lightpilot.logError("deleteMessages", e); }
		}
	}
	/**
	 * Checks a 20-character key: ten digits forming the user, then ten non-digits forming the
	 * hash. The first two user digits must equal (last eight digits, XORed with each hash char) %
	 * 99 + 1. Example: user "0100000000" with hash "AAAAAAAAAA" gives 0, since ten equal chars XOR
	 * to 0, and 0 % 99 + 1 = 1 matches "01". An invalid key returns null and starts nothing.
	 */
	public static ServerRequest registerUser(String key, Listener listener, boolean recovery) throws IOException{
		if(key.length()!=20) return null;
		String user=key.substring(0, 10), hash=key.substring(10);
		for(int i=0; i<10; i++) if(Character.isDigit(user.charAt(i))==false || Character.isDigit(hash.charAt(i))==true) return null;
		int check=Integer.parseInt(user.substring(0, 2)), number=Integer.parseInt(user.substring(2));
		for(int i=0; i<10; i++) number^=hash.charAt(i);
		if(check!=(number%99+1)) return null;
		// On a normal registration the key is stored twice. During recovery it is not, since it
		// was just read back from record 258.
		if(recovery==false) synchronized(Lightpilot.sharedLock){
			//Try to save user key
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(user);
			dos.writeUTF(hash);
			byte[]data = baos.toByteArray();
			Lightpilot.writeRecord(258, data, true); //Backup copy, read back when the server asks for recovery
			Lightpilot.writeRecord(8, data, true);
			dos.close();
		}
		// Switching to a different user clears the favourites; a recovery keeps them because it
		// re-registers the same user.
		if(userKey!=null && recovery==false && userKey.equals(user)==false) ((FavoritesScreen)Lightpilot.getScreen(3)).resetDestinations();
		// With level 0 the next valid token is accepted whatever its level, and userKey is updated
		// first so that token is checked against the new user.
		tokenLevel=0;
		userKey=user;
		StringBuffer request = new StringBuffer();
		request.append("User?cmd=register2&eula=1&version=");
		request.append(19);
		request.append('_');
		request.append(NavUtils.urlEncode(Lightpilot.version));
		request.append("&lang=");
		request.append("sv");
		request.append("&key=");
		request.append(hash);
		request.append("&user=");
		request.append(user);
		String imei = getImei();
		if(imei!=null){
			request.append("&imei=");
			request.append(NavUtils.urlEncode(imei));
		}
		// Uses the path-only constructor: the query is complete, and no lang, mid, user or token
		// is appended.
		return new ServerRequest(12, request.toString(), null, null, null, listener);
	}
	public static ServerRequest requestExtraCategories(Listener listener){
		StringBuffer request = new StringBuffer();
		request.append("cmd=getExtraCat&pf=");
		request.append("eurandnoa");
		return new ServerRequest(22, "Lookup", request, null, null, null, listener);
	}
	/**
	 * Type 20 goes without the session, and run() skips the token bytes for it.
	 */
	public static ServerRequest requestComCheck(Listener listener){
		return new ServerRequest(20, "User?cmd=comcheck", null, null, null, listener);
	}
	/**
	 * Type 21 is also sessionless and skips the token bytes; platform, IMEI and hint flag are
	 * added only when available.
	 */
	public static ServerRequest requestTestAccount(Listener listener){
		StringBuffer request = new StringBuffer();
		request.append("User?cmd=testaccount");
		if(Lightpilot.platform!=null){
			request.append("&pm=");
			request.append(NavUtils.urlEncode(Lightpilot.platform));
		}
		String imei = getImei();
		if(imei!=null){
			request.append("&imei=");
			request.append(NavUtils.urlEncode(imei));
		}
		request.append("&lang=");
		request.append("sv");
		if(Settings.showHints) request.append("&impu=true");
		return new ServerRequest(21, request.toString(), null, null, null, listener);
	}
	public static ServerRequest requestUpgrade(String siteName, Listener listener){
		StringBuffer request = new StringBuffer();
		request.append("cmd=upgrade2&key=");
		request.append(NavUtils.urlEncode(siteName));
		return new ServerRequest(19, "User", request, null, null, null, listener);
	}
	/**
	 * Builds a map image request for the given centre, scale and pixel size. r=2 is added for a
	 * full map, and the s flag follows Settings.showHints. The MapView created here is the payload
	 * that case 0 fills with the decoded image.
	 */
	public static ServerRequest requestMap(GeoPoint target, int scale, boolean full, int width, int height, Route route, Listener listener){
		StringBuffer request = new StringBuffer(200);
		request.append("cmd=png&la=");
		request.append(target.latitude);
		request.append("&lo=");
		request.append(target.longitude);
		request.append("&z=");
		request.append(scale);
		if(full) request.append("&r=2");
		request.append("&w=");
		request.append(width);
		request.append("&h=");
		request.append(height);
		request.append("&s=");
		request.append(Settings.showHints?"E":"M");
		MapView mapView = new MapView(target, scale, full);
		return new ServerRequest(0, "Map", request, null, mapView, route, listener);
	}
	/**
	 * The start point carries position, bearing, speed (count) and precision level. A county name
	 * is sent only if the destination has one. The Route created here is filled by case 7 and then
	 * route maps follow.
	 */
	public static ServerRequest requestRoute(CompassArrow fromLocation, Place destination, int routeMode, Navigator navigator){
		GeoPoint toLocation = destination.position;

		StringBuffer request = new StringBuffer();
		request.append("cmd=route");
		request.append("&mm=");
		request.append("1");
		request.append("&fla=");
		request.append(fromLocation.latitude);
		request.append("&flo=");
		request.append(fromLocation.longitude);
		request.append("&dir=");
		request.append(fromLocation.bearing);
		request.append("&spd=");
		request.append(fromLocation.count);
		request.append("&prcsn=");
		request.append(fromLocation.getLevel());
		request.append("&rm=");
		request.append(routeMode);
		request.append("&ndest=");
		request.append("1");
		request.append("&la0=");
		request.append(toLocation.latitude);
		request.append("&lo0=");
		request.append(toLocation.longitude);
		Address address=destination.details;
		if(address!=null && address.getCounty()!=null){
			request.append("&sn0=");
			request.append(NavUtils.urlEncode(address.getCounty()));
		}
		request.append("&mcs=");
		request.append(mapCount);
		return new ServerRequest(7, "Route", request, null, new Route(destination, routeMode), null, navigator);
	}
	/**
	 * Same parameters as requestRoute plus nosm, always sent, and nomm, sent only when non-zero;
	 * the reply is parsed like a route (case 8).
	 */
	public static ServerRequest requestReroute(CompassArrow fromLocation, Place destination, int routeMode, int nosm, int nomm, Navigator navigator){
		GeoPoint toLocation = destination.position;

		StringBuffer request = new StringBuffer();
		request.append("cmd=reroute");
		request.append("&mm=");
		request.append("1");
		request.append("&fla=");
		request.append(fromLocation.latitude);
		request.append("&flo=");
		request.append(fromLocation.longitude);
		request.append("&dir=");
		request.append(fromLocation.bearing);
		request.append("&spd=");
		request.append(fromLocation.count);
		request.append("&prcsn=");
		request.append(fromLocation.getLevel());
		request.append("&rm=");
		request.append(routeMode);
		request.append("&ndest=");
		request.append("1");
		request.append("&la0=");
		request.append(toLocation.latitude);
		request.append("&lo0=");
		request.append(toLocation.longitude);
		Address address=destination.details;
		if(address!=null && address.getCounty()!=null){
			request.append("&sn0=");
			request.append(NavUtils.urlEncode(address.getCounty()));
		}
		request.append("&mcs=");
		request.append(mapCount);
		request.append("&nosm=");
		request.append(nosm);
		if(nomm!=0){
			request.append("&nomm=");
			request.append(nomm);
		}
		return new ServerRequest(8, "Route", request, null, new Route(destination, routeMode), null, navigator);
	}
	/**
	 * Asks for the rest of the current map set; with mapCount 100 and firstMapId 200 it sends
	 * fmid=200&lmid=299. Case 9 reads only maps.
	 */
	public static ServerRequest requestMapComplete(int firstMapId, Navigator navigator){
		StringBuffer request = new StringBuffer();
		request.append("cmd=mapcompl"); //Complete current map set
		request.append("&fmid=");
		request.append(firstMapId);
		request.append("&lmid=");
		request.append(firstMapId+mapCount-1);
		return new ServerRequest(9, "Route", request, null, null, null, navigator);
	}
	/**
	 * Lists only TrafficEntry items still lacking a road name, as the count followed by
	 * comma-prefixed ids. For example, entries 17 and 42 give ids=2,17,42, and none gives ids=0.
	 * Case 11 hands the answers to a DestinationScreen listener.
	 */
	public static ServerRequest requestDetails(Vector traffic, Listener listener){
		StringBuffer request = new StringBuffer();
		request.append("type=details");
		request.append("&ids=");
		StringBuffer ids = new StringBuffer();
		int detailEntries=0;
		for(int i=0; i<traffic.size(); i++){
			Object entry=traffic.elementAt(i);
			if(entry instanceof TrafficEntry && ((TrafficEntry)entry).roadName==null){
				ids.append(',');
				ids.append(((TrafficEntry)entry).messageId);
				detailEntries++;
			}
		}
		request.append(detailEntries);
		request.append(ids.toString());
		return new ServerRequest(11, "Traffic", request, null, null, null, listener);
	}
	/**
	 * The cache's owner supplies the bounding box and its flags go as tf; case 10 reads the reply
	 * into the same cache.
	 */
	public static ServerRequest requestTraffic(ExpiringCache trafficCache, Listener listener){
		BoundingBox boundingBox = trafficCache.getOwner();
		StringBuffer request = new StringBuffer();
		request.append("type=traffic");
		request.append("&mila="); request.append(boundingBox.minLat);
		request.append("&milo="); request.append(boundingBox.minLon);
		request.append("&mala="); request.append(boundingBox.maxLat);
		request.append("&malo="); request.append(boundingBox.maxLon);
		request.append("&tf="); request.append(trafficCache.getFlags());
		return new ServerRequest(10, "Traffic", request, null, trafficCache, null, listener);
	}
	/**
	 * The query names are not filled from the like-named getters (country comes from getStreet(),
	 * street from getCounty()). This pairing is what the server receives, so change it only
	 * together with the reader. getHouseNumber() must not return null; an empty number is left
	 * out.
	 */
	public static ServerRequest requestAddress(Address address, boolean full, Listener listener){
		StringBuffer request = new StringBuffer();
		request.append("cmd=adr");
		if(full) request.append("&final=1");
		request.append("&country="); request.append(NavUtils.urlEncode(address.getStreet()));
		request.append("&region="); request.append(NavUtils.urlEncode(address.getCity()));
		request.append("&city="); request.append(NavUtils.urlEncode(address.getDistrict()));
		request.append("&citypart="); request.append(NavUtils.urlEncode(address.getRegion()));
		request.append("&postal="); request.append(NavUtils.urlEncode(address.getPostalCode()));
		request.append("&street="); request.append(NavUtils.urlEncode(address.getCounty()));
		String number = address.getHouseNumber();
		if(number.equals("")==false){
			request.append("&number=");
			request.append(NavUtils.urlEncode(number));
		}
		return new ServerRequest(1, "Lookup", request, null, address, null, listener);
	}
	public static ServerRequest requestCoord(String xx, String yy, Listener listener){
		StringBuffer request = new StringBuffer();
		request.append("cmd=coord");
		request.append("&x="); request.append(NavUtils.urlEncode(xx));
		request.append("&y="); request.append(NavUtils.urlEncode(yy));
		return new ServerRequest(2, "Lookup", request, null, null, null, listener);
	}
	public static ServerRequest requestPosition(GeoPoint position, Listener listener){
		StringBuffer request = new StringBuffer();
		request.append("cmd=pos&la=");
		request.append(position.latitude);
		request.append("&lo=");
		request.append(position.longitude);
		return new ServerRequest(3, "Lookup", request, null, null, null, listener);
	}
	public static ServerRequest requestAltPosition(GeoPoint position, Listener listener){
		StringBuffer request = new StringBuffer();
		request.append("cmd=altPos&la=");
		request.append(position.latitude);
		request.append("&lo=");
		request.append(position.longitude);
		return new ServerRequest(4, "Lookup", request, null, null, null, listener);
	}
	/**
	 * maxResults selects the mode. With 2 the search uses count and offset (nd=1). With any other
	 * value it uses the origin position, and with 3 the origin must be a CompassArrow so bearing
	 * and speed are sent too. cn and acn are sent only when non-zero, n always, bn only for a
	 * non-empty pattern.
	 */
	public static ServerRequest requestPoi(PoiFilter filter, Listener listener){
		StringBuffer request = new StringBuffer();
		request.append("cmd=poi3");
		if(filter.maxResults==2){
			request.append("&nd=1&sp=");
			request.append(filter.count);
			request.append("&r=");
			request.append(filter.offset);
		}else{
			GeoPoint position = filter.origin;
			if(filter.maxResults==3){
				CompassArrow arrow = (CompassArrow)position;
				request.append("&dir=");
				request.append(arrow.bearing);
				request.append("&spd=");
				request.append(arrow.count);
			}
			request.append("&la=");
			request.append(position.latitude);
			request.append("&lo=");
			request.append(position.longitude);
		}
		if(filter.maxDistance!=0){
			request.append("&cn=");
			request.append(filter.maxDistance);
		}
		if(filter.categoryMask!=0){
			request.append("&acn=");
			request.append(filter.categoryMask);
		}
		request.append("&n=");
		request.append(filter.minDistance);
		String pattern = filter.pattern;
		if(pattern!=null && "".equals(pattern)==false){
			request.append("&bn=");
			request.append(NavUtils.urlEncode(pattern));
		}
		return new ServerRequest(5, "Lookup", request, null, filter, null, listener);
	}
	/**
	 * A Poi or StoredRecord whose details were not yet fetched (selected false) sends its
	 * identifying fields. An icon is requested only when a source id exists and no icon is loaded.
	 * Case 23 fills the same object and sets selected.
	 */
	public static ServerRequest requestDestDetails(Place destination, int iconWidth, Listener listener){
		StringBuffer request = new StringBuffer();
		request.append("cmd=destDetails&iw=");
		request.append(iconWidth);
		if(destination instanceof Poi){
			Poi poi = (Poi)destination;
			if(poi.selected==false){
				request.append("&name=");
				request.append(NavUtils.urlEncode(poi.getName()));
				request.append("&la=");
				request.append(poi.position.latitude);
				request.append("&lo=");
				request.append(poi.position.longitude);
				request.append("&cn=");
				request.append(poi.categoryId);
			}
		} else if(destination instanceof StoredRecord) {
			StoredRecord record = (StoredRecord)destination;
			if(record.selected==false){
				request.append("&country=");
				request.append(NavUtils.urlEncode(record.details.getStreet()));
				request.append("&type=");
				request.append(record.level);
				request.append("&ywpId=");
				request.append(record.label);
			}
		}
		if(destination.sourceId!=0 && destination.icon==null){
			request.append("&iid=");
			request.append(destination.sourceId);
		}
		return new ServerRequest(23, "Lookup", request, null, destination, null, listener);
	}
	/**
	 * compr=1 is always sent; city and region are optional. The PlaceLookup created here is filled
	 * by case 17.
	 */
	public static ServerRequest requestPlaceLookup(String country, String name, String city, String region, int type, Listener listener){
		StringBuffer request = new StringBuffer();
		request.append("cmd=ywp2");
		request.append("&compr=1");
		request.append("&type="); request.append(type);
		request.append("&country="); request.append(NavUtils.urlEncode(country));
		request.append("&name="); request.append(NavUtils.urlEncode(name));
		if(city!=null){ request.append("&city="); request.append(NavUtils.urlEncode(city)); }
		if(region!=null){ request.append("&qualifier="); request.append(NavUtils.urlEncode(region)); }
		return new ServerRequest(17, "Lookup", request, null, new PlaceLookup(country, name, city, type), null, listener);
	}
	/**
	 * The place list goes as a POST body: a full flag, a short count, then each Place written with
	 * the current time in seconds. If serialising fails the body stays null and the request goes
	 * out as a plain GET.
	 */
	public static ServerRequest requestDestSync(boolean full, Vector destinations, Listener listener){
		StringBuffer url = new StringBuffer();
		int size=destinations.size(), utcTime=(int)(System.currentTimeMillis()/1000L);

		url.append("cmd=destSync2");
		byte[]content=null;
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(full);
			dos.writeShort(size);
			for(int i=0; i<size; i++) ((Place)destinations.elementAt(i)).writeTo(dos, utcTime, false);
			content=baos.toByteArray();
			dos.close();
		}catch(Exception e){ Lightpilot.logError("sendSynchronizationRequest", e); }
		return new ServerRequest(6, "User", url, content, null, null, listener);
	}
	public static ServerRequest requestSubscriptionUpgrade(int optionValue, Listener listener){
		StringBuffer request = new StringBuffer();
		request.append("cmd=subscriptionupgrade&id=");
		request.append(optionValue);
		return new ServerRequest(15, "User", request, null, null, null, listener);
	}
	public static ServerRequest requestSubscriptionInfo(Listener listener){
		StringBuffer request = new StringBuffer();
		request.append("cmd=subscriptioninfo2");
		return new ServerRequest(16, "User", request, null, null, null, listener);
	}
	/**
	 * For sessioned requests the URL is path?query, and run() extends it later. A null listener
	 * makes the request its own listener. start() is the last step, so all fields are set before
	 * the thread reads them.
	 */
	private ServerRequest(int eventId_, String requestPath_, StringBuffer requestBuffer_, byte[]postData_, Object payload_, Object extraData_, Listener listener_){
		requestType=eventId_;
		url="//partner1/"+requestPath_+"?"+requestBuffer_;
		appendSession=true;
		postData=postData_;
		payload=payload_;
		extraData=extraData_;
		listener=listener_==null?this:listener_;
		start();
	}
	/**
	 * requestPath_ already contains any query; appendSession stays false, so run() sends the URL
	 * unchanged.
	 */
	private ServerRequest(int eventId_, String requestPath_, byte[]postData_, Object payload_, Object extraData_, Listener listener_){
		requestType=eventId_;
		url="//partner1/"+requestPath_;
		appendSession=false;
		postData=postData_;
		payload=payload_;
		extraData=extraData_;
		listener=listener_==null?this:listener_;
		start();
	}
	/**
	 * No-op Listener methods; results of requests built without a listener, such as the version
	 * notice and message fetch, end here.
	 */
	public void onEvent(int requestType, int event, Object eventData){}
	public void onNotify(int requestType, Object responseData){}
	/**
	 * Closing the connection and stream makes a blocked read in run() fail. Because cancelled is
	 * set first, run() then skips its own error report and only the 1002 event reaches the
	 * listener.
	 */
	public void cancel(){
		cancelled=true;
		try{ if(connection!=null) connection.close(); }catch(Exception e){ Lightpilot.logError("cancelRequest1", e); }
		connection=null;
		try{ if(input!=null){ input.close(); input=null; } }catch(Exception e){ Lightpilot.logError("cancelRequest2", e); }
		if(listener!=null) listener.onEvent(requestType, 1002, null);
	}
	public boolean isActive(){
		return cancelled==false;
	}
	public static boolean isTokenValid(){
		return isValidToken(token);
	}
	/**
	 * Accepts a 10-character token whose last two digits equal (user number XOR each of the first
	 * eight chars) % 99 + 1. For example, eight equal chars cancel out, so for user number 5 the
	 * token must end in "06". It needs userKey to be set.
	 */
	private static boolean isValidToken(String token_){
		if(token_==null || token_.length()!=10) return false;
		try{
			int check=Integer.parseInt(token_.substring(8, 10));
			int number=Integer.parseInt(userKey.substring(2));
			for(int i=0; i<8; i++) number^=token_.charAt(i);
			return check==(number%99+1);
		}catch(NumberFormatException nfe){ return false; }
	}
	/**
	 * Port 9090 is used while Settings.gpsOn is set, 8080 otherwise, and the stored url is
	 * appended to the base. The connection is kept in the field so cancel() and run()'s finally
	 * can close it. A non-200 status becomes an exception after the output stream is closed, while
	 * the connection itself is left for the finally block.
	 */
	private OutputStream openConnection() throws Exception{
		OutputStream os = null;
		String baseUrl = "http://navserver.example";
		if(Settings.gpsOn) baseUrl += ":9090";
		else baseUrl += ":8080";
		connection = (HttpConnection)Connector.open(baseUrl+url, postData!=null?Connector.READ_WRITE : Connector.READ, true);
		try{
			if(postData!=null){
				((HttpConnection)connection).setRequestMethod(HttpConnection.POST);
				os = ((OutputConnection)connection).openOutputStream();
				os.write(postData);
			}
			int code = ((HttpConnection)connection).getResponseCode();
			// Progress report of 0 of 1 once the server has answered.
			Lightpilot.forwardKey(0, 1);
			if(code != HttpConnection.HTTP_OK) throw new Exception("Http error:"+code);
			input = ((InputConnection)connection).openDataInputStream();
		}catch(Exception e){
			if(os!=null){
				try{ os.close(); }catch(IOException ioe){}
			}
			throw e;
		}
		return os;
	}
	/**
	 * Runs the whole exchange for one request. Event codes sent to the listener: a non-zero header
	 * or status byte as received, -2 for an unknown type, 1000 for any other failure unless
	 * already cancelled, 1001 for a SecurityException, and 1002 from cancel().
	 */
	public void run(){
		setPriority(2);
		// Collects garbage up front when under 200000 bytes are free, before image or map data is
		// buffered.
		if(Runtime.getRuntime().freeMemory()<200000) System.gc();
		OutputStream os = null;
		StringIO sio = new StringIO();
		boolean saveToken=false;
		try{
			// Only one request at a time builds its session URL, connects and updates the token.
			// The payload is read after the lock is released, so other requests can start
			// meanwhile.
			synchronized(requestLock){
				if(appendSession){
					//Add user, language and session id
					StringBuffer newRequest = new StringBuffer(url);
					newRequest.append("&lang=");		newRequest.append("sv");
					newRequest.append("&mid=");			newRequest.append(lastMessageId);
					// The user value is the eight digits after the check digits, with the
					// 10-character token attached directly behind them.
					newRequest.append("&user=");		newRequest.append(userKey.substring(2));
					newRequest.append(token);
					url=newRequest.toString();
				}
				os = openConnection();

				//First byte: 0 or 65 continue with the session token, anything else ends the request
				int header = input.read();
				if(header!=0 && header!=65){
					Object errorData=null;
					if(header==70){
						errorData = sio.readString(input);
					} else if(header==63){
						//Server lost the user key, register again with the stored backup
						try{
							byte[]record;
							synchronized(Lightpilot.sharedLock){
								record = Lightpilot.readRecord(258);
							}
							if(record!=null){
								ByteArrayInputStream bis = new ByteArrayInputStream(record);
								DataInputStream dis = new DataInputStream(bis);
								String user=dis.readUTF(), hash=dis.readUTF();
								registerUser(user+hash, this, true);
							}
						}catch(Exception e){ Lightpilot.logError("recover", e); }
					} else if(header==67) {
						String[] errorInformation = new String[2];
						errorInformation[0] = sio.readByteString(input);
						errorInformation[1] = sio.readString(input);
						errorData = errorInformation;
					} else if(header==61) {
						Lightpilot.logError("SECURITY_USER_NOT_ACTIVE", null);
					} else if(header==68){
						Lightpilot.logError("SECURITY_WRONG_OR_NO_ACTIVATION", null);
					} else if(header==90 && isValidToken(token)==false){
						header=60;
					}
					// Marking the request finished before reporting keeps isActive() false; the
					// return still runs the finally block, which closes the streams.
					cancelled=true;
					listener.onEvent(requestType, header, errorData);
					return;
				}
				// Test account (21) and comcheck (20) replies carry no level and token bytes, so
				// reading them would shift the stream.
				if(requestType!=21 && requestType!=20){
					int securityLevel = input.read();
					String newToken = sio.readByteString(input);
					boolean valid = isValidToken(newToken);
					synchronized(Lightpilot.sharedLock){
						// && binds tighter than ||. A valid token is taken when its level is
						// higher than the current one, when going from 255 to 1, or when the new
						// level is 0. For example, with current level 2, a new level 1 is ignored
						// while 3 or 0 replaces the token.
						if(valid && (tokenLevel<securityLevel || tokenLevel==255 && securityLevel==1 || securityLevel==0)){
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							token=newToken;
							tokenLevel=securityLevel;
							dos.writeUTF(userKey);
							dos.writeUTF(token);
							dos.write(tokenLevel);
							Lightpilot.writeRecord(257, baos.toByteArray(), true);
							saveToken=true;
							dos.close();
						}
					}
				}
				// The message request's thread blocks on requestLock until this request leaves the
				// block.
				if(header==65) createMessageRequest();
			}
			// Status byte: 0 means a payload for this request type follows. 73 carries a
			// validation token with contacts and 70 a text; any other value is only reported with
			// no data.
			int n=input.read();
			if(n!=0) {
				Object payLoad=null;
				if(n==73){
					String validationToken = sio.readString(input);
					int ncr=input.read();
					Vector contacts = new Vector();
					Object[] prompt = new Object[]{validationToken, contacts};
					for(int i=0; i<ncr; i++) contacts.addElement(new ContactInfo(input, sio, false));
					payLoad=prompt;
				} else if(n==70) {
					payLoad = sio.readString(input);
				}
				listener.onEvent(requestType, n, payLoad);
			}else{
				//Success. Process the data...
				switch(requestType){
				case 0:{
					// Map reply: a save flag, then a length-prefixed PNG decoded into the MapView
					// created by requestMap().
					boolean saveMap = input.readBoolean();
					byte[]dataArray = readBytes(input);
					MapView newMap = (MapView)payload;
					newMap.setImage(saveMap, Image.createImage(dataArray, 0, dataArray.length));
					if(extraData!=null){}
					listener.onNotify(requestType, newMap);
					}break;
				case 1:{
					listener.onNotify(requestType, new SearchResult((Address)payload, input));
					}break;
				case 2:{
					int latitude = input.readInt();
					int longitude = input.readInt();
					listener.onNotify(requestType, new GeoPoint(latitude, longitude));
					}break;
				case 3:{
					listener.onNotify(requestType, new Address(input, sio));
					}break;
				case 4:{
					listener.onNotify(requestType, sio.readString(input));
					}break;
				case 5:{
					PoiFilter filter = (PoiFilter)payload;
					listener.onNotify(requestType, new PoiList(filter.category, filter.maxDistance, input, sio));
					}break;
				case 6:{
					int type=input.read();
					int withPhone=input.read();
					int purCodesVersion=input.read();
					// The count is one unsigned byte, so at most 255 places. At end of stream
					// read() gives -1, the array creation throws, and the error is reported as
					// 1000.
					int numberOfDestinations = input.read();
					int utcTime = (int)(System.currentTimeMillis()/1000L);
					Place[] responseDestinations = new Place[numberOfDestinations];
					for(int i=0; i<numberOfDestinations; i++){
						responseDestinations[i] = new Place(input, sio, utcTime, 6);
					}
					// Only requests whose listener is a FavoritesScreen may use type 6, because of
					// this cast.
					FavoritesScreen favoritesScreen = (FavoritesScreen)listener;
					favoritesScreen.deliverData(type, withPhone, purCodesVersion, responseDestinations);
					}break;
				case 7:
				case 8:{
					Route route = (Route)payload;
					route.readFrom(input, sio);
					listener.onNotify(requestType, route);
					// Route maps follow the route in the same stream, and the listener must be a
					// Navigator.
					loadRouteMaps(input, false, (Navigator)listener);
					}break;
				case 9:{
					loadRouteMaps(input, true, (Navigator)listener);
					}break;
				case 10:{
					ExpiringCache trafficCache = (ExpiringCache)payload;
					trafficCache.read(input);
					listener.onNotify(requestType, trafficCache);
					}break;
				case 11:{
					int serviceNumber=input.read();
					for(int i=0; i<serviceNumber; i++){
						int id = input.readInt();
						String text = sio.readString(input);
						String source = sio.readString(input);
						DestinationScreen destinationScreen = (DestinationScreen)listener;
						// The last argument tells the screen when the final entry has arrived.
						destinationScreen.updateEntry(id, text, source, i==serviceNumber-1);
					}
					}break;
				case 12:{
					Object[] userData = new Object[5];
					userData[0] = new Byte(input.readByte());
					userData[1] = sio.readByteString(input);
					userData[2] = sio.readByteString(input);
					userData[3] = sio.readString(input);
					Lightpilot.forwardKey(50, 100);
					userData[4] = sio.readString(input);
					// Storing this string stops restoreSession() from sending the version notice
					// on the next start; the first byte becomes Settings.scale.
					Settings.siteName=Lightpilot.version+"navserver.example"+"/partner1";
					Settings.scale=((Byte)userData[0]).byteValue();
					Lightpilot.saveSettings();
					listener.onNotify(requestType, userData);
					}break;
				case 13:{
					int messageId = input.readInt();
					short count = input.readShort();
					Vector received = new Vector();
					for(int i=0; i<count; i++) received.addElement(new Message(input, sio));
					Lightpilot.saveSettings();
					//Types 1, 2 and 4 are stored, type 3 is handled right away
					Vector immediate = new Vector();
					// Storing the batch and moving lastMessageId happen in one step under the
					// messages monitor. Type 3 messages are executed only after the lock is
					// released, and other types are dropped.
					synchronized(messages){
						for(int i=0; i<received.size(); i++){
							Message message = (Message)received.elementAt(i);
							byte type = message.type;
							if(type==1 || type==2 || type==4) messages.addElement(message);
							else if(type==3) immediate.addElement(message);
						}
						lastMessageId=messageId;
						saveMessages();
					}
					for(int i=0; i<immediate.size(); i++) ((Message)immediate.elementAt(i)).execute();
					}break;
				case 14:
					Settings.siteName=Lightpilot.version+"navserver.example"+"/partner1"; //Remember that version is checked
					Lightpilot.saveSettings();
					listener.onNotify(requestType, null);
					break;
				case 15:{
					listener.onNotify(requestType, null);
					}break;
				case 16:{
					String title = sio.readString(input);
					String text = sio.readString(input);
					byte count = input.readByte();
					Vector options = new Vector(count);
					Object[] info = new Object[]{title, text, options};
					for(int i=0; i<count; i++) options.addElement(new ContactInfo(input, sio, true));
					listener.onNotify(requestType, info);
					}break;
				case 17:{
					PlaceLookup ygPlaceLookup = (PlaceLookup)payload;
					ygPlaceLookup.readFrom(input, sio);
					listener.onNotify(requestType, ygPlaceLookup);
					}break;
				case 18:
					break;
				case 19:{
					// The first byte becomes Settings.scale and is saved before the text is passed
					// on.
					Settings.scale = input.readByte();
					Lightpilot.saveSettings();
					listener.onNotify(requestType, sio.readString(input));
					}break;
				case 20:{
					listener.onNotify(requestType, null);
					}break;
				case 21:{
					String header = sio.readByteString(input);
					listener.onNotify(requestType, header);
					}break;
				case 22:{
					byte[]dataArray = readBytes(input);
					listener.onNotify(requestType, dataArray);
					}break;
				case 23:{
					Place destination = (Place)payload;
					boolean infoPresent = input.readBoolean();
					if(infoPresent){
						// Detail data is read as a Poi, so a reply with infoPresent set must
						// belong to a Poi request. selected=true keeps later requestDestDetails()
						// calls from resending the identifying fields.
						Poi poi = (Poi)destination;
						if(input.readBoolean()) poi.details = new Address(input, sio);
						poi.street=sio.readByteString(input);
						poi.city=sio.readByteString(input);
						poi.sourceId=input.readInt();
						poi.phone=sio.readString(input);
						poi.selected=true;
					}else if(destination instanceof StoredRecord && input.readBoolean()) ((StoredRecord)destination).readFields(input, sio);
					boolean iconPresent = input.readBoolean();
					if(iconPresent){
						short lifeSpan = input.readShort();
						// A non-zero life span gives an expiry time in seconds; for example, 3600
						// becomes now plus one hour, and 0 stores 0.
						destination.category = lifeSpan==0?0:(int)(System.currentTimeMillis()/1000L+lifeSpan);
						byte[]dataArray = readBytes(input);
						Image image = Image.createImage(dataArray, 0, dataArray.length);
						destination.icon=image;
					}
					listener.onNotify(requestType, destination);
					}break;
				default:
					listener.onEvent(requestType, -2, null);
					break;
				}
			}
		} catch(SecurityException se) {
			cancelled=true;
			Lightpilot.logError("Loader", se);
			listener.onEvent(requestType, 1001, null);
		} catch(Throwable re) {
			if(cancelled==false){
				cancelled=true;
				Lightpilot.logError("Loader", re);
				listener.onEvent(requestType, 1000, null);
			}
		} finally {
			try {
				if(input!=null){ input.close(); input=null; }
				if(os!=null){ os.close(); os=null; }
				if(connection!=null){ connection.close(); connection=null; }
			}catch(Throwable e){ Lightpilot.logError("Loader.finally", e); }
			// A token that was accepted in this run is also copied from record 257 to record 1,
			// after the connection has been closed.
			if(saveToken){
				synchronized(Lightpilot.sharedLock){
					Lightpilot.writeRecord(1, Lightpilot.readRecord(257), true);
				}
			}
		}
		// Reached only when run() did not return early; the early-return path has already set the
		// flag.
		cancelled=true; //Finished
	}
	/**
	 * Reads an int length and then that many bytes in chunks of at most 1024, since read() may
	 * return fewer bytes than asked for. For example, 2500 bytes are asked for as 1024, 1024, then
	 * 452. Progress is reported after each chunk, and end of stream before the length is reached
	 * throws an IOException.
	 */
	private byte[] readBytes(DataInputStream dis) throws IOException{
		int size = dis.readInt();
		byte[]dataArray = new byte[size];
		int n=0;
		while(n<size){
			int read = 1024;
			int got;
			if(n+read<size) got=dis.read(dataArray, n, read);
			else got=dis.read(dataArray, n, size-n);
			if(got<0) throw new IOException("End of stream");
			n+=got;
			Lightpilot.forwardKey(n, size);
		}
		Lightpilot.forwardKey(100, 100); //100% should be displayed here
		return dataArray;
	}
	/**
	 * Five shorts decide how many HatchMaps follow: first guiLevel up to the smaller of
	 * firstMapId-firstLoadedMapId and currMapId+1, then firstMapId-lastMapId through currMapId.
	 * For example, 0, 5, 3, 0, 1 reads maps 0 to 2 and then 2 to 5, seven in all. The stream must
	 * contain exactly that many maps.
	 */
	private void loadRouteMaps(DataInputStream dataInputStream, boolean extraInfo, Navigator navigator) throws IOException{
		short guiLevel = dataInputStream.readShort();
		short currMapId = dataInputStream.readShort();
		short firstMapId = dataInputStream.readShort();
		short firstLoadedMapId = dataInputStream.readShort();
		short lastMapId = dataInputStream.readShort();
		// This combination means no maps follow, and the navigator gets a null map with the ids.
		if(firstMapId==firstLoadedMapId && lastMapId==0){
			navigator.setMaps(null, 0, firstMapId, firstLoadedMapId, lastMapId);
			return;
		}
		// Route replies hand their first map to setMaps() and the rest to addMap(). Map completion
		// (extraInfo) sends them all to addMap().
		boolean first = !extraInfo;
		for(int i=guiLevel; i<firstMapId-firstLoadedMapId&&i<=currMapId; i++){
			HatchMap map = new HatchMap(dataInputStream);
			if(first){
				navigator.setMaps(map, i, firstMapId, firstLoadedMapId, lastMapId);
				// The priority is set back to low after the first map is handed over, and yielding
				// between maps lets other threads run during a long load.
				try{ setPriority(2); }catch(Throwable e){ Lightpilot.logError("RouteLoader.loadMaps:", e); }
				first=false;
			}else navigator.addMap(map, i, firstLoadedMapId, lastMapId);
			Thread.yield();
		}
		for(int i=firstMapId-lastMapId; i<=currMapId; i++){
			HatchMap map = new HatchMap(dataInputStream);
			if(first){
				navigator.setMaps(map, i, firstMapId, firstLoadedMapId, lastMapId);
				try{ setPriority(2); }catch(Throwable e){ Lightpilot.logError("RouteLoader.loadMaps:", e); }
				first=false;
			}else navigator.addMap(map, i, firstLoadedMapId, lastMapId);
			Thread.yield();
		}
	}
	/**
	 * Tries several vendor-specific system properties in turn and keeps the first non-null value.
	 * It then falls back to the Bluetooth address prefixed with BTADDR, and returns null when none
	 * is available, in which case callers leave out the imei parameter.
	 */
	public static String getImei(){
		String imei = null;
		imei = System.getProperty("com.sonyericsson.imei");
		if(imei==null) imei = System.getProperty("com.siemens.IMEI");
		if(imei==null) imei = System.getProperty("IMEI");
		if(imei==null) imei = System.getProperty("com.nokia.IMEI");
		if(imei==null) imei = System.getProperty("phone.imei");
		if(imei==null) imei = System.getProperty("com.nokia.mid.imei");
		if(imei==null){
			try{ imei = LocalDevice.getLocalDevice().getBluetoothAddress(); if(imei!=null) imei="BTADDR"+imei; }catch(Exception e){}
		}
		return imei;
	}
}
