/*
 * Builds and runs the client's requests to the navigation server. Most static factory methods put
 * together a URL query, and for some commands a binary body, then construct a ServerRequest whose
 * constructor starts it at once as its own thread; the tile and position factories instead hand
 * off to hybrid loaders and return null. run() optionally adds the user credentials, opens an HTTP
 * or raw-socket connection, follows redirects, skips to a binary marker and reads status bytes. A
 * successful reply goes to parseResponse, which decodes it by requestType and calls the
 * CommListener; a failure is reported as a numeric code through onEventWithCode. Static fields are
 * shared by all requests: the user id, the user code and its type, the message list and counter,
 * and the byte counter. keyLock lets only one request at a time through the credential-and-connect
 * phase, and Lightpilot.recordStoreLock guards record-store access.
 */
package se.pridatra.lp.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

import com.tinyline.util.GZIPInputStream;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.NavigationState;
import se.pridatra.lp.Settings;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.gui.RegisterScreen;
import se.pridatra.lp.gui.RouteItems;
import se.pridatra.lp.hybrid.HybridItem;
import se.pridatra.lp.hybrid.HybridSettings;
import se.pridatra.lp.hybrid.MapInfoLoader;
import se.pridatra.lp.hybrid.TileLoader;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.map.MapTile;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteData;
import se.pridatra.lp.route.RouteSegments;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Announcer;
import se.pridatra.lp.util.AvoidInfo;
import se.pridatra.lp.util.Departures;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.GeoBounds;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.IconItem;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.PlaceInfo;
import se.pridatra.lp.util.RouteLeg;
import se.pridatra.lp.util.ServiceEntry;
import se.pridatra.lp.util.Station;
import se.pridatra.lp.util.StringIo;
import se.pridatra.lp.util.TrackedRoute;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.ZoneType;

/**
 * Each instance is one request thread and also its own fallback CommListener: without a caller
 * listener it reports to itself. Its onEvent and onEventWithCode then only act on the registration
 * that run() chains in after status 67.
 */
public class ServerRequest extends Thread implements CommListener {
	/**
	 * Running byte counter updated by every request thread; it is approximate, since several
	 * parsers add fixed per-record amounts instead of the exact number of bytes read.
	 */
	public static int bytesTransferred = 0;
	/**
	 * Set when openConnection completes without throwing; no method in this class resets it.
	 */
	public static boolean connected = false;
	/**
	 * userId is a 10-digit account id whose first two digits are a check value, and run() sends
	 * its last eight digits directly followed by userCode. userCode is 10 characters whose last
	 * two form a checksum tested by checkUserCode.
	 */
	private static String userId, userCode;
	/**
	 * Rank of the stored code. run() replaces the code only when the new rank is higher, when it
	 * moves from 0xff to 1, or when the new rank is 0.
	 */
	private static int userCodeType;

	/**
	 * Pending IncomingMessage objects, persisted by saveMessages under setting 7; deleteMessages
	 * and the type-13 parser synchronize on this Vector while changing and saving it.
	 */
	public static Vector messages = new Vector();
	/**
	 * Last server message id. It is sent as mid with every request that appends credentials,
	 * stored alongside the messages, and reset to 0 by a successful registration.
	 */
	private static int messageId = 0;

	/**
	 * Lock held by run() while it builds the credentials, connects, reads the first status byte
	 * and stores any new user code, so requests pass that phase one at a time.
	 */
	private static Object keyLock = new Object();
	private static Object storeLock = new Object();
	/**
	 * Number of route maps asked for per batch. It is sent as mcs with route and reroute requests
	 * and sets the fmid..lmid window in createMapCompleteRequest.
	 */
	private static int mapCacheSize = 100;

	private static Hashtable cache = new Hashtable();

	/**
	 * Current connection, an HttpConnection or a SocketConnection depending on transport;
	 * closeConnections and closeStreams close it and set it to null.
	 */
	private StreamConnection connection = null;
	/**
	 * Response stream. Parsers for gzip replies replace it with a decompressing wrapper partway
	 * through the response.
	 */
	private DataInputStream is = null;
	/**
	 * Command code that picks the parseResponse branch and is passed back in every callback.
	 */
	public int requestType = 0;
	/**
	 * url is the module path and query from the factory, or a redirect location. resolvedUrl is
	 * url plus any credentials and the enc/uh parameters, rebuilt on each run().
	 */
	private String url = null, resolvedUrl = null;
	/**
	 * When true, run() adds lang, mid and user parameters. It is cleared after a redirect and
	 * before a host retry, where url already holds the resolved form.
	 */
	private boolean appendUser = false;
	/**
	 * POST payload; null sends the request as a GET with no body.
	 */
	private byte[] body = null;
	/**
	 * Caller context returned through parseResponse, for example the Route to fill for types 6 and
	 * 7, or the scale Float for type 32.
	 */
	public Object userData = null, extraData = null;
	/**
	 * Receiver of results and error codes. It is set to this object when no listener is given, and
	 * to null after run() reports an error.
	 */
	private CommListener listener = null;
	/**
	 * cancelled also marks completion: run() sets it when it finishes, so isLoading reports false
	 * after a cancel and after a normal end alike. timedOut makes the error reported 1000 instead
	 * of 1003.
	 */
	private boolean cancelled = false, timedOut = false;
	/**
	 * A value of 1 selects a raw socket with a hand-written HTTP/1.0 request; any other value uses
	 * HttpConnection. It is taken from Settings at construction unless the long constructor
	 * overrides it.
	 */
	private int transport = Settings.transportType;
	/**
	 * Makes getBaseUrl use port 9090 instead of 80.
	 */
	private boolean useAltPort = Settings.useAltPort;

	/**
	 * When true, run() connects to url exactly as given. It skips credentials, keyLock, the marker
	 * search and both status bytes, and parses the reply directly.
	 */
	private boolean socketMode = false;

	/** Counter of redirections that had to be made. */
	private int redirectCount = 0;

	/**
	 * HTTP status of the last openHttpConnection call; it is -1 until getResponseCode returns.
	 */
	private int responseCode;

	/**
	 * Registration started after status 67. While it is set, this object's onEvent and
	 * onEventWithCode treat callbacks as that registration's result.
	 */
	private ServerRequest chainedRequest = null;

	// ==================================================================
	// SYSTEM METHODS
	// ==================================================================
	// ------------------------------------------------------------------

	public static boolean loadStoredState() {
		// Restores the credentials from setting 257: two UTF strings and a type byte. A stored
		// code that fails checkUserCode clears all three, which leaves the device unregistered.
		try {
			synchronized (Lightpilot.recordStoreLock) {
				// A record of one byte or less counts as empty and is not parsed.
				byte[] userInfo = Lightpilot.readSetting(257);
				if (userInfo != null && userInfo.length > 1) {
					ByteArrayInputStream bais = new ByteArrayInputStream(
							userInfo);
					DataInputStream dis = new DataInputStream(bais);
					userId = dis.readUTF();
					userCode = dis.readUTF();
					userCodeType = dis.read();
					if (!checkUserCode(userCode)) {
						userId = null;
						userCode = null;
						userCodeType = 0;
					}
				}
			}
		} catch (Exception e) {
			Lightpilot.logError("Loader1", e);
		}
		// Setting 7 holds the message store in the format saveMessages writes: messageId as an
		// int, a short count, then each message. A failure here leaves any messages already read
		// in the list.
		try {
			byte[] userInfo = Lightpilot.readSetting(7);
			if (userInfo != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(userInfo);
				DataInputStream dis = new DataInputStream(bais);
				StringIo stringIO = new StringIo(false);
				messageId = dis.readInt();
				short n = dis.readShort();
				for (int i = 0; i < n; i++) {
					messages.addElement(new IncomingMessage(dis, stringIO));
				}
			}
		} catch (Exception e) {
			Lightpilot.logError("Loader2", e);
		}
		// The map batch size is reset to 100 on every state load.
		mapCacheSize = 100;

		// Returns true only for a registered user. If the saved server signature differs from the
		// current version-and-host string, a type-14 version report is started; case 14 then saves
		// the new signature, so the report goes out once per version.
		if (userCode != null) {
			if (!((Lightpilot.version + "server1.navigation.example" + "wse1")
					.equals(Settings.serverSignature))) {
				StringBuffer query = new StringBuffer(200);
				query.append("cmd=version&version=").append(69).append("_")
						.append(DrawUtil.urlEncode(Lightpilot.version));
				if (Lightpilot.platform != null) {
					query.append("&pm=").append(
							DrawUtil.urlEncode(Lightpilot.platform));
				}
				query.append("&bt=").append(0);
				if ("HB209_2010" != null) {
					query.append("&bs=").append(
							DrawUtil.urlEncode("HB209_2010"));
				}
				// The request starts itself and reports to itself, since no listener is given; its
				// reply is handled by case 14.
				new ServerRequest(14, "User", query, null, null, null, null);
			}
			return true;
		}
		return false;
	}

	/** Formats the number of bytes transferred. */
	public static String formatTransferred() {
		// Below 1024 the exact byte count is shown; above that the value is rounded to the nearest
		// kB by adding 512 before dividing, so 1535 shows 1 kB and 1536 shows 2 kB.
		if (bytesTransferred < 1024)
			return bytesTransferred + " bytes";
		else
			return "" + (((bytesTransferred + 512) / 1024)) + " kB";
	}

	// ==================================================================
	// REQUEST INSTANCES
	// ==================================================================
	// ------------------------------------------------------------------

	public static int getUserNumber() {
		// The user number is the id without its two check digits, so an id of 4212345678 gives
		// 12345678. A null or non-numeric id gives -1.
		try {
			return Integer.parseInt(userId.substring(2));
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Fetches pending server messages. run() starts one automatically when the first status byte
	 * is 65, and case 13 merges the reply into messages.
	 */
	public static ServerRequest createMessageRequest() {
		StringBuffer query = new StringBuffer(200);
		query.append("cmd=message&bnr=");
		query.append(34435);
		query.append("&u=");
		query.append(69);
		return new ServerRequest(13, "User", query, null, null,
				null, null);
	}

	/**
	 * Writes the list in the format loadStoredState reads. Both callers hold the messages lock, so
	 * the count written matches the elements that follow.
	 */
	private static void saveMessages() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int n = messages.size();
		dos.writeInt(messageId);
		dos.writeShort(n);
		for (int i = 0; i < n; i++) {
			((IncomingMessage) messages.elementAt(i)).write(dos);
		}
		Lightpilot.writeSetting(7, baos.toByteArray(),
				true);
		dos.close();
	}

	/**
	 * Removes the n oldest messages from the front, then persists the rest. An n larger than the
	 * list throws ArrayIndexOutOfBoundsException before anything is saved.
	 */
	public static void deleteMessages(int n) {
		synchronized (messages) {
			for (int i = 0; i < n; i++) {
				messages.removeElementAt(0);
			}
			try {
				saveMessages();
			} catch (Exception e) {
				Lightpilot.logError("deleteMessages", e);
			}
		}
	}

	public static ServerRequest createRegisterRequest(String key,
			CommListener l, boolean startup) throws IOException {
		// A key is 20 characters: ten digits for the user id, then ten non-digit characters for
		// the account key. Any other shape returns null and leaves all stored state unchanged.
		if (key.length() != 20) {
			return null;
		}
		String user = key.substring(0, 10);
		String accountKey = key.substring(10);
		for (int i = 0; i < 10; i++) {
			if (!Character.isDigit(user.charAt(i))
					|| Character.isDigit(accountKey.charAt(i))) {
				return null;
			}
		}
		// The first two digits must equal 1 + (sum % 99), where sum starts as the last eight
		// digits and is XORed with each account-key character code. For example, a final sum of
		// 197 requires the check value 99.
		int digit = Integer.parseInt(user.substring(0, 2));
		int sum = Integer.parseInt(user.substring(2));
		for (int i = 0; i < 10; i++) {
			sum ^= accountKey.charAt(i);
		}
		if (digit != (sum % 99) + 1) {
			return null;
		}
		// At startup the key was just read from setting 258, so it is not written again; otherwise
		// it is stored in both setting 258 and setting 8.
		if (!startup) {
			synchronized (Lightpilot.recordStoreLock) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(user);
				dos.writeUTF(accountKey);
				byte[] data = baos.toByteArray();
				Lightpilot.writeSetting(258, data, true);
				Lightpilot.writeSetting(8, data, true);
				dos.close();
			}
		}
		// Switching to a different user resets and renumbers the favourites screen (screen 2). A
		// null userId means there was no previous user, so nothing is reset.
		if (userId != null && !startup && !userId.equals(user)) {
			((FavouritesScreen) Lightpilot.getScreen(2))
					.resetAndRenumber();
		}

		// Resetting the type to 0 lets run() accept any valid code returned for the new user,
		// because every non-negative new type then passes the rank test.
		userCodeType = 0;
		userId = user;

		StringBuffer query = new StringBuffer();
		// The query carries the EULA flag, version, language, key and user itself, because this
		// request is built with appendUser false.
		query
				.append("cmd=register4&eula=1" + "&version=" + 69 + "_"
						+ DrawUtil.urlEncode(Lightpilot.version) + "&lang=" + Settings.getLanguage()
						+ "&key=" + accountKey + "&user=" + user);
		if (Lightpilot.platform != null) {
			query.append("&pm=").append(DrawUtil.urlEncode(Lightpilot.platform));
		}
		query.append("&bt=").append(0);
		if ("HB209_2010" != null) {
			query.append("&bs=").append(DrawUtil.urlEncode("HB209_2010"));
		}
		// Device identifiers are added only when the platform exposes them.
		String imei = getImei();
		if (imei != null)
			query.append("&imei=").append(DrawUtil.urlEncode(imei));
		imei = getBtId();
		if (imei != null)
			query.append("&btid=").append(DrawUtil.urlEncode(imei));

		return new ServerRequest(12, "User", query, null,
				null, null, l, false, Settings.transportType, Settings.useAltPort);
	}

