package se.pridatra.lp.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.gui.ActivationScreen;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.RouteSearchScreen;
import se.pridatra.lp.gui.ServicesScreen;
import se.pridatra.lp.gui.TrafficScreen;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.map.MapAreaData;
import se.pridatra.lp.poi.PoiItem;
import se.pridatra.lp.poi.PoiSearchQuery;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.MapSegment;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RoadInfo;
import se.pridatra.lp.util.RoadWarning;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.RouteLocation;
import se.pridatra.lp.util.ServiceInfo;
import se.pridatra.lp.util.StoredRouteItem;
import se.pridatra.lp.util.StringCodec;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficMessageList;
import se.pridatra.lp.util.VoiceOutput;
import se.pridatra.lp.util.PoiGroup;

public class ServerRequest extends Thread implements Listener {

	private static String userId;
	private static String userKey;
	private static int keyVersion;
	public static boolean enabled = false;
	// Messages received from the server
	public static Vector messages = new Vector();
	/** Message sync id sent to the server */
	private static int syncId = 0;
	private static Object requestLock = new Object();
	private static Object storeLock = new Object();
	/** Maximum number of map chunks to load */
	private static int mapChunkSize = 100;
	/** Map mode sent with route requests */
	private static int mapMode = 1;
	private StreamConnection connection = null;
	/** Reader for the connection */
	private DataInputStream input = null;
	/** Request type code */
	public int requestType = 0;
	/** HTTP request path part, starting with '/' */
	private String requestPath = null;
	/** HTTP request path with session parameters */
	private String requestUrl = null;
	/** Set if request should have a session id */
	private boolean appendSession = false;
	/** Optional request data to send as post data */
	private byte[] postBody = null;
	/** Optional opaque request object that may be used when reading and
	 on success or error */
	public Object payload = null;
	/** Optional extra request object used when reading the reply */
	public Object extra = null;
	/** Intended data recepient on success or error */
	private Listener listener = null;
	/** Flag for the 'request cancelled' condition */
	private boolean cancelled = false;
	/** Flag for request aborted due to timeouts */
	private boolean timedOut = false;
	/** Connection type, 1 for plain socket, otherwise HTTP */
	private int connectionType = Settings.transport;
	/** Use alternative port for the connection */
	private boolean useAltPort = Settings.useAltPort;
	/** Send request without session parameters and session status */
	private boolean directMode = false;
	/** 'Registered' event will handle the retry */
	private ServerRequest subRequest = null;

	// Methods -----------------------------------------------------

