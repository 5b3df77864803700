/*
 * Builds, sends and decodes the app's binary server calls. Each static create method assembles a
 * URL query, plus a DataOutputStream body for some calls, and passes it to a constructor. The
 * constructor prefixes "/wse1/<service>?" and starts the request as its own thread at once. run()
 * adds session parameters, opens either a raw socket carrying hand-written HTTP/1.0 or an
 * HttpConnection, skips to the 3,2,1,0 marker, reads one or two status bytes, may replace the
 * stored user key, then decodes the body by requestType and calls the listener's onResponse or
 * onRequestFailed. Static fields shared by all request threads hold the user id, key and key level
 * (record 257), the server message queue and its id (record 7) and a running byte counter;
 * loadState must run before any session request because run reads userId.
 */
package se.pridatra.lp.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorManager;

import se.pridatra.lp.Colors;
import se.pridatra.lp.DeviceInfo;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.StringTable;
import se.pridatra.lp.gps.CommGpsHandler;
import se.pridatra.lp.gps.GpsReceiver;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.ItemPagerScreen;
import se.pridatra.lp.gui.RegistrationScreen;
import se.pridatra.lp.gui.ServiceListForm;
import se.pridatra.lp.localsearch.Category;
import se.pridatra.lp.localsearch.SearchFilter;
import se.pridatra.lp.map.MapData;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.CameraSite;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Favorite;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.MapView;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.util.ServiceInfo;
import se.pridatra.lp.util.Site;
import se.pridatra.lp.util.SpeedBand;
import se.pridatra.lp.util.TrafficInfo;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.VoicePrompt;

/**
 * Each instance is one request and one worker thread. It also implements ActionListener, so it can
 * act as the default listener when a factory is given null, and as the listener of a nested
 * registration request that it starts itself.
 */
public class ServerRequest extends Thread implements ActionListener {

    /**
     * Ten-digit account id: the first two digits are a level, and the remaining eight are parsed
     * as a number for checksums and sent as the user parameter. Set by loadState and
     * createRegisterRequest.
     */
    private static String userId;

    /**
     * Ten-character session key. validateCode accepts it only when its last two digits match a
     * checksum over userId and its first eight characters; null means no valid session.
     */
    private static String userKey;

    /**
     * Level stored with the key in record 257. run compares it with the level the server sends to
     * decide whether a newly offered key replaces the current one.
     */
    private static int keyLevel;

    /**
     * Running total shown by formatTransferred. It counts each response header byte one by one,
     * but body fields are added as fixed per-field amounts, so it is an estimate rather than an
     * exact byte count.
     */
    public static int bytesReceived = 0;

    /**
     * Either a SocketConnection or an HttpConnection, depending on transportMode. It is closed and
     * nulled by closeConnections and by the finally block of run.
     */
    private StreamConnection connection = null;

    /**
     * Response stream. Cases 5, 15, 17 and 36 of run replace it with a GZIP-decoding wrapper
     * partway through, so everything read after that point is decompressed.
     */
    private DataInputStream input = null;

    /**
     * Selects which branch of the switch in run decodes the body; each factory sets its own
     * number.
     */
    public int requestType = 0;

    /**
     * "/wse1/<service>?<query>" as built by the constructor, or, after a redirect, the raw
     * Location value.
     */
    private String requestPath = null;

    /**
     * The URL actually requested: requestPath plus the optional session parameters and
     * "enc=utf8&uh=1". run recomputes it on every attempt, including each redirect.
     */
    private String requestUrl = null;

    /**
     * When true, run appends language, message id and user credentials to the URL. It is cleared
     * on redirect so those parameters are not added to the Location URL.
     */
    private boolean useSession = false;

    /**
     * When non-null the request is sent as a POST with a Content-Length header; otherwise it is a
     * GET.
     */
    private byte[] requestBody = null;

    /**
     * Per-request context that the response branch fills in or returns, for example the Route for
     * types 6 and 7, the TrafficInfo for type 10 or the Float zoom for type 32.
     */
    public Object attachment = null;

    /**
     * Read only by type 23, where it holds a Boolean telling whether the item is a Favorite.
     */
    public Object responseExtra = null;

    /**
     * Receives the results; defaults to this. run sets it to null after reporting a failure, so no
     * further callbacks reach the old listener.
     */
    private ActionListener listener = null;

    /**
     * Set by cancel, by failures and at the end of run. readBytes, the tile loop and readMaps poll
     * it to stop early, and the catch block in run uses it to avoid a second failure report.
     */
    private boolean cancelled = false;

    /**
     * Set only by the timeout event in onEvent, so that cancel and run report code 1000 instead of
     * 1003.
     */
    private boolean timedOut = false;

    private int transportMode = Settings.contrast;

    /**
     * Chooses port 9090 when true and 80 when false in buildBaseUrl.
     */
    private boolean securePort = Settings.debugMode;

    /**
     * When true, run connects with the plain requestPath and goes straight to the body switch. It
     * skips the lock, the session parameters, the marker search and both status bytes.
     */
    private boolean directMode = false;

    /**
     * Counts redirects followed by this request; run gives up with code 1000 on the sixth.
     */
    private int redirectCount = 0;

    /**
     * Nested registration request started after status 67. Its success callback re-runs this
     * request; its failure is forwarded to this request's listener.
     */
    private ServerRequest parentRequest = null;

    /**
     * HTTP status from openHttp; -1 until a response code is read.
     */
    private int responseCode;

    /**
     * Becomes true after the first connect that completes and is never reset here.
     */
    public static boolean connected = false;

    /**
     * Queue of ServerMessage objects persisted in record 7. deleteMessages and the type 13 branch
     * lock on the Vector itself while changing it and saving it.
     */
    public static Vector messages = new Vector();

    /**
     * Id of the newest message received. It is sent as "mid" with every session request, saved
     * with the queue and reset to 0 by a registration response.
     */
    private static int messageId = 0;

    /**
     * Serializes URL building, connect, the marker search, the first status byte and key
     * replacement across all request threads. The second status byte and the body are read after
     * the lock is released.
     */
    private static Object requestLock = new Object();

    private static Object storeLock = new Object();

    /**
     * Number of map chunks requested per route ("mcs") and the width of the map-complete range. It
     * is reset to 100 by loadState.
     */
    private static int mapCount = 100;

    /**
     * Sent as the "mm" parameter of route and reroute requests.
     */
    private static int mapMode = 1;