	/**
	 * Reply type 27 is read as a single message string.
	 */
	public static ServerRequest createActivationFallbackRequest(CommListener l) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=activationFallback");
		return new ServerRequest(27, "User", query,
				null, null, null, l);
	}

	/**
	 * Connectivity check without credentials, using the transport and port under test. Type 20
	 * skips run()'s user-code read, and its reply sets RegisterScreen.attempts.
	 */
	public static ServerRequest createComCheckRequest(CommListener l,
			int transport, boolean useAltPort) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=comcheck2");
		query.append("&lang=").append(Settings.getLanguage());
		query.append("&version=" + 69 + "_").append(DrawUtil.urlEncode(Lightpilot.version));
		if (Lightpilot.platform != null) {
			query.append("&pm=").append(DrawUtil.urlEncode(Lightpilot.platform));
		}
		query.append("&bt=").append(0);
		if ("HB209_2010" != null) {
			query.append("&bs=").append(DrawUtil.urlEncode("HB209_2010"));
		}

		String imei = getImei();
		if (imei != null)
			query.append("&imei=").append(DrawUtil.urlEncode(imei));

		return new ServerRequest(20, "User", query, null,
				null, null, l, false, transport, useAltPort);
	}

	public static String getImei() {
		String imei = null;

		// The vendor-specific system properties are tried in order, and the first non-null value
		// is kept; the chained assignments in the condition do the work, so the block is empty.
		// null is returned and logged when none is set.
		if ((imei = System.getProperty("com.sonyericsson.imei")) == null
				&& (imei = System.getProperty("com.siemens.IMEI")) == null
				&& (imei = System.getProperty("IMEI")) == null
				&& (imei = System.getProperty("com.nokia.IMEI")) == null
				&& (imei = System.getProperty("phone.imei")) == null
				&& (imei = System.getProperty("com.nokia.mid.imei")) == null
				&& (imei = System.getProperty("com.sagem.mobile.IMEI")) == null
				&& (imei = System.getProperty("native.device.imei")) == null
				&& (imei = System.getProperty("com.lge.imei")) == null) {
		}

		Lightpilot.logMessage("Device IMEI: " + imei);
		return imei;
	}

	/**
	 * Test-account request without credentials. Like comcheck, type 21 skips the user-code read,
	 * and its reply is a time string.
	 */
	public static ServerRequest createTestAccountRequest(CommListener l) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=testaccount");
		query.append("&version=").append(69 + "_").append(DrawUtil.urlEncode(Lightpilot.version));
		if (Lightpilot.platform != null) {
			query.append("&pm=").append(DrawUtil.urlEncode(Lightpilot.platform));
		}
		query.append("&bt=").append(0);
		if ("HB209_2010" != null) {
			query.append("&bs=").append(DrawUtil.urlEncode("HB209_2010"));
		}
		String imei = getImei();
		if (imei != null)
			query.append("&imei=").append(DrawUtil.urlEncode(imei));
		query.append("&lang=").append(Settings.getLanguage());

		if (Settings.useImperialUnits()) {
			query.append("&impu=true");
		}

		return new ServerRequest(21, "User", query, null,
				null, null, l, false, Settings.transportType, Settings.useAltPort);
	}

	/**
	 * Case 19 updates Settings.accountType from the reply and passes the key type string to the
	 * listener.
	 */
	public static ServerRequest createUpgradeRequest(String upgradeKey,
			CommListener l) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=upgrade2&key=").append(DrawUtil.urlEncode(upgradeKey));
		return new ServerRequest(19, "User", query, null,
				null, null, l);
	}

	public static ServerRequest createTilesRequest(GeoPoint p, float scale,
			int width, int height, Vector layers, boolean qualityControl,
			int positionQualityMeters, String recipient, CommListener client) {

		// In hybrid mode, tiles come from TileLoader and null is returned, so callers must accept
		// a null request.
		if (HybridSettings.isEnabled()) {
			TileLoader.getInstance().requestArea(p, scale, width, height,
					layers, client);
			return null;
		}

		StringBuffer query = new StringBuffer(200);

		query.append("cmd=").append("tiles").append("&if=png");

		query.append("&la=").append(p.getLatitudeScaled());
		query.append("&lo=").append(p.getLongitudeScaled());

		// Scale is sent in hundredths and truncated, so 1.5 becomes z=150.
		query.append("&z=").append((int) (scale * 100));
		query.append("&w=").append(width).append("&h=").append(height);
		// With quality control, the position error is sent in tens of meters, so 57 becomes spd=5.
		if (qualityControl) {
			query.append("&cfm=").append(1);
			query.append("&spd=").append(positionQualityMeters / 10);
		}

		query.append("&type=" + Settings.mapType);

		// Layers are joined with underscores, so [a, b] gives mt=a_b; an empty Vector still adds
		// an empty mt parameter.
		if (layers != null) {
			query.append("&mt=");
			for (int i = 0; i < layers.size(); i++) {
				if (i != 0) {
					query.append("_");
				}
				query.append(layers.elementAt(i));
			}
		}

		if (recipient != null) {
			query.append("&ywpId=").append(DrawUtil.urlEncode(recipient));
		}

		// The scale is kept as userData so case 32 can put it into every tile result.
		ServerRequest loader = new ServerRequest(32, "Map",
				query, null, new Float(scale), null, client);

		return loader;
	}

	private static int getMapMode() {
		// Returns 0 in hybrid mode and 1 otherwise; route and reroute requests send it as mm.
		return HybridSettings.isEnabled() ? 0 : 1;
	}

	public static ServerRequest createRouteRequest(GpsPosition from,
			Vector items, int mode, boolean eta, NavigationState state,
			boolean restoring) {
		// Each destination is sent with an index suffix (la0, lo0, la1, ...), and ndest gives the
		// count.
		int ipts = items.size();
		StringBuffer query = new StringBuffer();
		query.append("cmd=route7");
		query.append("&compr=g");
		query.append("&mm=").append(getMapMode()).append("&fla=");
		query.append(from.getLatitudeScaled());
		query.append("&flo=").append(from.getLongitudeScaled());
		query.append("&dir=").append(from.direction);
		// Speed is sent divided by 10.
		query.append("&spd=").append(from.speed / 10);
		query.append("&prcsn=").append(from.precision);
		query.append("&rm=").append(mode);
		query.append("&ndest=").append(ipts);
		Departures dep = null;
		// With eta, a Departures object becomes extraData. loadMaps reads departure data into it
		// right after the first map and passes it to the state as event 10.
		if (eta) {
			query.append("&tpv=").append(6);
			query.append("&tf=").append(65535);
			dep = new Departures(0, 65535);
		}
		for (int i = 0; i < ipts; i++) {
			MapItem item = (MapItem) items.elementAt(i);
			GeoPoint p = item.position;
			query.append("&la").append(i).append("=");
			query.append(p.getLatitudeScaled());
			query.append("&lo").append(i).append("=");
			query.append(p.getLongitudeScaled());
			if (item.ywpId != null) {
				query.append("&ywpId").append(i).append("=").append(
						DrawUtil.urlEncode(item.ywpId));
			}
			Address addr = item.address;
			if (addr != null && addr.street != null) {
				query.append("&sn").append(i).append("=").append(
						DrawUtil.urlEncode(addr.street));
			}
		}

		query.append("&mcs=").append(mapCacheSize);

		// Case 6 loads the reply into this Route before notifying the NavigationState, which also
		// receives the maps, so the state has to be the listener.
		Route route = new Route(items, mode, 0, null, false, null, null,
				restoring);
		ServerRequest loader = new ServerRequest(6, "Route",
				query, null, route, dep, state);
		return loader;
	}

	public static ServerRequest createAvoidInfoRequest(String avoidList,
			GpsPosition from, Vector items, int startIndex, int mode,
			CommListener l) {
		int n = items.size();
		StringBuffer query = new StringBuffer();
		query.append("cmd=avoidInfo");
		query.append("&compr=g");
		query.append("&fla=").append(from.getLatitudeScaled());
		query.append("&flo=").append(from.getLongitudeScaled());
		query.append("&dir=").append(from.direction);
		query.append("&spd=").append(from.speed / 10);
		query.append("&prcsn=").append(from.precision);
		query.append("&rm=").append(mode);
		// Only destinations from startIndex onward are sent, renumbered from 0 through j. With
		// startIndex 2 and five items, items 2 to 4 go out as la0 to la2.
		query.append("&ndest=").append(n - startIndex);
		int j = 0;
		for (int i = startIndex; i < n; i++) {
			MapItem item = (MapItem) items.elementAt(i);
			GeoPoint p = item.position;
			query.append("&la").append(j).append("=");
			query.append(p.getLatitudeScaled());
			query.append("&lo").append(j).append("=");
			query.append(p.getLongitudeScaled());
			Address addr = item.address;
			if (addr != null && addr.street != null) {
				query.append("&sn").append(j).append("=").append(
						DrawUtil.urlEncode(addr.street));
			}
			j++;
		}
		query.append("&avoid=").append(avoidList);
		// The avoid list stays as userData so case 38 can attach it to the returned AvoidInfo.
		ServerRequest loader = new ServerRequest(38, "Route",
				query, null, avoidList, null, l);
		return loader;
	}

	public static ServerRequest createHybridListRequest(CommListener l) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=list");
		// Case 47 reads the layer list returned for this request.
		return new ServerRequest(47, "Hybrid", query, null,
				null, null, l);
	}

	public static ServerRequest createHybridDownloadRequest(int type,
			String layer, int fileNumber, CommListener l) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=download");
		query.append("&type=").append(type);
		query.append("&layer=").append(layer);
		query.append("&fnum=").append(fileNumber);
		// Case 48 returns one result string.
		return new ServerRequest(48, "Hybrid", query,
				null, null, null, l);
	}

	/**
	 * Creates loader for rerouting, starting at <code>startIndex</code> of
	 * the destination list.
	 */
	public static ServerRequest createRerouteRequest(GpsPosition from,
			Vector items, int startIndex, int mode, boolean eta,
			String viaNodes, boolean useTraffic, int minutes,
			int minutesFromRoute, NavigationState state, boolean restoring) {
		// Works like createRouteRequest, but sends only the destinations from startIndex onward,
		// renumbered from 0. It carries the previous route's earlier items and times into the new
		// Route when a route exists.
		int n = items.size();
		Route oldRoute = state.getRoute();
		StringBuffer query = new StringBuffer();
		query.append("cmd=reroute7");
		query.append("&compr=g");
		query.append("&mm=").append(getMapMode()).append("&fla=");
		query.append(from.getLatitudeScaled());
		query.append("&flo=").append(from.getLongitudeScaled());
		query.append("&dir=").append(from.direction);
		query.append("&spd=").append(from.speed / 10);
		query.append("&prcsn=").append(from.precision);
		query.append("&rm=").append(mode);
		query.append("&ndest=").append(n - startIndex);
		Departures dep = null;
		if (eta) {
			query.append("&tpv=").append(6);
			query.append("&tf=").append(65535);
			dep = new Departures(0, 65535);
		}
		int j = 0;
		for (int i = startIndex; i < n; i++) {
			MapItem item = (MapItem) items.elementAt(i);
			GeoPoint p = item.position;
			query.append("&la").append(j).append("=");
			query.append(p.getLatitudeScaled());
			query.append("&lo").append(j).append("=");
			query.append(p.getLongitudeScaled());
			Address addr = item.address;
			if (addr != null && addr.street != null) {
				query.append("&sn").append(j).append("=").append(
						DrawUtil.urlEncode(addr.street));
			}
			j++;
		}

		// nosm is always sent, while nomm is sent only when it is non-zero. viaNodes is sent as
		// the avoid list and is also stored in the new Route.
		query.append("&mcs=").append(mapCacheSize);
		query.append("&nosm=").append(minutes);
		if (minutesFromRoute != 0) {
			query.append("&nomm=").append(minutesFromRoute);
		}

		if (viaNodes != null) {
			query.append("&avoid=").append(viaNodes);
		}
		if (useTraffic) {
			query.append("&ts=").append(1);
		}
		Route r = new Route(items, mode, startIndex, viaNodes, useTraffic,
				oldRoute != null ? oldRoute.previousItems : null,
				oldRoute != null ? oldRoute.previousTimes : null, restoring);
		ServerRequest loader = new ServerRequest(7, "Route",
				query, null, r, dep, state);
		return loader;
	}

	public static ServerRequest createRouteInfoRequest(GpsPosition from,
			Vector items, int mode, int timeFlags, CommListener l) {
		int n = items.size();
		StringBuffer query = new StringBuffer();
		// The command carries version suffix 1, giving cmd=routeInfo1.
		query.append("cmd=routeInfo").append(1);
		query.append("&fla=").append(from.getLatitudeScaled());
		query.append("&flo=").append(from.getLongitudeScaled());
		query.append("&dir=").append(from.direction);
		query.append("&spd=").append(from.speed / 10);
		query.append("&prcsn=").append(from.precision);
		query.append("&rm=").append(mode);
		query.append("&ndest=").append(n);
		for (int j = 0; j < n; j++) {
			MapItem item = (MapItem) items.elementAt(j);
			GeoPoint p = item.position;
			query.append("&la").append(j).append("=");
			query.append(p.getLatitudeScaled());
			query.append("&lo").append(j).append("=");
			query.append(p.getLongitudeScaled());
			Address addr = item.address;
			// An item without an address sends ga=1. In the reply, case 8 reads an optional
			// Address for each destination.
			if (addr != null) {
				if (addr.street != null) {
					query.append("&sn").append(j).append("=").append(
							DrawUtil.urlEncode(addr.street));
				}
			} else {
				query.append("&ga").append(j).append("=").append(1);
			}
		}
		// The time flags travel as userData and come back as element 0 of the case 8 result.
		Integer timeFlagsObject = new Integer(timeFlags);
		ServerRequest loader = new ServerRequest(8, "Route",
				query, null, timeFlagsObject, null, l);
		return loader;
	}

	/**
	 * Creates loader for the route maps from <code>fromMapId</code> on,
	 * covering <code>mapCacheSize</code> maps.
	 */
	public static ServerRequest createMapCompleteRequest(int fromMapId,
			NavigationState state) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=mapcompl7");
		query.append("&fmid=").append(fromMapId);
		// Asks for mapCacheSize maps inclusive, so fromMapId 40 with size 100 asks for ids 40 to
		// 139. Case 9 passes them to the NavigationState listener with caching enabled.
		query.append("&lmid=").append(fromMapId + mapCacheSize - 1);
		query.append("&compr=g");
		ServerRequest loader = new ServerRequest(9, "Route",
				query, null, null, null, state);
		return loader;
	}

	/** Creates loader for traffic message details. */
	public static ServerRequest createTrafficDetailsRequest(Vector messages,
			CommListener l) {
		StringBuffer query = new StringBuffer();
		query.append("type=details2");
		query.append("&ids=");
		StringBuffer temp = new StringBuffer();
		// Only TrafficMessage entries without details are requested. The count goes right after
		// ids=, and each id follows with a leading comma, so ids 5 and 9 give ids=2,5,9.
		int n = 0;
		for (int i = 0; i < messages.size(); i++) {
			Object item = messages.elementAt(i);
			if (item instanceof TrafficMessage) {
				TrafficMessage message = (TrafficMessage) item;
				if (message.details == null) {
					temp.append(",").append(message.id);
					n++;
				}
			}
		}
		query.append(n);
		query.append(temp.toString());
		// Case 11 casts the listener to ItemDetailScreen, so only that screen can be passed.
		ServerRequest loader = new ServerRequest(11,
				"Traffic", query, null, null, null, l);
		return loader;
	}

	/** Creates loader for traffic messages. */
	public static ServerRequest createTrafficRequest(Departures dep,
			GeoBounds bounds, float zoom, String avoidNodes,
			int navTrafficType, CommListener l) {
		StringBuffer query = new StringBuffer();
		query.append("type=traffic6");
		// Sends either a bounding box with zoom or, when bounds is null, a departure start point
		// with optional filters. dep must be non-null either way, because its time filter is
		// always sent.
		if (bounds != null) {
			query.append("&mila=").append(GeoPoint.toScaledInt(bounds.minLat));
			query.append("&milo=").append(GeoPoint.toScaledInt(bounds.minLon));
			query.append("&mala=").append(GeoPoint.toScaledInt(bounds.maxLat));
			query.append("&malo=").append(GeoPoint.toScaledInt(bounds.maxLon));
			query.append("&z=").append((int) (zoom * 100));
		} else {
			query.append("&sp=").append(dep.startPoint);
			if (navTrafficType != -1) {
				query.append("&ntru=").append(navTrafficType);
			}
			if (avoidNodes != null) {
				query.append("&avoid=").append(avoidNodes);
			}
		}
		query.append("&tf=").append(dep.getTimeFilter());
		query.append("&is=").append(26);
		// dep is userData, and case 10 reads the reply into that same object.
		ServerRequest loader = new ServerRequest(10, "Traffic",
				query, null, dep, null, l);
		return loader;
	}

	/** Creates loader for weather. */
	public static ServerRequest createWeatherRequest(GeoPoint p, int listing,
			int width, int height, int color, boolean glance, CommListener l) {
		StringBuffer query = new StringBuffer();
		query.append("type=weather");
		query.append("&la=").append(p.getLatitudeScaled());
		query.append("&lo=").append(p.getLongitudeScaled());
		query.append("&pt=").append(listing);
		query.append("&iw=").append(width);
		query.append("&th=").append(height);
		query.append("&if=").append("png");
		// The colour is sent as unpadded hex, so 0x00ff00 gives fg=ff00.
		query.append("&fg=").append(Integer.toHexString(color));
		if (glance) {
			query.append("&gln=").append(1);
		}
		if (Settings.useImperialUnits()) {
			query.append("&ukn=").append(1);
		}

		if ("en".equals("usa")) {
			query.append("&uf=").append(1);
		}
		query.append("&is=").append(2);
		// The point is userData and returns as element 1 of every case 31 result.
		ServerRequest loader = new ServerRequest(31, "Traffic",
				query, null, p, null, l);
		return loader;
	}

	/** Creates loader for address. */
	public static ServerRequest createAddressLookupRequest(Address address,
			boolean noAutoFix, Object userData, CommListener l) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=adr").append(3);
		// Every address field is URL-encoded and sent even when empty.
		query.append("&country=").append(DrawUtil.urlEncode(address.country));
		query.append("&region=").append(DrawUtil.urlEncode(address.region));
		query.append("&city=").append(DrawUtil.urlEncode(address.city));
		query.append("&citypart=").append(DrawUtil.urlEncode(address.cityPart));
		query.append("&postal=").append(DrawUtil.urlEncode(address.postalCode));
		query.append("&street=").append(DrawUtil.urlEncode(address.street));
		String number = address.number;
		// The number is left out when it is the empty string; a null number makes this line throw
		// NullPointerException.
		if (!number.equals("")) {
			query.append("&number=").append(DrawUtil.urlEncode(number));
		}
		// forceOneHit asks the server for a single match instead of automatic correction.
		if (noAutoFix) {
			query.append("&forceOneHit=").append(1);
		}
		ServerRequest loader = new ServerRequest(1, "Lookup",
				query, null, userData, null, l);
		return loader;
	}

	/** Creates loader for a crossing. */
	public static ServerRequest createCrossingRequest(String country,
			String city, String roadName1, String roadName2, CommListener l) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=crossing").append(3);
		// Country is optional, while city and both street names are always sent.
		if (country != null) {
			query.append("&country=").append(DrawUtil.urlEncode(country));
		}
		query.append("&city=").append(DrawUtil.urlEncode(city));
		query.append("&street1=").append(DrawUtil.urlEncode(roadName1));
		query.append("&street2=").append(DrawUtil.urlEncode(roadName2));
		ServerRequest loader = new ServerRequest(3, "Lookup",
				query, null, null, null, l);
		return loader;
	}

	/** Creates loader for coordinates. */
	public static ServerRequest createCoordRequest(String x, String y,
			CommListener l) {
		// Coordinates are sent as text; case 2 returns a GeoPoint built from two scaled ints.
		StringBuffer query = new StringBuffer();
		query.append("cmd=coord");
		query.append("&x=").append(DrawUtil.urlEncode(x));
		query.append("&y=").append(DrawUtil.urlEncode(y));
		return new ServerRequest(2, "Lookup", query, null,
				null, null, l);
	}

	/** Creates loader for position. */
	public static ServerRequest createPositionRequest(GeoPoint p,
			CommListener l) {

		// In hybrid mode the lookup goes to MapInfoLoader and null is returned.
		if (HybridSettings.isEnabled()) {
			MapInfoLoader.getInstance().start3(p, l);
			return null;
		}

		StringBuffer query = new StringBuffer();
		query.append("cmd=pos");
		query.append("&la=").append(p.getLatitudeScaled());
		query.append("&lo=").append(p.getLongitudeScaled());
		return new ServerRequest(22, "Lookup", query, null,
				null, null, l);
	}

	public static ServerRequest createAltPositionRequest(GeoPoint p,
			CommListener l) {
		// Case 4 returns this position's address as one string.
		StringBuffer query = new StringBuffer();
		query.append("cmd=altPos");
		query.append("&la=").append(p.getLatitudeScaled());
		query.append("&lo=").append(p.getLongitudeScaled());
		return new ServerRequest(4, "Lookup", query,
				null, null, null, l);
	}

	/** Creates loader for local search. */
	public static ServerRequest createLocalSearchRequest(
			SearchQuery searchQuery, CommListener l) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=").append("localSearch").append(4).append("&iif=")
				.append("png");
		query.append("&isz=").append(26);
		query.append("&compr=g");
		// Mode 2 searches a named area, mode 4 a country and city pair, and any other mode a
		// position. Mode 3 also sends heading and speed, so its position must be a GpsPosition.
		if (searchQuery.mode == 2) {
			query.append("&sp=").append(searchQuery.area);
		} else if (searchQuery.mode == 4) {
			if (searchQuery.country != null) {
				query.append("&country=").append(
						DrawUtil.urlEncode(searchQuery.country));
			}
			if (searchQuery.city != null) {
				query.append("&city=").append(DrawUtil.urlEncode(searchQuery.city));
			}
		} else {
			GeoPoint p = searchQuery.position;
			GpsPosition gps;
			if (searchQuery.mode == 3) {
				gps = (GpsPosition) p;
				query.append("&dir=").append(gps.direction);
				query.append("&spd=").append(gps.speed / 10);
			}
			query.append("&la=").append(p.getLatitudeScaled());
			query.append("&lo=").append(p.getLongitudeScaled());
		}
		query.append("&cn=").append(searchQuery.category);
		String filter = searchQuery.filter;
		// An empty filter is treated the same as null.
		if (filter != null && ! "".equals(filter)) {
			query.append("&bn=").append(DrawUtil.urlEncode(filter));
		}
		if (searchQuery.extra != null) {
			query.append("&ed=").append(
					DrawUtil.urlEncode(searchQuery.extra));
			query.append("&edi=").append(searchQuery.extraIndex);
		}
		if (searchQuery.referenceItem != null && searchQuery.referenceItem.ywpId != null) {
			query.append("&ywpId=").append(
					DrawUtil.urlEncode(searchQuery.referenceItem.ywpId));
		}
		// Case 15 unzips the reply and builds a RouteLeg relative to the query's reference item.
		return new ServerRequest(15, "Lookup", query,
				null, searchQuery, null, l);
	}

	public static ServerRequest createOlsRequest(String localizedName,
			GeoPoint place, CommListener listener) {
		// Search by name around a place; case 36 parses the gzip reply into a RouteLeg with no
		// reference item.
		StringBuffer query = new StringBuffer();
		query.append("cmd=").append("ols").append(4).append("&iif=")
				.append("png");
		query.append("&isz=").append(26);
		query.append("&compr=g");
		query.append("&la=").append(place.getLatitudeScaled());
		query.append("&lo=").append(place.getLongitudeScaled());
		query.append("&name=").append(DrawUtil.urlEncode(localizedName));
		return new ServerRequest(36, "Lookup", query, null, null,
				null, listener);
	}

	public static ServerRequest createDestDetailsRequest(MapItem item,
			int imageWidth, GeoPoint from, int mode, boolean ywp,
			boolean describe, boolean busStops, boolean weather,
			int weatherWidth, int weatherHeight, int fontColor,
			CommListener client) {
		StringBuffer query = new StringBuffer();
		GeoPoint gp = item.position;
		query.append("cmd=").append("destDetails").append(9);
		query.append("&iw=").append(imageWidth);
		// Route parameters are added only when a start point is given, and heading only when that
		// point is a GpsPosition.
		if (from != null) {
			query.append("&rm=").append(mode).append("&fla=");
			query.append(from.getLatitudeScaled());
			query.append("&flo=").append(from.getLongitudeScaled());
			if (from instanceof GpsPosition) {
				query.append("&dir=").append(((GpsPosition) from).direction);
			}
			Address addr = item.address;
			if (addr != null && addr.street != null) {
				query.append("&sn=").append(DrawUtil.urlEncode(addr.street));
			}
		}
		if (gp != null) {
			query.append("&la=");
			query.append(gp.getLatitudeScaled());
			query.append("&lo=").append(gp.getLongitudeScaled());
		}

		// describe needs item to be an IconItem. Items with non-zero itemKind then send country,
		// type, id and provider.
		if (describe) {
			IconItem iconItem = (IconItem) item;
			if (iconItem.itemKind != 0) {
				if (iconItem.address != null) {
					query.append("&country=").append(
							iconItem.address.country);
				}
				query.append("&type=").append(
						iconItem.itemType);
				query.append("&ywpId=").append(
						DrawUtil.urlEncode(iconItem.ywpId));
				query.append("&provider=").append(
						iconItem.getProvider());
			}
		}
		if (ywp && item.itemKind != 0) {
			query.append("&type=").append(item.itemType);
			if (item.ywpId != null) {
				query.append("&ywpId=").append(DrawUtil.urlEncode(item.ywpId));
			}
		}
		// An image is requested only when the item refers to one it does not hold yet.
		if (item.imageId != 0 && item.image == null) {
			query.append("&iid=").append(item.imageId);
		}
		query.append("&borderCol=").append(
				Integer.toHexString(Colors.palette[271]));
		if (busStops) {
			query.append("&ga=").append(1);
		}
		if (weather) {
			query.append("&gw=").append(1);
			query.append("&ww=").append(weatherWidth);
			query.append("&wth=").append(weatherHeight);
			query.append("&wfg=").append(Integer.toHexString(fontColor));

			if (Settings.useImperialUnits()) {
				query.append("&ukn=").append(1);
			}

			if ("en".equals("usa")) {
				query.append("&uf=").append(1);
			}
		}
		// describe travels as extraData, so case 23 knows whether to read an embedded item
		// description.
		return new ServerRequest(23, "Lookup", query,
				null, item, new Boolean(describe), client);
	}

	public static ServerRequest createYwpRequest(TrackedRoute track, int page,
			CommListener l) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=").append("ywp").append(8).append("&iif=").append(
				"png");
		query.append("&isz=").append(26);
		query.append("&compr=g");
		// Each optional track field is added only when set.
		query.append("&type=").append(track.type);
		query.append("&provider=").append(track.provider);
		if (track.country != null) {
			query.append("&country=").append(
					DrawUtil.urlEncode(track.country));
		}
		if (track.activity != null) {
			query.append("&activity=").append(
					DrawUtil.urlEncode(track.activity));
		}
		if (track.name != null) {
			query.append("&name=").append(DrawUtil.urlEncode(track.name));
		}
		if (track.name2 != null) {
			query.append("&name2=").append(DrawUtil.urlEncode(track.name2));
		}
		if (track.city != null) {
			query.append("&city=").append(DrawUtil.urlEncode(track.city));
		}
		if (track.postalCode != null) {
			query.append("&postalCode=").append(
					DrawUtil.urlEncode(track.postalCode));
		}
		if (track.street != null) {
			query.append("&street=").append(DrawUtil.urlEncode(track.street));
		}
		if (track.number != null) {
			query.append("&number=").append(
					DrawUtil.urlEncode(track.number));
		}
		if (track.position != null) {
			query.append("&la=").append(track.position.getLatitudeScaled());
			query.append("&lo=").append(track.position.getLongitudeScaled());
		}
		if (track.qualifier != null) {
			query.append("&qualifier=").append(
					DrawUtil.urlEncode(track.qualifier));
		}
		// Page is added only for pages after 0.
		if (page > 0) {
			query.append("&page=").append(page);
		}
		if (track.extendedSearch != null) {
			query.append("&es=").append(
					DrawUtil.urlEncode(track.extendedSearch));
		}
		// Case 17 unzips the reply and loads it into this same TrackedRoute.
		return new ServerRequest(17, "Lookup", query, null, track,
				null, l);
	}

	/** Creates loader for destinations. */
	public static ServerRequest createDestSyncRequest(boolean resend,
			String ids, boolean userInitiated, Vector items,
			CommListener l) {
		StringBuffer query = new StringBuffer();
		int n = items.size();
		// One timestamp in seconds is shared by all items written to the body.
		int timestamp = (int) (System.currentTimeMillis() / 1000);
		query.append("cmd=").append("destSync").append(13);
		query.append("&compr=g");

		if ("HB209_2010" != null && "HB209_2010".length() > 0) {
			query.append("&bs=").append(DrawUtil.urlEncode("HB209_2010"));
		}
		// The category and station hashes go in both the query and the body; case 5 then reads
		// optional new category and station data.
		query.append("&catH=").append(SearchCategory.hash);
		query.append("&couH=").append(Station.hash);
		query.append("&lh=").append(14);
		query.append("&is=").append(40);
		query.append("&lsIsz=").append(59);

		String mccString = getMcc();
		String mncString = getMnc();
		if (mccString != null)
			query.append("&hmcc=").append(DrawUtil.urlEncode(mccString));
		if (mncString != null)
			query.append("&hmnc=").append(DrawUtil.urlEncode(mncString));

		byte[] data = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(SearchCategory.hash);
			dos.writeInt(Station.hash);
			// Cell info is sent only when the GPS source is not active; otherwise a null string is
			// written in its place.
			String cid = null;
			if (Lightpilot.gpsReceiver != null
					&& Lightpilot.gpsReceiver.source.isActive())
				cid = null;
			else
				cid = getCellInfo();
			StringIo.writeString(dos, cid);
			StringIo.writeUtf(dos, null);
			StringIo.writeUtf(dos, ids);
			dos.writeBoolean(resend);
			dos.writeShort(n);
			for (int i = 0; i < n; i++) {
				MapItem item = (MapItem) items.elementAt(i);
				// ywpIds go into the query under each item's index, while the full items go into
				// the body in the same order.
				if (item.ywpId != null) {
					query.append("&ywpId").append(i).append("=").append(DrawUtil.urlEncode(item.ywpId));
				}
				item.write(dos, timestamp, false);
			}
			data = baos.toByteArray();
			dos.close();
		} catch (Exception e) {
			Lightpilot.logError("sendSynchronizationRequest", e);
		}

		Lightpilot.logMessage("Sending SynchReq");
		// userInitiated is userData. Case 5 passes it to FavouritesScreen.deliverData, so the
		// listener must be a FavouritesScreen.
		ServerRequest loader = new ServerRequest(5, "User",
				query, data, new Boolean(userInitiated), null, l);
		return loader;
	}

	public static ServerRequest createReportPositionRequest(Vector positions,
			CommListener l) {
		byte[] data;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Each record is an Object[] holding a GpsPosition and an Integer; a null Vector sends
			// only a zero count.
			int n = (positions == null ? 0 : positions.size());
			long now = System.currentTimeMillis();
			dos.writeShort(n);
			for (int i = 0; i < n; i++) {
				Object[] rec = (Object[]) positions.elementAt(i);
				GpsPosition gps = (GpsPosition) rec[0];
				int extraData = ((Integer) rec[1]).intValue();
				dos.writeInt(gps.getLatitudeScaled());
				dos.writeInt(gps.getLongitudeScaled());
				// Each time is sent as seconds elapsed since the fix.
				int timestamp = (int) ((now - gps.time) / 1000);
				dos.writeInt(timestamp);
				dos.writeShort(gps.speed / 10);
				int bearing;
				// The direction is stored as 90 - direction, moved into range by adding 360 when
				// negative, so 135 gives -45 + 360 = 315.
				if ((bearing = (90 - gps.direction)) < 0) {
					bearing += 360;
				}
				dos.writeShort(bearing);
				dos.writeByte(gps.status);
				dos.writeInt(extraData);
			}
			data = baos.toByteArray();
		} catch (Exception e) {
			// Unlike the other body-building factories, a failure here returns null and sends
			// nothing.
			Lightpilot.logError("sendReportPosition", e);
			return null;
		}

		StringBuffer query = new StringBuffer();
		query.append("cmd=reportPos");
		if (Settings.reportPin != null) {
			query.append("&pin=").append(DrawUtil.urlEncode(Settings.reportPin));
		}
		ServerRequest loader = new ServerRequest(18,
				"User", query, data, null, null, l);
		return loader;
	}

	public static ServerRequest createTripReportRequest(MapItem dest,
			CommListener l) {
		StringBuffer query = new StringBuffer();
		byte[] data = null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			Calendar c = Calendar.getInstance();
			TimeZone t = c.getTimeZone();
			// Gets the zone offset for today's date at the current time of day in milliseconds;
			// 13:30:15.250 gives ((13*60+30)*60+15)*1000+250 = 48615250. The offset is then stored
			// in seconds.
			int tz = t.getOffset(1, c.get(Calendar.YEAR), c
					.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c
					.get(Calendar.DAY_OF_WEEK),
					((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60
							+ c.get(Calendar.SECOND)) * 1000 + c.get(Calendar.MILLISECOND));
			int timezone = tz / 1000;
			dos.writeInt(timezone);

			// The clock offset is sent in seconds.
			dos.writeInt((int)(DrawUtil.getClockOffset()/1000));

			dos.writeInt(Settings.tripDistance);
			dos.writeInt(Settings.tripDuration);
			dos.writeInt((int) (Settings.tripStartTime / 1000));
			dos.writeInt(Settings.tripMaxSpeed);
			dos.writeByte(Settings.tripMode);
			StringIo.writeString(dos, Settings.tripName);
			dos.writeShort(0);
			dos.writeShort(Settings.tripStopCount);
			dos.writeInt(GpsManager.getFixTime());
			dos.writeInt(Settings.tripReroutes);
			dos.writeInt(Settings.tripTrafficEvents);
			dos.writeInt(Settings.tripStartPoint.getLatitudeScaled());
			dos.writeInt(Settings.tripStartPoint.getLongitudeScaled());
			dos.writeInt((int) (Settings.tripEndTime / 1000));
			// A flag comes before the optional destination, and a missing position is written as
			// 0,0.
			dos.writeBoolean(dest != null);
			if (dest != null) {
				Address addr = dest.address;
				GeoPoint p = dest.position;
				StringIo.writeUtf(dos, dest.getName());
				dos.writeBoolean(addr != null);
				if (addr != null) {
					addr.write(dos);
				}
				dos.writeInt(p == null ? 0 : p.getLatitudeScaled());
				dos.writeInt(p == null ? 0 : p.getLongitudeScaled());
			}

			// The GPS receiver adds its own trip data. A failure anywhere leaves data null, and
			// the report is sent without a body.
			Lightpilot.gpsReceiver.writeTripReport(dos, Settings.tripStartPoint);

			data = baos.toByteArray();
			dos.close();
		} catch (Exception e) {
			Lightpilot.logError("sendSynchronizationRequest", e);
		}

		query.append("cmd=tripReport5");
		ServerRequest loader = new ServerRequest(26,
				"User", query, data, null, null, l);
		return loader;
	}

	/** Creates loader for subscription data for the current customer. */
	public static ServerRequest createSubscriptionInfoRequest(CommListener l) {
		StringBuffer query = new StringBuffer();
		// Case 16 returns server, e-mail, a PlaceInfo list and purchase details as an Object[].
		query.append("cmd=subscriptioninfo").append(6);
		String imei = getImei();

		if (imei != null)
			query.append("&imei=").append(DrawUtil.urlEncode(imei));

		return new ServerRequest(16, "User", query, null,
				null, null, l);
	}

	/** Creates loader for the EULA text. */
	public static ServerRequest createEulaRequest(CommListener l) {
		StringBuffer query = new StringBuffer();
		// Case 29 returns the EULA text as one string.
		query.append("cmd=eula");
		return new ServerRequest(29, "User", query, null, null,
				null, l);
	}

	/** Creates loader for a service entry at the given position. */
	public static ServerRequest createServiceRequest(ServiceEntry entry,
			GpsPosition position, CommListener l) {
		StringBuffer query = new StringBuffer();
		// Entry id and optional data are encoded; position, speed in tenths and status follow.
		query.append("cmd=service").append(2);
		query.append("&id=").append(DrawUtil.urlEncode(entry.id));
		if (entry.data != null) {
			query.append("&data=").append(DrawUtil.urlEncode(entry.data));
		}
		query.append("&la=").append(position.getLatitudeScaled());
		query.append("&lo=").append(position.getLongitudeScaled());
		query.append("&spd=").append(position.speed / 10);

		int b = position.direction;
		// Convert to gps bearing (0 = north, 90 = east).
		if (b > 90) {
			// For example, 135 becomes 450 - 135 = 315, while 30 goes through the else branch and
			// becomes 60.
			b = 450 - b;
		} else {
			b = 90 - b;
		}
		query.append("&dir=").append(b);
		query.append("&status=").append(position.status);
		ServerRequest loader = new ServerRequest(30, "User",
				query, null, null, null, l);
		return loader;
	}

	public static ServerRequest createTransferDestSendRequest(CommListener l,
			MapItem item, GpsPosition position, String eta, String recipient,
			String message, int distance, int stopCount) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=transferDestSend4&to=").append(DrawUtil.urlEncode(recipient));
		query.append("&msg=").append(DrawUtil.urlEncode(message));
		if (item.ywpId != null) {
			query.append("&ywpId=").append(DrawUtil.urlEncode(item.ywpId));
		}
		// Position, ETA, distance and stop count are sent only when a current position is given.
		if (position != null) {
			query.append("&vla=").append(position.getLatitudeScaled());
			query.append("&vlo=").append(position.getLongitudeScaled());
			query.append("&dir=").append(position.getBearing());
			query.append("&spd=").append(position.speed / 10);
			query.append("&eta=").append(DrawUtil.urlEncode(eta));
			query.append("&dist=").append(distance);
			query.append("&nspi=").append(stopCount);
		}
		byte[] data = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// The body holds one item with a count of 1, written with timestamp 0.
			dos.writeShort(1);
			item.write(dos, 0, false);
			data = baos.toByteArray();
			dos.close();
		} catch (Exception e) {
			Lightpilot.logError("sendTransferDestSend", e);
		}
		return new ServerRequest(24, "User", query, data, null, null, l);
	}

	public static ServerRequest createTransferDestGetRequest(CommListener l) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=transferDestGet");
		// Case 25 returns received items parsed by readMessages.
		return new ServerRequest(25, "User", query, null, null, null, l);
	}

	public static ServerRequest createPurchasePollingRequest(CommListener l,
			String keyword) {
		StringBuffer query = new StringBuffer();
		query.append("cmd=purchasePolling");
		query.append("&keyword=").append(DrawUtil.urlEncode(keyword));
		// Case 35 returns purchase flag, status, code, key and message.
		return new ServerRequest(35, "User", query, null, null, null, l);
	}

	// ==================================================================
	// CONSTRUCTORS
	// ==================================================================
	// ------------------------------------------------------------------

	private ServerRequest(int requestType, String module, StringBuffer query,
			byte[] body, Object userData, Object extraData, CommListener l) {
		// Always appends credentials and keeps the transport and port from the field initialisers.
		// The thread starts here, so the request is already running when the factory returns.
		this.requestType = requestType;
		url = "/wse1/" + module + "?" + query.toString();
		appendUser = true;
		this.body = body;
		this.userData = userData;
		this.extraData = extraData;
		// Without a listener, the request reports to itself, where callbacks are ignored unless a
		// chained registration is pending.
		this.listener = l != null ? l : this;

		start();
	}

	private ServerRequest(int requestType, String module, StringBuffer query,
			byte[] body, Object userData, Object extraData, CommListener l,
			boolean appendUser, int transport, boolean useAltPort) {
		// Lets the register, comcheck and testaccount factories turn off credential appending and
		// choose transport and port.
		this.requestType = requestType;
		url = "/wse1/" + module + "?" + query.toString();
		this.body = body;
		this.userData = userData;
		this.extraData = extraData;
		this.listener = l != null ? l : this;
		this.appendUser = appendUser;
		this.transport = transport;
		this.useAltPort = useAltPort;

		start();
	}

	public void onEventWithCode(ServerRequest loader, int requestType,
			int errorCode, Object requestId) {
		// Acts only while a chained registration is pending. Its failure is reported to this
		// request's listener under this request's own type, with no data.
		if (chainedRequest != null) {
			chainedRequest = null;
			listener.onEventWithCode(this, this.requestType, errorCode, null);
		}
	}

	public void onEvent(ServerRequest loader, int requestType, Object response) {
		// On a successful chained registration, data[5] becomes a message titled with the product
		// in data[4]. The original request is then rerun from the start on the registration's
		// thread, where the new user code is already stored.
		if (chainedRequest != null && requestType == 12) {
			chainedRequest = null;
			Object[] data = (Object[]) response;
			String product = (String) data[4];
			String onlineDetails = (String) data[5];
			if (onlineDetails != null) {
				messages.addElement(new IncomingMessage(product,
						onlineDetails));
			}
			run();
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		// Cancels any chained registration and closes the connection on a separate thread, so
		// cancel returns without waiting for the close. It then reports 1000 after a timeout, or
		// 1003 otherwise.
		cancelled = true;
		if (chainedRequest != null) {
			chainedRequest.cancel();
			chainedRequest = null;
		}
		new Thread() {
			private final ServerRequest owner;

			{
				owner = ServerRequest.this;
			}

			public void run() {
				closeRequest(owner);
			}
		}.start();
		if (listener != null) {
			listener
					.onEventWithCode(this, requestType,
							timedOut ? 1000 : 1003, null);
		}
	}

	private void closeConnections() {
		// The connection is closed before the input stream. Each failure is only logged, and
		// connection is set to null even if its close threw.
		try {
			if (connection != null)
				connection.close();
		} catch (Exception e) {
			Lightpilot.logError("cancelRequest1", e);
		}
		connection = null;
		try {
			if (is != null) {
				is.close();
				is = null;
			}
		} catch (Exception e) {
			Lightpilot.logError("cancelRequest2", e);
		}
	}

	public void handleEvent(short event, Object arg) {
		switch (event) {
		// Event 7 is the timeout that case 32 arms for each image. It marks the timeout,
		// interrupts the thread and cancels, which reports 1000; it is ignored once the request is
		// already cancelled.
		case 7:
			if (!cancelled) {
				timedOut = true;
				interrupt();
				cancel();
			}
			break;
		}
	}

	public boolean isLoading() {
		// Returns false after a cancel and after run() finishes, because run sets cancelled at its
		// end.
		return !cancelled;
	}

	public static boolean isUserCodeValid() {
		return checkUserCode(userCode);
	}

	private static boolean checkUserCode(String userCode) {
		// A code is valid when its last two characters, read as a number, equal 1 + (sum % 99).
		// Here sum is userId's last eight digits XORed with the first eight code characters.
		// Non-numeric parts make it invalid, and it reads the static userId, so that must be set
		// first.
		if (userCode != null && userCode.length() == 10) {
			try {
				int checksum = Integer.parseInt(userCode.substring(8, 10));
				int sum = Integer.parseInt(userId.substring(2));
				for (int i = 0; i < 8; i++) {
					sum ^= userCode.charAt(i);
				}
				return checksum == (sum % 99) + 1;
			} catch (NumberFormatException e) {
			}
		}
		return false;
	}

	// ------------------------------------------------------------------
	// COMMUNICATION
	// ------------------------------------------------------------------

	private OutputStream openSocketConnection(String hostname, String path)
			throws IOException {
		// Sends a raw HTTP/1.0 GET, or a POST with Content-Length and the body, to the base socket
		// URL. It then reads the response header byte by byte, leaving is at the start of the
		// body.
		OutputStream os = null;
		logMessage("before openSocketConnection.open");
		connection = (SocketConnection) Connector
				.open(getBaseUrl(), Connector.READ_WRITE, true);
		logMessage("before openSocketConnection.openOutputStream");
		os = ((OutputConnection) connection).openOutputStream();
		logMessage("before openSocketConnection.openDataInputStream");
		is = ((InputConnection) connection).openDataInputStream();
		if (body == null) {
			StringBuffer message = new StringBuffer(50);
			message.append("GET ").append(path).append(" HTTP/1.0\r\n");
			message.append("Content-Type: application/octet-stream");
			message.append("\r\n\r\n");
			logMessage("before openSocketConnection get write");
			os.write(message.toString().getBytes());
		} else {
			StringBuffer message = new StringBuffer(50);
			message.append("POST ").append(path).append(" HTTP/1.0\r\n");
			message.append("Content-Length: ").append(body.length);
			message.append("\r\n");
			message.append("Content-Type: application/octet-stream");
			message.append("\r\n\r\n");
			logMessage("before openSocketConnection post write");
			os.write(message.toString().getBytes());
			os.write(body);
		}
		os.flush();
		// End of header (CR LF CR LF) and "Location: "
		int[] endSequence = new int[] { 13, 10, 13, 10 };
		int[] sequence = new int[] { 76, 111, 99, 97, 116, 105, 111, 110, 58,
				32 };
		// index tracks progress through CR LF CR LF and seqIndex through the Location prefix,
		// while stage and state pick out the three status digits after the first space.
		int seqIndex = 0;
		int index = 0;
		int stage = 0;
		int state = 0;
		StringBuffer buffer = new StringBuffer(5);
		StringBuffer headerBuffer = new StringBuffer();
		int nHandledBytes = 0;
		boolean matchLocation = false;
		boolean redirect = false;
		try {
		do {
			int i = is.read();
			bytesTransferred++;
			if (i == -1) {
				throw new IOException("Header failure");
			} else {
				nHandledBytes++;
				// From the first space onward, the next three bytes build the status code, which
				// is checked at the third digit: 200 passes, 302 or 307 marks a redirect, and
				// anything else throws, so 404 gives "Http error: 404".
				if (state != 0 && stage < 3) {
					buffer.append((char) i);
					if (stage == 2) {
						int code = Integer.parseInt(buffer.toString());
						if (code != 200) {
							if (code == 307 || code == 302) {
								redirect = true;
							} else {
								throw new IOException("Http error: "
										+ buffer.toString());
							}
						}
					}
					stage++;
				}
				if (stage < 1) {
					if (i == 32) {
						state = 1;
					}
				}
				if (i == endSequence[index]) {
					index++;
				} else {
					index = 0;
				}
				// Once the Location prefix has matched, header bytes collect until CR or LF. A
				// redirect then throws RedirectException with that text, while for 200 it is only
				// collected.
				if (matchLocation) {
					if (i == 13 || i == 10) {
						if (redirect) {
							throw new RedirectException(headerBuffer
									.toString());
						}
					} else {
						headerBuffer.append((char) i);
					}
				}
				if (i == sequence[seqIndex]) {
					if (seqIndex == sequence.length - 1) {
						matchLocation = true;
					} else {
						seqIndex++;
					}
				} else {
					seqIndex = 0;
				}
			}
		} while (index != endSequence.length);
		} catch (IOException ex) {
			try {
				os.close();
			} catch (IOException ignored) { }
			throw ex;
		}
		return os;
	}

	private OutputStream openHttpConnection(HttpConnection connection)
			throws Exception, RedirectException {
		// For a POST the body is written before getResponseCode, which completes the request; a
		// GET sends headers only.
		responseCode = -1;
		this.connection = connection;
		OutputStream os = null;
		connection.setRequestProperty("Content-Type",
				"application/octet-stream");
		if (body != null) {
			connection
					.setRequestProperty("Content-Length", Integer
							.toString(body.length));
			connection.setRequestMethod(HttpConnection.POST);
			os = ((OutputConnection) this.connection).openOutputStream();
			os.write(body);
		}
		logMessage("before httpConnection.getResponseCode");
		responseCode = connection.getResponseCode();
		logMessage("after httpConnection.getResponseCode");
		Lightpilot.forwardClick(0, 1);
		// 302 and 307 raise RedirectException with the Location header, and other non-200 codes
		// throw. Only on 200 is the response stream opened.
		if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT
				|| responseCode == HttpConnection.HTTP_MOVED_TEMP) {
			String location = connection.getHeaderField("Location");
			if (os != null)
				os.close();
			throw new RedirectException(location);
		} else if (responseCode != HttpConnection.HTTP_OK) {
			if (os != null)
				os.close();
			throw new Exception("Http error:" + responseCode);
		} else {
			is = ((InputConnection) this.connection).openDataInputStream();
		}
		return os;
	}

	private OutputStream openConnection() throws Throwable {
		OutputStream os = null;
		try {
			// Every connection attempt starts with a 200 ms pause.
			Thread.sleep(200);
		} catch (Exception e) {
		}
		if (transport == 1) {
			String fullUrl = resolvedUrl;
			// Determine if GET or POST args are already present in the
			// url, and use suitable delimiter.
			String delimiter = (fullUrl.indexOf('?') == -1) ? "?" : "&";
			// Append socket transport specifier.
			fullUrl += delimiter + "transport=tcp_socket";
			// The socket path adds transport=tcp_socket and keeps any existing query.
			os = openSocketConnection(getBaseUrl(), fullUrl);
		} else {
			// Ensure that we're dealing with a fully specified URL.
			String fullUrl;
			// Redirect locations may be absolute, so only relative paths get the base URL in
			// front.
			if (resolvedUrl.startsWith("socket://")
					|| resolvedUrl.startsWith("http://")
					|| resolvedUrl.startsWith("https://")) {
				fullUrl = resolvedUrl;
			} else {
				fullUrl = getBaseUrl() + resolvedUrl;
			}
			// The connection is opened read-write only when there is a body to send.
			int mode = (body != null) ? Connector.READ_WRITE : Connector.READ;
			// Determine if GET or POST args are already present in the
			// url, and use suitable delimiter.
			String delimiter = (fullUrl.indexOf('?') == -1) ? "?" : "&";
			// Append transport specifier.
			fullUrl += delimiter + "transport=tcp";

			// The loop ends after one pass: a 200 sets i to max_conn, and any other result throws
			// out of openHttpConnection.
			int max_conn = 10;
			for (int i = 0; i < max_conn; ++i) {
				try {
					logMessage("before http open");
					HttpConnection hConnection = (HttpConnection) Connector
							.open(fullUrl, mode, true);
					os = openHttpConnection(hConnection);
				} catch (Exception e) {
					throw e;
				}
				if (responseCode == 200) {
					i = max_conn;
				}
			}
		}
		connected = true;
		return os;
	}

	private String getBaseUrl() {
		String baseUrl;

		String baseHost = Lightpilot.getServerHost();
		int port = useAltPort ? 9090 : 80;
		if (transport == 1) {
			baseUrl = "socket://" + baseHost + ":" + port;
		} else {
			baseUrl = "http://" + baseHost
					+ (port == 80 ? "" : ":" + port);
		}
		return baseUrl;
	}

	/** Skips input up to and including the marker bytes 3, 2, 1, 0. */
	private void skipResponseHeader() throws IOException {
		// A stream that ends before the marker returns normally. The next read then gives -1,
		// which run() turns into error 1000.
		int[] seq = new int[] { 3, 2, 1, 0 };
		int seqIndex = 0;
		int i;
		while ((i = is.read()) != -1) {
			if (i != seq[seqIndex]) {
				seqIndex = 0;
			} else {
				seqIndex++;
			}
			if (seqIndex == seq.length) {
				break;
			}
		}
	}

	public void run() {
		logMessage("started");
		OutputStream os = null;
		StringIo stringIO = new StringIo(true, true);
		int errorCode = 0;
		boolean userStored = false;
		Object errorData = null;
		logMessage("requestGate");
		// Runs at priority 2, and forces a collection when free memory is below 200000 bytes.
		setPriority(2);
		if (Runtime.getRuntime().freeMemory() < 200000)
			System.gc();
		try {
			if (socketMode) {
				resolvedUrl = url;
				os = openConnection();
			} else {
				logMessage("before keyGate");
				synchronized (keyLock) {
					logMessage("after keyGate");
					// user= carries the user number directly followed by the code, so id
					// 4212345678 with code C gives user=12345678C.
					if (appendUser) {
						StringBuffer buffer = new StringBuffer(url);
						buffer.append("&lang=").append(Settings.getLanguage());
						buffer.append("&mid=").append(messageId);
						buffer.append("&user=").append(userId.substring(2));
						buffer.append(userCode);
						resolvedUrl = buffer.toString();
					} else {
						resolvedUrl = url;
					}
					resolvedUrl += resolvedUrl.indexOf('?') == -1 ? '?' : '&';
					resolvedUrl += "enc=utf8&uh=1";
					// A request cancelled before it gets the lock returns without connecting, and
					// finally still closes the streams.
					if (!cancelled) {
						logMessage("before openConnection");
						os = openConnection();
						logMessage("after openConnection");
						skipResponseHeader();
						logMessage("reading 1");
						// The first byte after the marker is a status: 0 means success, 65 means
						// success with messages waiting, -1 becomes 1000, and anything else is an
						// error.
						errorCode = is.read();
						if (errorCode == -1) {
							errorCode = 1000;
						}
						if (errorCode != 0
								&& errorCode != 65) {
							Lightpilot
									.logMessage("[NewLoader::run]: error: "
											+ errorCode);
							// Statuses 0x46 and 0x4a carry a message string that becomes the error
							// data.
							if (errorCode == 0x46 || errorCode == 0x4a) {
								errorData = stringIO.readString(is);
							} else if (errorCode == 63) {
								try {
									logMessage("before keyStoreGate 1");
									byte[] userVerification = null;
									synchronized (Lightpilot.recordStoreLock) {
										logMessage("after keyStoreGate 1");
										userVerification = Lightpilot
												.readSetting(258);
									}
									if (userVerification != null) {
										ByteArrayInputStream bais = new ByteArrayInputStream(
												userVerification);
										DataInputStream dis = new DataInputStream(
												bais);
										String user = dis.readUTF();
										String accountKey = dis
												.readUTF();
										createRegisterRequest(user
												+ accountKey, this, true);
									}
								} catch (Exception e) {
									Lightpilot.logError("recover", e);
								}
							} else if (errorCode == 67) {
								String newKey = stringIO.readUtf(is);
								stringIO.readString(is);
								Lightpilot
										.logMessage("Transfer user");
								chainedRequest = createRegisterRequest(
										newKey, this, false);
								return;
							} else if (errorCode == 61) {
								Lightpilot
										.logError(
												"SECURITY_USER_NOT_ACTIVE",
												(Throwable) null);
							} else if (errorCode == 68) {
								Lightpilot
										.logError(
												"SECURITY_WRONG_OR_NO_ACTIVATION",
												(Throwable) null);
							} else if (errorCode == 90
									&& !checkUserCode(userCode)) {
								errorCode = 60;
							}
							throw new IOException();
						} else if (requestType != 21
								&& requestType != 20) {
							int newUserCodeType = is.read();
							String newUserCode = stringIO.readUtf(is);
							boolean validUserCode = checkUserCode(newUserCode);
							bytesTransferred++;
							logMessage("before keyStoreGate 2");
							synchronized (Lightpilot.recordStoreLock) {
								logMessage("after keyStoreGate 2");
								// The new code is stored only if valid and its type outranks the
								// current one, moves from 0xff to 1, or is 0. So current 1 and new
								// 2 replaces it, while current 2 and new 1 does not.
								if (validUserCode
										&& (userCodeType < newUserCodeType
												|| (userCodeType == 0xff && newUserCodeType == 1) || newUserCodeType == 0)) {
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									DataOutputStream dos = new DataOutputStream(
											baos);
									userCode = newUserCode;
									userCodeType = newUserCodeType;
									dos.writeUTF(userId);
									dos.writeUTF(userCode);
									dos.write(userCodeType);
									Lightpilot.writeSetting(
											257, baos
													.toByteArray(), true);
									// A newly stored record is copied to setting 1 in finally.
									userStored = true;
									dos.close();
								}
							}
						}
						// Status 65 fetches messages in a separate request once this request's
						// credentials are settled.
						if (errorCode == 65) {
							createMessageRequest();
						}
					} else {
						return;
					}
				}
				// A second status byte follows, read outside the lock; only 0 leads to parsing.
				errorCode = is.read();
				if (errorCode == -1) {
					errorCode = 1000;
				}
			}
			if (errorCode == 0) {
				parseResponse(stringIO);
			} else {
				// Status 73 carries a description and a PlaceInfo list, reported as error data
				// {null, description, ids}.
				if (errorCode == 73) {
					String description = stringIO.readString(is);
					int n = is.read();
					Vector ids = new Vector();
					Object[] data = new Object[] { null, description, ids };
					for (int i = 0; i < n; i++) {
						ids.addElement(new PlaceInfo(is, stringIO));
					}
					errorData = data;
				} else if (errorCode == 0x4a || errorCode == 0x46) {
					errorData = stringIO.readString(is);
				}
				throw new IOException();
			}
		} catch (RedirectException e) {
			// Redirects rerun on this thread with the location as url and no credentials added.
			// Five redirects are followed, and the sixth fails with 1000.
			logMessage("redirected");
			closeConnections();
			redirectCount++;
			appendUser = false;
			url = e.getLocation();

			if (redirectCount <= 5)
				run();
			else {
				Lightpilot
						.logMessage("[NewLoader.run]: MAXIMUM AMOUNT OF REDIRECTS FOLLOWED");
				cancelled = true;
				listener.onEventWithCode(this, requestType, 1000, null);
			}
		} catch (SecurityException e) {
			// A denied connection permission fails with 1002.
			logMessage("securityException");
			cancelled = true;
			Lightpilot.logError("Loader", e);
			listener.onEventWithCode(this, requestType, 1002,
					null);
		} catch (Throwable t) {
			logMessage("throwable");
			// Nothing is reported after a cancel, because cancel already notified the listener.
			if (!cancelled) {
				// A retry reruns with the resolved url, so credentials are not added twice.
				if (shouldRetryWithAltHost(t, errorCode)) {
					closeStreams(os);
					os = null;
					url = resolvedUrl;
					appendUser = false;
					run();
					return;
				}
				if (timedOut) {
					errorCode = 1000;
				} else if (cancelled) {
					errorCode = 1003;
				}
				cancelled = true;
				Lightpilot.logError("Loader error: " + errorCode + " "
						+ requestType, t);

				// A failure with no server status becomes 1000, or 2000 for OutOfMemoryError.
				if (errorCode == 0) {
					errorCode = t instanceof OutOfMemoryError ? 2000
							: 1000;
				}
				try {
					listener.onEventWithCode(this, requestType, errorCode,
							errorData);
				} catch (Throwable tt) {
					Lightpilot.logError("NewLoader requestFailed", tt);
				}
				// The listener is dropped, so a later cancel skips its notification.
				listener = null;
			}
		} finally {
			logMessage("finally");
			closeStreams(os);
			// Every request ends with a 500 ms pause.
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
			// The new credential record in setting 257 is duplicated into setting 1.
			if (userStored) {
				logMessage("before keyStoreGate 3");
				synchronized (Lightpilot.recordStoreLock) {
					logMessage("after keyStoreGate 3");
					Lightpilot.writeSetting(1, Lightpilot
							.readSetting(257), true);
				}
			}
			logMessage(null);
		}
		// Marks the request finished, so isLoading now returns false.
		cancelled = true;
	}

	private void closeStreams(OutputStream os) {
		// Closes input, output and connection in that order; each failure is logged and not passed
		// on.
		try {
			if (is != null) {
				is.close();
				is = null;
			}
		} catch (Throwable e) {
			Lightpilot.logError("NewLoader.close 1", e);
		}
		try {
			if (os != null)
				os.close();
		} catch (Throwable e) {
			Lightpilot.logError("NewLoader.close 2", e);
		}
		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Throwable e) {
			Lightpilot.logError("NewLoader.close 3", e);
		}
	}

	private boolean shouldRetryWithAltHost(Throwable t, int errorCode) {
		// Allows a retry only for an IOException with status 0 or 1000, when the host condition
		// holds. It sets Lightpilot.testMode, and once that flag is set no further retry happens.
		if ((errorCode == 0 || errorCode == 1000)
				&& t instanceof IOException) {
			if (!"server1.navigation.example".equals("server1.navigation.example")
					&& ! Lightpilot.testMode) {
				Lightpilot.logMessage("Host URL changed: server1.navigation.example");
				Lightpilot.testMode = true;
				return true;
			}
		}
		return false;
	}

	private void parseResponse(StringIo stringIO) throws Throwable {
		logMessage("parseResponse");
		// Each branch reads the reply in the server's fixed field order and hands the results to
		// the listener; unknown types report -2.
		switch (requestType) {
		case 1: {
			// Address lookup returns a RouteLeg together with the caller's userData.
			Object[] data = new Object[2];
			data[0] = new RouteLeg(is);
			data[1] = userData;
			listener.onEvent(this, requestType, data);
			break;
		}
		case 2: {
			int lat = is.readInt();
			int lon = is.readInt();
			GeoPoint p = new GeoPoint(lat, lon);
			listener.onEvent(this, requestType, p);
			// Two ints, counted as 8 bytes.
			bytesTransferred += 8;
			break;
		}
		case 3: {
			RouteLeg leg = new RouteLeg(is);
			listener.onEvent(this, requestType, leg);
			break;
		}
		case 4: {
			String address = stringIO.readString(is);
			listener.onEvent(this, requestType, address);
			break;
		}
		case 5: {
			is = new DataInputStream(new GZIPInputStream(is));
			// The type-5 body is gzip-compressed, so the stream is wrapped before reading.
			int nEntries = is.read();
			if (nEntries > 0) {
				Vector newItems = new Vector();
				for (int i = 0; i < nEntries; i++) {
					ServiceEntry entry = new ServiceEntry(is, stringIO);
					// Invalid service entries are dropped, and a zero count leaves RouteItems
					// unchanged.
					if (entry.isValid()) {
						newItems.addElement(entry);
					}
				}
				RouteItems.setItems(newItems);
			}
			// Categories
			boolean newDataArrived = is.readBoolean();
			// Category data is a length followed by raw bytes, loaded and cached in setting 6.
			if (newDataArrived) {
				int totalHits = is.readInt();
				byte[] data = readBytes(is, totalHits);
				bytesTransferred += data.length + 4;
				SearchCategory.load(data);
				Lightpilot.writeSetting(6, data, false);
				data = null;
			}
			// Stations
			if (is.readBoolean()) {
				Station.load(is, stringIO);
			}
			// GPS simulation
			newDataArrived = is.readBoolean();
			if (newDataArrived) {
				// The simulated position arrives as scaled ints divided by 100000, so 5933000
				// gives 59.33.
				float lat = is.readInt() / 100000.0f;
				float lon = is.readInt() / 100000.0f;
				GpsPosition p = new GpsPosition(lat, lon, -1);
				p.precision = is.readShort();
				Lightpilot.gpsReceiver.setSimulatedPosition(p);
			}
			// Regions
			int regionCount = is.readShort();
			// Regions are replaced only for a positive count; zero keeps the old table.
			if (regionCount > 0) {
				Settings.regions = new String[regionCount][2];
				for (int i = 0; i < regionCount; i++) {
					Settings.regions[i][0] = stringIO.readUtf(is);
					Settings.regions[i][1] = stringIO.readUtf(is);
				}
			}
			// Synchronization
			boolean mergedRows = is.readBoolean();
			String cid = stringIO.readUtf(is);
			int currentPosition = is.read();
			int currentLayer = is.read();
			int previousPosition = is.read();
			// The count is a single unsigned byte, so at most 255 items per sync.
			int n = is.read();
			int time = (int) (System.currentTimeMillis() / 1000);
			MapItem[] items = new MapItem[n];
			for (int i = 0; i < n; i++) {
				items[i] = new MapItem(is, stringIO, time, 7);
			}
			Vector messages = readMessages(is, stringIO);
			// userData must be the Boolean from createDestSyncRequest, and the listener must be a
			// FavouritesScreen.
			boolean done = ((Boolean) userData).booleanValue();
			((FavouritesScreen) listener).deliverData(done,
					mergedRows, cid, currentPosition, currentLayer,
					previousPosition, items, messages);
			bytesTransferred += 7;
			// These two bytes are skipped.
			is.readShort();
			break;
		}
		case 6:
		case 7: {
			// The route is loaded and the listener notified before any maps are read, so the state
			// has the route when maps arrive.
			Route route = (Route) userData;
			route.load(is, stringIO);
			listener.onEvent(this, requestType, route);
			loadMaps(is, stringIO, false, (Departures) extraData,
					(NavigationState) listener);
			break;
		}
		case 8: {
			// Each destination has a skipped byte, distance, time and an optional Address; slot 0
			// holds the time flags.
			int n = is.read();
			Object[] data = new Object[n + 1];
			data[0] = userData;
			for (int i = 0; i < n; i++) {
				is.read();
				int distance = is.readInt();
				int time = is.readInt();
				Address address = null;
				if (is.readBoolean()) {
					address = new Address(is, stringIO);
				}
				data[i + 1] = new Object[] { new Integer(distance),
						new Integer(time), address };
			}
			listener.onEvent(this, requestType, data);
			break;
		}
		case 9: {
			// Map completion caches maps and reads no departures.
			loadMaps(is, stringIO, true, null, (NavigationState) listener);
			break;
		}
		case 10: {
			// The reply is read into the Departures object given at creation.
			Departures dep = (Departures) userData;
			dep.read(is, stringIO);
			listener.onEvent(this, requestType, dep);
			break;
		}
		case 11: {
			// Updates the text for each message, and the last call passes true.
			int n = is.read();
			for (int i = 0; i < n; i++) {
				int messageId = is.readInt();
				String summary = stringIO.readString(is);
				String description = stringIO.readString(is);
				((ItemDetailScreen) listener).updateItemText(messageId, summary,
						description, i == n - 1);
			}
			// The counter adds the count byte and 4 per id.
			bytesTransferred += 1 + 4 * n;
			break;
		}
		case 12: {
			// Registration result: EULA flag, account state, then strings, where data[4] and
			// data[5] feed a chained registration. Resetting the counter and saving the signature
			// stop loadStoredState from sending a version report.
			Object[] data = new Object[9];
			byte eula = is.readByte();
			data[0] = new Byte(eula);
			byte state = is.readByte();
			data[1] = new Byte(state);
			data[2] = stringIO.readUtf(is);
			data[3] = stringIO.readUtf(is);
			data[4] = stringIO.readUtf(is);
			data[5] = stringIO.readString(is);
			data[6] = stringIO.readUtf(is);
			data[7] = stringIO.readString(is);
			Lightpilot.forwardClick(50, 100);
			data[8] = stringIO.readString(is);
			messageId = 0;
			Settings.serverSignature = Lightpilot.version + "server1.navigation.example" + "wse1";
			Settings.accountType = state;
			// Save settings
			Lightpilot.saveSettings();
			bytesTransferred++;
			listener.onEvent(this, requestType, data);
			break;
		}
		case 13: {
			// Types 1, 2, 4 and 5 are queued. Type 3 is shown after the lock is released, and
			// other types are dropped.
			int currentMessageId = is.readInt();
			int nMessages = is.readShort();
			Vector receivedMessages = new Vector();
			for (int i = 0; i < nMessages; i++) {
				receivedMessages.addElement(new IncomingMessage(is, stringIO));
			}
			Lightpilot.saveSettings();
			Vector longMessages = new Vector();
			synchronized (messages) {
				for (int i = 0; i < receivedMessages.size(); i++) {
					IncomingMessage message = (IncomingMessage) receivedMessages
							.elementAt(i);
					switch (message.type) {
					case 1:
					case 2:
					case 4:
					case 5:
						messages.addElement(message);
						break;
					case 3:
						longMessages.addElement(message);
						break;
					}
				}
				messageId = currentMessageId;
				saveMessages();
			}
			for (int i = 0; i < longMessages.size(); i++) {
				IncomingMessage message = (IncomingMessage) longMessages
						.elementAt(i);
				message.show();
			}
			bytesTransferred += 6;
			break;
		}
		case 14: {
			// Saving the current signature stops loadStoredState from repeating the version
			// report.
			Settings.serverSignature = (Lightpilot.version + "server1.navigation.example" + "wse1");
			Lightpilot.saveSettings();
			listener.onEvent(this, requestType, null);
			break;
		}
		case 15: {
			is = new DataInputStream(new GZIPInputStream(is));
			// Type 15 is gzip-compressed; the search query's reference item anchors the RouteLeg.
			SearchQuery searchQuery = (SearchQuery) userData;
			RouteLeg leg = new RouteLeg(searchQuery.referenceItem, is,
					stringIO, false);
			listener.onEvent(this, requestType, leg);
			break;
		}
		case 16: {
			String server = stringIO.readString(is);
			String eMail = stringIO.readString(is);
			int n = is.readByte();
			Vector pinData = new Vector(n);
			for (int i = 0; i < n; i++) {
				pinData.addElement(new PlaceInfo(is, stringIO));
			}
			String purchasedKeys = stringIO.readString(is);
			String payMode = stringIO.readString(is);
			String iCarry = stringIO.readUtf(is);
			String upgrades = stringIO.readUtf(is);
			Object[] data = new Object[] { server, eMail, pinData,
					purchasedKeys, payMode, iCarry, upgrades };
			bytesTransferred++;
			listener.onEvent(this, requestType, data);
			break;
		}
		case 17: {
			is = new DataInputStream(new GZIPInputStream(is));
			// Type 17 is gzip-compressed and fills the caller's TrackedRoute in place.
			TrackedRoute trackedRoute = (TrackedRoute) userData;
			trackedRoute.load(is, stringIO);
			listener.onEvent(this, requestType, trackedRoute);
			break;
		}
		case 18: {
			listener.onEvent(this, requestType, null);
			break;
		}
		case 19: {
			// The new account type is saved before the key type is reported.
			Settings.accountType = is.readByte();
			Lightpilot.saveSettings();
			String keyType = stringIO.readString(is);
			listener.onEvent(this, requestType, keyType);
			bytesTransferred++;
			break;
		}
		case 20: {
			// Stores the attempt count the server returns.
			RegisterScreen.attempts = is.read();
			listener.onEvent(this, requestType, null);
			bytesTransferred++;
			break;
		}
		case 21: {
			String currentTime = stringIO.readUtf(is);
			listener.onEvent(this, requestType, currentTime);
			break;
		}
		case 22: {
			listener.onEvent(this, requestType, new Address(is, stringIO));
			break;
		}
		case 23: {
			// Server fields override the item only when present: null strings and a zero image id
			// keep the old values, and itemKind is reset to 0.
			MapItem item = (MapItem) userData;
			boolean describe = ((Boolean) extraData).booleanValue();
			boolean hasDetailsText = is.readBoolean();
			if (hasDetailsText) {
				boolean hasAddress = is.readBoolean();
				if (hasAddress) {
					item.address = new Address(is, stringIO);
				}
				String detailsFile = stringIO.readUtf(is);
				String phoneNumber = stringIO.readUtf(is);
				int imageId = is.readInt();
				String email = stringIO.readString(is);
				item.detailsFile = detailsFile == null ? item.detailsFile : detailsFile;
				item.phone = phoneNumber == null ? item.phone : phoneNumber;
				item.imageId = imageId == 0 ? item.imageId : imageId;
				item.email = email == null ? item.email : email;
				item.itemKind = 0;
				bytesTransferred += 5;
			} else {
				if (describe) {
					boolean isAddress = is.readBoolean();
					if (isAddress) {
						IconItem ii = (IconItem) item;
						ii.readFrom(is, stringIO, null);
					}
				}
			}
			// The image comes with a time-to-live in seconds, where 0 means no expiry and 3600
			// expires an hour from now.
			boolean isImage = is.readBoolean();
			if (isImage) {
				short timeToLive = is.readShort();
				item.imageExpiry = timeToLive == 0 ? 0 : (int) (System
						.currentTimeMillis() / 1000l + timeToLive);
				byte[] data = readByteArray(is, true);
				item.image = Image.createImage(data, 0, data.length);
				bytesTransferred += 2;
			}
			// The second flag reuses isImage for an address block. The title replaces the name
			// only when the name is text 33.
			isImage = is.readBoolean();
			if (isImage) {
				String title = stringIO.readUtf(is);
				if (TextTable.texts[33].equals(item.getName())) {
					item.setName(title);
				}
				item.address = new Address(is, stringIO);
			}
			int distance = is.readInt();
			// For each of the five numbers, -1 marks a missing value and becomes a null text.
			String distanceText = distance == -1 ? null : DrawUtil
					.formatDistanceUnits(distance, false);
			int time = is.readInt();
			String timeText = time == -1 ? null : DrawUtil.formatSpeed(
					time, false, 1);
			int dist = is.readInt();
			String distText = dist == -1 ? null : DrawUtil.formatDistanceUnits(
					dist, false);
			int latest = is.readInt();
			String latestText = latest == -1 ? null : DrawUtil.formatSpeed(
					latest, false, 1);
			int earliest = is.readInt();
			String earliestText = earliest == -1 ? null : DrawUtil.formatSpeed(
					earliest, false, 1);
			Object[] data = new Object[] { item, distanceText, timeText,
					distText, latestText, earliestText };
			// The listener gets two events: first the item with formatted texts, then the item
			// with raw station bytes.
			listener.onEvent(this, requestType, data);
			byte[] stations = readByteArray(is, true);
			bytesTransferred += 11;
			data = new Object[] { item, stations };
			listener.onEvent(this, requestType, data);
			break;
		}
		case 24: {
			Object[] data = new Object[7];
			// Transfer result: a status byte, five strings and a short.
			data[0] = new Integer(is.readByte());
			data[1] = stringIO.readString(is);
			data[2] = stringIO.readString(is);
			data[3] = stringIO.readString(is);
			data[4] = stringIO.readUtf(is);
			data[5] = stringIO.readString(is);
			data[6] = new Integer(is.readShort());

			listener.onEvent(this, requestType, data);
			bytesTransferred += 2;
			break;
		}
		case 25: {
			Vector items = readMessages(is, stringIO);
			listener.onEvent(this, requestType, items);
			break;
		}
		case 26: {
			listener.onEvent(this, requestType, null);
			break;
		}
		case 27: {
			String message = stringIO.readString(is);
			listener.onEvent(this, requestType, message);
			break;
		}
		case 29: {
			String eula = stringIO.readString(is);
			listener.onEvent(this, requestType, eula);
			break;
		}
		case 30: {
			// Seven strings that alternate between the readUtf and readString encodings.
			String[] data = new String[7];
			data[0] = stringIO.readUtf(is);
			data[1] = stringIO.readString(is);
			data[2] = stringIO.readUtf(is);
			data[3] = stringIO.readString(is);
			data[4] = stringIO.readUtf(is);
			data[5] = stringIO.readString(is);
			data[6] = stringIO.readUtf(is);
			listener.onEvent(this, requestType, data);
			break;
		}
		case 31: {
			// Read station name and image count
			String stationName = stringIO.readUtf(is);
			int pois = is.read();

			// One array is reused for every result, so a listener that keeps it sees later
			// overwrites; a final null event ends the list.
			Object[] browseResult = new Object[] { stationName, userData, null,
					null };
			for (int poisIndex = 0; poisIndex < pois; poisIndex++) {
				String label = stringIO.readUtf(is);
				byte[] image = readByteArray(is, true);
				Image img = Image.createImage(image, 0,
						image.length);
				browseResult[2] = label;
				browseResult[3] = img;
				listener.onEvent(this, requestType, browseResult);
			}
			// Finished sending results
			listener.onEvent(this, requestType, null);
			break;
		}
		case 32: {
			// Tile header: image count, width in hundredths, then metadata. Timeout 7 is re-armed
			// for 7 s before each image, so a stalled read cancels through handleEvent.
			int imageCount = is.readShort();
			float width = is.readInt() / 100.0f;
			int viaThroughPc = is.readByte();
			boolean fps = is.readBoolean();
			String activity = stringIO.readUtf(is);
			int numberNotes = is.readByte();
			String city = stringIO.readUtf(is);
			String country = stringIO.readString(is);
			String number = stringIO.readUtf(is);
			String postalCode = stringIO.readUtf(is);
			String street = stringIO.readUtf(is);
			Float scale = (Float) userData;
			int n = is.read();
			ZoneType[] zoneTypes = new ZoneType[n];
			for (int i = 0; i < n; i++) {
				zoneTypes[i] = new ZoneType(is);
			}
			// The counter adds 9 per zone type plus 9 for the header.
			bytesTransferred += n * 9 + 9;
			try {
				Object[] browseResult = new Object[] { new Integer(viaThroughPc),
														new Boolean(fps), activity,
														new Integer(
																numberNotes),
														city, country,
														number, postalCode,
														street, zoneTypes,
														scale, null };
				for (int i = 0; i < imageCount; i++) {
					Lightpilot.appState.cancelTimeout(this,
							(short) 7);
					Lightpilot.appState.startTimeout(
							7000L,
							(short) 7, this);
					int viaThrough = is.readInt();
					int postalZip = is.readInt();
					int city3gp = is.readInt();
					int pupti = is.readInt();
					boolean street3gp = is.readBoolean();
					byte[] imageData = readByteArray(is, false);

					browseResult[11] = new MapRenderer(city3gp,
									pupti, viaThrough, postalZip,
									width, street3gp,
									imageData);
					bytesTransferred += 4 * 4 + 1;

					// A cancel between images aborts parsing with an IOException.
					if (cancelled) {
						throw new IOException();
					}

					listener.onEvent(this, requestType, browseResult);

					// Address fields are filled only for the first image; later results carry
					// nulls there.
					browseResult[4] = null;
					browseResult[5] = null;
					browseResult[6] = null;
					browseResult[7] = null;
					browseResult[8] = null;

				}
				// The timeout is cleared, and a final null event ends the tiles unless cancelled.
				Lightpilot.appState.cancelTimeout(this,
						(short) 7);
				if (!cancelled) {
					listener.onEvent(this, requestType, null);
				}
			} catch (Throwable t) {
				throw t;
			}
			break;
		}
		case 33: {
			listener.onEvent(this, requestType, stringIO.readString(is));
			break;
		}
		case 34: {
			listener.onEvent(this, requestType, null);
			break;
		}
		case 35: {
			// Purchase polling result: flag, status, code, key and message.
			Boolean purchased = new Boolean(is.readBoolean());
			String status = stringIO.readString(is);
			Short code = new Short(is.readShort());
			String key = stringIO.readUtf(is);
			String message = stringIO.readString(is);
			Object[] data = new Object[] { purchased, status, code, key,
					message };
			listener.onEvent(this, requestType, data);
			break;
		}
		case 36: {
			is = new DataInputStream(new GZIPInputStream(is));
			// Type 36 is gzip-compressed and parsed with no reference item.
			RouteLeg leg = new RouteLeg(null, is, stringIO, true);
			listener.onEvent(this, requestType, leg);
			break;
		}
		case 37: {
			int count = is.readShort();
			Vector parts = new Vector(count);
			for (int i = 0; i < count; i++) {
				int size = is.readInt();
				byte[] buffer = new byte[512];
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math
						.min(Math.max(size, 0), buffer.length));
				int read;
				while ((read = is.read(buffer)) > 0) {
					baos.write(buffer, 0, read);
				}
				parts.addElement(baos.toByteArray());
			}
			break;
		}
		case 38: {
			String title = stringIO.readUtf(is);
			String description = stringIO.readString(is);
			AvoidInfo avoidInfo = null;
			// The optional AvoidInfo gets the avoid list from userData.
			if (is.readBoolean()) {
				avoidInfo = new AvoidInfo(is, stringIO);
				avoidInfo.avoidList = (String) userData;
			}
			int[] ids = new int[is.readShort()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = is.readInt();
			}
			Object[] data = new Object[] { title, description, avoidInfo, ids };
			listener.onEvent(this, requestType, data);
			break;
		}
		case 46: {
			// The segment count is one byte, and each segment is read with the current time in
			// seconds.
			int n = is.read();
			bytesTransferred++;
			int time = (int) (System.currentTimeMillis() / 1000);
			RouteData[] segments = new RouteData[n];
			for (int i = 0; i < n; i++) {
				segments[i] = new RouteData(is, stringIO, time);
			}
			byte flags = is.readByte();
			listener.onEvent(this, requestType, new RouteSegments(segments, flags));
			break;
		}
		case 47: {
			// Every layer shares one base URL, and each lists files as a name and a long value.
			String baseUrl = stringIO.readUtf(is);
			int count = is.readShort();
			HybridItem[] layers = new HybridItem[count];
			for (int i = 0; i < count; i++) {
				String id = stringIO.readUtf(is);
				String name = stringIO.readUtf(is);
				HybridItem layer = new HybridItem(name, id, baseUrl);
				int files = is.readShort();
				for (int j = 0; j < files; j++) {
					layer.addFile(stringIO.readUtf(is), is.readLong());
				}
				layers[i] = layer;
			}
			listener.onEvent(this, requestType, layers);
			break;
		}
		case 48: {
			String result = stringIO.readString(is);
			listener.onEvent(this, requestType, result);
			break;
		}
		default:
			// no response data
			listener.onEventWithCode(this, requestType, -2, null);
			break;
		}
	}

	private Vector readMessages(DataInputStream is, StringIo stringIO)
			throws IOException {
		// Each received item is made read-only, placed in the @@received layer with type 6, and
		// given its sender and subject from the header strings.
		short n = is.readShort();
		Vector items = new Vector();
		for (int i = 0; i < n; i++) {
			String type = stringIO.readUtf(is);
			String subject = stringIO.readString(is);
			int timestamp = 0;
			MapItem item = new MapItem(is, stringIO,
					timestamp, 6);
			item.editable = false;
			item.itemType = 6;
			item.layerId = "@@received";
			item.sender = type;
			item.subject = subject;
			items.addElement(item);
		}
		bytesTransferred += 2;
		return items;
	}

	private byte[] readByteArray(DataInputStream in, boolean showProgress)
			throws IOException {
		// Reads a length-prefixed array in 1 KB chunks, reporting pos/length progress. A cancel
		// stops early with a shorter array, and a length of 0 or less returns null.
		int length = in.readInt();
		if (length > 0) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(
					length, 1024));
			byte[] buffer = new byte[1024];
			int pos = 0;
			while (pos < length && !cancelled) {
				int count = in
						.read(buffer, 0, Math.min(1024, length
								- pos));
				if (count < 0) {
					throw new IOException("Unexpected end of stream");
				}
				baos.write(buffer, 0, count);
				pos += count;
				if (showProgress) {
					Lightpilot.forwardClick(pos, length);
				}
			}
			if (showProgress)
				Lightpilot.forwardClick(100, 100);
			bytesTransferred += length + 4;
			return baos.toByteArray();
		} else {
			bytesTransferred += 4;
			return null;
		}
	}

	private static byte[] readBytes(DataInputStream in, int length)
			throws IOException {
		// Reads exactly length bytes or throws on early end. A negative length throws, and 0
		// returns an empty array.
		if (length < 0) {
			throw new IOException("Invalid length: " + length);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(
				length, 1024));
		byte[] buffer = new byte[1024];
		int remaining = length;
		while (remaining > 0) {
			int count = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (count < 0) {
				throw new IOException("Unexpected end of stream");
			}
			baos.write(buffer, 0, count);
			remaining -= count;
		}
		return baos.toByteArray();
	}

	/**
	 * Waits up to 4 seconds for <code>handler</code> to complete operation.
	 */
	private void waitForHandler(Announcer handler) {
		try {
			// Polls every 500 ms, up to 8 times; an interrupt ends the wait early.
			Thread.yield();
			int waits = 0;
			while (handler.isBusy() && waits < 8) {
				synchronized (this) {
					wait(500);
					waits++;
				}
			}
		} catch (Exception e) {
		}
	}

	private void loadMaps(DataInputStream in, StringIo stringIO,
			boolean cacheMaps, Departures dep, NavigationState state)
			throws IOException {
		Announcer handler = Lightpilot.dispatcher;
		// The header is six shorts. When messageSubId equals routeCurrentMapId and behind is 0,
		// there are no maps, and the state gets a null first map.
		int firstMapId = in.readShort();
		int lastMapId = in.readShort();
		int messageSubId = in.readShort();
		int routeCurrentMapId = in.readShort();
		int behind = in.readShort();
		int ahead = in.readShort();
		boolean first = !cacheMaps;
		int sentMapsCount = 0;
		bytesTransferred += 10;

		logMessage("loadMaps 1");
		if (messageSubId == routeCurrentMapId && behind == 0) {
			state.setFirstMap(null, 0, messageSubId,
					routeCurrentMapId, behind);
			return;
		}

		// First pass: ids from firstMapId while below messageSubId - routeCurrentMapId, up to
		// lastMapId. With 0, 10 and 7, ids 0 to 2 are read.
		for (int i = firstMapId; i < messageSubId - routeCurrentMapId
				&& i <= lastMapId; i++) {

			if (!hasMemory()) {
				Lightpilot.logMessage("NL ladMaps1: no mem");
				return;
			}

			// The maps from this count on are compressed
			if (sentMapsCount == ahead) {
				in = new DataInputStream(new GZIPInputStream(in));
			}
			MapTile map = new MapTile(in);
			if (cancelled) {
				return;
			}
			sentMapsCount++;
			// The first map starts the state's list, and any departures follow it in the stream.
			if (first) {
				state.setFirstMap(map, i, messageSubId,
						routeCurrentMapId, behind);
				if (dep != null) {
					dep.read(in, stringIO);
					state.onEvent(this, 10,
							dep);
				}
				try {
					setPriority(2);
				} catch (Throwable e) {
					Lightpilot.logError("RouteLoader.loadMaps:", e);
				}
				first = false;
			} else {
				state.appendMap(map, i, routeCurrentMapId,
						behind);
			}
			// After each map, waits up to 4 s for the dispatcher.
			waitForHandler(handler);
		}
		logMessage("loadMaps 2");
		// Second pass: from messageSubId - behind up to lastMapId. The gzip switch counts maps
		// across both passes.
		for (int i = messageSubId - behind; i <= lastMapId; i++) {

			if (!hasMemory()) {
				Lightpilot.logMessage("NL ladMaps1: no mem");
				return;
			}

			if (sentMapsCount == ahead) {
				in = new DataInputStream(new GZIPInputStream(in));
			}
			MapTile map = new MapTile(in);
			if (cancelled) {
				return;
			}
			sentMapsCount++;
			if (first) {
				state.setFirstMap(map, i, messageSubId,
						routeCurrentMapId, behind);
				try {
					setPriority(2);
				} catch (Throwable e) {
					Lightpilot.logError("RouteLoader.loadMaps:", e);
				}
				first = false;
			} else {
				state.appendMap(map, i, routeCurrentMapId,
						behind);
			}
			waitForHandler(handler);
		}
	}

	public boolean hasMemory() {
		return true;
	}

	public String toString() {
		return "[isLoading=" + isLoading() + " requestType=" + requestType + "]";
	}

	// ------------------------------------------------------------------

	public static String getCmcc() {
		String cmcc;
		// Network codes come from vendor system properties and are null when unsupported.
		cmcc = System.getProperty("com.sonyericsson.net.cmcc");
		return cmcc;
	}

	public static String getCmnc() {
		String cmnc;
		cmnc = System.getProperty("com.sonyericsson.net.cmnc");
		return cmnc;
	}

	private static String getBtId() {
		return null;
	}

	public static String getCellInfo() {
		try {
			StringBuffer cellId = new StringBuffer();
			// Builds 1,cmcc,cmnc,lac,cellid,dbm with the cell id converted from hex to decimal, so
			// 1A gives 26. A missing cell id makes the parse throw, and null is returned.
			cellId.append("1,").append(getCmcc()).append(",").append(
					getCmnc()).append(",").append(
					System.getProperty("com.sonyericsson.net.lac")).append(",").append(
					Integer.parseInt(
							System.getProperty("com.sonyericsson.net.cellid"),
							16)).append(",");

			int dbm = 0;
			try {
				// Signal strength is 0.43 * value - 110 from the first network_field_intensity
				// sensor, so 100 gives -67; 0 is used when it is unavailable.
				SensorInfo[] infos = SensorManager.findSensors(
						"network_field_intensity", null);
				SensorConnection connection = (SensorConnection) Connector
						.open(infos[0].getUrl());
				try {
					Data data = connection.getData(1)[0];
					dbm = (int) (0.43 * data.getIntValues()[0] - 110.0);
				} finally {
					connection.close();
				}
			} catch (Throwable e) {
				Lightpilot.logMessage("NL: Failed to get signal strength");
			}

			cellId.append(dbm);

			Lightpilot.logMessage("cellid: " + cellId.toString());

			return cellId.length() > 0 ? cellId.toString() : null;
		} catch (Throwable t) {
			Lightpilot.logError("NL: Failed to get cell info", t);
			return null;
		}
	}

	private static String getMcc() {
		String mcc;
		mcc = System.getProperty("com.sonyericsson.net.mcc");
		return mcc;
	}

	private static String getMnc() {
		String mnc;
		mnc = System.getProperty("com.sonyericsson.net.mnc");
		return mnc;
	}

	public void logMessage(String message) {
		Lightpilot.logMessage(message);
	}

	/**
	 * Static bridge used by cancel's closer thread.
	 */
	static void closeRequest(ServerRequest serverRequest) {
		serverRequest.closeConnections();
	}
}