	/**
	 * Restore stored session and queued messages.
	 * If the stored key is invalid, user data is cleared.
	 * @return true if a session key is present, false otherwise
	 */
	public static boolean restoreSession() {
		try {
			synchronized (Lightpilot.recordLock) {
				byte[] data = Lightpilot.loadRecord(257);
				if (data != null) {
					ByteArrayInputStream bas = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bas);
					userId = dis.readUTF();
					userKey = dis.readUTF();
					keyVersion = dis.read();
					if (!isValidKey(userKey)) {
						userId = null;
						userKey = null;
						keyVersion = 0;
					}
				}
			}
		} catch (Exception ex) {
			Lightpilot.logError("Loader1", ex);
		}
		try {
			byte[] data = Lightpilot.loadRecord(7);
			if (data != null) {
				ByteArrayInputStream bas = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bas);
				StringCodec stringCodec = new StringCodec();
				syncId = dis.readInt();
				int size = dis.readShort();
				for (int i = 0; i < size; i++)
					messages.addElement(new Command2(dis, stringCodec));
			}
		} catch (Exception ex) {
			Lightpilot.logError("Loader2", ex);
		}

		mapChunkSize = 100;
		if (userKey != null) {
			// Need to refresh custom account info if program version has changed
			if (!(Lightpilot.appVersion 
					+ "partner1.navserver.example"
					+ "partner1").equals(Settings.profileName)) {
				StringBuffer request = new StringBuffer(200);
				request.append("cmd=version");
				request.append("&version=").append(41).append("_").append(NavigationUtils.urlEncode(Lightpilot.appVersion));
				if (Lightpilot.platform != null)
					request.append("&pm=").append(NavigationUtils.urlEncode(Lightpilot.platform));
				request.append("&bt=").append(0);
				if ("" != null)
					request.append("&bs=").append(NavigationUtils.urlEncode(""));
				new ServerRequest(14, "User", request, null, null, null, null);
				
				Lightpilot.getView(12).onCode((short) 72);
			}
			return true;
		}

		return false;
	}

	/**
	 * Get the user number
	 */
	public static int getUserNumber() {
		try {
			return Integer.parseInt(userId.substring(2));
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Send request to get messages from the server.
	 */
	public static ServerRequest createMessageRequest() {
		StringBuffer request = new StringBuffer(200);
		request.append("cmd=message");
		request.append("&bnr=").append(14692);
		request.append("&u=").append(41);
		return new ServerRequest(13, "User", request, null, null, null, null);
	}

	/**
	 * Store current message queue to disk.
	 * Called whenever there is a change in the queue.
	 */
	private static void saveMessages() throws IOException {
		// Construct all data
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		int size = messages.size();
		dos.writeInt(syncId);
		dos.writeShort(size);
		for (int i = 0; i < size; i++)
			((Command2) messages.elementAt(i)).write(dos);
		// Store the entire lot
		Lightpilot.saveRecord(7, bos.toByteArray(), true);
		dos.close();
	}

	/**
	 * Delete numMessages messages and remove them from storage
	 */
	public static void deleteMessages(int numMessages) {
		synchronized (messages) {
			for (int i = 0; i < numMessages; i++)
				messages.removeElementAt(0);
			try {
				saveMessages();
			} catch (Exception ex) {
				Lightpilot.logError("deleteMessages", ex);
			}
		}
	}

	/** 
	 * Register a user from a 20 character user and key code.
	 * @param data user number (10 digits) followed by key (10 non-digits)
	 * @param listener receiver of the result, or null to use this object
	 * @param temporary if set, the code is not stored permanently
	 * @return newly created request object, or null if the code is invalid
	 */
	public static ServerRequest register(String data, Listener listener, boolean temporary) throws IOException {
		if (data.length() != 20) return null;
		String userPart = data.substring(0, 10);
		String keyPart = data.substring(10);
		for (int i = 0; i < 10; i++)
			if (!Character.isDigit(userPart.charAt(i)) ||
					Character.isDigit(keyPart.charAt(i)))
				return null;
		// Verify check number against the key
		int checkA = Integer.parseInt(userPart.substring(0, 2));
		int checkB = Integer.parseInt(userPart.substring(2));
		for (int i = 0; i < 10; i++)
			checkB ^= keyPart.charAt(i);
		if (checkA != checkB % 99 + 1)
			return null;

		if (!temporary) {
			// Store to permanent storage
			synchronized (Lightpilot.recordLock) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeUTF(userPart);
				dos.writeUTF(keyPart);
				byte[] ba = bos.toByteArray();
				Lightpilot.saveRecord(258, ba, true);
				Lightpilot.saveRecord(8, ba, true);
				dos.close();
			}
		}

		if (userId != null && !temporary && !userId.equals(userPart))
			// User changed: reset the destination list first.
			((FavouritesScreen) Lightpilot.getView(2)).resetAndRenumberDestinationList();

		keyVersion = 0;
		userId = userPart;

		// Deliver the registration data
		StringBuffer request = new StringBuffer();
		request.append("cmd=register3");
		request.append("&eula=").append(1);
		request.append("&version=").append(41).append("_").append(NavigationUtils.urlEncode(Lightpilot.appVersion));
		request.append("&lang=").append("sv");
		request.append("&key=").append(keyPart);
		request.append("&user=").append(userPart);
		if (Lightpilot.platform != null)
			request.append("&pm=").append(NavigationUtils.urlEncode(Lightpilot.platform));
		request.append("&bt=").append(0);
		if ("" != null)
			request.append("&bs=").append(NavigationUtils.urlEncode(""));
		String imei = getImei();
		if (imei != null)
			request.append("&imei=").append(NavigationUtils.urlEncode(imei));
		String btid = getBluetoothId();		
		if (btid != null)
			request.append("&btid=").append(NavigationUtils.urlEncode(btid));
		return new ServerRequest(12, "User", request,
				null, null, null, listener, false, Settings.transport,
				Settings.useAltPort);
	}

	/**
	 * Create request for activation fallback
	 */
	public static ServerRequest createActivationFallbackRequest(Listener listener) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=activationFallback");
		return new ServerRequest(27, "User", request, null, null, null, listener);
	}

	/**
	 * Create request to get extra category data.
	 */
	public static ServerRequest createExtraCategoryRequest(Listener listener) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=getExtraCat2&pf=");
		request.append("eu");
		return new ServerRequest(22, "Lookup", request, null, null, null, listener);
	}

	/**
	 * Create request to check if a connection can be established
	 * with the given connection type and port choice.
	 */
	public static ServerRequest createComCheckRequest(Listener listener, int connType, boolean altPort) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=comcheck2");
		request.append("&lang=").append("sv");
		if (Lightpilot.platform != null)
			request.append("&pm=").append(NavigationUtils.urlEncode(Lightpilot.platform));
		request.append("&bt=").append(0);
		if ("" != null)
			request.append("&bs=").append(NavigationUtils.urlEncode(""));
		
		// Create a comcheck request with specified connection type
		return new ServerRequest(20, "User", request,
				null, null, null, listener, false, connType, altPort);
	}

	/**
	 * Create a customer account request
	 */
	public static ServerRequest createCustomerAccountRequest(Listener listener) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=customeraccount");
		request.append("&version=").append(41).append("_").append(NavigationUtils.urlEncode(Lightpilot.appVersion));
		if (Lightpilot.platform != null)
			request.append("&pm=").append(NavigationUtils.urlEncode(Lightpilot.platform));
		request.append("&bt=").append(0);
		if ("" != null) {
			request.append("&bs=").append(NavigationUtils.urlEncode(""));
		}
		String imei = getImei();
		if (imei != null)
			request.append("&imei=").append(NavigationUtils.urlEncode(imei));
		request.append("&lang=").append("sv");
		if (Settings.useImperialUnits)
			request.append("&impu=true");
		return new ServerRequest(21, "User", request,
				null, null, null, listener, false, Settings.transport,
				Settings.useAltPort);
	}

	/**
	 * Create upgrade request
	 */
	public static ServerRequest createUpgradeRequest(String versionCode, Listener listener) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=upgrade2").append("&key=").append(NavigationUtils.urlEncode(versionCode));
		return new ServerRequest(19, "User", request, null, null, null, listener);
	}

	/**
	 * Create map request
	 * @param reference focus position of the map
	 * @param zoomLevel desired zoom level
	 * @param paintCompass whether to request the rotated map variant
	 * @param width desired image width
	 * @param height desired image height
	 * @param route optional route that receives the map view
	 * @param category optional traffic filter
	 * @param listener event sink
	 * @return request to receive a map image
	 */
	public static ServerRequest createMapRequest(GeoPoint reference,
			int zoomLevel, boolean paintCompass, int width, int height, 
			Route route, int category, Listener listener) {

		MapRenderer mapRenderer = new MapRenderer(reference, zoomLevel, paintCompass);

		// Create the map request
		StringBuffer request = new StringBuffer(200);
		request.append("cmd=png");
		request.append("&la=").append(reference.latitude);
		request.append("&lo=").append(reference.longitude);
		request.append("&z=").append(zoomLevel);
		if (paintCompass)
			request.append("&r=").append(2);
		request.append("&w=").append(width);
		request.append("&h=").append(height);
		request.append("&s=").append(Settings.useImperialUnits? "E": "M");

		// Request traffic overlay if a filter is given
		if (category != 0) {
			request.append("&tpv=").append(4);
			request.append("&tf=").append(category);
			mapRenderer.overlay = new TrafficMessageList(category);
		}

		return new ServerRequest(0, "Map", request, null, mapRenderer, route, listener);
	}

	/**
	 * Create a route request object to route to the supplied destination.
	 * @param compass current position to start routing from
	 * @param destination destination to route to
	 * @param routeSide route mode sent to the server
	 * @param routeListener event sink
	 * @return initialized routing request
	 */
	public static ServerRequest createRouteRequest(CompassBar compass, 
			RouteItem destination, int routeSide, RouteNavigator routeListener) {

		StringBuffer request = new StringBuffer();
		request.append("cmd=route2");
		request.append("&mm=").append(mapMode);
		request.append("&fla=").append(compass.latitude);
		request.append("&flo=").append(compass.longitude);
		request.append("&dir=").append(compass.bearing);
		request.append("&spd=").append(compass.speed / 10);
		request.append("&prcsn=").append(compass.precision);
		request.append("&rm=").append(routeSide);
		appendStops(request, routeListener.stops, false);
		request.append("&mcs=").append(mapChunkSize);

		return new ServerRequest(7, "Route", request, null, 
				new Route(destination, routeSide), null, routeListener);
	}

	/**
	 * Create a re-route request object for rerouting purposes.
	 * @param compass current position for calculating the route
	 * @param destination destination to route to
	 * @param routeSide route mode sent to the server
	 * @param exceptMapId value sent as 'nosm'
	 * @param exceptSubrouteId value sent as 'nomm' if non-zero
	 * @param routeListener event sink
	 * @return initialized routing request
	 */
	public static ServerRequest createRerouteRequest(CompassBar compass, 
			RouteItem destination, int routeSide, int exceptMapId, int exceptSubrouteId, RouteNavigator routeListener) {

		StringBuffer request = new StringBuffer();
		request.append("cmd=reroute2");
		request.append("&mm=").append(mapMode);
		request.append("&fla=").append(compass.latitude);
		request.append("&flo=").append(compass.longitude);
		request.append("&dir=").append(compass.bearing);
		request.append("&spd=").append(compass.speed / 10);
		request.append("&prcsn=").append(compass.precision);
		request.append("&rm=").append(routeSide);
		appendStops(request, routeListener.stops, false);
		request.append("&mcs=").append(mapChunkSize);
		request.append("&nosm=").append(exceptMapId);
		if (exceptSubrouteId != 0)
			request.append("&nomm=").append(exceptSubrouteId);
		return new ServerRequest(8, "Route", request, null, new Route(destination, routeSide), 
				null, routeListener);
	}

	/**
	 * Create request for a map completion.
	 * @param startMapId map id to start from
	 * @param routeListener event sink
	 * @return initialized routing request
	 */
	public static ServerRequest createMapComplRequest(int startMapId, RouteNavigator routeListener) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=mapcompl");
		request.append("&fmid=").append(startMapId);
		request.append("&lmid=").append(startMapId + mapChunkSize - 1);
		return new ServerRequest(9, "Route", request, 
		                         null, null, null, routeListener);
	}

	/**
	 * Create request to fetch details of traffic messages.
	 */
	public static ServerRequest createTrafficDetailsRequest(Vector messages, Listener handler) {
		// Create a list of all ids of traffic messages which have not got a
		// definition yet.
		StringBuffer request = new StringBuffer();
		request.append("type=details");
		request.append("&ids=");
		StringBuffer ids = new StringBuffer();
		int numUnclear = 0;
		for (int i = 0; i < messages.size(); i++) {
			Object obj = messages.elementAt(i);
			if (obj instanceof TrafficMessage) {
				TrafficMessage m = (TrafficMessage) obj;
				if (m.title == null) {
					ids.append(",").append(m.messageId);
					numUnclear++;
				}
			}
		}
		request.append(numUnclear).append(ids.toString());

		return new ServerRequest(11, "Traffic", request, null, null, null, handler);
	}

	/**
	 * Create request to fetch traffic messages for an area or a category.
	 */
	public static ServerRequest createTrafficRequest(TrafficMessageList list,
			BoundingBox boundingBox, int zoomLevel, Listener handler) {

		StringBuffer request = new StringBuffer();
		request.append("type=traffic").append(4);

		// Add data source
		if (boundingBox != null) {
			request.append("&mila=").append(boundingBox.minX);
			request.append("&milo=").append(boundingBox.minY);
			request.append("&mala=").append(boundingBox.maxX);
			request.append("&malo=").append(boundingBox.maxY);
			request.append("&z=").append(zoomLevel);
		} else {
			request.append("&sp=").append(list.category);
		}
		// Add filtering flags
		request.append("&tf=").append(list.getFlags());
		return new ServerRequest(10, "Traffic", request, null, list, null, handler);
	}

	/**
	 * Create request to fetch the weather forecast for a position
	 */
	public static ServerRequest createWeatherRequest(GeoPoint position,
			int logTile, int width, int bgColor, boolean useGoogleNow, Listener listener) {

		StringBuffer request = new StringBuffer();
		request.append("type=weather");
		request.append("&la=").append(position.latitude);
		request.append("&lo=").append(position.longitude);
		request.append("&pt=").append(logTile);
		request.append("&iw=").append(width);
		request.append("&if=").append("png");
		request.append("&bg=").append(Integer.toHexString(bgColor));
		if (useGoogleNow)
			request.append("&gln=1");
		if (Settings.useImperialUnits)
			request.append("&ukn=1");
		if ("swe".equals("usa"))
			request.append("&uf=1");
		return new ServerRequest(31, "Traffic", request, null, position, null, listener);
	}

	/**
	 * Create request to perform an address lookup.
	 * @param address address to lookup
	 * @param handler sink for result event
	 */
	public static ServerRequest createAddressLookupRequest(Address address,
			Listener handler) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=adr3");
		request.append("&country=").append(NavigationUtils.urlEncode(address.countryCode));
		request.append("&region=").append(NavigationUtils.urlEncode(address.region));
		request.append("&city=").append(NavigationUtils.urlEncode(address.city));
		request.append("&citypart=").append(NavigationUtils.urlEncode(address.cityPart));
		request.append("&postal=").append(NavigationUtils.urlEncode(address.postalCode));
		request.append("&street=").append(NavigationUtils.urlEncode(address.street));
		String house = address.houseNumber;
		if (!house.equals(""))
			request.append("&number=").append(NavigationUtils.urlEncode(house));
		return new ServerRequest(1, "Lookup", request, null, null, null, handler);
	}

	/**
	 * Create request to interpret coordinates given as text.
	 * @param northing x part of coordinates
	 * @param easting y part of coordinates
	 * @param handler sink for result event
	 */
	public static ServerRequest createCoordRequest(String northing, String easting,
			Listener handler) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=coord");
		request.append("&x=").append(NavigationUtils.urlEncode(northing));
		request.append("&y=").append(NavigationUtils.urlEncode(easting));
		return new ServerRequest(2, "Lookup", request, null, null, null, handler);
	}

	/**
	 * Create request to look up supplied geographical position.
	 * @param position position to look up
	 * @param handler sink for result event
	 */
	public static ServerRequest createPosRequest(GeoPoint position,
			Listener handler) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=pos");
		request.append("&la=").append(position.latitude);
		request.append("&lo=").append(position.longitude);
		return new ServerRequest(3, "Lookup", request, null, null, null, handler);
	}

	/**
	 * Create request to look up supplied geographical position using
	 * an alternative lookup.
	 * @param position position to look up
	 * @param handler sink for result event
	 */
	public static ServerRequest createAltPosRequest(GeoPoint position,
			Listener handler) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=altPos");
		request.append("&la=").append(position.latitude);
		request.append("&lo=").append(position.longitude);
		return new ServerRequest(4, "Lookup", request, null, null, null, handler);
	}

	/**
	 * Create POI lookup request. The result is returned as a list of POI items.
	 * @param query completely specified query to send to the server
	 * @param eventSink object receiving completion or failure events
	 */
	public static ServerRequest createPoiRequest(PoiSearchQuery query, Listener eventSink) {

		// Create the request
		StringBuffer request = new StringBuffer();
		request.append("cmd=poi6");
		GeoPoint p;

		if (query.index == 2) {
			if (!query.enabled)
				request.append("&nd=1");
			request.append("&sp=").append(query.count);
			request.append("&r=").append(query.type);
		} else {
			p = query.position;
			if (query.index == 3) {
				CompassBar compass = (CompassBar) p;
				request.append("&dir=").append(compass.bearing);
				request.append("&spd=").append(compass.speed / 10);
			}
			request.append("&la=").append(p.latitude);
			request.append("&lo=").append(p.longitude);
		}
		if (query.limit != 0)
			request.append("&cn=").append(query.limit);
		if (query.order != 0)
			request.append("&acn=").append(query.order);
		request.append("&n=").append(query.offset);

		String s = query.pattern;
		if (s != null && !"".equals(s))
			request.append("&bn=").append(NavigationUtils.urlEncode(s));

		s = query.title;
		if (s != null) {
			request.append("&ed=").append(NavigationUtils.urlEncode(s));
			request.append("&edi=").append(query.radius);
		}

		return new ServerRequest(5, "Lookup", request, null, query, null, eventSink);
	}

	/**
	 * Create local search request. The result is returned as a list of POI items.
	 */
	public static ServerRequest createLocalSearchRequest(SearchQuery query, Listener eventSink) {

		// Create the request
		StringBuffer request = new StringBuffer();
		request.append("cmd=localSearch");
		request.append("&iif=").append("png");

		GeoPoint p;
		if (query.index == 2) {
			if (!query.enabled)
				request.append("&nd=1");
			request.append("&sp=").append(query.type);
		} else {
			p = query.position;
			if (query.index == 3) {
				CompassBar compass = (CompassBar) p;
				request.append("&dir=").append(compass.bearing);
				request.append("&spd=").append(compass.speed / 10);
			}
			request.append("&la=").append(p.latitude);
			request.append("&lo=").append(p.longitude);
		}
		request.append("&cn=").append(query.count);

		String s = query.pattern;
		if (s != null && !"".equals(s))
			request.append("&bn=").append(NavigationUtils.urlEncode(s));

		s = query.title;
		if (s != null) {
			request.append("&ed=").append(NavigationUtils.urlEncode(s));
			request.append("&edi=").append(query.radius);
		}

		return new ServerRequest(15, "Lookup", request, null, query, null, eventSink);
	}

	/**
	 * Create a request to look up detailed information for a destination.
	 * @param item destination to get details for
	 * @param width desired image width
	 */
	public static ServerRequest createDestDetailsRequest(RouteItem item, int width, Listener listener) {
		// Create the request
		StringBuffer buffer = new StringBuffer();
		buffer.append("cmd=destDetails");
		buffer.append("&iw=").append(width);

		// Add POI parameters
		if (item instanceof PoiItem) {
			PoiItem destination = (PoiItem) item;
			if (destination.side != 0) {
				buffer.append("&name=").append(NavigationUtils.urlEncode(destination.getName()));
				buffer.append("&la=").append(destination.location.latitude);
				buffer.append("&lo=").append(destination.location.longitude);
				buffer.append("&cn=").append(destination.categoryCode);
			}
		}
		else if (item instanceof StoredRouteItem) {
			RouteItem destination = (StoredRouteItem) item;
			if (destination.side != 0) {
				if (destination.detail != null)
					buffer.append("&country=").append(destination.detail.countryCode);
				buffer.append("&type=").append(destination.iconType);
				buffer.append("&ywpId=").append(destination.label);
			}
		}

		// Ask for the icon if it has not been loaded yet
		if (item.rank != 0 && item.icon == null)
			buffer.append("&iid=").append(item.rank);

		return new ServerRequest(23, "Lookup", buffer, null, item, null, listener);
	}

	/**
	 * Create ywp request for looking up a destination.
	 */
	public static ServerRequest createYwpRequest(String country, String postcode, String area, String sear, int symbol,
			int side, Listener listener) {

		StringBuffer request = new StringBuffer();
		request.append("cmd=ywp3");
		request.append("&compr=1");
		request.append("&type=").append(symbol);
		request.append("&country=").append(NavigationUtils.urlEncode(country));
		request.append("&name=").append(NavigationUtils.urlEncode(postcode));
		if (area != null)
			request.append("&city=").append(NavigationUtils.urlEncode(area));
		if (sear != null)
			request.append("&qualifier=").append(NavigationUtils.urlEncode(sear));
		return new ServerRequest(17, "Lookup", request, null,
				new RouteLocation(country, postcode, area, symbol, side), null, listener);
	}

	/**
	 * Create request to upload supplied destinations to the server.
	 * @param includeAllItems flag written to the request data
	 * @param updateAll flag handed to the listener with the reply
	 */
	public static ServerRequest createDestSyncRequest(boolean includeAllItems, boolean updateAll, Vector destinations, Listener listener) {

		StringBuffer request = new StringBuffer();
		byte[] destinationData = null;

		int count = destinations.size();
		int tim = (int) (System.currentTimeMillis() / 1000);
		request.append("cmd=destSync8");
		try {
			// Construct all data
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(SearchCategory.version);
			StringCodec.writeByteString(dos, null);
			StringCodec.writeByteString(dos, null);
			dos.writeBoolean(includeAllItems);
			dos.writeShort(count);
			for (int i = 0; i < count; i++)
				((RouteItem) destinations.elementAt(i)).write(dos, tim, false);
			destinationData = bos.toByteArray();
			dos.close();
		} catch (Exception ex) {
			Lightpilot.logError("sendSynchronizationRequest", ex);
		}
		return new ServerRequest(6, "User", request, destinationData, 
				new Boolean(updateAll), null, listener);
	}

	/**
	 * Create report position request. The request sends a list of own GPS
	 * positions.
	 * @param positions list of {position, quality} pairs
	 */
	public static ServerRequest createReportPositionRequest(Vector positions, Listener listener) {
		try {
			int quality = 0;
			int count;
			CompassBar item;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			count = (positions == null) ? 0 : positions.size();
			long tim = System.currentTimeMillis();
			dos.writeShort(count);
			for (int i = 0; i < count; i++) {
				Object[] item2 = (Object[]) positions.elementAt(i);
				item = (CompassBar) item2[0];
				quality = ((Integer) item2[1]).intValue();
				dos.writeInt(item.latitude);
				dos.writeInt(item.longitude);
				dos.writeInt((int) ((tim - item.timestamp) / 1000));
				dos.writeShort(item.speed / 10);
				// NOTE: Heading 0 degrees is EAST while bearing 0 is north
				int heading = 90 - item.bearing;
				if (heading < 0) heading += 360;
				dos.writeShort(heading);
				dos.writeByte(item.state);
				dos.writeInt(quality);
			}
			StringBuffer request = new StringBuffer();
			request.append("cmd=reportPos");
			// Add PIN if set
			String pin = Settings.reportPin;
			if (pin != null)
				request.append("&pin=").append(NavigationUtils.urlEncode(pin));
			return new ServerRequest(18, "User", request,
					bos.toByteArray(), null, null, listener);
		} catch (Exception ex) {
			Lightpilot.logError("sendReportPosition", ex);
		}
		return null;
	}

	/**
	 * Create trip report request with session statistics, the optional
	 * destination and the position log.
	 */
	public static ServerRequest createTripReportRequest(RouteItem destination, Listener listener) {

		byte[] tripData = null;
		StringBuffer request = new StringBuffer();
		try {

			GeoPoint reference;
			long tim = System.currentTimeMillis();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeInt(Settings.tripStartLatitude);
			dos.writeInt(Settings.maxSpeed);
			dos.writeInt((int) ((tim - Settings.tripStartTime) / 1000));
			dos.writeInt(Settings.startOdometer);
			StringCodec.writeShortString(dos, Settings.tripDescription);
			dos.writeShort(0);
			dos.writeShort(Settings.packetsPending);
			dos.writeInt(PositionTracker.getRouteLength());
			dos.writeInt(Settings.noGpsTime);
			dos.writeInt(Settings.weakGpsTime);
			dos.writeInt(Settings.tripEndPosition.latitude);
			dos.writeInt(Settings.tripEndPosition.longitude);
			dos.writeInt((int) ((tim - Settings.tripEndTime) / 1000));
			dos.writeBoolean(destination != null);
			if (destination != null) {
				Address ad2 = destination.detail;
				reference = destination.location;
				StringCodec.writeByteString(dos, destination.getName());
				dos.writeBoolean(ad2 != null);
				if (ad2 != null)
					ad2.write(dos);
				dos.writeInt((reference == null) ? 0 : reference.latitude);
				dos.writeInt((reference == null) ? 0 : reference.longitude);
			}
			// Write position log
			Lightpilot.locator.writeLog(dos, Settings.tripEndPosition);

			tripData = bos.toByteArray();
			dos.close();
		} catch (Exception ex) {
			Lightpilot.logError("sendSynchronizationRequest", ex);
		}
		request.append("cmd=tripReport2");
		return new ServerRequest(26, "User", request, tripData, 
				null, null, listener);
	}

	/**
	 * Create request to get information on subscriptions.
	 */
	public static ServerRequest createSubscriptionInfoRequest(Listener listener) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=subscriptioninfo4");
		return new ServerRequest(16, "User", request, null, null, null, listener);
	}

	/**
	 * Request EULA from server.
	 */
	public static ServerRequest createEulaRequest(Listener listener) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=eula");
		return new ServerRequest(29, "User", request, null, null, null, listener);
	}

	/**
	 * Create service message to the server.
	 * @param routeItem service to request
	 * @param compassBar current position
	 * @return created service request
	 */
	public static ServerRequest createServiceRequest(RoadInfo routeItem, 
			CompassBar compassBar, Listener listener) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=service2");
		request.append("&id=").append(NavigationUtils.urlEncode(routeItem.name));
		if (routeItem.extraInfo != null)
			request.append("&data=").append(NavigationUtils.urlEncode(routeItem.extraInfo));
		request.append("&la=").append(compassBar.latitude);
		request.append("&lo=").append(compassBar.longitude);
		request.append("&spd=").append(compassBar.speed / 10);
		// NOTE: Normalize by transforming bearing 0 from being north to become east
		int heading = 90 - compassBar.bearing;
		if (heading < 0) heading += 360;
		request.append("&dir=").append(heading);
		request.append("&status=").append(compassBar.state);
		return new ServerRequest(30, "User", request, null, null, null, listener);
	}

	/**
	 * Create a destination transfer request
	 * @param listener event sink
	 * @param destination destination to send
	 * @param email receipient to send to
	 */
	public static ServerRequest createTransferSendRequest(Listener listener, RouteItem destination, String email) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=transferDestSend2");
		request.append("&to=").append(NavigationUtils.urlEncode(email));

		byte[] destinationData = null;
		try {
			// Construct all data
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeShort(1);
			destination.write(dos, 0, false);
			destinationData = bos.toByteArray();
			dos.close();
		} catch (Exception ex) {
			Lightpilot.logError("sendTransferDestSend", ex);
		}
		return new ServerRequest(24, "User", request, destinationData, null, null, listener);
	}

	/**
	 * Create destination receive request
	 * @param listener event sink
	 */
	public static ServerRequest createTransferGetRequest(Listener listener) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=transferDestGet");
		return new ServerRequest(25, "User", request, null, null, null, listener);
	}

	// Implementation ------------------------------------------------

	/**
	 * Create and start a request that carries session parameters.
	 * @param requestType code describing request type
	 * @param serviceCode application field of the path
	 * @param requestPart all HTTP request data, except for language and session id:s
	 * @param postData optional data to send as post
	 * @param payload optional payload data
	 * @param extra optional extra data which is read during execution
	 * @param listener event sink
	 */
	private ServerRequest(int requestType, String serviceCode, StringBuffer requestPart, byte[] postData,
			Object payload, Object extra, Listener listener) {

		// Save request data and validity
		this.requestType = requestType;
		this.requestPath = "/partner1/" + serviceCode + "?" + requestPart;
		this.appendSession = true;
		this.postBody = postData;
		this.payload = payload;
		this.extra = extra;
		this.listener = (listener == null) ? this : listener;

		// Start the request thread
		start();
	}

	private ServerRequest(int requestType, String serviceCode, StringBuffer requestPart, byte[] postData,
			Object payload, Object extra, Listener listener, boolean expectSession,
			int connType, boolean useAlternativePort) {

		// Save request data and validity
		this.requestType = requestType;
		this.requestPath = "/partner1/" + serviceCode + "?" + requestPart;
		this.postBody = postData;
		this.payload = payload;
		this.extra = extra;
		this.listener = (listener == null) ? this : listener;
		this.appendSession = expectSession;
		this.connectionType = connType;
		this.useAltPort = useAlternativePort;

		// Start the request thread
		start();
	}

	/**
	 * Builtin event sink, used when a sub request fails.
	 */
	public void onEvent(int requestType, int code, Object payload) {
		if (subRequest != null) {
			subRequest = null;
			// Signal failure of this request
			listener.onEvent(this.requestType, code, null);
		}
	}

	public void onData(int requestType, Object payload) {
		if (subRequest != null && requestType == 12) {
			subRequest = null;
			// Registration done: queue the welcome message and retry
			Object[] list = (Object[]) payload;
			String messageTitle = (String) list[4];
			if (messageTitle != null) {
				messages.addElement(new Command2("Välkommen", messageTitle));
			}
			run();
		}
	}

	// Methods -------------------------------------------------------

	/**
	 * Cancel current request. The listener is notified with a
	 * timeout or abort code.
	 */
	public void cancel() {
		cancelled = true;
		if (subRequest != null) {
			subRequest.cancel();
			subRequest = null;
		}

		// If already connected, close connection to terminate running thread
		try {
			if (connection != null) connection.close();
		} catch (Exception ex) {
			Lightpilot.logError("cancelRequest1", ex);
		}
		connection = null;
		try {
			if (input != null) {
				input.close();
				input = null;
			}
		} catch (Exception ex) {
			Lightpilot.logError("cancelRequest2", ex);
		}
		if (listener != null)
			listener.onEvent(requestType, timedOut ? 
					1000 : 1003,
					null);
	}

	/**
	 * Stub handler for status codes
	 * @param status generic status code
	 */
	public void onCode(short status) {
	}

	public boolean isNotCancelled() {
		return !cancelled;
	}

	/**
	 * Check if the current session key is valid.
	 * @return true if current session data is valid,
	 * 			false otherwise
	 */
	public static boolean checkSession() {
		return isValidKey(userKey);
	}

	private static boolean isValidKey(String key) {
		if (key == null || key.length() != 10) return false;
		try {
			int checkA = Integer.parseInt(key.substring(8, 10));
			int checkB = Integer.parseInt(userId.substring(2));
			for (int i = 0; i < 8; i++)
				checkB ^= key.charAt(i);
			return checkA == checkB % 99 + 1;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Open and prepare connection using HTTP over a
	 * plain socket. The response header is read and
	 * checked and the remaining input stream is ready
	 * at the first byte of data.
	 */
	private OutputStream openSocket()
			throws IOException {
		OutputStream outs;
		connection = (SocketConnection) Connector.open(buildBaseUrl(), Connector.READ_WRITE, true);
		outs = ((OutputConnection) connection).openOutputStream();
		input = ((InputConnection) connection).openDataInputStream();

		// Issue http command
		if (postBody == null) {
			StringBuffer request = new StringBuffer(50);
			request.append("GET ").append(requestUrl).append(" HTTP/1.0\r\n");
			request.append("Content-Type: ").append("application/octet-stream");
			request.append("\r\n\r\n");
			outs.write(request.toString().getBytes());
		} else {
			StringBuffer request = new StringBuffer(50);
			request.append("POST ").append(requestUrl).append(" HTTP/1.0\r\n");
			request.append("Content-Length: ").append(postBody.length).append("\r\n");
			request.append("Content-Type: ").append("application/octet-stream");
			request.append("\r\n\r\n");
			outs.write(request.toString().getBytes());
			outs.write(postBody);
		}
		outs.flush();

		// Read response and reject if not 200 OK.
		// CR LF CR LF marks the end of HTTP headers
		int[] endSeq = {13, 10, 13, 10};
		int state = 0;
		int statusState = 0;
		// Set once the first space of the status line has been read
		boolean readingStatus = false;
		StringBuffer message = new StringBuffer(5);
		int ch;
		try {
		do {
			ch = input.read();
			if (ch == -1)
				throw new IOException("Header failure");
			// First read until space follows, then read up to 3 digits
			if (readingStatus && statusState < 3) {
				message.append((char) ch);
				if (statusState == 2) {
					int status = Integer.parseInt(message.toString());
					if (status != 200)
						throw new IOException("Http error: " + message.toString());
				}
				statusState++;
			}
			if (statusState < 1 && ch == ' ')
				readingStatus = true;
			// Check if end of headers is reached
			if (ch == endSeq[state])
				state++;
			else
				state = 0;
		} while (state != endSeq.length);
		} catch (IOException ex) {
			try {
				outs.close();
			} catch (IOException ignored) { }
			throw ex;
		}
		return outs;
	}

	/**
	 * Open and prepare connection using a supplied HTTP
	 * connection object. The response code is checked, and
	 * the input stream is ready at the first byte of data.
	 */
	private OutputStream openHttp(HttpConnection http)
			throws Exception {

		OutputStream oss = null;
		connection = http;
		http.setRequestProperty("Content-Type", "application/octet-stream");
		try {
			if (postBody != null) {
				http.setRequestProperty("Content-Length", Integer.toString(postBody.length));
				http.setRequestMethod(HttpConnection.POST);
				oss = ((OutputConnection) connection).openOutputStream();
				oss.write(postBody);
			}
			int response = http.getResponseCode();
			Lightpilot.forwardKey(0, 1);
			if (response != HttpConnection.HTTP_OK)
				throw new Exception("Http error:" + response);
		} catch (Exception e) {
			// The stream is returned only on success, so run() cannot close it after a failure.
			if (oss != null)
				oss.close();
			throw e;
		}
		
		// I/O was successfully initalised
		input = ((InputConnection) connection).openDataInputStream();
		return oss;
	}

	/**
	 * Open a connection of the configured type: a plain socket
	 * for type 1, HTTP otherwise.
	 */
	private OutputStream openConnection() throws Exception {
		OutputStream oss = null;
		if (connectionType != 1) {
			// Access server through HTTP
			HttpConnection http = (HttpConnection) Connector.open(
					buildBaseUrl() + requestUrl, postBody != null? Connector.READ_WRITE: Connector.READ, true);
			oss = openHttp(http);
		} else
		// Access server through socket
		oss = openSocket();
		return oss;
	}

	/**
	 * Build base URL
	 * @return socket or http URL of the server, with port if needed
	 */
	private String buildBaseUrl() {
		String urlBase = "partner1.navserver.example";
		int connectPort = useAltPort? 9090: 80;
		if (connectionType == 1)
			return "socket://" + urlBase + ":" + connectPort;
		else
			return "http://" + urlBase + (connectPort == 80 ? "" : ":" + connectPort);
	}

	/**
	 * Request fetch thread. This sends the request, using POST if a
	 * postData buffer exists and GET otherwise, checks the status codes,
	 * updates the session key if a new one is received and delivers the
	 * parsed reply to the listener.
	 */
	public void run() {

		OutputStream outs = null;
		StringCodec stringCodec = new StringCodec();
		boolean saveSession = false;
		int ch = 0;
		Object errMessage = null;

		setPriority(2);
		if (Runtime.getRuntime().freeMemory() < 200000)
			System.gc();
		try {
			if (directMode) {
				requestUrl = requestPath;
				outs = openConnection();
			} else {
				// Session requests are handled one at a time
				synchronized (requestLock) {
					StringBuffer buf;
					if (appendSession) {
						// Format session parameters if needed
						buf = new StringBuffer(requestPath);
						buf.append("&lang=").append("sv");
						buf.append("&mid=").append(syncId);
						buf.append("&user=").append(userId.substring(2));
						buf.append(userKey);
						requestUrl = buf.toString();
					} else
						requestUrl = requestPath;
					outs = openConnection();

					// Session status byte
					ch = input.read();
					if (ch == -1)
						ch = 1000;
					if (ch != 0 && 
							ch != 65) {
						Lightpilot.log("[NewLoader::run]: error: "+ch);
						if (ch == 70)
							errMessage = stringCodec.readShortString(input);
						else if (ch == 63) {
							// Recover user key registration by loading the backup record
							try {
								byte[] data;
								synchronized (Lightpilot.recordLock) {
									data = Lightpilot.loadRecord(258);
								}
								if (data != null) {
									ByteArrayInputStream bis = new ByteArrayInputStream(data);
									DataInputStream dis = new DataInputStream(bis);
									String userId = dis.readUTF();
									String key = dis.readUTF();
									ServerRequest.register(userId + key, this, true);
								}
							} catch (Exception ex) {
								Lightpilot.logError("recover", ex);
							}
						} else if (ch == 67) {
							// User moved: register the new user, then
							// onData retries this request.
							String userKey = stringCodec.readByteString(input);
							String userMessage = stringCodec.readShortString(input);
							Lightpilot.log("Transfer user");
							subRequest = register(userKey, this, false);
							return;
						} else if (ch == 61)
							Lightpilot.logError("SECURITY_USER_NOT_ACTIVE", (Throwable) null);
						else if (ch == 68)
							Lightpilot.logError("SECURITY_WRONG_OR_NO_ACTIVATION", (Throwable) null);
						else if (ch == 90 && !checkSession())
							ch = 60;
						throw new IOException();
					}
					if (requestType != 20 && 
							requestType != 21) {
						// Read session key data
						int i = input.read();
						String suggestedKey = stringCodec.readByteString(input);
						boolean valid = isValidKey(suggestedKey);
						synchronized (Lightpilot.recordLock) {
							// Store valid key in persistent storage
							if (valid && (keyVersion < i || (keyVersion == 255 && i == 1) || i == 0)) {
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(bos);
								userKey = suggestedKey;
								keyVersion = i;
								dos.writeUTF(userId);
								dos.writeUTF(userKey);
								dos.write(keyVersion);
								Lightpilot.saveRecord(257, bos.toByteArray(), true);
								saveSession = true;
								dos.close();
							}
						}
					}

					// New messages are waiting on the server
					if (ch == 65)
						createMessageRequest();
				}
				ch = input.read();
				if (ch == -1)
					ch = 1000;
			}
			if (ch != 0) {
				if (ch == 73) {
					String message = stringCodec.readShortString(input);
					int count = input.read();
					Vector services = new Vector();
					errMessage = new Object[] {null, message, services};
					for (int i = 0; i < count; i++)
						services.addElement(new ServiceInfo(input, stringCodec));
				} else if (ch == 70)
					errMessage = stringCodec.readShortString(input);
				throw new IOException();
			}

			// Handle supported content
			switch (requestType) {
				case 20:
					ActivationScreen.trialDays = input.read();
					listener.onData(requestType, null);
					break;

				case 12: {
					// Read registration reply
					Object[] array = new Object[8];
					array[0] = new Byte(input.readByte());
					array[1] = stringCodec.readByteString(input);
					array[2] = stringCodec.readByteString(input);
					array[3] = stringCodec.readByteString(input);
					array[4] = stringCodec.readShortString(input);
					array[5] = stringCodec.readByteString(input);
					array[6] = stringCodec.readShortString(input);
					Lightpilot.forwardKey(50, 100);
					array[7] = stringCodec.readShortString(input);
					// Reset message sync id
					syncId = 0;
					// Store the current profile name
					Settings.profileName = (Lightpilot.appVersion 
							+ "partner1.navserver.example"
							+ "partner1");
					Settings.mapType = (Byte) array[0];
					Lightpilot.saveSettings();
					listener.onData(requestType, array);
					break;
				}

				case 14:
					Settings.profileName = (Lightpilot.appVersion 
							+ "partner1.navserver.example"
							+ "partner1");
					Lightpilot.saveSettings();
					listener.onData(requestType, null);
					break;

				case 0: {
					MapRenderer mapRenderer = (MapRenderer) payload;
					boolean paintCompass = input.readBoolean();
					byte[] data = readBytes(input);
					Image image = Image.createImage(data, 0, data.length);
					mapRenderer.setImage(paintCompass, image);

					if (isAvailable()) {
						if (extra != null)
							((Route) extra).view = mapRenderer;
						if (mapRenderer.overlay != null && paintCompass)
							mapRenderer.overlay.readFrom(input);
						else
							mapRenderer.overlay = null;
						listener.onData(requestType, mapRenderer);
					}
					break;
				}

				case 11: {
					int count = input.read();
					for (int i = 0; i < count; i++) {
						int messageId = input.readInt();
						String title = stringCodec.readShortString(input);
						String text = stringCodec.readShortString(input);
						((TrafficScreen) listener).addTrafficDetails(messageId, title, text, i == count - 1);
					}
					break;
				}

				case 10: {
					TrafficMessageList trafficList = (TrafficMessageList) payload;
					trafficList.readFrom(input);
					listener.onData(requestType, trafficList);
					break;
				}

				case 31: {
					String message = stringCodec.readByteString(input);
					byte[] data = readBytes(input);
					Image image = Image.createImage(data, 0, data.length);
					Object[] reply = new Object[3];
					reply[0] = message;
					reply[1] = payload;
					reply[2] = image;
					listener.onData(requestType, reply);
					break;
				}

				case 13: {
					int newSyncId = input.readInt();
					int x = input.readShort();
					Vector messageBuffer = new Vector();
					for (int i2 = 0; i2 < x; i2++)
						messageBuffer.addElement(
								new Command2(input, stringCodec));
					Lightpilot.saveSettings();
					Vector commands = new Vector();
					int i;
					synchronized (messages) {
						for (i = 0; i < messageBuffer.size(); i++) {
							Command2 message2 = (Command2) messageBuffer.elementAt(i);
							byte type = message2.type;
							if (type == 1 ||
									type == 2 ||
									type == 4 ||
									type == 5) {
								// Put all messages into the queue
								messages.addElement(message2);
							} else if (type == 3)
								// Execute these after the queue is stored
								commands.addElement(message2);
						}
						// Leave the new queue in storage
						syncId = newSyncId;
						saveMessages();
					}
					// Do all instant commands
					for (i = 0; i < commands.size(); i++)
						((Command2) commands.elementAt(i)).execute();
					break;
				}

				case 6: {
					int i = input.read();
					if (i > 0) {
						Vector vector = new Vector();
						for (int i2 = 0; i2 < i; i2++) {
							RoadInfo routeItem = new RoadInfo(input, stringCodec);
							if (routeItem.isValidType())
								vector.addElement(routeItem);
						}
						// Update available services
						ServicesScreen.setServices(vector);
					}
					if (input.readBoolean())
						SearchCategory.read(input, stringCodec);
					RouteSearchScreen.refreshIfActive();

					// Don't care about return status
					boolean done = input.readBoolean();
					String userMessage = stringCodec.readByteString(input);

					int year = input.read();
					int month = input.read();
					int day = input.read();
					int destLen = input.read();
					int tim = (int) (System.currentTimeMillis() / 1000);
					RouteItem[] chunk = new RouteItem[destLen];
					for (int i2 = 0; i2 < destLen; i2++)
						chunk[i2] = new RouteItem(input, stringCodec, tim, 7);
					Vector replacements = readSearchResults(input, stringCodec);
					((FavouritesScreen) listener).deliverData(((Boolean) payload).booleanValue(),
							year, month, day, chunk, replacements);
					break;
				}

				case 18:
				case 26:
					listener.onData(requestType, null);
					break;

				case 1:
					listener.onData(requestType, new PoiGroup(input));
					break;

				case 2: {
					int i = input.readInt();
					int x = input.readInt();
					listener.onData(requestType, new GeoPoint(i, x));
					break;
				}

				case 3:
					listener.onData(requestType, new Address(input, stringCodec));
					break;

				case 4:
					listener.onData(requestType, stringCodec.readShortString(input));
					break;

				case 22: {
					byte[] data = readBytes(input);
					listener.onData(requestType, data);
					break;
				}

				case 19:
					Settings.mapType = input.readByte();
					Lightpilot.saveSettings();

					// Deliver formatted version number to the user
					listener.onData(requestType, stringCodec.readShortString(input));
					break;

				case 7:
				case 8: {
					Route route = (Route) payload;

					// Forward data to the route object
					route.read(input, stringCodec);
					listener.onData(requestType, route);

					// Then read the route maps
					readMaps(input, false, (RouteNavigator) listener);
					break;
				}

				case 9:
					readMaps(input, true, (RouteNavigator) listener);
					break;

				case 5: {
					PoiSearchQuery query = (PoiSearchQuery) payload;
					listener.onData(requestType, new PoiGroup(query.target, query.limit, input, stringCodec));
					break;
				}

				case 15: {
					SearchQuery searchQuery = (SearchQuery) payload;
					listener.onData(requestType, new PoiGroup(searchQuery.target, input, stringCodec));
					break;
				}

				case 29: {
					String eulaText = stringCodec.readShortString(input);
					listener.onData(requestType, eulaText);
					break;
				}

				case 23: {
					RouteItem item = (RouteItem) payload;
					if (input.readBoolean()) {
						// POI address details
						RouteItem udm = (PoiItem) item;
						if (input.readBoolean())
							udm.detail = new Address(input, stringCodec);
						udm.comment = stringCodec.readByteString(input);
						udm.url = stringCodec.readByteString(input);
						udm.rank = input.readInt();
						udm.shortText = stringCodec.readShortString(input);
						udm.side = 0;
					} else if (item instanceof StoredRouteItem && 
							input.readBoolean())
						// Favourite address details
						((StoredRouteItem)item).readFields(input, stringCodec);

					// Handle integrated icon
					if (input.readBoolean()) {
						short delay = input.readShort();
						item.order = (delay == 0)? 0: (int) (System.currentTimeMillis() / 1000 + delay);
						byte[] iconData = readBytes(input);
						item.icon = Image.createImage(iconData, 0, iconData.length);
					}
					listener.onData(requestType, item);
					break;
				}

				case 17: {
					RouteLocation routeItem = (RouteLocation) payload;
					routeItem.read(input, stringCodec);
					listener.onData(requestType, routeItem);
					break;
				}

				case 16: {
					String map = stringCodec.readShortString(input);
					String serviceId = stringCodec.readShortString(input);
					int i = input.readByte();
					Vector classifier = new Vector(i);
					Object[] result = {map, serviceId, classifier};
					for (int i2 = 0; i2 < i; i2++)
						classifier.addElement(new ServiceInfo(input, stringCodec));
					listener.onData(requestType, result);
					break;
				}

				case 24: {
					Object[] results = new Object[4];
					results[0] = stringCodec.readShortString(input);
					results[1] = stringCodec.readByteString(input);
					results[2] = stringCodec.readShortString(input);
					results[3] = new Integer(input.readShort());
					listener.onData(requestType, results);
					break;
				}

				case 25: {
					Vector list = readSearchResults(input, stringCodec);
					listener.onData(requestType, list);
					break;
				}

				case 27:
					listener.onData(requestType, stringCodec.readShortString(input));
					break;
					
				case 30: {
					String[] data2 = new String[7];
					data2[0] = stringCodec.readByteString(input);
					data2[1] = stringCodec.readShortString(input);
					data2[2] = stringCodec.readByteString(input);
					data2[3] = stringCodec.readShortString(input);
					data2[4] = stringCodec.readByteString(input);
					data2[5] = stringCodec.readShortString(input);
					data2[6] = stringCodec.readByteString(input);
					listener.onData(requestType, data2);
					break;
				}
					
				case 21: {
					String ttsVoices = stringCodec.readByteString(input);
					listener.onData(requestType, ttsVoices);
					break;
				}

				case 35: {
					// Per stop: its index, the distance and time from the position, and the
					// address of a stop that asked for one.
					int n = input.read();
					Object[] data = new Object[n + 1];
					data[0] = payload;
					for (int i = 0; i < n; i++) {
						input.read();
						int distance = input.readInt();
						int time = input.readInt();
						data[i + 1] = new Object[] { new Integer(distance), new Integer(time),
								input.readBoolean() ? new Address(input, stringCodec) : null };
					}
					listener.onData(requestType, data);
					break;
				}

				case 33:
				case 34:
				case 48:
					listener.onData(requestType, stringCodec.readShortString(input));
					break;

				case 32: {
					// 013's tile map: the layers and texts, then one callback per tile, then null.
					int tileCount = input.readShort();
					int zoom = input.readInt();
					byte layers = input.readByte();
					boolean coverageOk = input.readBoolean();
					String copyright = stringCodec.readByteString(input);
					byte seconds = input.readByte();
					String title = stringCodec.readByteString(input);
					String mapName = stringCodec.readShortString(input);
					String footer = stringCodec.readByteString(input);
					String message = stringCodec.readByteString(input);
					String url = stringCodec.readByteString(input);
					RoadWarning[] warnings = new RoadWarning[input.read()];
					for (int i = 0; i < warnings.length; i++)
						warnings[i] = new RoadWarning(input);
					Object[] reply = new Object[] {new Integer(layers), new Boolean(coverageOk), copyright,
							new Integer(seconds), title, mapName, footer, message, url, warnings, null};
					for (int i = 0; i < tileCount; i++) {
						int column = input.readInt();
						int row = input.readInt();
						int size = input.readInt();
						int timestamp = input.readInt();
						boolean traffic = input.readBoolean();
						reply[10] = new MapSegment(size, timestamp, column, row, zoom, traffic, readBytes(input));
						if (!cancelled)
							listener.onData(requestType, reply);
						reply[4] = reply[5] = reply[6] = reply[7] = reply[8] = null;
					}
					if (!cancelled)
						listener.onData(requestType, null);
					break;
				}

				case 47: {
					String baseUrl = stringCodec.readByteString(input);
					int count = input.readShort();
					se.pridatra.lp.hybrid.HybridItem[] layers = new se.pridatra.lp.hybrid.HybridItem[count];
					for (int i = 0; i < count; i++) {
						String id = stringCodec.readByteString(input);
						String name = stringCodec.readByteString(input);
						se.pridatra.lp.hybrid.HybridItem layer = new se.pridatra.lp.hybrid.HybridItem(name, id, baseUrl);
						int files = input.readShort();
						for (int j = 0; j < files; j++) {
							layer.addPart(stringCodec.readByteString(input), input.readLong());
						}
						layers[i] = layer;
					}
					listener.onData(requestType, layers);
					break;
				}

				case 55: {
					// purchasePolling: validated, status text, timeout in seconds, title, message
					listener.onData(requestType, new Object[] { new Boolean(input.readBoolean()), stringCodec.readShortString(input),
							new Short(input.readShort()), stringCodec.readByteString(input), stringCodec.readShortString(input) });
					break;
				}

				default:
					listener.onEvent(requestType, -2, null);
					break;
			}
		} catch (SecurityException ex) {
			cancelled = true;
			Lightpilot.logError("Loader", ex);
			listener.onEvent(requestType, 1002, null);
		} catch (Throwable ex) {
			if (cancelled == false) {
				if (timedOut)
					ch = 1000;
				else if (cancelled)
					ch = 1003;
				cancelled = true;
				Lightpilot.logError("Loader error: " + ch, ex);
				if (ch == 0)
					ch = ex instanceof OutOfMemoryError ?
						2000 : 1000;
				listener.onEvent(requestType, ch, errMessage);
				listener = null;
			}
		} finally {
			// Close all streams involved and set to null for identification
			// of the fact that no connection is active anymore.
			try {
				if (input != null) {
					input.close();
					input = null;
				}
			} catch (Throwable ex) {
				Lightpilot.logError("Loader.finally 1", ex);
			}
			try {
				if (outs != null) {
					outs.close();
					outs = null;
				}
			} catch (Throwable ex) {
				Lightpilot.logError("Loader.finally 2", ex);
			}
			try {
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Throwable ex) {
				Lightpilot.logError("Loader.finally 3", ex);
			}
			// Wait some time to allow protocol drivers to
			// really close their streams.
			try {
				sleep(500);
			} catch (Exception ignored) { }
			if (saveSession) {
				// Copy the stored session to record 1
				synchronized (Lightpilot.recordLock) {
					byte[] data = Lightpilot.loadRecord(257);
					Lightpilot.saveRecord(1, data, true);
				}
			}
		}
		cancelled = true;
	}

	/**
	 * Read a list of received destinations
	 * @param input source stream
	 * @param stringCodec codec to use
	 * @return the vector of destination items
	 */
	private Vector readSearchResults(DataInputStream input, 
			StringCodec stringCodec) throws IOException {
		short len = input.readShort();
		String ywp, alias;
		Vector list = new Vector();
		RouteItem item;
		for (int i2 = 0; i2 < len; i2++) {
			ywp = stringCodec.readByteString(input);
			alias = stringCodec.readShortString(input);

			item = new RouteItem(input, stringCodec, 0, 
					6);
			item.iconType = 6;
			item.folder = "@@received";
			item.hint = ywp;
			item.alias = alias;
			list.addElement(item);
		}
		return list;
	}

	/**
	 * Read the next byte array from the (binary) packet. The
	 * result is a byte array of the size given in the four
	 * leading bytes in the packet.
	 * @param in the data reader from which the array is read
	 */
	private byte[] readBytes(DataInputStream in)
		throws IOException {
		
		int len2 = in.readInt();
		byte[] data = new byte[len2];
		int s = 0;
		while (s < len2) {
			int n = in.read(data, s, Math.min(1024, len2 - s));
			if (n < 0)
				throw new IOException("End of stream");
			s += n;
			Lightpilot.forwardKey(s, len2);
		}
		Lightpilot.forwardKey(100, 100);
		return data;
	}

	/**
	 * Wait while the audio output is busy.
	 */
	private void waitForLoad(VoiceOutput output) {
		try {
			Thread.yield();
			while (output.isBusy()) {
				synchronized (this) {
					wait(500);
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Read the route maps and send them to the supplied handler
	 * one by one. The first map is delivered with setMaps, the
	 * following ones with addMap.
	 * @param in information stream of current packet
	 * @param coveringMode if set, all maps are delivered with addMap
	 * @param routeNavigator receiver of the maps
	 */
	private void readMaps(DataInputStream in, boolean coveringMode, RouteNavigator routeNavigator)
		throws IOException {

		VoiceOutput audio = Lightpilot.audio;
		short startMap = in.readShort();
		short lastMapId = in.readShort();
		short numMaps = in.readShort();
		short exceptMapId = in.readShort();
		short subRouteId = in.readShort();
		if (numMaps == exceptMapId && subRouteId == 0)
			// No maps to read
			routeNavigator.setMaps(null, 0, 
					numMaps, exceptMapId, subRouteId);

		else {

			boolean waitForRender = !coveringMode;
			for (int i = startMap; i < numMaps - exceptMapId && i <= lastMapId; i++) {
				if (!isAvailable()) {
					Lightpilot.log("NL ladMaps1: no mem");
					return;
				}

				MapAreaData mapAreaData = new MapAreaData(in);
				if (waitForRender) {
					routeNavigator.setMaps(mapAreaData, i, 
							numMaps, exceptMapId, subRouteId);
					try { setPriority(2); } 
					catch (Throwable e) { Lightpilot.logError("RouteLoader.loadMaps:", e); }
					waitForRender = false;
				} else
					routeNavigator.addMap(mapAreaData, i, 
							exceptMapId, subRouteId);
				waitForLoad(audio);
			}

			for (int i = numMaps - subRouteId; i <= lastMapId; i++) {
				if (!isAvailable()) {
					Lightpilot.log("NL ladMaps1: no mem");
					return;
				}

				MapAreaData mapAreaData = new MapAreaData(in);
				if (waitForRender) {
					routeNavigator.setMaps(mapAreaData, i, 
							numMaps, exceptMapId, subRouteId);
					try { setPriority(2); } 
					catch (Throwable e) { Lightpilot.logError("RouteLoader.loadMaps:", e); }
					waitForRender = false;
				} else
					routeNavigator.addMap(mapAreaData, i, 
							exceptMapId, subRouteId);
				waitForLoad(audio);
			}
		}
	}

	/**
	 * Get the IMEI of this phone, if available
	 */
	public static String getImei() {
		String imei = null;
		if (imei == null)
			imei = System.getProperty("com.sonyericsson.imei");
		if (imei == null)
			imei = System.getProperty("com.siemens.IMEI");
		if (imei == null)
			imei = System.getProperty("IMEI");
		if (imei == null)
			imei = System.getProperty("com.nokia.IMEI");
		if (imei == null)
			imei = System.getProperty("phone.imei");
		if (imei == null)
			imei = System.getProperty("com.nokia.mid.imei");
		if (imei == null)
			imei = System.getProperty("com.sagem.mobile.IMEI");
		return imei;
	}

	/**
	 * Always available when instanciated.
	 */
	public boolean isAvailable() {
		return true;
	}

	private static String getBluetoothId() {
		String btId = null;
		return btId;
	}

	/**
	 * Bytes read from server replies by the later screens' parsers, for the traffic counter.
	 */
	public static int bytesTransferred = 0;

	/**
	 * Drops the stored registration code. A record of one byte reads back as absent.
	 */
	public static void resetRegistration() {
		Lightpilot.saveRecord(258, new byte[1], true);
	}

	/**
	 * Create request for the download URL of a hybrid map file.
	 */
	public static ServerRequest createHybridDownloadRequest(int type,
			String layer, int fileNumber, Listener l) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=download");
		query.append("&type=").append(type);
		query.append("&layer=").append(layer);
		query.append("&fnum=").append(fileNumber);
		return new ServerRequest(48, "Hybrid", query,
				null, null, null, l);
	}

	/**
	 * Create a route information request: the distance and time from the position through each of
	 * the stops in turn, and the address of a stop that has none.
	 * @param hash handed back as element 0 of the reply
	 */
	public static ServerRequest createRouteInfoRequest(GeoPoint position, Vector stops,
			int routeSide, int hash, Listener listener) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=routeInfo1");
		request.append("&fla=").append(position.latitude);
		request.append("&flo=").append(position.longitude);
		request.append("&rm=").append(routeSide);
		appendStops(request, stops, true);
		return new ServerRequest(35, "Route", request, null, new Integer(hash), null, listener);
	}

	/**
	 * Appends the stops (RouteItems) as ndest, laN, loN and the street snN, or gaN=1 to ask for the
	 * address of a stop without one.
	 */
	private static void appendStops(StringBuffer request, Vector stops, boolean askAddress) {
		request.append("&ndest=").append(stops.size());
		for (int i = 0; i < stops.size(); i++) {
			RouteItem stop = (RouteItem) stops.elementAt(i);
			request.append("&la").append(i).append('=').append(stop.location.latitude);
			request.append("&lo").append(i).append('=').append(stop.location.longitude);
			Address ad2 = stop.detail;
			if (ad2 != null && ad2.street != null)
				request.append("&sn").append(i).append('=').append(NavigationUtils.urlEncode(ad2.street));
			else if (askAddress && ad2 == null)
				request.append("&ga").append(i).append("=1");
		}
	}

	/**
	 * Create a notification to the server (013's serial receiver: "hge100Connected"); the reply is a short text.
	 */
	public static ServerRequest createServerNotificationRequest(Listener listener, String forwardTo) {
		StringBuffer s = new StringBuffer();
		s.append("cmd=serverNotification");
		s.append("&data=");
		s.append(forwardTo != null ? NavigationUtils.urlEncode(forwardTo) : "");
		return new ServerRequest(33, "User", s, null, null, null, listener);
	}

	/**
	 * Create a request for 013's map tiles around a point: the tiles named in mapTypes ("column,row"),
	 * else all that cover a view of width by height; showSpeed adds the speed for the camera warnings.
	 */
	public static ServerRequest createTilesRequest(GeoPoint g, int zoom, boolean viewRouteMode, int width, int height,
			Vector mapTypes, boolean showSpeed, int speed, Listener screen) {
		StringBuffer s = new StringBuffer(200);
		s.append("cmd=tiles");
		s.append("&if=png");
		s.append("&la=").append(g.latitude);
		s.append("&lo=").append(g.longitude);
		s.append("&z=").append(zoom);
		if (viewRouteMode)
			s.append("&r=2");
		s.append("&w=").append(width);
		s.append("&h=").append(height);
		if (showSpeed) {
			s.append("&cfm=1");
			s.append("&spd=").append(speed / 10);
		}
		s.append("&type=" + Settings.mapType);
		if (mapTypes != null) {
			s.append("&mt=");
			for (int i = 0; i < mapTypes.size(); i++) {
				if (i != 0)
					s.append("_");
				s.append(mapTypes.elementAt(i));
			}
		}
		return new ServerRequest(32, "Map", s, null, null, null, screen);
	}

	/**
	 * Create request for the list of hybrid map partitions.
	 */
	public static ServerRequest createHybridListRequest(Listener l) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=list");
		return new ServerRequest(47, "Hybrid", query, null,
				null, null, l);
	}

	/**
	 * Create the request that asks whether the purchase or validation at the given keyword is done (reply 55).
	 */
	public static ServerRequest createPurchasePollingRequest(Listener l, String keyword) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=purchasePolling");
		query.append("&keyword=").append(NavigationUtils.urlEncode(keyword));
		return new ServerRequest(55, "User", query, null, null, null, l);
	}

	/**
	 * Create request to look up where two streets cross in a city (011's intersection search). The
	 * reply is an address list, as for an address lookup.
	 * @param country country code, or null when the city is the current position
	 * @param handler sink for result event
	 */
	public static ServerRequest createCrossingRequest(String country, String city,
			String street1, String street2, Listener handler) {
		StringBuffer request = new StringBuffer();
		request.append("cmd=crossing3");
		if (country != null)
			request.append("&country=").append(NavigationUtils.urlEncode(country));
		request.append("&city=").append(NavigationUtils.urlEncode(city));
		request.append("&street1=").append(NavigationUtils.urlEncode(street1));
		request.append("&street2=").append(NavigationUtils.urlEncode(street2));
		return new ServerRequest(1, "Lookup", request, null, null, null, handler);
	}
}