    /**
     * Restores credentials and the message queue from storage and, if a key exists, reports the
     * app version once per version. Returns true only when a user key survived validation.
     */
    public static boolean loadState() {
        try {
            synchronized (Lightpilot.monitor) {
                // Record 257 holds userId and userKey as UTF strings followed by one key-level
                // byte, the same layout run writes when it accepts a new key.
                byte[] b = Lightpilot.loadRecord(257);
                if (b != null && b.length > 1) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(b);
                    DataInputStream dis = new DataInputStream(bais);
                    userId = dis.readUTF();
                    userKey = dis.readUTF();
                    // read() returns -1 at end of stream, so a record without the level byte
                    // leaves keyLevel at -1.
                    keyLevel = dis.read();
                    // validateCode reads the static userId, so userId must be assigned above
                    // before this check. A key that fails the checksum wipes both id and key,
                    // which makes the method return false.
                    if (!validateCode(userKey)) {
                        userKey = userId = null;
                        keyLevel = 0;
                    }
                }
            }
        } catch (Exception e) {
            // A corrupt credential record is only logged; loading continues with the message
            // record.
            Lightpilot.logError("Loader1", e);
        }
        try {
            byte[] b = Lightpilot.loadRecord(7);
            if (b != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);
                DataReader dr = new DataReader(false);
                // Record 7 layout is int messageId, short count, then that many messages, exactly
                // as saveMessages writes it.
                messageId = dis.readInt();
                int count = dis.readShort();
                for (int i = 0; i < count; i++) messages.addElement(new ServerMessage(dis, dr));
            }
        } catch (Exception e) {
            Lightpilot.logError("Loader2", e);
        }
        mapCount = 100;
        if (userKey != null) {
            // Marker combining the app version with the fixed host and path. Responses to types 12
            // and 14 store the same string in Settings.profileName, so a mismatch means this
            // version has not yet been reported to the server.
            String v1 = new StringBuffer().append(Lightpilot.version).append("nav1.server.example").append("wse1").toString();
            if (!v1.equals(Settings.profileName)) {
                StringBuffer buf = new StringBuffer(200);
                buf.append("cmd=version").append("&version=").append(41).append("_").append(MapUtil.encodeForUrl(Lightpilot.version));
                if (Lightpilot.platform != null) {
                    buf.append("&pm=").append(MapUtil.encodeForUrl(Lightpilot.platform));
                }
                buf.append("&bt=").append(0);
                if ("HB209_2010" != null) {
                    buf.append("&bs=").append(MapUtil.encodeForUrl("HB209_2010"));
                }
                // The request starts its own thread in the constructor. With no listener given it
                // reports to itself, and the type 14 branch of run saves the marker.
                new ServerRequest(14, "User", buf, null, null, null, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Sizes below 1024 are shown in bytes; larger ones are rounded to the nearest kB. For example,
     * 1535 gives (1535+512)/1024 = 1 kB and 1536 gives 2048/1024 = 2 kB.
     */
    public static String formatTransferred() {
        if (bytesReceived < 1024) {
            return new StringBuffer().append(bytesReceived).append(" bytes").toString();
        }
        return new StringBuffer().append("").append((bytesReceived + 512) / 1024).append(" kB").toString();
    }

    public static int getUserNumber() {
        try {
            // Drops the two-digit level prefix, so an id of "0512345678" yields 12345678. A null
            // or non-numeric id lands in the catch and gives -1.
            return Integer.parseInt(userId.substring(2));
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Asks for pending server messages; run decodes the reply in the type 13 branch, which merges
     * them into the static queue.
     */
    public static ServerRequest createMessageRequest() {
        StringBuffer buf = new StringBuffer(200);
        buf.append("cmd=message").append("&bnr=").append(30562).append("&u=").append(41);
        return new ServerRequest(13, "User", buf, null, null, null, null);
    }

    /**
     * Callers must hold the messages lock, because the size is read before the loop walks the
     * Vector.
     */
    private static void saveMessages() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int count = messages.size();
        dos.writeInt(messageId);
        dos.writeShort(count);
        for (int i = 0; i < count; i++) ((ServerMessage) messages.elementAt(i)).write(dos);
        Lightpilot.saveRecord(7, baos.toByteArray(), true);
        dos.close();
    }

    /**
     * Removes the oldest count messages from the head of the queue and saves the rest. count must
     * not exceed the queue size, because removeElementAt(0) throws before anything is saved.
     */
    public static void deleteMessages(int count) {
        synchronized (messages) {
            for (int i = 0; i < count; i++) messages.removeElementAt(0);
            try {
                saveMessages();
            } catch (Exception e) {
                Lightpilot.logError("deleteMessages", e);
            }
        }
    }

    /**
     * Validates a 20-character access code, optionally stores it, and starts an unsessioned type
     * 12 registration request. It returns null when the code has the wrong length, wrong character
     * classes or a bad checksum.
     */
    public static ServerRequest createRegisterRequest(String code, ActionListener listener, boolean silentMode) throws IOException {
        // The code is the ten-digit user id followed by the ten-character key.
        if (code.length() != 20) return null;
        String newUserId;
        String newUserKey;
        newUserId = code.substring(0, 10);
        newUserKey = code.substring(10);
        for (int i = 0; i < 10; i++) {
            // Every id character must be a digit and every key character a non-digit. This also
            // ensures the parseInt calls below cannot fail.
            if (!Character.isDigit(newUserId.charAt(i)) || Character.isDigit(newUserKey.charAt(i))) return null;
        }
        int levelFromId = Integer.parseInt(newUserId.substring(0, 2));
        int checkSum = Integer.parseInt(newUserId.substring(2));
        for (int i = 0; i < 10; i++) checkSum ^= newUserKey.charAt(i);
        // The two leading id digits must equal checksum % 99 + 1. The checksum is the last eight
        // id digits as a number, XORed with each key character. For example, if that XOR gives
        // 1234, the id must start with 1234 % 99 + 1 = 47.
        if (levelFromId != (checkSum % 99) + 1) return null;
        // Silent mode, used by the status 63 recovery in run, re-sends already stored credentials
        // without rewriting them. Otherwise the pair goes to record 258, which run reads back for
        // that recovery, and to record 8.
        if (!silentMode) {
            synchronized (Lightpilot.monitor) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(newUserId);
                dos.writeUTF(newUserKey);
                byte[] b = baos.toByteArray();
                Lightpilot.saveRecord(258, b, true);
                Lightpilot.saveRecord(8, b, true);
                dos.close();
            }
        }
        // userId still holds the previous account at this point, so switching to a different id
        // renumbers the destination list before the new id is installed.
        if (userId != null && !silentMode && !userId.equals(newUserId)) {
            ((FavouritesScreen) Lightpilot.getScreen(2)).resetAndRenumberDestinationList();
        }
        // Only the id is installed here; the key itself is sent in the query, which is why this
        // request runs without session parameters.
        keyLevel = 0;
        userId = newUserId;
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=register4").append("&eula=").append(1).append("&version=").append(41).append("_").append(MapUtil.encodeForUrl(Lightpilot.version)).append("&lang=").append(Settings.getLocaleCode()).append("&key=").append(newUserKey).append("&user=").append(newUserId);
        if (Lightpilot.platform != null) {
            buf.append("&pm=").append(MapUtil.encodeForUrl(Lightpilot.platform));
        }
        buf.append("&bt=").append(0);
        if ("HB209_2010" != null) {
            buf.append("&bs=").append(MapUtil.encodeForUrl("HB209_2010"));
        }
        String imei = getImei();
        if (imei != null) {
            buf.append("&imei=").append(MapUtil.encodeForUrl(imei));
        }
        String btid = getBluetoothAddress2();
        if (btid != null) {
            buf.append("&btid=").append(MapUtil.encodeForUrl(btid));
        }
        if (CommGpsHandler.isCommPortAvailable()) {
            buf.append("&hge100Connected=1");
        }
        // Uses the current Settings transport and port, and no session, because no valid key
        // exists yet.
        return new ServerRequest(12, "User", buf, null, null, null, listener, false, Settings.contrast, Settings.debugMode);
    }

    public static ServerRequest createActivationFallbackRequest(ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=activationFallback");
        // Session request of type 27; run passes the single string it reads back to the listener.
        return new ServerRequest(27, "User", buf, null, null, null, listener);
    }

    /**
     * The caller picks the transport and port so each connection mode can be tested in turn. The
     * reply is type 20, which run exempts from the key-level block.
     */
    public static ServerRequest createComCheckRequest(ActionListener listener, int transpotMode, boolean useSecurePort) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=comcheck2");
        buf.append("&lang=").append(Settings.getLocaleCode());
        buf.append("&version=").append(41).append("_").append(MapUtil.encodeForUrl(Lightpilot.version));
        if (Lightpilot.platform != null) {
            buf.append("&pm=").append(MapUtil.encodeForUrl(Lightpilot.platform));
        }
        buf.append("&bt=").append(0);
        if ("HB209_2010" != null) {
            buf.append("&bs=").append(MapUtil.encodeForUrl("HB209_2010"));
        }
        if (CommGpsHandler.isCommPortAvailable()) {
            buf.append("&hge100Connected=1");
        }
        String imei = getImei();
        if (imei != null) {
            buf.append("&imei=").append(MapUtil.encodeForUrl(imei));
        }
        // Runs without session parameters, so it can be sent before any account exists.
        return new ServerRequest(20, "User", buf, null, null, null, listener, false, transpotMode, useSecurePort);
    }

    /**
     * Type 21 is also exempt from the key-level block in run and needs no session.
     */
    public static ServerRequest createTestAccountRequest(ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=testaccount");
        buf.append("&version=").append(41).append("_").append(MapUtil.encodeForUrl(Lightpilot.version));
        if (Lightpilot.platform != null) {
            buf.append("&pm=").append(MapUtil.encodeForUrl(Lightpilot.platform));
        }
        buf.append("&bt=").append(0);
        if ("HB209_2010" != null) {
            buf.append("&bs=").append(MapUtil.encodeForUrl("HB209_2010"));
        }
        String imei = getImei();
        if (imei != null) {
            buf.append("&imei=").append(MapUtil.encodeForUrl(imei));
        }
        buf.append("&lang=").append(Settings.getLocaleCode());
        // The "impu" flag is added only when Settings reports a GPS receiver.
        if (Settings.isGpsAvailable()) {
            buf.append("&impu=").append("true");
        }
        if (CommGpsHandler.isCommPortAvailable()) {
            buf.append("&hge100Connected=1");
        }
        return new ServerRequest(21, "User", buf, null, null, null, listener, false, Settings.contrast, Settings.debugMode);
    }

    /**
     * The reply (type 19) sets Settings.unitMode and hands a string to the listener.
     */
    public static ServerRequest createUpgradeRequest(String key, ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=upgrade2").append("&key=").append(MapUtil.encodeForUrl(key));
        return new ServerRequest(19, "User", buf, null, null, null, listener);
    }

    /**
     * Requests map tiles as PNG. Zoom is sent as hundredths, so 2.5 becomes "z=250", and in GPS
     * mode direction/10 is sent as "spd" with integer division.
     */
    public static ServerRequest createTilesRequest(GeoPoint position, float zoom, int width, int height, Vector mapTypes, boolean gps, int direction, ActionListener listener) {
        StringBuffer buf = new StringBuffer(200);
        buf.append("cmd=tiles&if=png");
        buf.append("&la=").append(position.latitudeE5());
        buf.append("&lo=").append(position.longitudeE5());
        buf.append("&z=").append((int) (100.0f * zoom));
        buf.append("&w=").append(width);
        buf.append("&h=").append(height);
        if (gps) {
            buf.append("&cfm=1&spd=").append(direction / 10);
        }
        buf.append(new StringBuffer().append("&type=").append(Settings.fontSize).toString());
        // Map types are joined by underscores, so a Vector of 1 and 4 gives "&mt=1_4"; null omits
        // the parameter.
        if (mapTypes != null) {
            buf.append("&mt=");
            for (int t = 0; t < mapTypes.size(); t++) {
                if (t != 0) {
                    buf.append("_");
                }
                buf.append(mapTypes.elementAt(t));
            }
        }
        // The zoom travels as the attachment so every tile callback in the type 32 branch can
        // return it.
        return new ServerRequest(32, "Map", buf, null, new Float(zoom), null, listener);
    }

    /**
     * Starts a compressed route calculation from the current fix to every destination. The
     * destinations must be PlaceItems, and the listener must be a DeviceInfo because readMaps
     * delivers map data to it.
     */
    public static ServerRequest createRouteRequest(GpsFix position, Vector destinations, int routeMode, DeviceInfo listener) {
        int destCount = destinations.size();
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=route7");
        buf.append("&compr=g");
        buf.append(new StringBuffer().append("&mm=").append(mapMode).append("&fla=").toString());
        buf.append(position.latitudeE5());
        buf.append("&flo=").append(position.longitudeE5());
        buf.append("&dir=").append(position.course);
        // Speed is sent in units of 10 km/h with integer truncation, so 57 km/h becomes 5.
        buf.append("&spd=").append(position.speedKmh / 10);
        buf.append("&prcsn=").append(position.lockCount);
        buf.append("&rm=").append(routeMode);
        buf.append(new StringBuffer().append("&ndest=").append(destCount).toString());
        // Destinations are numbered la0/lo0, la1/lo1 and so on; a street name "sn<i>" is added
        // only when the item has an address with a non-null firstName.
        for (int i = 0; i < destCount; i++) {
            PlaceItem destination = ((PlaceItem) destinations.elementAt(i));
            GeoPoint la = destination.coordinate;
            buf.append(new StringBuffer().append("&la").append(i).append("=").toString());
            buf.append(la.latitudeE5());
            buf.append(new StringBuffer().append("&lo").append(i).append("=").toString());
            buf.append(la.longitudeE5());
            Address destAddress = destination.address;
            if (destAddress != null) {
                if (destAddress.firstName != null) {
                    buf.append(new StringBuffer().append("&sn").append(i).append("=").toString());
                    buf.append(MapUtil.encodeForUrl(destAddress.firstName));
                }
            }
        }
        // Asks for mapCount map chunks; the map-complete request later fetches the following
        // ranges.
        buf.append("&mcs=").append(mapCount);
        // An empty Route is attached, and the type 6 branch of run fills it from the response
        // before delivering it.
        return new ServerRequest(6, "Route", buf, null, new Route(destinations, routeMode, 0, null, null), null, listener);
    }

    /**
     * Like createRouteRequest but only for the destinations from startIndex on, renumbered from 0.
     * With four destinations and startIndex 1, ndest=3 and la0 is destinations[1].
     */
    public static ServerRequest createRerouteRequest(GpsFix source, Vector destinations, int startIndex, int routeMode, int smoothLevel, int urgency, DeviceInfo listener) {
        int destCount = destinations.size();
        // The listener's current route supplies properties and extras that the new Route object
        // carries over; both are null when there is no current route.
        Route currentRoute = listener.getRoute();
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=reroute7");
        buf.append("&compr=g");
        buf.append(new StringBuffer().append("&mm=").append(mapMode).append("&fla=").toString());
        buf.append(source.latitudeE5());
        buf.append("&flo=").append(source.longitudeE5());
        buf.append("&dir=").append(source.course);
        buf.append("&spd=").append(source.speedKmh / 10);
        buf.append("&prcsn=").append(source.lockCount);
        buf.append("&rm=").append(routeMode);
        buf.append(new StringBuffer().append("&ndest=").append(destCount - startIndex).toString());
        for (int si = startIndex, i = 0; si < destCount; si++, i++) {
            PlaceItem destination = ((PlaceItem) destinations.elementAt(si));
            GeoPoint la = destination.coordinate;
            buf.append(new StringBuffer().append("&la").append(i).append("=").toString());
            buf.append(la.latitudeE5());
            buf.append(new StringBuffer().append("&lo").append(i).append("=").toString());
            buf.append(la.longitudeE5());
            Address destAddress = destination.address;
            if (destAddress != null) {
                if (destAddress.firstName != null) {
                    buf.append(new StringBuffer().append("&sn").append(i).append("=").toString());
                    buf.append(MapUtil.encodeForUrl(destAddress.firstName));
                }
            }
        }
        buf.append("&mcs=").append(mapCount);
        buf.append("&nosm=").append(smoothLevel);
        // "nomm" is omitted for urgency 0.
        if (urgency != 0) {
            buf.append("&nomm=").append(urgency);
        }
        return new ServerRequest(7, "Route", buf, null, new Route(destinations, routeMode, startIndex, currentRoute != null ? currentRoute.properties : null, currentRoute != null ? currentRoute.extras : null), null, listener);
    }

    /**
     * Asks only for distance and duration to each destination, without a route geometry. Unlike
     * route requests, a destination without an address adds "ga<i>=1".
     */
    public static ServerRequest createRouteInfoRequest(GpsFix from, Vector destinations, int routeMode, int posIdx, ActionListener listener) {
        int destCount = destinations.size();
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=routeInfo1");
        buf.append("&fla=").append(from.latitudeE5());
        buf.append("&flo=").append(from.longitudeE5());
        buf.append("&dir=").append(from.course);
        buf.append("&spd=").append(from.speedKmh / 10);
        buf.append("&prcsn=").append(from.lockCount);
        buf.append("&rm=").append(routeMode);
        buf.append(new StringBuffer().append("&ndest=").append(destCount).toString());
        for (int i = 0; i < destCount; i++) {
            PlaceItem destination = ((PlaceItem) destinations.elementAt(i));
            GeoPoint la = destination.coordinate;
            buf.append(new StringBuffer().append("&la").append(i).append("=").toString());
            buf.append(la.latitudeE5());
            buf.append(new StringBuffer().append("&lo").append(i).append("=").toString());
            buf.append(la.longitudeE5());
            Address destAddress = destination.address;
            if (destAddress != null) {
                if (destAddress.firstName != null) {
                    buf.append(new StringBuffer().append("&sn").append(i).append("=").toString());
                    buf.append(MapUtil.encodeForUrl(destAddress.firstName));
                }
            } else {
                buf.append(new StringBuffer().append("&ga").append(i).append("=").append(1).toString());
            }
        }
        // posIdx is returned as element 0 of the data array built by the type 8 branch.
        return new ServerRequest(8, "Route", buf, null, new Integer(posIdx), null, listener);
    }

    /**
     * Requests the map range that follows the current one. With currentMapId 40 and mapCount 100,
     * it asks for ids 40 to 139.
     */
    public static ServerRequest createMapCompleteRequest(int currentMapId, DeviceInfo listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=mapcompl7");
        buf.append("&fmid=").append(currentMapId);
        buf.append("&lmid=").append(currentMapId + mapCount - 1);
        buf.append("&compr=g");
        return new ServerRequest(9, "Route", buf, null, null, null, listener);
    }

    /**
     * Asks for the road name and description of traffic messages that lack a road name; other
     * elements are skipped.
     */
    public static ServerRequest createDetailsRequest(Vector incidents, ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("type=details");
        buf.append("&ids=");
        StringBuffer bido = new StringBuffer();
        int bridCount = 0;
        for (int i = 0; i < incidents.size(); i++) {
            Object o = incidents.elementAt(i);
            if (o instanceof TrafficMessage) {
                TrafficMessage tm = (TrafficMessage) o;
                if (tm.roadName == null) {
                    bido.append(",");
                    bido.append(tm.messageId);
                    bridCount++;
                }
            }
        }
        // The ids value is the count followed by comma-prefixed ids, so ids 17 and 42 give
        // "ids=2,17,42", and no matching messages give "ids=0".
        buf.append(bridCount);
        buf.append(bido.toString());
        return new ServerRequest(11, "Traffic", buf, null, null, null, listener);
    }

    /**
     * With a bounding box, it asks for traffic inside it at zoom × 100; without one, it asks by
     * the TrafficInfo group id. ntru is added only when it is not -1.
     */
    public static ServerRequest createTrafficRequest(TrafficInfo tj, BoundingBox bbox, float zoomLevel, int ntru, ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("type=traffic5");
        if (bbox != null) {
            buf.append("&mila=").append(GeoPoint.toE5(bbox.minLat));
            buf.append("&milo=").append(GeoPoint.toE5(bbox.minLon));
            buf.append("&mala=").append(GeoPoint.toE5(bbox.maxLat));
            buf.append("&malo=").append(GeoPoint.toE5(bbox.maxLon));
            buf.append("&z=").append((int) (100.0f * zoomLevel));
        } else {
            buf.append("&sp=").append(tj.groupId);
            if (ntru != -1) {
                buf.append("&ntru=").append(ntru);
            }
        }
        buf.append("&tf=").append(tj.getFlags());
        // The passed TrafficInfo is filled in place by the type 10 branch and then handed back.
        return new ServerRequest(10, "Traffic", buf, null, tj, null, listener);
    }

    public static ServerRequest createWeatherRequest(GeoPoint position, int weatherType, int width, int background, boolean gln, ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("type=weather&la=").append(position.latitudeE5());
        buf.append("&lo=").append(position.longitudeE5());
        buf.append("&pt=").append(weatherType);
        buf.append("&iw=").append(width);
        buf.append("&if=png");
        // The background colour is sent as lowercase hex without leading zeros, so 0x00FF00
        // becomes "ff00".
        buf.append("&bg=").append(Integer.toHexString(background));
        if (gln) {
            buf.append("&gln=1");
        }
        if (Settings.isGpsAvailable()) {
            buf.append("&ukn=1");
        }
        if ("en".equals("usa")) {
            buf.append("&uf=1");
        }
        // The position travels as the attachment and returns as element 1 of the weather result.
        return new ServerRequest(31, "Traffic", buf, null, position, null, listener);
    }

    /**
     * Maps the Address fields to lookup parameters in order: countryCode, shortName, name, alias,
     * note and firstName as country, region, city, city part, postal code and street.
     */
    public static ServerRequest createAddressLookupRequest(Address address, boolean loadSurroundings, Object extra, ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=adr3");
        buf.append("&country=").append(MapUtil.encodeForUrl(address.countryCode));
        buf.append("&region=").append(MapUtil.encodeForUrl(address.shortName));
        buf.append("&city=").append(MapUtil.encodeForUrl(address.name));
        buf.append("&citypart=").append(MapUtil.encodeForUrl(address.alias));
        buf.append("&postal=").append(MapUtil.encodeForUrl(address.note));
        buf.append("&street=").append(MapUtil.encodeForUrl(address.firstName));
        String strNumber = address.lastName;
        // lastName is sent as the house number and is omitted when empty; it must not be null,
        // because equals is called on it.
        if (!strNumber.equals("")) {
            buf.append("&number=").append(MapUtil.encodeForUrl(strNumber));
        }
        if (loadSurroundings) {
            buf.append("&forceOneHit=1");
        }
        // extra comes back as element 1 of the type 1 result, next to the decoded CameraSite.
        return new ServerRequest(1, "Lookup", buf, null, extra, null, listener);
    }

    public static ServerRequest createCrossingRequest(String country, String city, String street1, String street2, ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=crossing3");
        if (country != null) buf.append("&country=").append(MapUtil.encodeForUrl(country));
        buf.append("&city=").append(MapUtil.encodeForUrl(city));
        buf.append("&street1=").append(MapUtil.encodeForUrl(street1));
        buf.append("&street2=").append(MapUtil.encodeForUrl(street2));
        return new ServerRequest(3, "Lookup", buf, null, null, null, listener);
    }

    /**
     * Sends the two strings as x and y; the type 2 branch returns two ints wrapped in a GeoPoint.
     */
    public static ServerRequest createCoordRequest(String lowerLeft, String upperRight, ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=coord");
        buf.append("&x=").append(MapUtil.encodeForUrl(lowerLeft));
        buf.append("&y=").append(MapUtil.encodeForUrl(upperRight));
        return new ServerRequest(2, "Lookup", buf, null, null, null, listener);
    }

    /**
     * Reverse lookup; the type 22 branch returns an Address.
     */
    public static ServerRequest createPositionRequest(GeoPoint position, ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=pos&la=").append(position.latitudeE5());
        buf.append("&lo=").append(position.longitudeE5());
        return new ServerRequest(22, "Lookup", buf, null, null, null, listener);
    }

    public static ServerRequest createAltPositionRequest(GeoPoint position, ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=altPos&la=").append(position.latitudeE5());
        buf.append("&lo=").append(position.longitudeE5());
        return new ServerRequest(4, "Lookup", buf, null, null, null, listener);
    }

    /**
     * filter.limit chooses the search area: 2 sends the radius as "sp", 4 sends the keyword as
     * country, 3 adds the fix's course and speed before the position, and any other value sends
     * the position alone.
     */
    public static ServerRequest createLocalSearchRequest(SearchFilter filter, ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=localSearch3&iif=png&isz=").append(22);
        buf.append("&compr=g");
        if (filter.limit == 2) {
            buf.append("&sp=").append(filter.radius);
        } else {
            if (filter.limit == 4) {
                buf.append("&country=").append(filter.keyword);
            } else {
                GeoPoint position = filter.position;
                if (filter.limit == 3) {
                    // For limit 3, the position must be a GpsFix or the cast throws.
                    GpsFix fixPosition = (GpsFix) position;
                    buf.append("&dir=").append(fixPosition.course);
                    buf.append("&spd=").append(fixPosition.speedKmh / 10);
                }
                buf.append("&la=").append(position.latitudeE5());
                buf.append("&lo=").append(position.longitudeE5());
            }
        }
        buf.append("&cn=").append(filter.offset);
        // An empty query is treated like null and omitted.
        if (filter.query != null && !"".equals(filter.query)) {
            buf.append("&bn=").append(MapUtil.encodeForUrl(filter.query));
        }
        if (filter.label != null) {
            buf.append("&ed=").append(MapUtil.encodeForUrl(filter.label));
            buf.append("&edi=").append(filter.categoryId);
        }
        // The type 15 branch reads a gzip body and uses filter.category when building the result.
        return new ServerRequest(15, "Lookup", buf, null, filter, null, listener);
    }

    public static ServerRequest createNameSearchRequest(String name, GeoPoint position, ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=ols3&iif=png&isz=").append(22);
        buf.append("&compr=g");
        buf.append("&la=").append(position.latitudeE5());
        buf.append("&lo=").append(position.longitudeE5());
        buf.append("&name=").append(MapUtil.encodeForUrl(name));
        return new ServerRequest(36, "Lookup", buf, null, null, null, listener);
    }

    /**
     * Requests details for one place, optionally with route distance from currentPos. The Boolean
     * extra tells the type 23 branch whether the item is a Favorite.
     */
    public static ServerRequest createDestDetailsRequest(PlaceItem item, int iconWidth, GeoPoint currentPos, int routeMode, boolean details, boolean favourites, boolean ga, boolean gw, ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        GeoPoint position = item.coordinate;
        buf.append("cmd=destDetails6&iw=").append(iconWidth);
        if (currentPos != null) {
            buf.append("&rm=").append(routeMode);
            buf.append("&fla=").append(currentPos.latitudeE5());
            buf.append("&flo=").append(currentPos.longitudeE5());
            if (currentPos instanceof GpsFix) {
                GpsFix src = (GpsFix) currentPos;
                buf.append("&dir=").append(src.course);
            }
            Address address = item.address;
            if (address != null) {
                if (address.firstName != null) {
                    buf.append("&sn").append("=").append(MapUtil.encodeForUrl(address.firstName));
                }
            }
        }
        if (position != null) {
            buf.append("&la=").append(position.latitudeE5());
            buf.append("&lo=").append(position.longitudeE5());
        }
        // When favourites is true, the item must be a Favorite; its type, id and provider are sent
        // only while its details are still incomplete (detailsState not 0).
        if (favourites) {
            Favorite fav = (Favorite) item;
            if (fav.detailsState != 0) {
                if (fav.address != null) {
                    buf.append("&country=").append(fav.address.countryCode);
                }
                buf.append("&type=").append(fav.type);
                buf.append("&ywpId=").append(MapUtil.encodeForUrl(fav.ywpId));
                buf.append("&provider=").append(fav.getProvider());
            }
        }
        if (details && item.detailsState != 0) {
            buf.append("&type=").append(item.type);
            if (item.ywpId != null) {
                buf.append("&ywpId=").append(MapUtil.encodeForUrl(item.ywpId));
            }
        }
        // The icon is requested only when an icon id is known but no image has been loaded yet.
        if (item.iconId != 0 && item.image == null) {
            buf.append("&iid=").append(item.iconId);
        }
        buf.append("&borderCol=").append(Integer.toHexString(Colors.palette[261]));
        if (ga) buf.append("&ga=").append(1);
        if (gw) buf.append("&gw=").append(1);
        return new ServerRequest(23, "Lookup", buf, null, item, new Boolean(favourites), listener);
    }

    /**
     * Sends each non-null Site field under a differently named parameter, for example name2 as
     * country and code as name. The page number is added only for an offset above 0.
     */
    public static ServerRequest createPoiRequest(Site site, int offset, ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=ywp6&iif=png&isz=").append(22);
        buf.append("&compr=g");
        buf.append("&type=").append(site.type);
        buf.append("&provider=").append(site.provider);
        if (site.name2 != null) {
            buf.append("&country=").append(MapUtil.encodeForUrl(site.name2));
        }
        if (site.shortName != null) {
            buf.append("&activity=").append(MapUtil.encodeForUrl(site.shortName));
        }
        if (site.code != null) {
            buf.append("&name=").append(MapUtil.encodeForUrl(site.code));
        }
        if (site.address != null) {
            buf.append("&name2=").append(MapUtil.encodeForUrl(site.address));
        }
        if (site.category != null) {
            buf.append("&city=").append(MapUtil.encodeForUrl(site.category));
        }
        if (site.website != null) {
            buf.append("&postalCode=").append(MapUtil.encodeForUrl(site.website));
        }
        if (site.notes != null) {
            buf.append("&street=").append(MapUtil.encodeForUrl(site.notes));
        }
        if (site.summary != null) {
            buf.append("&number=").append(MapUtil.encodeForUrl(site.summary));
        }
        if (site.position2 != null) {
            buf.append("&la=").append(site.position2.latitudeE5());
            buf.append("&lo=").append(site.position2.longitudeE5());
        }
        if (site.alias != null) {
            buf.append("&qualifier=").append(MapUtil.encodeForUrl(site.alias));
        }
        if (offset > 0) {
            buf.append("&page=").append(offset);
        }
        if (site.imageUrl != null) {
            buf.append("&es=").append(MapUtil.encodeForUrl(site.imageUrl));
        }
        // The Site is filled in place by the type 17 branch and then returned.
        return new ServerRequest(17, "Lookup", buf, null, site, null, listener);
    }

    /**
     * Sends local category and country versions, network codes and every destination in a binary
     * body. The type 5 branch decodes the gzip reply and passes it to the listener, which must be
     * a FavouritesScreen.
     */
    public static ServerRequest createDestSyncRequest(boolean completeSync, String reportUrl, boolean favourites, Vector destinations, ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        int count = destinations.size();
        // Current time in seconds, passed to each item's write call.
        int safetyMargin = (int) (System.currentTimeMillis() / 1000);
        buf.append("cmd=destSync12");
        buf.append("&compr=g");
        if ("HB209_2010" != null && "HB209_2010".length() > 0) {
            buf.append("&bs=").append(MapUtil.encodeForUrl("HB209_2010"));
        }
        buf.append(new StringBuffer().append("&catH=").append(Category.totalCount).toString());
        buf.append(new StringBuffer().append("&couH=").append(Country.version).toString());
        buf.append("&lh=").append(14);
        buf.append("&is=").append(28);
        String homeMcc = getNetworkCountryCode();
        String homeMnc = getNetworkCode();
        if (homeMcc != null) {
            buf.append(new StringBuffer().append("&hmcc=").append(MapUtil.encodeForUrl(homeMcc)).toString());
        }
        if (homeMnc != null) {
            buf.append(new StringBuffer().append("&hmnc=").append(MapUtil.encodeForUrl(homeMnc)).toString());
        }
        byte[] data = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(Category.totalCount);
            dos.writeInt(Country.version);
            String gsmCid = null;
            // Cell information is included only when there is no GPS receiver or it has no fix;
            // otherwise a null string is written.
            if (Lightpilot.gpsReceiver == null || !Lightpilot.gpsReceiver.source.hasFix()) {
                gsmCid = getCellInfo();
            }
            DataReader.writeString(dos, gsmCid);
            DataReader.writeOptionalString(dos, null);
            DataReader.writeOptionalString(dos, reportUrl);
            // Body layout: category count, country version, cell string, an empty optional string,
            // report URL, complete flag, short item count, then the items.
            dos.writeBoolean(completeSync);
            dos.writeShort(count);
            for (int pi = 0; pi < count; pi++) {
                PlaceItem item = ((PlaceItem) destinations.elementAt(pi));
                item.write(dos, safetyMargin, false);
            }
            data = baos.toByteArray();
            dos.close();
        } catch (Exception e) {
            // If writing fails, data stays null and the request goes out as a plain GET without
            // the body.
            Lightpilot.logError("sendSynchronizationRequest", e);
        }
        Lightpilot.log("Sending SynchReq");
        return new ServerRequest(5, "User", buf, data, new Boolean(favourites), null, listener);
    }

    /**
     * Uploads queued fixes. Each element is an Object[] of a GpsFix and an Integer elapsed time.
     * Returns null if the body cannot be built.
     */
    public static ServerRequest createReportPositionRequest(Vector positions, ActionListener listener) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int count = (positions == null ? 0 : positions.size());
            long currentTime = System.currentTimeMillis();
            dos.writeShort(count);
            for (int i = 0; i < count; i++) {
                Object[] pd = (Object[]) positions.elementAt(i);
                GpsFix fix = (GpsFix) pd[0];
                int elapsedTime = ((Integer) pd[1]).intValue();
                dos.writeInt(fix.latitudeE5());
                dos.writeInt(fix.longitudeE5());
                // Age of the fix in whole seconds relative to the moment the request is built.
                dos.writeInt((int) ((currentTime - fix.timestamp) / 1000));
                dos.writeShort(fix.speedKmh / 10);
                // Converts course to an angle measured the other way from 90°, then wraps into
                // 0..359. Course 30 gives 60, and course 135 gives -45 + 360 = 315.
                int dir = (90 - fix.course);
                if (dir < 0) dir += 360;
                dos.writeShort(dir);
                dos.writeByte(fix.state);
                dos.writeInt(elapsedTime);
            }
            StringBuffer buf = new StringBuffer();
            buf.append("cmd=reportPos");
            if (Settings.deviceId != null) {
                buf.append(new StringBuffer().append("&pin=").append(MapUtil.encodeForUrl(Settings.deviceId)).toString());
            }
            return new ServerRequest(18, "User", buf, baos.toByteArray(), null, null, listener);
        } catch (Exception e) {
            Lightpilot.logError("sendReportPosition", e);
            return null;
        }
    }

    /**
     * Builds a trip statistics body from Settings, the current destination and the GPS receiver.
     * If any step throws, it sends the command with no body.
     */
    public static ServerRequest createTripReportRequest(PlaceItem currentDestination, ActionListener listener) {
        byte[] data = null;
        StringBuffer buf = new StringBuffer();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            Calendar cal = Calendar.getInstance();
            // getOffset takes the milliseconds of the day, built below from the calendar fields;
            // 14:30:05.250 gives ((14×60+30)×60+5)×1000+250 = 52205250. The offset is then written
            // in seconds.
            TimeZone zone = cal.getTimeZone();
            // era 1 is AD
            dos.writeInt((zone.getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK),
                    ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND))) / 1000);
            dos.writeInt((int) (MapUtil.getTimeOffset() / 1000));
            dos.writeInt(Settings.zoomLevel);
            dos.writeInt(Settings.frameCount);
            dos.writeInt((int) (Settings.startTime / 1000));
            dos.writeInt(Settings.selectedIndex);
            dos.writeByte(Settings.altitudeUnit);
            DataReader.writeString(dos, Settings.labelText);
            dos.writeShort(0);
            dos.writeShort(Settings.retryCount);
            dos.writeInt(GpsReceiver.getFixCount());
            dos.writeInt(Settings.pollInterval);
            dos.writeInt(Settings.sampleRate);
            dos.writeInt(Settings.homePoint.latitudeE5());
            dos.writeInt(Settings.homePoint.longitudeE5());
            dos.writeInt((int) (Settings.elapsedTime / 1000));
            // A flag byte precedes the destination block so the reader knows whether name, address
            // and coordinates follow; a missing coordinate is written as 0,0.
            dos.writeBoolean(currentDestination != null);
            if (currentDestination != null) {
                Address address = currentDestination.address;
                GeoPoint coordinate = currentDestination.coordinate;
                DataReader.writeOptionalString(dos, currentDestination.getName());
                dos.writeBoolean(address != null);
                if (address != null) {
                    address.write(dos);
                }
                dos.writeInt(coordinate == null ? 0 : coordinate.latitudeE5());
                dos.writeInt(coordinate == null ? 0 : coordinate.longitudeE5());
            }
            // Requires Lightpilot.gpsReceiver to be set; if it is null the exception is logged and
            // data stays null.
            Lightpilot.gpsReceiver.writeTripReport(dos, Settings.homePoint);
            data = baos.toByteArray();
            dos.close();
        } catch (Exception e) {
            Lightpilot.logError("sendSynchronizationRequest", e);
        }
        buf.append("cmd=tripReport5");
        return new ServerRequest(26, "User", buf, data, null, null, listener);
    }

    public static ServerRequest createSubscriptionInfoRequest(ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=subscriptioninfo6");
        // The IMEI parameter is added only when getImei finds one.
        String imei = getImei();
        if (imei != null) {
            buf.append("&imei=").append(MapUtil.encodeForUrl(imei));
        }
        return new ServerRequest(16, "User", buf, null, null, null, listener);
    }

    public static ServerRequest createEulaRequest(ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=eula");
        return new ServerRequest(29, "User", buf, null, null, null, listener);
    }

    /**
     * Sends a service id, optional data and the current fix. The reply is seven strings decoded by
     * the type 30 branch.
     */
    public static ServerRequest createServiceRequest(ServiceInfo service, GpsFix position, ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=service2");
        buf.append(new StringBuffer().append("&id=").append(MapUtil.encodeForUrl(service.name)).toString());
        if (service.helpUrl != null) {
            buf.append(new StringBuffer().append("&data=").append(MapUtil.encodeForUrl(service.helpUrl)).toString());
        }
        buf.append(new StringBuffer().append("&la=").append(position.latitudeE5()).toString());
        buf.append(new StringBuffer().append("&lo=").append(position.longitudeE5()).toString());
        buf.append(new StringBuffer().append("&spd=").append(position.speedKmh / 10).toString());
        // Same angle conversion as the position report but without a negative step: course 180
        // gives 450-180 = 270, and course 45 gives 90-45 = 45.
        buf.append(new StringBuffer().append("&dir=").append(position.course > 90 ? 450 - position.course : 90 - position.course).toString());
        buf.append(new StringBuffer().append("&status=").append(position.state).toString());
        return new ServerRequest(30, "User", buf, null, null, null, listener);
    }

    public static ServerRequest createTransferDestSendRequest(ActionListener listener, PlaceItem item, String senderNumber, String twitterScreenName, String twitterPass, String appendMessage) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=transferDestSend3").append("&to=");
        // When both screen name and password are given, the recipient is the URL-encoded string
        // "prefix:name:password" plus a message; otherwise it is the sender number.
        if (twitterScreenName != null && twitterPass != null) {
            buf.append(MapUtil.encodeForUrl(new StringBuffer().append("twitter:").append(twitterScreenName).append(":").append(twitterPass).toString()));
            buf.append(new StringBuffer().append("&message=").append(MapUtil.encodeForUrl(appendMessage)).toString());
        } else {
            buf.append(MapUtil.encodeForUrl(senderNumber));
        }
        byte[] data = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The body is a short count of 1 followed by the single item.
            int transItems = 1;
            dos.writeShort(transItems);
            for (int k = 0; k < transItems; k++) {
                item.write(dos, 0, false);
            }
            data = baos.toByteArray();
            dos.close();
        } catch (Exception e) {
            Lightpilot.logError("sendTransferDestSend", e);
        }
        return new ServerRequest(24, "User", buf, data, null, null, listener);
    }

    public static ServerRequest createTransferDestGetRequest(ActionListener listener) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=transferDestGet");
        return new ServerRequest(25, "User", buf, null, null, null, listener);
    }

    public static ServerRequest createServerNotificationRequest(ActionListener listener, String flag) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=serverNotification");
        // A null flag sends an empty "data" value.
        buf.append("&data=").append(flag != null ? MapUtil.encodeForUrl(flag) : "");
        return new ServerRequest(33, "User", buf, null, null, null, listener);
    }

    public static ServerRequest createPurchasePollingRequest(ActionListener listener, String keyword) {
        StringBuffer buf = new StringBuffer();
        buf.append("cmd=purchasePolling");
        buf.append("&keyword=").append(MapUtil.encodeForUrl(keyword));
        return new ServerRequest(35, "User", buf, null, null, null, listener);
    }

    /**
     * Full constructor for calls that choose session use, transport and port themselves.
     */
    private ServerRequest(int type, String hostname, StringBuffer body, byte[] data, Object attachment, Object extra, ActionListener listener, boolean useSession, int transportMode, boolean useSecurePort) {
        this.requestType = type;
        this.requestPath = new StringBuffer().append("/wse1/").append(hostname).append("?").append(body).toString();
        this.requestBody = data;
        this.attachment = attachment;
        this.responseExtra = extra;
        this.listener = listener != null ? listener : this;
        this.useSession = useSession;
        this.transportMode = transportMode;
        this.securePort = useSecurePort;
        // Starting the thread must come last, because run reads every field set above on the new
        // thread.
        this.start();
    }

    /**
     * Session constructor; transport and port keep the defaults taken from Settings when the
     * fields were initialized.
     */
    private ServerRequest(int type, String hostname, StringBuffer body, byte[] data, Object attachment, Object extra, ActionListener listener) {
        this.requestType = type;
        this.requestPath = new StringBuffer().append("/wse1/").append(hostname).append("?").append(body).toString();
        this.useSession = true;
        this.requestBody = data;
        this.attachment = attachment;
        this.responseExtra = extra;
        this.listener = listener != null ? listener : this;
        this.start();
    }

    /**
     * Acts only while a nested registration started by status 67 is pending. It forwards that
     * failure once to this request's own listener under this request's type, passing the child's
     * error code.
     */
    public void onRequestFailed(ServerRequest request, int requestType, int type, Object extra) {
        if (this.parentRequest != null) {
            this.parentRequest = null;
            this.listener.onRequestFailed(this, this.requestType, type, null);
        }
    }

    /**
     * On the nested registration's success (type 12), it queues the optional message in element 4
     * as a ServerMessage and re-runs this request synchronously on the calling thread. This works
     * because the status 67 path returned without marking this request cancelled.
     */
    public void onResponse(ServerRequest request, int type, Object data) {
        if (this.parentRequest != null) {
            if (type == 12) {
                this.parentRequest = null;
                Object[] values = (Object[]) data;
                String message = (String) values[4];
                if (message != null) messages.addElement(new ServerMessage(StringTable.strings[36], message));
                this.run();
            }
        }
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Marks the request cancelled, cancels any nested registration, closes the streams on a
     * separate thread so the caller does not block on a slow close, and reports failure.
     */
    public void cancel() {
        this.cancelled = true;
        if (this.parentRequest != null) {
            this.parentRequest.cancel();
            this.parentRequest = null;
        }
        Thread thread = new Thread() {

            private final ServerRequest request;

            {
                this.request = ServerRequest.this;
            }

            public void run() {
                ServerRequest.closeInBackground(this.request);
            }
        };
        thread.start();
        // Reports 1000 after a timeout and 1003 for a user cancel. run's failure handler skips its
        // own report once cancelled is set, so the listener hears of the failure only once.
        if (this.listener != null) this.listener.onRequestFailed(this, this.requestType, this.timedOut ? 1000 : 1003, null);
    }

    /**
     * Each close is wrapped separately so a failing connection close still lets the input stream
     * be closed.
     */
    private void closeConnections() {
        try {
            if (this.connection != null) this.connection.close();
        } catch (Exception e) {
            Lightpilot.logError("cancelRequest1", e);
        }
        this.connection = null;
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
        } catch (Exception e) {
            Lightpilot.logError("cancelRequest2", e);
        }
    }

    /**
     * Event type 7 is handled as a timeout. timedOut is set before cancel so cancel reports 1000,
     * and interrupt wakes the thread from sleep or from waitWhile.
     */
    public void onEvent(short type, Object event) {
        switch(type) {
            case 7:
                if (!cancelled) {
                    timedOut = true;
                    interrupt();
                    cancel();
                }
                break;
        }
    }

    public boolean isActive() {
        return !this.cancelled;
    }

    /**
     * True only when the in-memory key passes validateCode against the current userId.
     */
    public static boolean isSessionValid() {
        return validateCode(userKey);
    }

    /**
     * A key is valid when it is 10 characters long and its last two digits equal the checksum % 99
     * + 1. The checksum is userId without its prefix, XORed with the key's first eight characters.
     * If the checksum comes to 250, the key must end in "53".
     */
    private static boolean validateCode(String k) {
        if (k != null && k.length() == 10) {
            try {
                int sum1 = Integer.parseInt(k.substring(8, 10));
                // userId must already be set; only NumberFormatException is caught here.
                int sum2 = Integer.parseInt(userId.substring(2));
                for (int i = 0; i < 8; i++) {
                    sum2 ^= k.charAt(i);
                }
                return sum1 == (sum2 % 99) + 1;
            } catch (NumberFormatException e) {
            }
        }
        return false;
    }

    /**
     * Socket transport: writes an HTTP/1.0 request by hand and parses the response header byte by
     * byte. It returns the open output stream with this.input positioned just after the blank
     * line.
     */
    private OutputStream openSocket(String base, String url) throws IOException {
        // The third argument asks the platform to raise timeout exceptions instead of blocking
        // forever.
        this.connection = (SocketConnection) Connector.open(this.buildBaseUrl(), Connector.READ_WRITE, true);
        OutputStream os = ((OutputConnection) this.connection).openOutputStream();
        this.input = ((InputConnection) this.connection).openDataInputStream();
        // Without a body, a GET is sent; with one, a POST carries Content-Length and the raw bytes
        // directly after the header.
        if (this.requestBody == null) {
            StringBuffer buf = new StringBuffer(50);
            buf.append("GET ").append(url);
            buf.append(" HTTP/1.0\r\n");
            buf.append("Content-Type: application/octet-stream");
            buf.append("\r\n\r\n");
            os.write(buf.toString().getBytes());
        } else {
            StringBuffer buf = new StringBuffer(50);
            buf.append("POST ").append(url);
            buf.append(" HTTP/1.0\r\n");
            buf.append("Content-Length: ").append(this.requestBody.length);
            buf.append("\r\n");
            buf.append("Content-Type: application/octet-stream");
            buf.append("\r\n\r\n");
            os.write(buf.toString().getBytes());
            os.write(this.requestBody);
        }
        os.flush();
        // Reads the response header up to the blank line, checking the status code
        // and following a Location header on redirects.
        int[] terminators = new int[] { (int) '\r', (int) '\n', (int) '\r', (int) '\n' };
        // Matched character by character against the stream; any mismatch restarts the match from
        // the first character.
        int[] marker = new int[] { (int) 'L', (int) 'o', (int) 'c', (int) 'a', (int) 't', (int) 'i', (int) 'o', (int) 'n', (int) ':', (int) ' ' };
        int terminatorCount = 0;
        int locateCount = 0;
        boolean remember = false;
        int responseDigits = 0;
        StringBuffer responseCodeString = new StringBuffer(5);
        StringBuffer locationString = new StringBuffer();
        int readCount = 0;
        boolean inLocation = false;
        boolean redirect = false;
        int ch;
        try {
        do {
            ch = this.input.read();
            bytesReceived++;
            if (ch == -1) throw new IOException("Header failure");
            readCount++;
            // The three characters after the first space form the status; on the third one the
            // code is checked. "HTTP/1.0 302 Found" gives "302", which only flags a redirect; 200
            // passes, and any other code throws.
            if (remember && responseDigits < 3) {
                responseCodeString.append((char) ch);
                if (responseDigits == 2) {
                    int status = Integer.parseInt(responseCodeString.toString());
                    if (status != 200) {
                        if (status != 307 && status != 302) {
                            throw new IOException(new StringBuffer().append("Http error: ").append(responseCodeString.toString()).toString());
                        }
                        redirect = true;
                    }
                }
                responseDigits++;
            }
            // The space itself is not recorded, because remember is checked above before it is
            // set.
            if (responseDigits < 1 && ch == (int) ' ') {
                remember = true;
            }
            // Counts consecutive CR LF CR LF characters; any other byte resets the count, so the
            // loop ends exactly at the blank line after the headers.
            if (ch == terminators[terminatorCount]) {
                terminatorCount++;
            } else {
                terminatorCount = 0;
            }
            // Once "Location: " has matched, each following character is collected. At the line
            // end, a flagged redirect throws the collected URL; run catches it and follows it.
            if (inLocation) {
                if (ch != (int) '\r' && ch != (int) '\n') {
                    locationString.append((char) ch);
                } else if (redirect) {
                    throw new RedirectException(locationString.toString());
                }
            }
            if (ch == marker[locateCount]) {
                // inLocation is set after the collection check, so the final space of the marker
                // is not part of the URL.
                if (locateCount == marker.length - 1) inLocation = true; else locateCount++;
            } else {
                locateCount = 0;
            }
        } while (terminatorCount != terminators.length);
        } catch (IOException ex) {
            // On any header failure the output stream is closed before the exception propagates.
            try {
                os.close();
            } catch (IOException ignored) { }
            throw ex;
        }
        return os;
    }

    /**
     * HttpConnection transport. getResponseCode sends the request; only 200 opens the input stream
     * and returns. 302 and 307 throw RedirectException with the Location header, and every other
     * code throws.
     */
    private OutputStream openHttp(HttpConnection hc) throws Exception, RedirectException {
        this.responseCode = -1;
        this.connection = hc;
        OutputStream os = null;
        hc.setRequestProperty("Content-Type", "application/octet-stream");
        // Without a body, no method is set and no output stream is opened, so the connection keeps
        // its default method.
        if (this.requestBody != null) {
            hc.setRequestProperty("Content-Length", Integer.toString(this.requestBody.length));
            hc.setRequestMethod(HttpConnection.POST);
            os = ((OutputConnection) this.connection).openOutputStream();
            os.write(this.requestBody);
        }
        this.responseCode = hc.getResponseCode();
        Lightpilot.setProgress(0, 1);
        if (this.responseCode != 307 && this.responseCode != 302) {
            if (this.responseCode != 200) {
                // The output stream is closed before failing so the connection can be released in
                // run's finally block.
                if (os != null) os.close();
                throw new Exception(new StringBuffer().append("Http error:").append(this.responseCode).toString());
            }
            this.input = ((InputConnection) this.connection).openDataInputStream();
            return os;
        }
        if (os != null) os.close();
        throw new RedirectException(hc.getHeaderField("Location"));
    }

    /**
     * Opens the transport after a 200 ms pause and returns the output stream, or null when an HTTP
     * GET had nothing to send.
     */
    private OutputStream connect() throws Throwable {
        OutputStream outputStream = null;
        try {
            sleep(200);
        } catch (Exception e) {
        }
        // Socket transport appends "transport=tcp_socket" with "?" or "&", so
        // "/wse1/User?cmd=eula&enc=utf8&uh=1" gets "&transport=tcp_socket".
        if (this.transportMode == 1) {
            String sessioned = this.requestUrl;
            sessioned = new StringBuffer().append(sessioned).append(sessioned.indexOf('?') == -1 ? "?" : "&").toString();
            String wacedUrl = new StringBuffer().append(sessioned).append("transport=tcp_socket").toString();
            outputStream = this.openSocket(this.buildBaseUrl(), wacedUrl);
        } else {
            String fquUrl;
            // Absolute URLs, which arrive through redirects, are used unchanged; relative paths
            // get the base from buildBaseUrl.
            if ((this.requestUrl.startsWith("socket://") || this.requestUrl.startsWith("http://")) || this.requestUrl.startsWith("https://")) {
                fquUrl = this.requestUrl;
            } else {
                fquUrl = new StringBuffer().append(this.buildBaseUrl()).append(this.requestUrl).toString();
            }
            // Read-write mode is needed only when a body has to be written.
            int mode = (this.requestBody != null ? Connector.READ_WRITE : Connector.READ);
            String sessioned = new StringBuffer().append(fquUrl).append(fquUrl.indexOf('?') == -1 ? "?" : "&").toString();
            String wacedUrl = new StringBuffer().append(sessioned).append("transport=tcp").toString();
            int tries = 0;
            int tryCount = 10;
            // openHttp returns only after a 200, and any exception is rethrown at once, so the
            // loop always finishes after its first attempt.
            while (tries < tryCount) {
                tries++;
                try {
                    HttpConnection hc = (HttpConnection) Connector.open(wacedUrl, mode, true);
                    outputStream = this.openHttp(hc);
                } catch (Exception e) {
                    throw e;
                }
                if (this.responseCode == 200) tries = tryCount;
            }
        }
        connected = true;
        return outputStream;
    }

    private String buildBaseUrl() {
        String hostname = "nav1.server.example";
        int sport = this.securePort ? 9090 : 80;
        if (this.transportMode == 1) {
            return new StringBuffer().append("socket://").append(hostname).append(":").append(sport).toString();
        }
        return new StringBuffer().append("http://").append(hostname).append(sport == 80 ? "" : new StringBuffer().append(":").append(sport).toString()).toString();
    }

    // Skips the stream up to the 3,2,1,0 marker that precedes the response data.
    private void skipHeader() throws IOException {
        // A stream that ends before the marker makes the loop exit silently, and the next read in
        // run then returns -1, which becomes error 1000.
        int[] marks = { 3, 2, 1, (int) 0 };
        int markCount = 0;
        int ch;
        while ((ch = this.input.read()) != -1) {
            if (ch == marks[markCount]) {
                markCount++;
                if (markCount == 4) break;
            } else {
                markCount = 0;
            }
        }
    }

    /**
     * Worker body: builds the URL, connects, checks status bytes, decodes the response for
     * requestType and always closes everything in finally. It recurses for redirects and is
     * re-entered by onResponse after a nested registration.
     */
    public void run() {
        OutputStream os = null;
        DataReader dr = new DataReader(true, true);
        boolean storeUserData = false;
        int err = 0;
        Object recoverable = null;
        // Priority 2 is below the default of 5, so decoding yields to other app threads.
        this.setPriority(2);
        // Requests a collection when less than 200000 bytes are free, before large responses are
        // buffered.
        if (Runtime.getRuntime().freeMemory() < 200000L) System.gc();
        try {
            // Direct mode has no status bytes to read, so err stays 0 and control falls straight
            // to the body switch.
            if (this.directMode) {
                this.requestUrl = this.requestPath;
                os = this.connect();
            } else {
                synchronized (requestLock) {
                    // Session parameters require userId and userKey. If userId is null, the
                    // NullPointerException is caught by the Throwable handler below and reported
                    // as 1000.
                    if (this.useSession) {
                        StringBuffer buf = new StringBuffer(this.requestPath);
                        buf.append("&lang=").append(Settings.getLocaleCode());
                        buf.append("&mid=").append(messageId);
                        // The user parameter is the id without its prefix immediately followed by
                        // the key, with no separator: id "0512345678" and key K give
                        // "&user=12345678K".
                        buf.append("&user=").append(userId.substring(2));
                        buf.append(userKey);
                        this.requestUrl = buf.toString();
                    } else {
                        this.requestUrl = this.requestPath;
                    }
                    // "?" starts the query only when the path has none yet; redirect URLs may
                    // already carry one.
                    this.requestUrl = new StringBuffer().append(this.requestUrl).append(this.requestUrl.indexOf('?') == -1 ? "?" : "&").toString();
                    this.requestUrl = new StringBuffer().append(this.requestUrl).append("enc=utf8&uh=1").toString();
                    // Returning here still runs finally, which closes nothing since no connection
                    // exists yet.
                    if (this.cancelled) return;
                    os = this.connect();
                    this.skipHeader();
                    // First status byte: 0 is success and 65 is success with pending messages;
                    // anything else is an error code. End of stream is mapped to 1000.
                    err = this.input.read();
                    if (err == -1) err = 1000;
                    if (err != 0 && err != 65) {
                        Lightpilot.log(new StringBuffer().append("[NewLoader::run]: error: ").append(err).toString());
                        // Codes 70 and 74 carry a server text that becomes the recoverable object
                        // passed to onRequestFailed.
                        if (err != 70 && err != 74) {
                            // Code 63 starts a silent re-registration with the credentials saved
                            // in record 258. Its callbacks reach this instance while parentRequest
                            // is unset, so they are ignored, and this request still fails with 63.
                            if (err == 63) {
                                try {
                                    byte[] b;
                                    synchronized (Lightpilot.monitor) {
                                        b = Lightpilot.loadRecord(258);
                                    }
                                    if (b != null) {
                                        ByteArrayInputStream bais = new ByteArrayInputStream(b);
                                        DataInputStream dis = new DataInputStream(bais);
                                        String lUid = dis.readUTF();
                                        String lKey = dis.readUTF();
                                        ServerRequest.createRegisterRequest(new StringBuffer().append(lUid).append(lKey).toString(), this, true);
                                    }
                                } catch (Exception e) {
                                    Lightpilot.logError("recover", e);
                                }
                            } else {
                                // Code 67 carries a new access code and a second string that is
                                // discarded. A nested registration is started with this as its
                                // listener. Returning here skips the final cancelled = true, so
                                // onResponse can run this request again.
                                if (err == 67) {
                                    String newAccessCode = dr.readOptionalString(this.input);
                                    dr.readString(this.input);
                                    Lightpilot.log("Transfer user to new access code");
                                    this.parentRequest = ServerRequest.createRegisterRequest(newAccessCode, this, false);
                                    return;
                                }
                                if (err == 61) {
                                    Lightpilot.logError("SECURITY_USER_NOT_ACTIVE", (Throwable) null);
                                } else if (err == 68) {
                                    Lightpilot.logError("SECURITY_WRONG_OR_NO_ACTIVATION", (Throwable) null);
                                } else if (err == 90 && !validateCode(userKey)) {
                                    err = 60;
                                }
                            }
                        } else {
                            recoverable = dr.readString(this.input);
                        }
                        // The error code in err survives into the Throwable handler, which passes
                        // it to the listener.
                        throw new IOException();
                    }
                    // All responses except types 20 and 21 carry a key level byte and an optional
                    // key here, which must be consumed even when rejected.
                    if (this.requestType != 21 && this.requestType != 20) {
                        int keyLevel = this.input.read();
                        String keyValue = dr.readOptionalString(this.input);
                        boolean keyValueIsValid = validateCode(keyValue);
                        bytesReceived++;
                        synchronized (Lightpilot.monitor) {
                            // A valid offered key is accepted when its level is higher than the
                            // stored one, when it brings level 1 while the stored level is 255, or
                            // when its level is 0. Stored 2 and offered 3 is accepted; stored 3
                            // and offered 2 is not.
                            if (keyValueIsValid && (ServerRequest.keyLevel < keyLevel || (ServerRequest.keyLevel == 255 && keyLevel == 1) || keyLevel == 0)) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                DataOutputStream dos = new DataOutputStream(baos);
                                userKey = keyValue;
                                ServerRequest.keyLevel = keyLevel;
                                dos.writeUTF(userId);
                                dos.writeUTF(userKey);
                                dos.write(ServerRequest.keyLevel);
                                // The new key goes to record 257 at once, and storeUserData makes
                                // the finally block copy that record to record 1.
                                Lightpilot.saveRecord(257, baos.toByteArray(), true);
                                storeUserData = true;
                                dos.close();
                            }
                        }
                    }
                    // Status 65 fetches pending messages through a separate request thread; this
                    // response is still decoded normally.
                    if (err == 65) {
                        createMessageRequest();
                    }
                }
                // Second status byte, read outside requestLock, describes the payload itself.
                err = this.input.read();
                if (err == -1) err = 1000;
            }
            if (err != 0) {
                // Code 73 carries a label and a list of Destinations, packed as {null, label,
                // list} for the failure handler.
                if (err == 73) {
                    String searchLabel = dr.readString(this.input);
                    int count = this.input.read();
                    Vector destList = new Vector();
                    Object[] data = new Object[] { null, searchLabel, destList };
                    for (int i = 0; i < count; i++) destList.addElement(new Destination(this.input, dr));
                    recoverable = data;
                } else if (err == 70 || err == 74) {
                    recoverable = dr.readString(this.input);
                }
                throw new IOException();
            }
            // Each branch must read its fields in exactly the order the server writes them, since
            // the stream has no field markers.
            switch(this.requestType) {
                case 12:
                    {
                        // Elements 0 and 1 hold the status and unit mode as Bytes, and 2 to 8 hold
                        // strings; element 4 is the optional message onResponse queues after a
                        // nested registration.
                        Object[] data = new Object[9];
                        byte status = this.input.readByte();
                        data[0] = new Byte(status);
                        byte unitMode = this.input.readByte();
                        data[1] = new Byte(unitMode);
                        data[2] = dr.readOptionalString(this.input);
                        data[3] = dr.readOptionalString(this.input);
                        data[4] = dr.readOptionalString(this.input);
                        data[5] = dr.readString(this.input);
                        data[6] = dr.readOptionalString(this.input);
                        data[7] = dr.readString(this.input);
                        Lightpilot.setProgress(50, 100);
                        data[8] = dr.readString(this.input);
                        // A fresh registration restarts the message sequence and stores the
                        // version marker, so loadState will not report this version again.
                        messageId = 0;
                        Settings.profileName = new StringBuffer().append(Lightpilot.version).append("nav1.server.example").append("wse1").toString();
                        Settings.unitMode = unitMode;
                        Lightpilot.saveSettings();
                        bytesReceived++;
                        this.listener.onResponse(this, this.requestType, data);
                        break;
                    }
                case 1:
                    {
                        // The decoded site is paired with the attachment passed to
                        // createAddressLookupRequest.
                        Object[] data = new Object[] { new CameraSite(this.input), this.attachment };
                        this.listener.onResponse(this, this.requestType, data);
                        break;
                    }
                case 2:
                    {
                        int zoffset = this.input.readInt();
                        int xoffset = this.input.readInt();
                        this.listener.onResponse(this, this.requestType, new GeoPoint(zoffset, xoffset));
                        bytesReceived += 8;
                        break;
                    }
                case 5:
                    {
                        // Everything after this point in the sync reply is gzip-compressed.
                        this.input = new DataInputStream(new com.tinyline.util.GZIPInputStream(this.input));
                        Vector services = null;
                        int count = this.input.read();
                        // The service list is replaced only when the reply contains at least one
                        // entry, and entries failing isValidType are dropped.
                        if (count > 0) {
                            services = new Vector();
                            for (int i = 0; i < count; i++) {
                                ServiceInfo svc = new ServiceInfo(this.input, dr);
                                if (svc.isValidType()) {
                                    services.addElement(svc);
                                }
                            }
                            ServiceListForm.setServices(services);
                        }
                        boolean hasCategories = this.input.readBoolean();
                        if (hasCategories) {
                            Category.load(this.input, dr);
                        }
                        boolean hasCountries = this.input.readBoolean();
                        if (hasCountries) {
                            Country.load(this.input, dr);
                        }
                        // The optional last position comes as E5 integers, so 5912345 becomes
                        // 59.12345, with a lock count from the following short.
                        boolean hasLastPos = this.input.readBoolean();
                        if (hasLastPos) {
                            float lat = this.input.readInt() / 100000.0f;
                            float lng = this.input.readInt() / 100000.0f;
                            GpsFix serverProvidedFix = new GpsFix(lat, lng, -1);
                            serverProvidedFix.lockCount = this.input.readShort();
                            Lightpilot.gpsReceiver.setServerFix(serverProvidedFix);
                        }
                        short stCount = this.input.readShort();
                        // The string table is replaced only for a positive count; otherwise the
                        // existing table stays.
                        if (stCount > 0) {
                            Settings.stringTable = new String[stCount][2];
                            for (int i = 0; i < stCount; i++) {
                                Settings.stringTable[i][0] = dr.readOptionalString(this.input);
                                Settings.stringTable[i][1] = dr.readOptionalString(this.input);
                            }
                        }
                        boolean replaceAll = this.input.readBoolean();
                        String reportUrl = dr.readOptionalString(this.input);
                        int maxSiteCount = this.input.read();
                        int destLimit = this.input.read();
                        int destSmartLimit = this.input.read();
                        int newItemCount = this.input.read();
                        // Items are stamped with the current time in seconds while they are
                        // decoded.
                        int now = (int) (System.currentTimeMillis() / 1000);
                        PlaceItem[] newItems = new PlaceItem[newItemCount];
                        for (int i = 0; i < newItemCount; i++) {
                            newItems[i] = new PlaceItem(this.input, dr, now, 7);
                        }
                        Vector unreasdMessages = this.readMessages(this.input, dr);
                        boolean favourites = ((Boolean) this.attachment).booleanValue();
                        // The sync request must have been created with a FavouritesScreen
                        // listener; the attachment carries the favourites flag.
                        FavouritesScreen fs = (FavouritesScreen) this.listener;
                        fs.deliverData(favourites, replaceAll, reportUrl, maxSiteCount, destLimit, destSmartLimit, newItems, unreasdMessages);
                        bytesReceived += 7;
                        // A trailing short closes the sync reply and is read and discarded.
                        this.input.readShort();
                        break;
                    }
                case 8:
                    {
                        // Element 0 returns the posIdx attachment, and each following element is
                        // {distance, duration, address or null}. One leading byte per entry is
                        // skipped.
                        int count = this.input.read();
                        Object[] data = new Object[count + 1];
                        data[0] = this.attachment;
                        for (int i = 0; i < count; i++) {
                            this.input.read();
                            int dist = this.input.readInt();
                            int duration = this.input.readInt();
                            Address address = null;
                            if (this.input.readBoolean()) {
                                address = new Address(this.input, dr);
                            }
                            Object[] rd = new Object[] { new Integer(dist), new Integer(duration), address };
                            data[i + 1] = rd;
                        }
                        this.listener.onResponse(this, this.requestType, data);
                        break;
                    }
                case 30:
                    {
                        String[] data = new String[7];
                        data[0] = dr.readOptionalString(this.input);
                        data[1] = dr.readString(this.input);
                        data[2] = dr.readOptionalString(this.input);
                        data[3] = dr.readString(this.input);
                        data[4] = dr.readOptionalString(this.input);
                        data[5] = dr.readString(this.input);
                        data[6] = dr.readOptionalString(this.input);
                        this.listener.onResponse(this, this.requestType, data);
                        break;
                    }
                case 20:
                    {
                        // The comcheck result is published through a static field, so the listener
                        // receives null.
                        RegistrationScreen.comCheckResult = this.input.read();
                        this.listener.onResponse(this, this.requestType, null);
                        bytesReceived++;
                        break;
                    }
                case 19:
                    {
                        Settings.unitMode = this.input.readByte();
                        Lightpilot.saveSettings();
                        // The reply starts with a new unit mode that is saved before the string is
                        // delivered.
                        this.listener.onResponse(this, this.requestType, dr.readString(this.input));
                        bytesReceived++;
                        break;
                    }
                case 3:
                    {
                        this.listener.onResponse(this, this.requestType, new CameraSite(this.input));
                        break;
                    }
                case 4:
                    this.listener.onResponse(this, this.requestType, dr.readString(this.input));
                    break;
                case 9:
                    // Passing true routes every map chunk through addMap, because no route start
                    // is being delivered.
                    this.readMaps(this.input, true, (DeviceInfo) this.listener);
                    break;
                case 6:
                case 7:
                    {
                        // The route is delivered before its map chunks are read, so the listener
                        // can show it while maps are still loading.
                        Route route = (Route) this.attachment;
                        route.read(this.input, dr);
                        this.listener.onResponse(this, this.requestType, route);
                        this.readMaps(this.input, false, (DeviceInfo) this.listener);
                        break;
                    }
                case 10:
                    {
                        TrafficInfo tj = (TrafficInfo) this.attachment;
                        tj.read(this.input, dr);
                        this.listener.onResponse(this, this.requestType, tj);
                        break;
                    }
                case 11:
                    {
                        // Each entry updates one traffic field; the last flag tells the screen
                        // when the batch is complete. The listener must be an ItemPagerScreen.
                        int count = this.input.read();
                        for (int i = 0; i < count; i++) {
                            int mid = this.input.readInt();
                            String road = dr.readString(this.input);
                            String desc = dr.readString(this.input);
                            ((ItemPagerScreen) this.listener).updateField(mid, road, desc, i == count - 1);
                        }
                        bytesReceived += 1 + count * 4;
                        break;
                    }
                case 14:
                    {
                        // Stores the version marker so loadState stops sending the version report
                        // until the version changes.
                        Settings.profileName = new StringBuffer().append(Lightpilot.version).append("nav1.server.example").append("wse1").toString();
                        Lightpilot.saveSettings();
                        this.listener.onResponse(this, this.requestType, null);
                        break;
                    }
                case 16:
                    {
                        String poiUrl = dr.readString(this.input);
                        String loyaltyText = dr.readString(this.input);
                        // The count is a signed byte, so more than 127 entries would read as
                        // negative and the loop would not run.
                        byte messageCount = this.input.readByte();
                        Vector messageVector = new Vector(messageCount);
                        for (int i = 0; i < messageCount; i++) {
                            Destination dest = new Destination(this.input, dr);
                            messageVector.addElement(dest);
                        }
                        String companyName = dr.readString(this.input);
                        String telephoneNumber = dr.readString(this.input);
                        String loginUrl = dr.readOptionalString(this.input);
                        String activationUrl = dr.readOptionalString(this.input);
                        Object data = new Object[] { poiUrl, loyaltyText, messageVector, companyName, telephoneNumber, loginUrl, activationUrl };
                        bytesReceived++;
                        this.listener.onResponse(this, this.requestType, data);
                        break;
                    }
                case 15:
                    {
                        this.input = new DataInputStream(new com.tinyline.util.GZIPInputStream(this.input));
                        SearchFilter filter = (SearchFilter) this.attachment;
                        this.listener.onResponse(this, this.requestType, new CameraSite(filter.category, this.input, dr));
                        break;
                    }
                case 17:
                    {
                        this.input = new DataInputStream(new com.tinyline.util.GZIPInputStream(this.input));
                        Site ywpSite = (Site) this.attachment;
                        ywpSite.readFrom(this.input, dr);
                        this.listener.onResponse(this, this.requestType, ywpSite);
                        break;
                    }
                case 18:
                    this.listener.onResponse(this, this.requestType, null);
                    break;
                case 13:
                    {
                        // Types 1, 2, 4 and 5 are queued and saved together with the new message
                        // id, type 3 is shown at once, and any other type is dropped.
                        int newMessageId = this.input.readInt();
                        int count = this.input.readShort();
                        Vector newMessages = new Vector();
                        for (int i = 0; i < count; i++) {
                            newMessages.addElement(new ServerMessage(this.input, dr));
                        }
                        Lightpilot.saveSettings();
                        Vector release = new Vector();
                        synchronized (messages) {
                            for (int i = 0; i < newMessages.size(); i++) {
                                ServerMessage m = (ServerMessage) newMessages.elementAt(i);
                                if (m.type == 1 || m.type == 2 || m.type == 4 || m.type == 5) messages.addElement(m); else if (m.type == 3) release.addElement(m);
                            }
                            messageId = newMessageId;
                            saveMessages();
                        }
                        // Immediate messages are shown only after the messages lock is released.
                        for (int i = 0; i < release.size(); i++) {
                            ServerMessage m = (ServerMessage) release.elementAt(i);
                            m.show();
                        }
                        bytesReceived += 6;
                        break;
                    }
                case 21:
                    {
                        String nu = dr.readOptionalString(this.input);
                        this.listener.onResponse(this, this.requestType, nu);
                        break;
                    }
                case 22:
                    {
                        this.listener.onResponse(this, this.requestType, new Address(this.input, dr));
                        break;
                    }
                case 23:
                    {
                        // Element 0 of the result is the same PlaceItem, updated in place.
                        PlaceItem itemp = (PlaceItem) this.attachment;
                        boolean favourites = ((Boolean) this.responseExtra).booleanValue();
                        boolean compl = this.input.readBoolean();
                        // In a complete reply, only non-null names and phone number and a non-zero
                        // icon id overwrite the item, and detailsState 0 marks its details as
                        // loaded.
                        if (compl) {
                            if (this.input.readBoolean()) {
                                itemp.address = new Address(this.input, dr);
                            }
                            String newName = dr.readOptionalString(this.input);
                            String newExtraName = dr.readOptionalString(this.input);
                            int nid = this.input.readInt();
                            String newPhoneNumber = dr.readString(this.input);
                            itemp.name = newName == null ? itemp.name : newName;
                            itemp.extraName = newExtraName == null ? itemp.extraName : newExtraName;
                            itemp.iconId = nid == 0 ? itemp.iconId : nid;
                            itemp.phoneNumber = newPhoneNumber == null ? itemp.phoneNumber : newPhoneNumber;
                            itemp.detailsState = 0;
                            bytesReceived += 5;
                        } else {
                            if (favourites) {
                                if (this.input.readBoolean()) {
                                    Favorite fav = (Favorite) itemp;
                                    fav.readDetails(this.input, dr, null);
                                }
                            }
                        }
                        boolean includeImage = this.input.readBoolean();
                        if (includeImage) {
                            short newTtl = this.input.readShort();
                            // A TTL of 0 means the image never expires; otherwise expiry is now in
                            // seconds plus the TTL, so a TTL of 3600 read at 1000000 gives
                            // 1003600.
                            itemp.imageExpiry = newTtl == 0 ? 0 : (int) (System.currentTimeMillis() / 1000) + newTtl;
                            byte[] idata = this.readBytes(this.input, true);
                            itemp.image = Image.createImage(idata, 0, idata.length);
                            bytesReceived += 2;
                        }
                        boolean compound = this.input.readBoolean();
                        if (compound) {
                            String street = dr.readOptionalString(this.input);
                            // The street replaces the name only while the item still carries the
                            // string-table entry at index 31.
                            if (StringTable.strings[31].equals(itemp.getName())) {
                                itemp.setName(street);
                            }
                            itemp.address = new Address(this.input, dr);
                        }
                        byte[] mdata = this.readBytes(this.input, true);
                        int miles = this.input.readInt();
                        // -1 marks a missing distance or duration and turns into a null string;
                        // the first pair is by route and the second by straight line.
                        String route = miles == -1 ? null : MapUtil.formatDistanceShort(miles, false);
                        int duration = this.input.readInt();
                        String routeEst = duration == -1 ? null : MapUtil.formatDuration(duration, false, 1);
                        miles = this.input.readInt();
                        String beeline = miles == -1 ? null : MapUtil.formatDistanceShort(miles, false);
                        duration = this.input.readInt();
                        String beelineEst = duration == -1 ? null : MapUtil.formatDuration(duration, false, 1);
                        bytesReceived += 11;
                        Object[] data = new Object[] { itemp, mdata, route, routeEst, beeline, beelineEst };
                        this.listener.onResponse(this, this.requestType, data);
                        break;
                    }
                case 24:
                    {
                        // Four strings and a short count, delivered as an Object array of five
                        // elements.
                        Object[] data = new Object[5];
                        data[0] = dr.readString(this.input);
                        data[1] = dr.readString(this.input);
                        data[2] = dr.readOptionalString(this.input);
                        data[3] = dr.readString(this.input);
                        data[4] = new Integer(this.input.readShort());
                        this.listener.onResponse(this, this.requestType, data);
                        bytesReceived += 2;
                        break;
                    }
                case 25:
                    {
                        // The received destinations come back as PlaceItems built by readMessages.
                        Vector received = this.readMessages(this.input, dr);
                        this.listener.onResponse(this, this.requestType, received);
                        break;
                    }
                case 26:
                    this.listener.onResponse(this, this.requestType, null);
                    break;
                case 27:
                    {
                        String fallback = dr.readString(this.input);
                        this.listener.onResponse(this, this.requestType, fallback);
                        break;
                    }
                case 29:
                    {
                        String eula = dr.readString(this.input);
                        this.listener.onResponse(this, this.requestType, eula);
                        break;
                    }
                case 31:
                    {
                        String weatherText = dr.readOptionalString(this.input);
                        // A missing image (length 0) leaves imageData null, and createImage then
                        // throws, which ends in the failure handler.
                        byte[] imageData = this.readBytes(this.input, true);
                        Image image = Image.createImage(imageData, 0, imageData.length);
                        Object[] data = new Object[] { weatherText, this.attachment, image };
                        this.listener.onResponse(this, this.requestType, data);
                        break;
                    }
                case 32:
                    {
                        short count = this.input.readShort();
                        // Scale is sent in hundredths, so 150 becomes 1.5.
                        float scale = this.input.readInt() / 100.0f;
                        byte type = this.input.readByte();
                        boolean terrain = this.input.readBoolean();
                        String copyrightText = dr.readOptionalString(this.input);
                        byte level = this.input.readByte();
                        String posText = dr.readOptionalString(this.input);
                        String favourites = dr.readString(this.input);
                        String description = dr.readOptionalString(this.input);
                        String customer = dr.readOptionalString(this.input);
                        String traffic = dr.readOptionalString(this.input);
                        Float zoom = (Float) this.attachment;
                        int bandCount = this.input.read();
                        SpeedBand[] tsBands = new SpeedBand[bandCount];
                        for (int i = 0; i < bandCount; i++) {
                            tsBands[i] = new SpeedBand(this.input);
                        }
                        bytesReceived += bandCount * 9 + 9;
                        try {
                            // One array is reused for every tile: element 11 holds the current
                            // MapView, and elements 4 to 8 are cleared after the first callback,
                            // so only the first tile carries those texts.
                            Object[] mapData = new Object[] { new Integer(type), new Boolean(terrain), copyrightText, new Integer(level), posText, favourites, description, customer, traffic, tsBands, zoom, null };
                            for (int i = 0; i < count; i++) {
                                int a = this.input.readInt();
                                int b = this.input.readInt();
                                int c = this.input.readInt();
                                int d = this.input.readInt();
                                boolean texancan = this.input.readBoolean();
                                byte[] bytes = this.readBytes(this.input, false);
                                mapData[11] = new MapView(c, d, a, b, scale, texancan, bytes);
                                bytesReceived += 17;
                                // A cancel between tiles ends decoding. Because cancelled is
                                // already set, the failure handler stays silent.
                                if (this.cancelled) throw new IOException();
                                this.listener.onResponse(this, this.requestType, mapData);
                                mapData[4] = mapData[5] = mapData[6] = mapData[7] = mapData[8] = null;
                            }
                            // A final null response tells the listener all tiles have arrived.
                            if (!this.cancelled) this.listener.onResponse(this, this.requestType, null);
                        } catch (IllegalArgumentException e) {
                            if (e != null) throw e;
                        }
                        break;
                    }
                case 33:
                    {
                        this.listener.onResponse(this, this.requestType, dr.readString(this.input));
                        break;
                    }
                case 34:
                    {
                        this.listener.onResponse(this, this.requestType, null);
                        break;
                    }
                case 35:
                    {
                        Object[] data = new Object[5];
                        data[0] = new Boolean(this.input.readBoolean());
                        data[1] = dr.readString(this.input);
                        data[2] = new Short(this.input.readShort());
                        data[3] = dr.readOptionalString(this.input);
                        data[4] = dr.readString(this.input);
                        this.listener.onResponse(this, this.requestType, data);
                        break;
                    }
                case 36:
                    this.input = new DataInputStream(new com.tinyline.util.GZIPInputStream(this.input));
                    this.listener.onResponse(this, this.requestType, new CameraSite(null, this.input, dr));
                    break;
                case 37:
                    {
                        int count = this.input.readShort();
                        Vector vec = new Vector(count);
                        for (int i = 0; i < count; i++) {
                            int size = this.input.readInt();
                            byte[] buf = new byte[512];
                            ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
                            int len;
                            while ((len = this.input.read(buf)) > 0) {
                                baos.write(buf, 0, len);
                            }
                            vec.addElement(baos.toByteArray());
                        }
                        break;
                    }
                default:
                    // A type without a decoder is reported as failure -2.
                    this.listener.onRequestFailed(this, this.requestType, -2, null);
                    break;
            }
        } catch (RedirectException e) {
            // The Location value becomes the new path and the session parameters are turned off,
            // then run recurses. Up to five redirects are followed; the sixth reports 1000.
            this.closeConnections();
            this.redirectCount++;
            this.useSession = false;
            this.requestPath = e.getLocation();
            if (this.redirectCount <= 5) {
                this.run();
            } else {
                Lightpilot.log("[NewLoader.run]: MAXIMUM AMOUNT OF REDIRECTS FOLLOWED");
                this.cancelled = true;
                this.listener.onRequestFailed(this, this.requestType, 1000, null);
            }
        } catch (SecurityException e) {
            // The platform refused a connection permission; reported as 1002 and the request is
            // marked finished.
            this.cancelled = true;
            Lightpilot.logError("Loader", e);
            this.listener.onRequestFailed(this, this.requestType, 1002, null);
        } catch (Throwable t) {
            // After a cancel, the listener has already been told, so nothing is reported again.
            if (!this.cancelled) {
                if (this.timedOut) {
                    err = 1000;
                } else if (this.cancelled) {
                    err = 1003;
                }
                this.cancelled = true;
                Lightpilot.logError(new StringBuffer().append("Loader error: ").append(err).append(" ").append(this.requestType).toString(), t);
                // A failure without a server code becomes 2000 for OutOfMemoryError and 1000 for
                // anything else.
                if (err == 0) {
                    err = t instanceof OutOfMemoryError ? 2000 : 1000;
                }
                try {
                    this.listener.onRequestFailed(this, this.requestType, err, recoverable);
                } catch (Throwable t2) {
                    Lightpilot.logError("NewLoader requestFailed", t2);
                }
                // Dropping the listener prevents any further callbacks to it from this request.
                this.listener = null;
            }
        } finally {
            // Input, output and connection are closed in separate try blocks so one failing close
            // does not skip the others.
            try {
                if (this.input != null) {
                    this.input.close();
                    this.input = null;
                }
            } catch (Throwable e) {
                Lightpilot.logError("Loader.finally 1", e);
            }
            try {
                if (os != null) {
                    os.close();
                    os = null;
                }
            } catch (Throwable e) {
                Lightpilot.logError("Loader.finally 2", e);
            }
            try {
                if (this.connection != null) {
                    this.connection.close();
                    this.connection = null;
                }
            } catch (Throwable e) {
                Lightpilot.logError("Loader.finally 3", e);
            }
            try {
                sleep(500);
            } catch (Exception e) {
            }
            // Copies the freshly saved credential record 257 into record 1 after the connection is
            // closed.
            if (storeUserData) {
                synchronized (Lightpilot.monitor) {
                    Lightpilot.saveRecord(1, Lightpilot.loadRecord(257), true);
                }
            }
        }
        // Reached only when run does not return early, so the request reads as inactive through
        // isActive.
        this.cancelled = true;
    }

    /**
     * Reads a short count followed, per entry, by an optional id, a subject and a PlaceItem. Each
     * item is tagged as type 6 with the received icon code.
     */
    private Vector readMessages(DataInputStream is, DataReader dr) throws IOException {
        int mCount = is.readShort();
        Vector messages = new Vector();
        for (int i = 0; i < mCount; i++) {
            String messageId = dr.readOptionalString(is);
            String subject = dr.readString(is);
            PlaceItem messageItem = new PlaceItem(is, dr, 0, 6);
            messageItem.type = 6;
            messageItem.iconCode = "@@received";
            messageItem.messageId = messageId;
            messageItem.subject = subject;
            messages.addElement(messageItem);
        }
        bytesReceived += 2;
        return messages;
    }

    /**
     * Reads an int length and then that many bytes in chunks of at most 1024, so 2500 bytes take
     * at least three reads of 1024, 1024 and 452. A length of 0 or less returns null.
     */
    private byte[] readBytes(DataInputStream is, boolean mapProgress) throws IOException {
        int size = is.readInt();
        if (size > 0) {
            byte[] data = new byte[size];
            int pos = 0;
            int read;
            // A cancel stops the loop early and returns a partly filled array.
            while (pos < size && !this.cancelled) {
                read = is.read(data, pos, Math.min(1024, size - pos));
                // An early end of stream throws rather than returning short data.
                if (read == -1) throw new IOException();
                pos += read;
                if (mapProgress) Lightpilot.setProgress(pos, size);
            }
            if (mapProgress) Lightpilot.setProgress(100, 100);
            bytesReceived += size + 4;
            return data;
        }
        bytesReceived += 4;
        return null;
    }

    /**
     * Polls the timer every 500 ms until it is idle, so map decoding pauses while it is busy. An
     * interrupt from the timeout path ends the wait silently.
     */
    private void waitWhile(VoicePrompt timer) {
        try {
            Thread.yield();
            while (timer.isBusy()) {
                synchronized (this) {
                    this.wait(500);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads six shorts of header and then the map chunks in up to two id ranges, handing them to
     * the DeviceInfo. When b is false, the first chunk goes through startMaps and the rest through
     * addMap.
     */
    private void readMaps(DataInputStream is, boolean b, final DeviceInfo listener) throws IOException {
        final VoicePrompt dt = Lightpilot.deviceTimer;
        short startCount = is.readShort();
        short endCount = is.readShort();
        short currCount = is.readShort();
        short zoomedIn = is.readShort();
        short critical = is.readShort();
        short chunkCount = is.readShort();
        // Local count of chunks read; it hides the static mapCount.
        int mapCount = 0;
        bytesReceived += 10;
        // When currCount equals zoomedIn and critical is 0, there are no chunks, and startMaps is
        // called once with null.
        if (currCount == zoomedIn && critical == 0) {
            listener.startMaps(null, 0, currCount, zoomedIn, critical);
        } else {
            boolean firstMap = !b;
            // The first range runs from startCount while below currCount - zoomedIn and not past
            // endCount. With startCount 0, endCount 9, currCount 10 and zoomedIn 4, it reads ids 0
            // to 5.
            for (int mapId = startCount; mapId < currCount - zoomedIn && mapId <= endCount; mapId++) {
                if (!hasMemory()) {
                    Lightpilot.log("NL ladMaps1: no mem");
                    return;
                }
                // After chunkCount plain chunks, the rest of the stream is gzip-compressed. The
                // equality check wraps it exactly once across both loops.
                if (mapCount == chunkCount) {
                    is = new DataInputStream(new com.tinyline.util.GZIPInputStream(is));
                }
                MapData mapData = new MapData(is);
                if (this.cancelled) return;
                mapCount++;
                if (firstMap) {
                    listener.startMaps(mapData, mapId, currCount, zoomedIn, critical);
                    try {
                        setPriority(2);
                    } catch (Throwable e) {
                        Lightpilot.logError("RouteLoader.loadMaps:", e);
                    }
                    firstMap = false;
                } else {
                    listener.addMap(mapData, mapId, zoomedIn, critical);
                }
                waitWhile(dt);
            }
            // The second range runs from currCount - critical to endCount; with currCount 10,
            // critical 2 and endCount 9, it reads ids 8 and 9.
            for (int mapId = currCount - critical; mapId <= endCount; mapId++) {
                if (!hasMemory()) {
                    Lightpilot.log("NL ladMaps1: no mem");
                    return;
                }
                if (mapCount == chunkCount) {
                    is = new DataInputStream(new com.tinyline.util.GZIPInputStream(is));
                }
                MapData mapData = new MapData(is);
                mapCount++;
                if (firstMap) {
                    listener.startMaps(mapData, mapId, currCount, zoomedIn, critical);
                    try {
                        setPriority(2);
                    } catch (Throwable e) {
                        Lightpilot.logError("RouteLoader.loadMaps:", e);
                    }
                    firstMap = false;
                } else {
                    listener.addMap(mapData, mapId, zoomedIn, critical);
                }
                waitWhile(dt);
            }
        }
    }

    /**
     * Tries vendor-specific IMEI system properties in a fixed order. If none is set, it falls back
     * to the Bluetooth address prefixed with "BTADDR". Returns null when everything fails.
     */
    public static String getImei() {
        String h = null;
        if (h == null) {
            h = System.getProperty("com.sonyericsson.imei");
        }
        if (h == null) {
            h = System.getProperty("com.siemens.IMEI");
        }
        if (h == null) {
            h = System.getProperty("IMEI");
        }
        if (h == null) {
            h = System.getProperty("com.nokia.IMEI");
        }
        if (h == null) {
            h = System.getProperty("phone.imei");
        }
        if (h == null) {
            h = System.getProperty("com.nokia.mid.imei");
        }
        if (h == null) {
            h = System.getProperty("com.sagem.mobile.IMEI");
        }
        if (h == null) {
            h = System.getProperty("native.device.imei");
        }
        if (h == null) {
            h = System.getProperty("com.lge.imei");
        }
        if (h == null) {
            try {
                h = LocalDevice.getLocalDevice().getBluetoothAddress();
                if (h != null) h = new StringBuffer().append("BTADDR").append(h).toString();
            } catch (Exception e) {
            }
        }
        Lightpilot.log(new StringBuffer().append("Device IMEI: ").append(h).toString());
        return h;
    }

    /**
     * Always reports enough memory, so the checks in readMaps never stop the loops.
     */
    public boolean hasMemory() {
        return true;
    }

    /**
     * Raw Bluetooth address without the prefix getImei adds; null when the stack is missing or
     * throws.
     */
    private static String getBluetoothAddress2() {
        try {
            LocalDevice ld = LocalDevice.getLocalDevice();
            return ld.getBluetoothAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a single platform property; returns null on devices that do not define it.
     */
    public static String getCellCountryCode() {
        String cc = null;
        cc = System.getProperty("com.sonyericsson.net.cmcc");
        return cc;
    }

    public static String getCellNetworkCode() {
        String nc = null;
        nc = System.getProperty("com.sonyericsson.net.cmnc");
        return nc;
    }

    /**
     * Builds "radio,mcc,mnc,lac,cellid,signal", where radio is 2 for a CDMA network and 1
     * otherwise. Returns null if any required property is missing or malformed.
     */
    public static String getCellInfo() {
        try {
            StringBuffer cellInfo = new StringBuffer();
            String radio = System.getProperty("com.sonyericsson.net.rat");
            if (radio != null && radio.toLowerCase().indexOf("cdma") > -1) {
                cellInfo.append("2,");
            } else {
                cellInfo.append("1,");
            }
            cellInfo.append(getCellCountryCode());
            cellInfo.append(",");
            cellInfo.append(getCellNetworkCode());
            cellInfo.append(",");
            // Area and cell ids arrive as hex and are written in decimal, so "1A2B" becomes 6699.
            // A missing property makes parseInt throw, and the method returns null.
            cellInfo.append(Integer.parseInt(System.getProperty("com.sonyericsson.net.lac"), 16));
            cellInfo.append(",");
            cellInfo.append(Integer.parseInt(System.getProperty("com.sonyericsson.net.cellid"), 16));
            cellInfo.append(",");
            int signalStrength = 0;
            try {
                String sensorUrl = SensorManager.findSensors("network_field_intensity", null)[0].getUrl();
                SensorConnection sensConn = (SensorConnection) Connector.open(sensorUrl);
                try {
                    double signalPercents = Double.parseDouble(sensConn.getData(1)[0].getIntValues()[0] + "");
                    // The sensor's percentage is mapped linearly, so 100 gives -67 and 0 gives
                    // -110. Any sensor failure leaves the value at 0.
                    signalStrength = (int) (0.43 * signalPercents - 110.0);
                } finally {
                    sensConn.close();
                }
            } catch (Throwable e) {
                Lightpilot.log("NL: Failed to get signal strength");
            }
            cellInfo.append(signalStrength);
            Lightpilot.log(new StringBuffer().append("cellid: ").append(cellInfo.toString()).toString());
            return cellInfo.length() > 0 ? cellInfo.toString() : null;
        } catch (Throwable e) {
            Lightpilot.logError("NL: Failed to get cell info", e);
        }
        return null;
    }

    /**
     * Network code read from a platform property and sent as "hmcc" by the sync request; null when
     * absent.
     */
    private static String getNetworkCountryCode() {
        String mcc = null;
        mcc = System.getProperty("com.sonyericsson.net.mcc");
        return mcc;
    }

    private static String getNetworkCode() {
        String mnc = null;
        mnc = System.getProperty("com.sonyericsson.net.mnc");
        return mnc;
    }

    /**
     * Static bridge that lets the anonymous thread in cancel call the private closeConnections.
     */
    static void closeInBackground(ServerRequest request) {
        request.closeConnections();
    }
}
