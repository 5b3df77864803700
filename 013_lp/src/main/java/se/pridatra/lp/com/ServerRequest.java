/*
 * Builds, sends and decodes the requests this client makes to its server, using one background
 * thread per request. Each static create method builds a query string, and some also build a
 * binary body; the private constructors add the path prefix and start the thread at once, so the
 * returned object is already running. run() opens an HTTP or raw-socket connection and follows up
 * to five redirects. Under a shared lock it reads the session status byte and any refreshed user
 * key, then decodes the reply by requestType and hands the result to the GpsListener through
 * onResponse or onError. Static fields shared by all requests hold the user name, key and key
 * version, the message list and a rough byte counter; restoreSession loads them from record
 * storage.
 */
package se.pridatra.lp.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.CommGpsHandler;
import se.pridatra.lp.gps.GpsTracker;
import se.pridatra.lp.gui.ConnectionStatus;
import se.pridatra.lp.gui.DestinationScreen;
import se.pridatra.lp.gui.MapScreen;
import se.pridatra.lp.gui.RouteHelper;
import se.pridatra.lp.gui.SearchScreen;
import se.pridatra.lp.localsearch.LocalSearchRequest;
import se.pridatra.lp.localsearch.LocalSearchStore;
import se.pridatra.lp.map.MapTile;
import se.pridatra.lp.poi.PoiRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.BaseItem;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.BusyFlag;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Element;
import se.pridatra.lp.util.Format;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.ListEntry;
import se.pridatra.lp.util.MapEntry;
import se.pridatra.lp.util.NavigationState;
import se.pridatra.lp.util.RoadWarning;
import se.pridatra.lp.util.RouteNotice;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.util.StringIO;
import se.pridatra.lp.util.YwpDestination;

/**
 * Each instance is one request thread. It is also its own GpsListener: it stands in when a factory
 * passes no listener, and it receives the callbacks of the register request it starts after status
 * 67.
 */
public class ServerRequest extends Thread implements GpsListener {

    /**
     * Register request started after the server answered status 67. While it is set, onResponse
     * and onError treat incoming callbacks as that request's result, and cancel() cancels it as
     * well.
     */
    private ServerRequest redirectRequest = null;

    /**
     * Ten-digit user number whose first two digits are a checksum. Only the remaining eight digits
     * go into the session parameter.
     */
    private static String userName;
    /**
     * Ten-character session key, checked by isValidUserCode against the digits of userName.
     */
    private static String userKey;
    /**
     * Version of the stored key, kept as one byte (0..255) and compared with the version the
     * server sends to decide whether to replace the key.
     */
    private static int userVersion;
    /**
     * Approximate count of bytes read. It grows by one per header byte scanned and by fixed
     * amounts in each reply decoder; formatBytes renders it.
     */
    public static int bytesTransferred = 0;

    public static boolean messagesChanged = false;
    /**
     * Persistent message list, saved to record 7 by saveMessages. Code that changes it
     * synchronizes on the vector itself.
     */
    public static Vector messages = new Vector();
    /**
     * Sent as "mid" with every session request. The message reply updates it, and a registration
     * reply resets it to 0.
     */
    private static int messageVersion = 0;

    /**
     * Serializes the session handshake of all request threads, from building the connect URL to
     * storing a refreshed key, so two replies never update userKey and userVersion at the same
     * time.
     */
    private static Object requestLock = new Object();
    private static Object messageLock = new Object();

    /**
     * Number of map ids asked for per route or completion request. It is sent as "mcs" and sets
     * the upper id in createMapCompletionRequest.
     */
    private static int mapCompletionSize = 100;
    private static int mapMode = 1;

    /**
     * Connection of the current attempt. closeConnections, the finally block of run() and the
     * redirect handler all close it and set it to null.
     */
    private StreamConnection connection = null;
    /**
     * Reply stream positioned after the HTTP headers; every decoder in run() reads from it in
     * order.
     */
    private DataInputStream input = null;

    public int requestType = 0;
    private String requestPath = null;
    private String connectUrl = null;
    /**
     * When true, run() appends language, message version and user credentials to the path. It is
     * cleared after a redirect so the Location URL is used exactly as received.
     */
    private boolean sessionRequest = false;

    private byte[] body = null;
    /**
     * Request-specific object handed to the decoder, for example the Route filled by route replies
     * or the Boolean flag read by the sync reply.
     */
    public Object payload = null;
    public Object extraData = null;
    private GpsListener listener = null;
    /**
     * Set when the request ends or is cancelled. Tile callbacks and the generic error handler
     * check it, so a cancelled request does not report a second time.
     */
    private boolean finished = false;
    private boolean timedOut = false;
    /**
     * Value 1 selects a raw socket carrying a hand-written HTTP request; any other value uses
     * HttpConnection.
     */
    private int protocol = Settings.defaultProtocol;
    /**
     * Makes getBaseUrl use port 9090 instead of 80.
     */
    private boolean useAltPort = Settings.defaultUseAltPort;
    private boolean directMode = false;
    /**
     * Redirects followed so far. More than five ends the request with error 1000.
     */
    private int redirectCount = 0;

    /**
     * Loads the user name, key and version from record 257 and the message list from record 7.
     * Each load has its own try block, so a damaged message record does not discard the
     * credentials. If a key survives validation and the stored registration stamp no longer
     * matches this build, server and path, it sends a version report (type 14) whose reply stores
     * the new stamp. Returns true exactly when a user key is present afterwards.
     */
    public static boolean restoreSession() {
        try {
            synchronized (Lightpilot.storageLock) {
                byte[] data = Lightpilot.readRecord(257);
                if (data != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    userName = dis.readUTF();
                    userKey = dis.readUTF();
                    // The version was written as a single byte, so it reads back as 0..255.
                    userVersion = dis.read();
                    // A stored key that fails its checksum is dropped together with the name and
                    // version, which leaves the client unregistered.
                    if (!isValidUserCode(userKey)) {
                        userName = null;
                        userKey = null;
                        userVersion = 0;
                    }
                }
            }
        } catch (Exception e) {
            Lightpilot.logError("Loader1", e);
        }


        try {
            byte[] mdata = Lightpilot.readRecord(7);
            if (mdata != null) {
                ByteArrayInputStream mis = new ByteArrayInputStream(mdata);
                DataInputStream dis = new DataInputStream(mis);
                StringIO io = new StringIO(false);
                // The layout mirrors saveMessages: an int version, a short count, then each
                // message.
                messageVersion = dis.readInt();
                int cnt = dis.readShort();
                for (int i = 0; i < cnt; i++) {
                    messages.addElement(new Message(dis, io));
                }
            }
        } catch (Exception e) {
            Lightpilot.logError("Loader2", e);
        }

        mapCompletionSize = 100;


        if(userKey != null) {
            // The stamp joins build id, host and path prefix. A change in any of them triggers one
            // version report, and case 14 in run() then stores the current stamp so later starts
            // skip it.
            if((Lightpilot.buildId + "server1.navigator.example" + "customer1").equals(Settings.registeredServer) == false) {
                StringBuffer s = new StringBuffer(200);

                s.append("cmd=version");
                s.append("&version=");
                s.append(41);
                s.append("_");
                s.append(Format.encode(Lightpilot.buildId));

                if( Lightpilot.phoneModel != null ) {
                    s.append("&pm=");
                    s.append(Format.encode( Lightpilot.phoneModel ));
                }
                    
                s.append("&bt=");
                s.append(0);
                if("" != null) {
                    s.append("&bs=");
                    s.append(Format.encode(""));
                }

                // The constructor starts the thread itself, so the returned object does not need
                // to be kept.
                new ServerRequest(14, "User", s, null, null, null, null);

                Lightpilot.getScreen(12).onProgress((short)72);

            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Values below 1024 are shown as raw bytes. Larger values are rounded to the nearest kilobyte
     * by adding 512 before dividing: 1536 bytes gives (1536 + 512) / 1024 = 2, shown as "2 kb".
     */
    public static String formatBytes() {
        if (bytesTransferred < 1024) {
            return bytesTransferred + " bytes";
        }
        else {
            return "" + ((bytesTransferred + 512) / 1024) + " kb";
        }
    }

    /**
     * Drops the two checksum digits, so "0512345678" gives 12345678. Returns -1 when no user is
     * stored or the rest is not numeric.
     */
    public static int getUserNumber() {
        try {
            return Integer.parseInt(userName.substring(2));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Fetches pending messages. run() starts it whenever a session reply carries status 65, and
     * case 13 merges the reply into messages.
     */
    static public ServerRequest createMessageRequest() {
        StringBuffer s = new StringBuffer(200);
        s.append("cmd=message");
        s.append("&bnr=");
        s.append(17100);
        s.append("&u=");
        s.append(41);
        return new ServerRequest(13, "User", s, null, null, null, null);
    }

    /**
     * Rewrites record 7 completely in the layout restoreSession reads. Callers hold the messages
     * lock so the count and the elements written stay consistent.
     */
    private static void saveMessages() throws IOException {
        ByteArrayOutputStream messageBaos = new ByteArrayOutputStream();
        DataOutputStream messageDos = new DataOutputStream(messageBaos);
        int cnt = messages.size();
        messageDos.writeInt(messageVersion);
        messageDos.writeShort(cnt);
        for (int i = 0; i < cnt; i++) {
            ((Message)messages.elementAt(i)).write(messageDos);
        }
        Lightpilot.writeRecord(7, messageBaos.toByteArray(), true);
        messageDos.close();
    }

    /**
     * Removes the oldest cnt messages, then persists the list. cnt must not exceed
     * messages.size(), because the removal sits outside the try and would throw before the save;
     * save failures are only logged.
     */
    public static void deleteMessages(int cnt) {
        synchronized(messages) {

        for(int i=0; i<cnt; i++) {
            messages.removeElementAt(0);
        }

        try {
            saveMessages();
        } catch(Exception e) {
            Lightpilot.logError("deleteMessages", e);
        }

        }
    }

    /**
     * Checks a 20-character code and starts a registration (type 12) without session parameters.
     * The first ten characters must be digits (the user name) and the last ten must be non-digits
     * (the activation key); any other code returns null. With isActivation false, the pair is
     * stored in records 258 and 8, and a changed user number clears the map screen's stored data.
     * With isActivation true, as used for silent recovery, neither step happens.
     */
    public static ServerRequest createRegisterRequest(String code, GpsListener screen, boolean isActivation) throws IOException {
        if (code.length() != 20) {
            return null;
        }

        // Check if user input is valid.
        String userName = code.substring(0, 10);
        String activationKey = code.substring(10);

        for (int i = 0; i < 10; ++i) {
            if (!Character.isDigit(userName.charAt(i)) ||
                Character.isDigit(activationKey.charAt(i))) {
                return null;
            }
        }

        // Example: user name "0512345678" starts the sum at 12345678, and each key character is
        // XORed into it. The code passes only if 5 equals sum % 99 + 1, so a leading "00" can
        // never pass.
        int checkSum = Integer.parseInt(userName.substring(0, 2));
        int activationSum = Integer.parseInt(userName.substring(2));
        for (int i = 0; i < 10; i++) {
            activationSum ^= activationKey.charAt(i);
        }
        if (checkSum != activationSum % 99 + 1) {
            return null;
        }

        if (!isActivation) {
            synchronized(Lightpilot.storageLock) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(userName);
                dos.writeUTF(activationKey);
                byte[] data = baos.toByteArray();
                Lightpilot.writeRecord(258, data, true);
                Lightpilot.writeRecord(8, data, true);
                dos.close();
            }
        }

        // Compares against the static name before it is overwritten below, so a different number
        // means a different account.
        if (ServerRequest.userName != null && !isActivation) {
            if (!ServerRequest.userName.equals(userName)) {
                // New activation key. Clear stored data.
                MapScreen sc = (MapScreen)Lightpilot.getScreen(2);
                sc.clearStoredData();
            }
        }

        // With version 0 stored, the run() test accepts any key version the server returns,
        // because every n ≥ 1 is newer and n == 0 is always accepted.
        userVersion = 0;
        ServerRequest.userName = userName;

        StringBuffer s = new StringBuffer();
        s.append("cmd=register3");

        s.append("&eula=1");

        s.append("&version=");
        s.append(41);
        s.append("_");
        s.append(Format.encode(Lightpilot.buildId));

        s.append("&lang=");
        s.append("sv");

        s.append("&key=");
        s.append(activationKey);
        s.append("&user=");
        s.append(userName);

        if( Lightpilot.phoneModel != null ) {
            s.append("&pm=");
            s.append(Format.encode(Lightpilot.phoneModel));
        }
        s.append("&bt=");
        s.append(0);
        if("" != null) {
            s.append("&bs=");
            s.append(Format.encode(""));
        }

        // Device identifier and Bluetooth address are optional, and each parameter is added only
        // when the platform reports a value.
        String imei = getImei();
        if (imei != null) {
            s.append("&imei=");
            s.append(Format.encode(imei));
        }

        String btid = getBluetoothAddress2();
        if (btid != null) {
            s.append("&btid=");
            s.append(Format.encode(btid));
        }
        // The flag is added only when CommGpsHandler reports the port as available.
        if (CommGpsHandler.isAt5PortAvailable() == true) {
            s.append("&hge100Connected=1");
        }
      
        // Passes sessionRequest false, so run() appends no language, message version or stored
        // credentials. The reply is still checked for a status byte and a new key.
        return new ServerRequest(12, "User", s, null, null,
                                 null, screen, false, Settings.defaultProtocol,
                                 Settings.defaultUseAltPort);
    }

    /**
     * The reply is a single short string, delivered by case 27.
     */
    public static ServerRequest createActivationFallbackRequest(GpsListener screen) {
        StringBuffer s = new StringBuffer();
        s.append("cmd=activationFallback");

        return new ServerRequest(27,
                                 "User", s, null, null, null, screen );

    }

    /**
     * The reply is a length-prefixed byte block, read by readBytes and delivered unparsed in case
     * 22.
     */
    public static ServerRequest createExtraCategoryRequest(GpsListener screen) {
        StringBuffer s = new StringBuffer();

        s.append("cmd=getExtraCat2");

        s.append("&pf=");

        s.append("eu");


        return new ServerRequest(22,
                                 "Lookup", s, null, null, null, screen);

    }


    /**
     * Lets the caller test a chosen protocol and port. Type 20 replies skip the key read in run(),
     * and case 20 stores one byte in ConnectionStatus.comCheckResult.
     */
    public static ServerRequest createComCheckRequest(GpsListener screen, int protocol, boolean useAltPort) {
        StringBuffer s = new StringBuffer();

        s.append("cmd=comcheck2");

        s.append("&lang=");
        s.append("sv");
        
        if( Lightpilot.phoneModel != null ) {
            s.append("&pm=");
            s.append(Format.encode(Lightpilot.phoneModel));
        }

        s.append("&bt=");
        s.append(0);
        if("" != null) {
            s.append("&bs=");
            s.append(Format.encode(""));
        }
        
        if (CommGpsHandler.isAt5PortAvailable() == true) {
            s.append("&hge100Connected=1");
        }
      
        return new ServerRequest(20, "User", s, null, null,
                                 null, screen, false, protocol, useAltPort);
    }

    /**
     * Sent without session parameters. Type 21 replies also skip the key read, and case 21
     * delivers one byte string.
     */
    public static ServerRequest createCustomerAccountRequest(GpsListener screen) {
        StringBuffer s = new StringBuffer();

        s.append("cmd=customeraccount");
        s.append("&version=");
        s.append(41);
        s.append("_");
        s.append(Format.encode(Lightpilot.buildId));
        if( Lightpilot.phoneModel != null ) {
            s.append("&pm=");
            s.append(Format.encode( Lightpilot.phoneModel ));
        }
        s.append("&bt=");
        s.append(0);

        if("" != null) {
            s.append("&bs=");
            s.append(Format.encode(""));
        }
      
        String imei = getImei();
        if (imei != null) {
            s.append("&imei=");
            s.append(Format.encode(imei));
        }

        s.append("&lang=");
        s.append("sv");

  
        if (Settings.imperialUnits) {
            s.append("&impu=true");
        }

        if (CommGpsHandler.isAt5PortAvailable() == true) {
            s.append("&hge100Connected=1");
        }
      
        return new ServerRequest(21,
                                 "User", s, null, null, null, screen,
                                 false, Settings.defaultProtocol,
                                 Settings.defaultUseAltPort);
    }

    /**
     * The reply sets Settings.subscriptionLevel and delivers the subscription type string (case
     * 19).
     */
    public static ServerRequest createUpgradeRequest(String userName, GpsListener screen) {
        StringBuffer s = new StringBuffer();
        s.append("cmd=upgrade2");
        s.append("&key=");
        s.append(Format.encode(userName));
        return new ServerRequest(19, "User", s, null, null, null, screen);
    }

    /**
     * Speed is divided by 10 before sending, so 523 becomes 52. Map types are joined with
     * underscores, so elements 3 and 5 give "&mt=3_5". Case 32 decodes the reply one tile at a
     * time.
     */
    public static ServerRequest createTilesRequest(GeoPoint g, int zoom, boolean viewRouteMode, int width, int height,
            Vector mapTypes, boolean showSpeed, int speed, GpsListener screen) {
        StringBuffer s = new StringBuffer(200);
        s.append("cmd=tiles");
        s.append("&if=png");
        s.append("&la=");
        s.append(g.latitude);
        s.append("&lo=");
        s.append(g.longitude);
        s.append("&z=");
        s.append(zoom);
        if(viewRouteMode == true) {
            s.append("&r=2");

        }
        s.append("&w=");
        s.append(width);
        s.append("&h=");
        s.append(height);
        if( showSpeed == true ) {
            s.append("&cfm=1");
            s.append("&spd=");
            s.append( speed/10 );
        }
        s.append("&type=" + Settings.mapType);

        if(mapTypes != null) {
            s.append("&mt=");
            for(int i=0; i<mapTypes.size(); i++) {
                if(i != 0) {
                    s.append("_");
                }
                s.append(mapTypes.elementAt(i));
            }
        }

        return new ServerRequest(32, "Map", s, null, null, null, screen);
    }

    /**
     * Asks for a route from the fix to one destination. The new Route payload is filled from the
     * reply header in case 7, and then loadMaps streams tiles to the navigator. A street name is
     * sent only when the destination has an address with a street.
     */
    public static ServerRequest createRouteRequest(GpsFix from, Destination to, int routeMode, RouteNavigator navigator) {
        GeoPoint t = to.position;

        StringBuffer s = new StringBuffer();
        s.append("cmd=route2");

        s.append("&mm=" + mapMode + "&fla=");
        s.append(from.latitude);
        s.append("&flo=");
        s.append(from.longitude);
        s.append("&dir=");
        s.append(from.direction);
        s.append("&spd=");
        s.append(from.speed / 10);

        s.append("&prcsn=");
        s.append(from.precision);

        s.append("&rm=");
        s.append(routeMode);
        s.append("&ndest=1");
        s.append("&la0=");
        s.append(t.latitude);
        s.append("&lo0=");
        s.append(t.longitude);
        Address a = to.address;
        if (a != null && a.street != null) {
            s.append("&sn0=");
            s.append(Format.encode(a.street));
        }
        s.append("&mcs=");
        s.append(mapCompletionSize);
        return new ServerRequest(7, "Route", s, null, new Route(to, routeMode), null,
                navigator);
    }

    /**
     * Same parameters as createRouteRequest plus "nosm", which is always sent, and "nomm", sent
     * only when non-zero. The reply is decoded by the same case as a route.
     */
    public static ServerRequest createRerouteRequest(GpsFix from, Destination d, int routeMode, int noSmallRoads, int noMicro,
            RouteNavigator navigator) {
        GeoPoint t = d.position;

        StringBuffer s = new StringBuffer();
        s.append("cmd=reroute2");

        s.append("&mm=" + mapMode + "&fla=");
        s.append(from.latitude);
        s.append("&flo=");
        s.append(from.longitude);
        s.append("&dir=");
        s.append(from.direction);
        s.append("&spd=");
        s.append(from.speed / 10);

        s.append("&prcsn=");
        s.append(from.precision);

        s.append("&rm=");
        s.append(routeMode);
        s.append("&ndest=1");
        s.append("&la0=");
        s.append(t.latitude);
        s.append("&lo0=");
        s.append(t.longitude);

        Address a = d.address;
        if (a != null && a.street != null) {
            s.append("&sn0=");
            s.append(Format.encode(a.street));
        }
        s.append("&mcs=");
        s.append(mapCompletionSize);

        s.append("&nosm=");
        s.append(noSmallRoads);

        if (noMicro != 0) {
            s.append("&nomm=");
            s.append(noMicro);
        }
        return new ServerRequest(8, "Route", s, null,
                                 new Route(d, routeMode), null, navigator);
    }

    /**
     * Asks for the id range from mapId to mapId + mapCompletionSize - 1: mapId 200 with size 100
     * requests 200 to 299. Case 9 passes the tiles with toSmaller true.
     */
    public static ServerRequest createMapCompletionRequest(int mapId, RouteNavigator listener) {
        StringBuffer s = new StringBuffer();

        s.append("cmd=mapcompl");
        s.append("&fmid=");
        s.append(mapId);

        s.append("&lmid=");
        s.append(mapId + mapCompletionSize - 1);

        return new ServerRequest(9, "Route", s, null, null, null, listener);
    }

    /**
     * NewLoader command to get the details from server.
     *
     * @param elements a Vector with the elements to retrieve details for.
     *
     * @param listener which GPS listener shall receive the result callback.
     */
    public static ServerRequest createDetailsRequest(Vector elements, GpsListener listener) {
        // The ids value is the number of elements still lacking details, followed by ",id" for
        // each. Pending ids 7 and 9 give "&ids=2,7,9"; non-Element entries and elements that
        // already have details are skipped. The reply (case 11) requires the listener to be a
        // DestinationScreen.
        StringBuffer s = new StringBuffer();
        s.append("type=details");
        
        s.append("&ids=");
        StringBuffer idParamString = new StringBuffer();
        int objectCount = 0;
        for (int i = 0; i < elements.size(); i++) {
            // Only request details that have not been fetched yet
            if(elements.elementAt(i) instanceof Element) {
                Element element = (Element)elements.elementAt(i);
                if(element.details == null) {
                    idParamString.append(",");
                    idParamString.append(element.id);
                    objectCount++;
                }
            }
        }
        
        s.append(objectCount);
        s.append(idParamString.toString());

        return new ServerRequest(11, "Traffic", s, null, null, null, listener);
    }


    /**
     * Sends the bounding box and zoom when a box is given, otherwise the navigation start point.
     * navState travels as payload and is filled by ns.read in case 10.
     */
    public static ServerRequest createTrafficRequest( NavigationState navState, BoundingBox box, 
                                                      int zoom, GpsListener listener) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("type=traffic4");

        if( box != null ) {
            buffer.append("&mila=");
            buffer.append(box.minLatitude);
            buffer.append("&milo=");
            buffer.append(box.minLongitude);
            buffer.append("&mala=");
            buffer.append(box.maxLatitude);
            buffer.append("&malo=");
            buffer.append(box.maxLongitude);
            buffer.append("&z=");
            buffer.append(zoom);
        }
        else {
            buffer.append("&sp=");
            buffer.append(navState.startPoint);
        }
        
        buffer.append("&tf=");
        
        buffer.append(navState.getTrafficFilter());
        return new ServerRequest(10, "Traffic", buffer, 
                                 null, navState, null, listener );
    }

    /**
     * The colour is sent as hex without leading zeros, so 0x00FF00 becomes "ff00". The center
     * point travels as payload and comes back in the reply array next to the forecast time and
     * image.
     */
    public static ServerRequest createWeatherRequest( GeoPoint center, int type, 
                                                      int imageWidth, int backgroundColor,
                                                      boolean geoLatLonGrid,
                                                      GpsListener listener) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("type=weather");
        buffer.append("&la=");
        buffer.append(center.latitude);
        buffer.append("&lo=");
        buffer.append(center.longitude);
        buffer.append("&pt=");
        buffer.append(type);
        buffer.append("&iw=");
        buffer.append(imageWidth);
        buffer.append("&if=png");
        buffer.append("&bg=");
        buffer.append(Integer.toHexString(backgroundColor));

        if (geoLatLonGrid == true) {
            buffer.append("&gln=1");
        }

        if (Settings.imperialUnits) {
            buffer.append("&ukn=1");
        }

        if ("swe".equals("usa")) {
            buffer.append("&uf=1"); // temperature in degrees Fahrenheit
        }

        return new ServerRequest(31, "Traffic", buffer, 
                                 null, center, null, listener );
    }

    /**
     * NewLoader command to find address
     *
     * @param a
     *            the Address to look up
     * @param listener
     *            which GPS listener shall receive the result callback
     */
    public static ServerRequest createAddressRequest(Address a, boolean phoneSearch, Object obj,
            GpsListener listener) {
        // Every address field is encoded. The number is omitted when empty but must not be null,
        // because equals is called on it. The caller's obj comes back beside the parsed BaseItem
        // in case 1.
        StringBuffer s = new StringBuffer();
        s.append("cmd=adr3");
        s.append("&country=");
        s.append(Format.encode(a.country));
        s.append("&region=");
        s.append(Format.encode(a.region));
        s.append("&city=");
        s.append(Format.encode(a.city));
        s.append("&citypart=");
        s.append(Format.encode(a.cityPart));
        s.append("&postal=");
        s.append(Format.encode(a.postal));

        s.append("&street=");
        s.append(Format.encode(a.street));
        String number = a.number;
        if (!number.equals("")) {
            s.append("&number=");
            s.append(Format.encode(number));
        }
        if (phoneSearch) {
            s.append("&forceOneHit=1");
        }

        return new ServerRequest(1, "Lookup", s, null, obj, null, listener);
    }

    /**
     * The reply holds two ints, delivered as a GeoPoint (case 2).
     */
    public static ServerRequest createCoordRequest(String x, String  y, GpsListener  listener) {
        StringBuffer s = new StringBuffer();
        s.append("cmd=coord");
        s.append("&x=");
        s.append(Format.encode(x));
        s.append("&y=");
        s.append(Format.encode(y));
        return new ServerRequest(2, "Lookup", s, null, null, null, listener);
    }

    /**
     * Reverse lookup; the reply is parsed into an Address (case 3).
     */
    public static ServerRequest createPositionRequest(GeoPoint p, GpsListener listener) {
        StringBuffer s = new StringBuffer();
        s.append("cmd=pos");
        s.append("&la=");
        s.append(p.latitude);
        s.append("&lo=");
        s.append(p.longitude);
        return new ServerRequest(3, "Lookup", s, null, null, null, listener);
    }

    /**
     * The reply is a single short string (case 4).
     */
    public static ServerRequest createAltPositionRequest(GeoPoint p, GpsListener listener) {
        StringBuffer s = new StringBuffer();
        s.append("cmd=altPos");
        s.append("&la=");
        s.append(p.latitude);
        s.append("&lo=");
        s.append(p.longitude);

        return new ServerRequest(4, "Lookup", s, null, null, null,
                                 listener);
    }

    /**
     * Navigation state 2 sends start point and radius, plus "nd=1" unless default POIs are wanted.
     * Any other state sends the position; state 3 also adds heading and speed. "cn" and "acn" are
     * skipped when zero, and the business name when null or empty.
     */
    public static ServerRequest createPoiRequest( PoiRequest poiReq,
                                                  GpsListener listener) {
        StringBuffer s = new StringBuffer();

        s.append("cmd=poi6");

        if( poiReq.navState == 2 ) {
            if( !poiReq.defaultPois ) {
                s.append("&nd=1");
            }
            s.append("&sp=");
            s.append(poiReq.startPoint);
            s.append("&r=");
            s.append(poiReq.radius);
        }
        else {
            GeoPoint g = poiReq.position;
            if( poiReq.navState == 3 ) {

                // In state 3 the position must actually be a GpsFix, or this cast throws.
                GpsFix fix = (GpsFix)g;
                s.append("&dir=");
                s.append(fix.direction);
                s.append("&spd=");
                s.append(fix.speed/10);
                
            }
            
            s.append("&la=");
            s.append(g.latitude);
            s.append("&lo=");
            s.append(g.longitude);
        }
        if( poiReq.countryCode != 0 ) {
            s.append("&cn=");
            s.append(poiReq.countryCode);
        }
        if( poiReq.productCode != 0 ) {
            s.append("&acn=");
            s.append(poiReq.productCode);
        }

        s.append("&n=");
        s.append(poiReq.count);

        String businessName = poiReq.businessName;
        if (businessName != null && !"".equals(businessName)) {
            s.append("&bn=");
            s.append(Format.encode(businessName));
        }
        if(poiReq.extraData != null) { // extra data search field
            s.append("&ed=");
            s.append(Format.encode(poiReq.extraData));
            s.append("&edi=");
            s.append(poiReq.extraDataIndex);
        }
        return new ServerRequest(5, "Lookup", s, null, poiReq, null, listener);
    }

    /**
     * Chooses the location as createPoiRequest does but sends no radius or product code, and
     * always sends the country code. The reply is parsed with the request's search type (case 15).
     */
    public static ServerRequest createLocalSearchRequest(LocalSearchRequest request, GpsListener listener) {
        StringBuffer s = new StringBuffer();

        s.append("cmd=localSearch&iif=png");


        if( request.navState == 2 ) {
            if( !request.defaultPois ) {
                s.append("&nd=1");
            }
            s.append("&sp=");
            s.append(request.startPoint);
        }
        else {
            GeoPoint g = request.position;
            if( request.navState == 3 ) {

                GpsFix fix = (GpsFix)g;
                s.append("&dir=");
                s.append(fix.direction);
                s.append("&spd=");
                s.append(fix.speed/10);
                
            }
            s.append("&la=");
            s.append(g.latitude);
            s.append("&lo=");
            s.append(g.longitude);
        }
        s.append("&cn=");
        s.append(request.countryCode);

        String businessName = request.businessName;
        if (businessName != null && !"".equals(businessName)) {
            s.append("&bn=");
            s.append(Format.encode(businessName));
        }
        if(request.extraData != null) { // extra data search field
            s.append("&ed=");
            s.append(Format.encode(request.extraData));
            s.append("&edi=");
            s.append(request.extraDataIndex);
        }
        return new ServerRequest(15, "Lookup", s,
                                 null, request, null, listener);
    }

	/**
	 * A Poi with details pending adds name, position and category; a YwpDestination with details
	 * pending adds country, type and id. The image id is sent only when an image is known but not
	 * yet loaded. Case 23 fills dest in place.
	 */
	public static ServerRequest createDestDetailsRequest(Destination dest, int imageSize, GpsListener listener) {
		StringBuffer s = new StringBuffer();

		s.append("cmd=destDetails4&iw=");
        s.append(imageSize);
        if(dest instanceof se.pridatra.lp.poi.Poi) {            
            se.pridatra.lp.poi.Poi poi = (se.pridatra.lp.poi.Poi)dest;
            if(poi.detailsPending != 0) {
                s.append("&name=");
                s.append(Format.encode(poi.getName()));
                
                s.append("&la="); 
                s.append(poi.position.latitude);
                s.append("&lo="); 
                s.append(poi.position.longitude);
                s.append("&cn=");
                s.append(poi.categoryNumber);                
            }
        }
        else if(dest instanceof YwpDestination) {
            Destination ywp = (YwpDestination)dest;
            if (ywp.detailsPending != 0) {
                if (ywp.address != null) {
                    s.append("&country=");
                    s.append(ywp.address.country);
                }
                s.append("&type=");
                s.append(ywp.type);
                s.append("&ywpId=");
                s.append(ywp.ywpId);
            }
        }

        // A set image id with no loaded image is what makes the server include the image in its
        // reply.
        if (dest.imageId != 0 && dest.image == null) {
            // The image is fetched from the server
            s.append("&iid=");
            s.append(dest.imageId);
        }

		return new ServerRequest(23, "Lookup", s, null, dest, null, listener);
	}

    /**
     * NewLoader command to search the yellow pages.
     *
     * @param searchResult
     *            the search criteria, filled in with the result
     * @param page
     *            the result page to request, ignored if not positive
     * @param listener
     *            which GPS listener shall receive the result callback
     */
    public static ServerRequest createYwpRequest(SearchResult searchResult, int page, GpsListener listener) {
        // Only non-null criteria are sent, and the page only when positive. searchResult is the
        // payload and is filled in place by case 17.
        StringBuffer s = new StringBuffer();
        
        s.append("cmd=ywp4");
        s.append("&iif=png");
        s.append("&compr=1");

        // Search type
        s.append("&type=");
        s.append(searchResult.type);

        s.append("&provider=");
        s.append(searchResult.provider);
    
        s.append("&country=");
        s.append(Format.encode(searchResult.country));

        if (searchResult.activity != null) {
            s.append("&activity=");
            s.append(Format.encode(searchResult.activity));
        }

        // Business name
        if (searchResult.name != null) {
            s.append("&name=");
            s.append(Format.encode(searchResult.name));
        }
        if (searchResult.name2 != null) {
            s.append("&name2=");
            s.append(Format.encode(searchResult.name2));
        }
        // Address: City
        if (searchResult.city != null) {
            s.append("&city=");
            s.append(Format.encode(searchResult.city));
        }
        // Address: Postal code
        if (searchResult.postalCode != null) {
            s.append("&postalCode=");
            s.append(Format.encode(searchResult.postalCode));
        }
        // Address: Street
        if (searchResult.street != null) {
            s.append("&street=");
            s.append(Format.encode(searchResult.street));
        }
        // Address: Street number
        if (searchResult.number != null) {
            s.append("&number=");
            s.append(Format.encode(searchResult.number));
        }
        // Location
        if (searchResult.location != null) {
            s.append("&la=");
            s.append(searchResult.location.latitude);
            s.append("&lo=");
            s.append(searchResult.location.longitude);
        }
        if(searchResult.qualifier != null) {
            s.append("&qualifier=");
            s.append(Format.encode(searchResult.qualifier));
        }

        if (page > 0) {
            s.append("&page=");
            s.append(page);
        }

        if( searchResult.extraSearch != null ) {
            s.append("&es=");
            s.append(Format.encode(searchResult.extraSearch));
        }

        return new ServerRequest(17, "Lookup", s, null,
                                 searchResult, null, listener);
    }


	/**
	 * The body holds an int store version, a string field passed null, the uuid, the flag, a short
	 * count and each destination stamped with the current time in seconds. The async flag travels
	 * as a Boolean payload and is read as gotoFirstDest in case 6, which also requires the
	 * listener to be a MapScreen. If serialization fails, the error is logged and body stays null,
	 * so the request goes out as a GET.
	 */
	public static ServerRequest createDestSyncRequest(boolean getDestinations, String uuid, boolean async, Vector destinations, GpsListener listener) {
		StringBuffer s = new StringBuffer();
        int deletedCount = destinations.size();
        int time = (int)(System.currentTimeMillis()/1000);
        
		s.append("cmd=destSync8");

        byte[] body = null;
		try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
           
            dos.writeInt(LocalSearchStore.version);

            StringIO.writeByteString(dos, null); 

			StringIO.writeByteString(dos, uuid);
            dos.writeBoolean(getDestinations);
    
            dos.writeShort(deletedCount);
            for (int i = 0; i < deletedCount; i++) {
                ((Destination) destinations.elementAt(i)).write(dos, time, false);
            }
            
            body = baos.toByteArray();

            dos.close();
                
		} catch (Exception e) {
			Lightpilot.logError("sendSynchronizationRequest", e);
		}
		return new ServerRequest(6, "User", s, body,
                                 new Boolean(async), null, listener);
	}

	/**
	 * Each vector entry is an Object[] of a GpsFix and an Integer accuracy; a null vector sends a
	 * count of 0. Returns null instead of starting a request when serialization fails.
	 */
	public static ServerRequest createReportPositionRequest(Vector positionV, GpsListener listener) {
		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

            int posCount = 0;
            if(positionV != null) {
                posCount=positionV.size();
            }

            long currentTime = System.currentTimeMillis();
                
            dos.writeShort(posCount);

            for(int i=0; i<posCount; i++) {
                Object[] data = (Object[])positionV.elementAt(i);
                GpsFix fix = (GpsFix)data[0];
                int accKm = ((Integer)data[1]).intValue();

				dos.writeInt(fix.latitude);
				dos.writeInt(fix.longitude);
				// Age of the fix in whole seconds, measured from its timestamp to one shared "now"
				// taken before the loop.
				dos.writeInt((int)((currentTime-fix.timestamp)/1000)); 	/* age in sec */
				dos.writeShort(fix.speed/10);
				// Converts the heading to 90 minus the direction, wrapped into 0..359: 30 gives
				// 60, and 180 gives -90 + 360 = 270.
				int dir = 90 - fix.direction;
				if(dir < 0) {
					dir += 360;
				}
				dos.writeShort(dir);
				dos.writeByte(fix.status);
				dos.writeInt(accKm);
			}

            StringBuffer rsUrl = new StringBuffer();

            rsUrl.append("cmd=reportPos");		
            if (Settings.pin != null) {
                rsUrl.append("&pin=" + Format.encode(Settings.pin));
            }
			return new ServerRequest(18, "User", rsUrl, 
									 baos.toByteArray(), null, null, listener);
		} catch (Exception e) {
			Lightpilot.logError("sendReportPosition", e);
            return null;
		}
    }

	/**
	 * The body holds session and trip counters, distance, speeds, current position with its age in
	 * seconds, an optional destination behind a boolean flag, and finally the trip statistics. A
	 * missing destination position is written as 0, 0. On failure body stays null and the request
	 * is sent without one.
	 */
	public static ServerRequest createTripReportRequest(Destination destination, GpsListener listener) {

		byte[] body = null;
        StringBuffer rsUrl = new StringBuffer();

        try {
            long currentTime = System.currentTimeMillis();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);				

            dos.writeInt(Settings.sessionId);
            dos.writeInt(Settings.tripId);
            dos.writeInt((int)((currentTime - Settings.tripStartTime)/1000));
            dos.writeInt(Settings.tripTime);
            dos.writeByte(Settings.timeOfDayType);
            StringIO.writeShortString(dos, Settings.tripCategory);
            dos.writeShort(0);
            dos.writeShort(Settings.passengerCount);
            dos.writeInt(GpsTracker.computeTotalDistance());
            dos.writeInt(Settings.averageSpeed);
            dos.writeInt(Settings.maxSpeed);
            dos.writeInt(Settings.currentPosition.latitude);
            dos.writeInt(Settings.currentPosition.longitude);
            dos.writeInt((int)((currentTime - Settings.currentPositionTime)/1000));
            boolean isDestination = (destination != null);
            dos.writeBoolean(isDestination);
            if (isDestination) {
                Address destAddr = destination.address;

                GeoPoint destp = destination.position;

                StringIO.writeByteString(dos, destination.getName());
                boolean isAddr = (destAddr != null);
                dos.writeBoolean(isAddr);
                if (isAddr) {
                    destAddr.write(dos);
                }
                dos.writeInt( (destp == null) ? 0 : destp.latitude );
                dos.writeInt( (destp == null) ? 0 : destp.longitude );
            }
            Lightpilot.tripStatistics.write(dos, Settings.currentPosition);

			body = baos.toByteArray();

			dos.close();

		} catch (Exception e) {
			Lightpilot.logError("sendSynchronizationRequest", e);
		}
				
        rsUrl.append("cmd=tripReport3");

		return new ServerRequest(26, "User", rsUrl, body, 
								 null, null, listener);
	}

    /**
     * NewLoader command to retrieve subscription info.
     *
     * @param listener
     *            which GPS listener shall receive the result callback
     */
    public static ServerRequest createSubscriptionInfoRequest(GpsListener listener) {
        StringBuffer s = new StringBuffer();
        s.append("cmd=subscriptioninfo4");

        return new ServerRequest(16, "User", s, null, null, null, listener);
    }

    /**
     * NewLoader command to retrieve the EULA text from the server.
     */
    public static ServerRequest createEulaRequest(GpsListener listener) {
        StringBuffer s = new StringBuffer();
        s.append("cmd=eula");
        return new ServerRequest(29, "User", s, null, null, null, listener);
    }


    /**
     * Heading uses the same rotation as the position report, written without wrapping: above 90 it
     * is 450 - d, so 180 gives 270; otherwise 90 - d, so 30 gives 60.
     */
    public static ServerRequest createServiceRequest(MapEntry obj, GpsFix fix, GpsListener listener) {
        StringBuffer s = new StringBuffer();
        s.append("cmd=service2");
        s.append("&id=" + Format.encode(obj.name) );

        if(obj.note != null) {
            s.append("&data=" + Format.encode(obj.note) );
        }

        s.append("&la=" + fix.latitude);
        s.append("&lo=" + fix.longitude);
        s.append("&spd=" + fix.speed/10);
        s.append("&dir=" + (fix.direction > 90 ? 450 - fix.direction : 90 - fix.direction));
        s.append("&status=" + fix.status);

        return new ServerRequest(30,
                                 "User", s, null, null, null, listener);
    }

    /**
     * The body holds a count of 1 followed by the destination written with time 0. A serialization
     * failure leaves the body null.
     */
    public static ServerRequest createTransferDestSendRequest(GpsListener listener, Destination dest, String msisdn) {
        StringBuffer s = new StringBuffer();
        s.append("cmd=transferDestSend2");
        s.append("&to="+Format.encode(msisdn));

		byte[] body = null;
		try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

			dos.writeShort(1);
            dest.write(dos, 0, false);

            body = baos.toByteArray();

            dos.close();
                
		} catch (Exception e) {
			Lightpilot.logError("sendTransferDestSend", e);
		}

		return new ServerRequest(24, "User", s, body,
                                 null, null, listener);
	}

	/**
	 * A null forwardTo sends an empty "data" value.
	 */
	public static ServerRequest createServerNotificationRequest(GpsListener listener, String forwardTo) {
		StringBuffer s = new StringBuffer();
		s.append("cmd=serverNotification");
		s.append("&data=");
		s.append(forwardTo != null ? Format.encode(forwardTo) : "");
        
		return new ServerRequest(33, "User", s, null, null, null, listener);        
	}

	/**
	 * Builds the path as "/customer1/" + path + "?" + params, so "User" with "cmd=eula" gives
	 * "/customer1/User?cmd=eula". This constructor always makes a session request with the default
	 * transport, and a null listener makes the request its own listener. start() comes last so
	 * every field is set before run() reads it.
	 */
	private ServerRequest(int type, String path, StringBuffer params, byte[] body, Object payload, Object extraData,
            GpsListener listener) {
        this.requestType = type;
        this.requestPath = new StringBuffer().append("/customer1/")
                .append(path).append("?").append(params).toString();
        this.sessionRequest = true;
        this.body = body;
        this.payload = payload;
        this.extraData = extraData;
        this.listener = listener == null ? this : listener;
        this.start();
    }
  
	/**
	 * Same as the other constructor, but the caller chooses the session flag, protocol and port.
	 */
	private ServerRequest(int type, String path, StringBuffer params, byte[] body, Object payload, Object extraData,
            GpsListener listener, boolean sessionRequest, int protocol, boolean useAltPort ) {
        this.requestType = type;
        this.requestPath = new StringBuffer().append("/customer1/")
                .append(path).append("?").append(params).toString();
        this.body = body;
        this.payload = payload;
        this.extraData = extraData;
        this.listener = listener == null ? this : listener;
        this.sessionRequest = sessionRequest;
        this.protocol = protocol;
        this.useAltPort = useAltPort;
        this.start();
    }

    /**
     * Gets errors from the register request started for status 67. Only while that request is
     * pending, it is cleared and the failure is reported to the original listener under this
     * request's type.
     */
    public void onError(int server, int error, Object data) {
        if (this.redirectRequest != null) {
            this.redirectRequest = null;
            this.listener.onError(this.requestType, error, null);
        }
    }

    /**
     * Handles success of the register request started for status 67. The welcome text at index 4
     * of the case 12 reply is added to messages, then run() repeats the original request with the
     * new credentials on the calling thread. All other callbacks are ignored.
     */
    public void onResponse(int server, Object data) {
        if (this.redirectRequest != null && server == 12) {
            this.redirectRequest = null;
            // Add welcome message to the list
            String message = (String)((Object[])data)[4];
            if (message != null) {
                messages.addElement(new Message("V\u00e4lkommen", message));
            }
            // Re-run the request with the new user.
            run();
        }
    }

    /**
     * Sets finished first, so tile callbacks stop and the catch block in run() does not report a
     * second error. It then cancels any pending register request and closes the connection, which
     * makes a blocked read fail. Finally it reports 1000 if timedOut is set, otherwise 1003.
     */
    public void cancel() {
        this.finished = true;
        // First cancel the redirect request.
        if (this.redirectRequest != null) {
            this.redirectRequest.cancel();
            this.redirectRequest = null;
        }
        closeConnections();
        if (this.listener != null) {
            this.listener.onError(this.requestType, this.timedOut ? 1000 : 1003, null);
        }
    }

    /**
     * Each close sits in its own try, so a failing connection close still lets the input close.
     * The connection field is cleared even when closing fails.
     */
    private void closeConnections() {
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        }
        catch (Exception e2) {
            Lightpilot.logError("cancelRequest1", e2);
        }
        this.connection = null;

        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
        }
        catch (Exception e1) {
            Lightpilot.logError("cancelRequest2", e1);
        }

    }

    public void onProgress(short progress) {
    }

    /**
     * True until run() completes or cancel() is called.
     */
    public boolean isActive() {
        return this.finished == false;
    }

    public static boolean isUserValid() {
        return isValidUserCode(userKey);
    }

    /**
     * The key must be 10 characters long. Its first eight characters are XORed into the user
     * number (userName without its checksum digits), and its last two digits must equal the result
     * % 99 + 1. Non-numeric parts make it return false. userName must already be set.
     */
    private static boolean isValidUserCode(String code) {
        if (code == null || code.length() != 10)
            return false;
        try {
            int newCheckSum = Integer.parseInt(code.substring(8, 10));
            int checkSum = Integer.parseInt(userName.substring(2));
            for (int i = 0; i < 8; i++) {
                checkSum ^= code.charAt(i);
            }
            return newCheckSum == (checkSum % 99 + 1);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Opens a socket to getBaseUrl() and writes an HTTP/1.0 request by hand: a GET when there is
     * no body, otherwise a POST with length and type headers followed by the body. It then scans
     * the response headers one byte at a time until the terminator pattern. Status 200 continues,
     * 302 or 307 throws RedirectException carrying the Location value, and any other status throws
     * IOException. On return the input stream is positioned at the reply body.
     */
    private OutputStream sendSocketRequest(String uri, String params) throws IOException {
        this.connection = (SocketConnection)Connector.open(getBaseUrl(), Connector.READ_WRITE, true);
        OutputStream output = ((OutputConnection)this.connection).openOutputStream();
        this.input = ((InputConnection)this.connection).openDataInputStream();

        if (this.body == null) {
            // GET request
            StringBuffer sb = new StringBuffer(50);
            sb.append("GET ");
            sb.append(params);
            sb.append(" HTTP/1.0");
            sb.append("\r\n");
            sb.append("\r\n\r\n");
            output.write(sb.toString().getBytes());
        }
        else {
            // POST request
            StringBuffer sb = new StringBuffer(50);
            sb.append("POST ");
            sb.append(params);
            sb.append(" HTTP/1.0");
            sb.append("\r\n");
            sb.append("Content-Length: ");
            sb.append(this.body.length);
            sb.append("\r\n");
            sb.append("Content-Type: application/octet-stream");
            sb.append("\r\n\r\n");
            output.write(sb.toString().getBytes());
            output.write(this.body);
        }

        output.flush();

        // Default string that should appear at the end of a HTTP header.
        int headerTerminatorPtr = 0;
        // Matching state machine: the pointer advances on each matching byte and resets to 0 on a
        // mismatch, and the loop ends once all four bytes have matched in a row.
        int[] headerTerminatorPattern = new int[] { 13, 10, 13, 10 };

        // "Location: " header name.
        int locationPatternPtr = 0;
        // Header-name pattern matched the same way. After a full match, extractLocation makes the
        // following characters collect into location.
        int[] locationPattern = new int[] { 76, 111, 99, 97, 116, 105, 111, 110, 58, 32 };
        boolean extractLocation = false;
        StringBuffer location = new StringBuffer();

        // The response code follows the first space of the status line.
        int responseCodePtr = 0;
        StringBuffer responseCode = new StringBuffer(5);
        boolean extractResponseCode = false;

        // Loop until we have an empty line
        int numRead = 0;

        boolean redirect = false;

        try {
        do {
            int ch = this.input.read();
            bytesTransferred++;
            // The socket has been closed.
            if (ch == -1) {
                // End of stream before the header terminator means the server closed the
                // connection early.
                throw new IOException("Header failure");
            }
            numRead++;
            // Extract the response code.
            if (extractResponseCode && responseCodePtr < 3) {
                responseCode.append((char)ch);
                // Done reading response code.
                if (responseCodePtr == 2) {
                    int responseCodeInt = Integer.parseInt(responseCode.toString());
                    if (responseCodeInt != 200) {
                        if (responseCodeInt == 307 || responseCodeInt == 302) {
                            redirect = true;
                        }
                        else {
                            throw new IOException("Http error: " + responseCode.toString());
                        }
                    }
                }
                responseCodePtr++;
            }
            // Response code starts immediately.
            if (responseCodePtr < 1 && ch == 32) {
                extractResponseCode = true;
            }
            // Compare character read from input with character in the
            // header terminator pattern that we are looking for.
            if (ch == headerTerminatorPattern[headerTerminatorPtr]) {
                headerTerminatorPtr++;
            }
            else {
                headerTerminatorPtr = 0;
            }
            // Location characters collect until a line-end byte. Only a redirect status stops the
            // scan there; otherwise line-end bytes are skipped and scanning continues.
            if (extractLocation) {
                if (ch == 13 || ch == 10) {
                    if (redirect) {
                        // Stop scanning and notify NewLoader about
                        // the redirection.
                        throw new RedirectException(location.toString());
                    }
                }
                else {
                    location.append((char)ch);
                }
            }
            // Compare character read from input with character in the
            // header Location pattern that we are looking for.
            if (ch == locationPattern[locationPatternPtr]) {
                if (locationPatternPtr == (locationPattern.length - 1)) {
                    // Match on entire Location pattern.
                    extractLocation = true;
                }
                else {
                    locationPatternPtr++;
                }

            }
            else {
                locationPatternPtr = 0;
            }
        } while (headerTerminatorPtr != headerTerminatorPattern.length);
        } catch (IOException ex) {
            // The output is closed before rethrowing, so the caller never receives an open stream;
            // run() closes input and connection in its finally block.
            try {
                output.close();
            } catch (IOException ignored) {
            }
            throw ex;
        }
        return output;
    }

    /**
     * Switches to POST and writes the body only when one exists, so a GET returns a null output.
     * getResponseCode sends the request and waits for the status line. A redirect or a non-200
     * status closes the output and throws; on 200 the input stream is opened for run() to read.
     */
    private OutputStream sendHttpRequest(HttpConnection connection) throws Exception, RedirectException {
        this.connection = connection;
        OutputStream output = null;
        if (this.body != null) {
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", Integer.toString(this.body.length));
            connection.setRequestMethod(HttpConnection.POST);
            output = ((OutputConnection)this.connection).openOutputStream();
            output.write(this.body);
        }
        int responseCode = connection.getResponseCode();
        Lightpilot.setProgress(0, 1);
        if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT
                || responseCode == HttpConnection.HTTP_MOVED_TEMP) {
            if (output != null) {
                output.close();
            }
            throw new RedirectException(connection.getHeaderField("Location"));
        }
        else if (responseCode != HttpConnection.HTTP_OK) {
            if (output != null) {
                output.close();
            }
            throw new Exception("Http error:" + responseCode);
        }
        this.input = ((InputConnection)this.connection).openDataInputStream();
        return output;
    }

    /**
     * Opens a connection used for the request method.
     */
    private OutputStream openConnection() throws Exception {
        // Protocol 1 sends the path over a raw socket with "transport=tcp_socket". Otherwise an
        // absolute URL, as a redirect Location may be, is used unchanged, and a relative one gets
        // the base URL in front. The transport parameter is joined with '?' or '&' depending on
        // whether a query already exists, so "/customer1/User?cmd=eula" gets "&transport=tcp".
        OutputStream output = null;
        if( protocol == 1) {
            // Plain socket connection.
            String url = this.connectUrl;
            url += (url.indexOf('?') == -1 ? '?' : '&');
            url += "transport=tcp_socket";

            output = sendSocketRequest(getBaseUrl(), url);
        } else {
            String url;
            if (this.connectUrl.startsWith("socket://") ||
                this.connectUrl.startsWith("http://") ||
                this.connectUrl.startsWith("https://")) {
                url = this.connectUrl;
            }
            else {
                url = getBaseUrl() + this.connectUrl;
            }
            // Write access is needed only to send a body; body-less requests open the connection
            // read-only.
            int access = Connector.READ_WRITE;
            if (this.body != null) {
                access = Connector.READ_WRITE;
            }
            else {
                access = Connector.READ;
            }
            url += (url.indexOf('?') == -1 ? '?' : '&');
            url += "transport=tcp";

            output = sendHttpRequest((HttpConnection)
                                     Connector.open(url, access, true ));
        }
        return output;
    }

    private String getBaseUrl() {
        switch (this.requestType) {
        default:
            String serverString = "server1.navigator.example";
            int port = this.useAltPort ? 9090 : 80;
            if ( protocol == 1 ) {
                return "socket://" + serverString + ":" + port;
            }
            // Default mode is HTTP
            return "http://" + serverString + ((port == 80) ? "" : (":" + port));
        }
    }

    /**
     * Runs the request. It builds the connect URL, opens the connection and reads the session
     * status byte, handling recovery codes 63 and 67, and the refreshed key, all under
     * requestLock. Then it reads the request status byte, decodes the reply by type and notifies
     * the listener. Redirects rerun the method recursively, and every exit path closes streams in
     * finally.
     */
    public void run() {
        OutputStream output = null;
        StringIO stringIO = new StringIO(true);
        boolean refreshSession = false;
        int error = 0;
        Object errorData = null;
        // Priority 2 is below Thread.NORM_PRIORITY (5).
        setPriority(2);

        // Try to free memory first when it is running low.
        if( Runtime.getRuntime().freeMemory() < 200000) {
            System.gc();
        }

        try {
            // In directMode the path is used as is, and neither status byte nor the key is read,
            // so error stays 0.
            if (directMode) {
                this.connectUrl = this.requestPath;
                output = openConnection();
            }
            else {
            synchronized (ServerRequest.requestLock) {
                if (this.sessionRequest) {
                    // Example credentials: name "0512345678" with key "ABCDEFGH42" give
                    // "&user=12345678ABCDEFGH42", the eight-digit number followed directly by the
                    // key.
                    StringBuffer sb = new StringBuffer(this.requestPath);
                    sb.append("&lang=");
                    sb.append("sv");
                    sb.append("&mid=");
                    sb.append(messageVersion);
                    sb.append("&user=");
                    sb.append(ServerRequest.userName.substring(2));
                    sb.append(ServerRequest.userKey);
                    this.connectUrl = sb.toString();
                }
                else {
                    this.connectUrl = this.requestPath;
                }
                output = openConnection();

                // Get return code.
                error = this.input.read();
                if (error == -1) {
                    error = 1000;
                }
                // 65 means success with new messages waiting.
                if (error != 0 && error != 65) {
                    Lightpilot.log("[NewLoader::run]: error: " + error);
                    if (error == 70) {
                        // Code 70 carries a short string, passed to the listener as errorData.
                        errorData = stringIO.readShortString(this.input);
                    }
                    else if (error == 63) {
                        // Recover by silently trying to register with
                        // stored activation key.
                        try {
                            byte[] data;
                            synchronized (Lightpilot.storageLock) {
                                data = Lightpilot.readRecord(258);
                            }
                            // Code 63 rebuilds the 20-character code from record 258 and registers
                            // again with isActivation true, so nothing is rewritten. This request
                            // still fails with 63.
                            if (data != null) {
                                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                                DataInputStream dis = new DataInputStream(bais);
                                String name = dis.readUTF();
                                String activationKey = dis.readUTF();
                                createRegisterRequest( name + activationKey,
                                                       this, true);
                            }
                        }
                        catch (Exception e) {
                            Lightpilot.logError("recover", e);
                        }
                    }
                    else {
                        if (error == 67) {
                            // Code 67 carries a new code and a short string, which is read and
                            // discarded. The register request reports back to onResponse or
                            // onError, and the early return skips the final finished = true, so
                            // this request stays active meanwhile.
                            String newKey = stringIO.readByteString(this.input);
                            stringIO.readShortString(this.input);
                            Lightpilot.log("Transfer user");
                            // Send instant register request.
                            this.redirectRequest = createRegisterRequest(newKey, this, false);
                            return;
                        }
                        if (error == 61) {
                            Lightpilot.logError("SECURITY_USER_NOT_ACTIVE", null);
                        }
                        else if (error == 68) {
                            Lightpilot.logError("SECURITY_WRONG_OR_NO_ACTIVATION", null);
                        }
                        else if (error == 90 && !isValidUserCode(ServerRequest.userKey)) {
                            // Code 90 is reported as 60 when the stored key fails its checksum.
                            error = 60;
                        }
                    }
                    throw new IOException();
                }

                // Read version and key.
                if (this.requestType != 21 &&
                    this.requestType != 20 ) {
                    // Types 21 and 20 (customer account and connection check) send no version and
                    // key. For all other types these bytes sit between the two status bytes.
                    int newVersion = this.input.read();
                    String key = stringIO.readByteString(this.input);
                    boolean validKey = isValidUserCode(key);
                    bytesTransferred++;
                    // Store the new key if it is valid and its version is
                    // newer, wraps from 255 to 1, or is 0.
                    synchronized (Lightpilot.storageLock) {
                        // Examples: stored 3 and received 4 is accepted; stored 255 and received 1
                        // is accepted as a wrap; stored 3 and received 2 is rejected. A key
                        // failing isValidUserCode is never stored.
                        if (validKey &&
                            ((ServerRequest.userVersion < newVersion) ||
                             ((ServerRequest.userVersion == 255) &&
                              (newVersion == 1)) ||
                             (newVersion == 0))) {

                            ByteArrayOutputStream userBaos =
                                new ByteArrayOutputStream();
                            DataOutputStream userDos =
                                new DataOutputStream(userBaos);

                            ServerRequest.userKey = key;
                            ServerRequest.userVersion = newVersion;

                            userDos.writeUTF(ServerRequest.userName);
                            userDos.writeUTF(ServerRequest.userKey);
                            userDos.write(ServerRequest.userVersion);
                            Lightpilot.writeRecord(257,
                                         userBaos.toByteArray(),
                                         true);
                            // refreshSession makes the finally block copy record 257 to record 1
                            // after the connection is closed.
                            refreshSession = true;
                            userDos.close();
                        }
                    }
                }
                // New messages are waiting on the server.
                if (error == 65) {
                    // The message request runs on its own thread, so its handshake waits until
                    // this thread leaves requestLock.
                    createMessageRequest();
                }
            }

            // The second status byte covers the request itself and is read outside the lock.
            error = this.input.read();
            if (error == -1) {
                error = 1000;
            }
            }
            if (error != 0) {
                // Code 73 carries a text and a list of entries, passed as errorData in the form
                // {null, text, entries}.
                if (error == 73) {
                    String text = stringIO.readShortString(this.input);
                    int entryCount = this.input.read();
                    Vector entries = new Vector();
                    Object[] data = new Object[] {null, text, entries};
                    for (int i = 0; i < entryCount; i++) {
                        entries.addElement(new ListEntry(this.input, stringIO));
                    }
                    errorData = data;
                }
                else if (error == 70) {
                    errorData = stringIO.readShortString(this.input);
                }
                throw new IOException();
            }
            // Each case must read exactly its reply layout in order, because a field read out of
            // place shifts every later read. Unknown types are reported with error -2.
            switch (this.requestType) {
            case 1:
                {
                    // Delivers the parsed item together with the caller's payload object.
                    Object[] response = new Object[] {new BaseItem(this.input), this.payload};
                    // Pass the output to the user.
                    this.listener.onResponse(this.requestType, response);
                    break;
                }
            case 2:
                {
                    int x = this.input.readInt();
                    int y = this.input.readInt();
                    // Pass the output to the user.
                    this.listener.onResponse(this.requestType,
                                    new GeoPoint(x, y));
                    // Adds the 8 bytes of the two ints to the counter.
                    bytesTransferred += 8;
                    break;
                }
            case 3:
                {
                    Address a = new Address(this.input, stringIO);
                    // Pass the output to the user.
                    this.listener.onResponse(this.requestType, a);
                }
                break;
            case 4:
                {
                    String ret = stringIO.readShortString(this.input);

                    // Pass the output to the user.
                    this.listener.onResponse(this.requestType, ret);
                }
                break;
            case 5:
                {
                    PoiRequest poiReq = (PoiRequest)this.payload;
                    BaseItem obj = new BaseItem(poiReq.searchType,
                                                poiReq.countryCode, this.input, stringIO);
                    // Pass the output to the user
                    this.listener.onResponse(this.requestType, obj);
                }
                break;
            case 6:
                {

                    // Sync reply order: categories (a count byte, invalid entries dropped), a
                    // local-search resync flag with the store data, a force flag, a server time
                    // string, three count bytes, destinations (a count byte), then received
                    // messages. All of it goes to MapScreen.applySync.
                    int cnt = this.input.read();

                    // A count of zero leaves the current categories untouched.
                    if (cnt > 0) { //Sync categories
                        Vector categories = new Vector();

                        for (int i = 0; i < cnt; i++) {
                            MapEntry category = new MapEntry(this.input, stringIO);
                            if(category.isValid()) {
                                categories.addElement(category);
                            }
                        }
                        
                        RouteHelper.setCategories(categories);
                    }

                    // Sync localSearchRequests
                    boolean mustResync = this.input.readBoolean();
                    if(mustResync) {
                        LocalSearchStore.read(this.input, stringIO);
                    }
                    SearchScreen.refreshIfShown();

                    // Sync destinations

                    boolean forceSyncDest = this.input.readBoolean();

                    String requestServerTime = stringIO.readByteString(this.input);
                    
                    int gprsDataTransferreds = this.input.read();
                    int smsDataTransferreds = this.input.read();
                    int msisdnPrefixLength = this.input.read();
                    
                    // new destinations and active modifications
                    cnt = this.input.read();
                    int time = (int) (System.currentTimeMillis() / 1000);
                    Destination[] destinations = new Destination[cnt];
                    for (int i = 0; i < cnt; i++) {
                        destinations[i] = new Destination(this.input,
                                                          stringIO, time,
                                                          7);
                    }

                    // Messages
                    Vector messageDestinations =
                        readMessages(this.input, stringIO);

                    // Update map screen.
                    Boolean gotoFirstDest = (Boolean)this.payload;
                    // The listener must be a MapScreen and the payload the Boolean from
                    // createDestSyncRequest, or these casts throw.
                    MapScreen mapScreen =
                        (MapScreen)this.listener;
                    mapScreen.applySync
                        (gotoFirstDest.booleanValue(), forceSyncDest,
                         requestServerTime, gprsDataTransferreds,
                         smsDataTransferreds,
                         msisdnPrefixLength,
                         destinations, messageDestinations);

                    bytesTransferred += 7;
                    break;
                }
            case 7:
            case 8:
                {
                    // Used by both route and reroute replies. The payload Route from the factory
                    // is filled first and delivered, then the tiles follow on the same stream.
                    Route route = (Route)this.payload;
                    // Read the route header (the map tiles follow
                    // this header).
                    route.read(this.input, stringIO);
                    this.listener.onResponse(this.requestType, route);

                    loadMaps(this.input, false,
                             ((RouteNavigator)
                              this.listener));
                }
                break;
            case 9:
                // Completion replies pass toSmaller true, so even the first tile goes to
                // onMapTile.
                loadMaps(this.input, true,
                         ((RouteNavigator) this.listener));
                break;
            case 10:
                {
                    NavigationState ns = (NavigationState)this.payload;
                    ns.read(this.input);
                    this.listener.onResponse(this.requestType, ns);
                }
                break;
            case 11:
                {
                    // Each entry holds an int id and two short strings. The last call passes true
                    // so the screen knows the batch is complete.
                    int elementCount = this.input.read();
                    for (int i = 0; i < elementCount; i++) {
                        int id = this.input.readInt();
                        String label = stringIO.readShortString(this.input);
                        String text = stringIO.readShortString(this.input);

                        ((DestinationScreen)this.listener).setRouteNames(
                                id, label, text, (i == elementCount - 1));
                    }
                    bytesTransferred += 1 + elementCount * 4;
                }
                break;
            case 12:
                {
                    // Reply layout by index: 0 version byte, 1..3 byte strings, 4 short string
                    // (the welcome text read by onResponse), 5 byte string, 6 and 7 short strings.
                    // The version byte also becomes Settings.subscriptionLevel.
                    Object[] response = new Object[8];
                    byte version = this.input.readByte();
                    response[0] = new Byte(version);
                    response[1] = stringIO.readByteString(this.input);
                    response[2] = stringIO.readByteString(this.input);
                    response[3] = stringIO.readByteString(this.input);
                    response[4] = stringIO.readShortString(this.input);
                    response[5] = stringIO.readByteString(this.input);
                    response[6] = stringIO.readShortString(this.input);
                    Lightpilot.setProgress(50, 100);
                    response[7] = stringIO.readShortString(this.input);

                    // Resets the message version so the next session request asks the server for
                    // messages from 0.
                    messageVersion = 0;

                    // Stores the registration stamp so restoreSession does not send another
                    // version report for this build and server.
                    Settings.registeredServer = Lightpilot.buildId + "server1.navigator.example" + "customer1";

                    Settings.subscriptionLevel = version;
                    Lightpilot.saveSettings();

                    bytesTransferred++;
                    // Pass the output to the user.
                    this.listener.onResponse(this.requestType, response);
                }
                break;
            case 13:
                {
                    // Read the current message version and synchronize on the message vector.
                    int version = this.input.readInt();
                    int messageCount = this.input.readShort();
                    Vector c = new Vector();
                    for (int i = 0; i < messageCount; i++) {
                        c.addElement(new Message(this.input, stringIO));
                    }

                    Lightpilot.saveSettings();

                    Vector promos = new Vector();
                    synchronized (ServerRequest.messages) {
						for(int i = 0; i < c.size(); i++) {
							Message m = (Message)c.elementAt(i);
							byte type = m.type;
							// Types 1, 2, 4 and 5 are kept in the persistent list, type 3 is shown
							// immediately as a promotion, and any other type is dropped.
							if (type == 1 || type == 2 || type == 4 || type == 5) {
								ServerRequest.messages.addElement(m);
							}
							else if (type == 3) {
								promos.addElement(m);
							}
						}

						ServerRequest.messageVersion = version;
						ServerRequest.saveMessages();
					}
                    // Promotions are shown after the messages lock is released.
                    for(int i = 0; i < promos.size(); i++) {
                        ((Message)promos.elementAt(i)).show();
                    }
                    bytesTransferred += 6;
                }
                break;
            case 14:
                {
                    // Storing the stamp here is what stops restoreSession from resending the
                    // version report.
                    Settings.registeredServer = Lightpilot.buildId + "server1.navigator.example" + "customer1";
                    Lightpilot.saveSettings();

                    // Pass the output to the user.
                    this.listener.onResponse(this.requestType, null);
                }
                break;
            case 15:
                {
                    LocalSearchRequest local_req =
                        (LocalSearchRequest)this.payload;

                    BaseItem res = new BaseItem(local_req.searchType, this.input, stringIO);
                    
                    // Pass the output to the user.
                    this.listener.onResponse(this.requestType, res);
                }
				break;
            case 16:
                {
                    String subscriptionInfo = stringIO.readShortString(this.input);
                    String activationDate = stringIO.readShortString(this.input);
                    // The count is a signed byte, so at most 127 entries are read.
                    byte subscriptionCount = this.input.readByte();

                    Vector subscriptions = new Vector(subscriptionCount);
                    // Delivered as {info, activation date, entries}, and the vector is filled
                    // after the array is built.
                    Object[] subscription = new Object[] {
                        subscriptionInfo, activationDate, subscriptions
                    };
                    for (int i = 0; i < subscriptionCount; i++) {
                        subscriptions.addElement( new ListEntry(this.input, stringIO) );
                    }
                    bytesTransferred++;
                    this.listener.onResponse(this.requestType, subscription);
                    break;
                }
            case 17:
                {
                    SearchResult searchResult =
                        (SearchResult)this.payload;
                    // Read the full payload.
                    searchResult.read(this.input, stringIO);

                    // Pass the output to the user.
                    this.listener.onResponse(this.requestType, searchResult);
                }
                break;
            case 18:
                this.listener.onResponse(this.requestType, null); 
                break;
            case 19:
                {
                    Settings.subscriptionLevel = this.input.readByte();
                    Lightpilot.saveSettings();

                    String subscriptionType =
                            stringIO.readShortString(this.input);
                    // Pass the output to the user.
                    this.listener.onResponse(this.requestType, subscriptionType);
                    bytesTransferred++;
                }
                break;
            case 20:
                {
                    ConnectionStatus.comCheckResult = this.input.read();
                    this.listener.onResponse(this.requestType, null);
                    bytesTransferred++;
                    break;
                }
            case 21:
                {
                    String account =
                        stringIO.readByteString(this.input);
                    this.listener.onResponse(this.requestType, account);
                    break;
                }
            case 22:
                {
                    byte[] buffer = readBytes(this.input);
                    this.listener.onResponse(this.requestType, buffer);
                }
                break;
            case 23:
                {
                    Destination dest = (Destination)this.payload;

                    // Read data
                    boolean hasAddress = this.input.readBoolean();
                    // A set address flag requires the destination to be a Poi, or the cast throws.
                    // A YwpDestination instead reads a second flag that says whether a destination
                    // block follows.
                    if (hasAddress) {
                        se.pridatra.lp.poi.Poi yrDest
                            = (se.pridatra.lp.poi.Poi) dest;
                        boolean hasNewAddress =
                            this.input.readBoolean();
                        if (hasNewAddress) {
                            yrDest.address = new Address (this.input,
                                                    stringIO);
                        }
                        yrDest.detailTitle =
                            stringIO.readByteString(this.input);
                        yrDest.detailText =
                            stringIO.readByteString(this.input);
                        yrDest.imageId = this.input.readInt();
                        yrDest.detailExtra =
                            stringIO.readShortString(this.input);
                        yrDest.detailsPending = 0;
                        bytesTransferred += 5;

                    } else if (dest instanceof YwpDestination && this.input.readBoolean()) {
                        YwpDestination ywpDest = (YwpDestination)dest;
                        ywpDest.read(input, stringIO, null);
                    }

                    boolean hasImage =
                        this.input.readBoolean();
                    if (hasImage) {

                        int time =
                            this.input.readShort();
                        // A value of 0 leaves imageExpiry at 0. Otherwise the expiry is now in
                        // seconds plus the value, so 3600 means one hour from now.
                        if (time == 0)
                            dest.imageExpiry = 0;
                        else
                            dest.imageExpiry =
                                (int)(System.currentTimeMillis() / 
                                      1000 + time);

                        byte[] imageBuffer = readBytes(this.input);

                        dest.image =
                            Image.createImage(imageBuffer, 0,
                                              imageBuffer.length);
                        bytesTransferred += 2;
                    }

                    bytesTransferred += 2;
                    this.listener.onResponse(this.requestType, dest);
                }
                break;
            case 24:
                {
                    Object[] destTransferReq = new Object[4];
                    destTransferReq[0] =
                        stringIO.readShortString(this.input);
                    destTransferReq[1] =
                        stringIO.readByteString(this.input);
                    destTransferReq[2] =
                        stringIO.readShortString(this.input);
                    destTransferReq[3] =
                        new Integer(this.input.readShort());

                    this.listener.onResponse(this.requestType, destTransferReq);
                    
                    bytesTransferred += 2;
                    
                }
                break;
            case 25:
                {
                    Vector messageDestinations = readMessages(this.input, stringIO);
                    this.listener.onResponse(this.requestType, messageDestinations);
                }
                break;
            case 26:
                this.listener.onResponse(this.requestType, null); 
                break;
            case 27:
                {
                    String fallback = stringIO.readShortString(this.input);
                    this.listener.onResponse(this.requestType, fallback);
                }
                break;
            case 29:
                {
                    String eulaText = stringIO.readShortString(this.input);
                    this.listener.onResponse(this.requestType, eulaText);
                }
                break;
            case 30:
                {
                    String[] service = new String[7];
                    service[0] = stringIO.readByteString(this.input);
                    service[1] = stringIO.readShortString(this.input);
                    service[2] = stringIO.readByteString(this.input);
                    service[3] = stringIO.readShortString(this.input);
                    service[4] = stringIO.readByteString(this.input);
                    service[5] = stringIO.readShortString(this.input);
                    service[6] = stringIO.readByteString(this.input);
                    this.listener.onResponse(this.requestType, service);
                }
                break;
            case 31:
                {
                    String forecastTime =
                        stringIO.readByteString(this.input);
                    byte[] buffer = readBytes(this.input);
                    Image forecastImage =
                        Image.createImage(buffer, 0,
                                          buffer.length);
                    Object[] params = new Object[] {
                        forecastTime, this.payload,
                        forecastImage
                    };
                    this.listener.onResponse(this.requestType, params);
                }
                break;
            case 32:
                {
                    // Tile reply: a header with counts, zoom, status texts and road warnings, then
                    // tileCount tiles, each given as position, size, timestamp, key flag and a
                    // data block.
                    int tileCount = this.input.readShort();
                    int zoom = this.input.readInt();
                    byte covBarHeight = this.input.readByte();
                    boolean coverageOk = this.input.readBoolean();
                    String covTextured = stringIO.readByteString(this.input);
                    byte trafficMessageHeight = this.input.readByte();
                    String textTraffic = stringIO.readByteString(this.input);
                    String covResPlmn = stringIO.readShortString(this.input);
                    String connTextured = stringIO.readByteString(this.input);
                    String gpsTextured = stringIO.readByteString(this.input);
                    String poiTextured = stringIO.readByteString(this.input);
                    int warningSsize = this.input.read();
                    RoadWarning[] warnings = new RoadWarning[warningSsize];

                    for (int i = 0; i < warningSsize; i++) {
                        warnings[i] = new RoadWarning(this.input);
                    }
                    bytesTransferred += warningSsize * 9 + 9;
                    Object[] responseObject = new Object[] {
                        new Integer(covBarHeight),
                        new Boolean(coverageOk),
                        covTextured,
                        new Integer(trafficMessageHeight),
                        textTraffic,
                        covResPlmn,
                        connTextured,
                        gpsTextured,
                        poiTextured,
                        warnings,
                        null
                    };
                    for (int i = 0; i < tileCount; i++) {
                        int xPos = this.input.readInt();
                        int yPos = this.input.readInt();
                        int imageSize = this.input.readInt();
                        int timestamp = this.input.readInt();
                        boolean isKey  = this.input.readBoolean();
                        byte dataTide[] = readBytes(this.input);
                        RouteNotice notice =
                            new RouteNotice(imageSize, timestamp, xPos,
                                            yPos,
                                            zoom,
                                            isKey, dataTide);
                        // The same array is reused for every tile, with slot 10 holding the
                        // current notice. Slots 4..8 are cleared after the first callback, so
                        // those texts arrive only with the first tile; a listener must copy
                        // whatever it keeps.
                        responseObject[10] = notice;
                        bytesTransferred += 17;
                        // After cancel the tiles are still read from the stream, but no callback
                        // is made.
                        if (!this.finished) {
                            this.listener.onResponse(this.requestType, responseObject);
                        }
                        responseObject[4] = responseObject[5] =
                            responseObject[6] = responseObject[7] =
                            responseObject[8] = null;
                    }

                    // Signal the listener that all tiles have been delivered
                    if (!this.finished) {
                        // A null response marks the end of the tile stream.
                        this.listener.onResponse(this.requestType, null);
                    }
                }
                break;
            case 33:
                {
                    String data = stringIO.readShortString(this.input);
                    this.listener.onResponse(this.requestType, data);
                    break;
                }
            default:
                this.listener.onError(this.requestType, -2, null);

            }
        }
        catch (RedirectException re) {
            // Closes this attempt, then retries with the Location as the new path and no appended
            // session parameters.
            closeConnections();
            this.redirectCount++;
            // Reset the HTTP header.
            this.sessionRequest = false;
            // Store the new connection url to the server
            this.requestPath = re.getLocation();
            // If we have been redirected too many times.
            if (this.redirectCount > 5) {
                Lightpilot.log("[NewLoader.run]: "
                                         + "MAXIMUM AMOUNT OF REDIRECTS FOLLOWED");
                this.finished = true;
                if (this.listener != null) {
                    this.listener.onError(this.requestType, 1000, null);
                }
            }
            else {
                // Re-run the same request with the new URI.
                run();
            }
        }
        catch (SecurityException e) {
            // Reported as error 1002, for example when the platform refuses to open the
            // connection.
            this.finished = true;
            Lightpilot.logError("Loader", e);
            this.listener.onError(this.requestType,
                                     1002, null);
        }
        catch (Throwable e) {
            // Reports an error only when the request was not already finished, so a failure after
            // cancel() stays silent. Status codes read earlier keep their value; otherwise the
            // error becomes 2000 for OutOfMemoryError and 1000 for anything else.
            if (this.finished == false) {
                if (this.timedOut) {
                    error = 1000;
                }
                else if (this.finished) {
                    error = 1003;
                }
                this.finished = true;
                Lightpilot.logError("Loader error: " + error, e);
                if (error == 0) {
                    error = e instanceof OutOfMemoryError ?
                        2000 :
                        1000;
                }
                this.listener.onError(this.requestType, error, errorData);
                // Clearing the listener prevents any further callbacks from this request.
                this.listener = null;
            }
        }
        finally {
            // Each resource closes in its own try, so one failure does not keep the others open.
            try {
                if (this.input != null) {
                    this.input.close();
                    this.input = null;
                }
            } catch (Throwable e3) {
                Lightpilot.logError("Loader.finally 1", e3);
            }
            try {
                if (output != null) {
                    output.close();
                    output = null;
                }
            } catch (Throwable e3) {
                Lightpilot.logError("Loader.finally 2", e3);
            }
            try {
                if (this.connection != null) {
                    this.connection.close();
                    this.connection = null;
                }
            } catch (Throwable e3) {
                Lightpilot.logError("Loader.finally 3", e3);
            }
            try {
              // Every run, including a redirect retry, pauses 500 ms after closing.
              Thread.sleep(500);
            } catch(Exception e) {};
            if (refreshSession) {
                synchronized (Lightpilot.storageLock) {
                    // Copies the freshly written key record 257 into record 1, outside the
                    // connection's lifetime.
                    Lightpilot.writeRecord(1, Lightpilot.readRecord(257), true);
                }
            }
        }
        // Skipped only by the early return for status 67.
        this.finished = true;
    }

    /**
     * Reads a vector of received message destinations from the stream
     */
    private Vector readMessages(DataInputStream input,
                                StringIO stringIO)
        throws IOException {

        // Reads a short count, then for each entry a date string, a sender string and a
        // destination. Each destination is marked as a received message (type 6, category
        // "@@received") before being collected.
        int destinationCount = input.readShort();
        Vector messageDestinationVector = new Vector();

        for (int i = 0; i < destinationCount; i++) {
            String receivingDate = stringIO.readByteString(input);
            String senderNumber  = stringIO.readShortString(input);
            
            // Parse the rest of the destination.
            Destination destination = new Destination(input, stringIO, 0, 6);

            destination.type = 6;
            destination.category = "@@received";
            destination.receivedDate = receivingDate;
            destination.sender = senderNumber;

            messageDestinationVector.addElement(destination);
        }
        bytesTransferred += 2;

        return messageDestinationVector;
    }

    // Read the 4 byte long length, then the
    // bytes.
    private byte[] readBytes(DataInputStream input) throws IOException {
        // Reads an int length, then that many bytes in chunks of at most 1024, updating progress
        // after each chunk. 2500 bytes arrive as 1024, 1024 and 452. A negative length throws
        // IOException, and an early end of stream throws EOFException.
        int remaining = input.readInt();
        if (remaining < 0) {
            throw new IOException("Invalid length: " + remaining);
        }
        ByteArrayOutputStream collected =
            new ByteArrayOutputStream((remaining < 1024) ? remaining : 1024);
        byte[] chunk = new byte[1024];
        int counter = 0;
        while (counter < remaining) {
            int read = 
                input.read(chunk, 0,
                           ((1024 < (remaining - counter)) ?
                            1024 :
                            (remaining - counter)));
            if (read < 0) {
                throw new EOFException();
            }
            collected.write(chunk, 0, read);
            counter += read;
            Lightpilot.setProgress(counter, remaining);
        }
        Lightpilot.setProgress(100, 100);
        bytesTransferred += (remaining + 4);
        return collected.toByteArray();
    }

    /**
     * Yields once, then polls the shared busy flag every 500 ms until it clears; interruptions and
     * other exceptions end the wait silently.
     */
    private void waitWhileBusy(BusyFlag busyFlag) {
        try {
            Thread.yield();

            while (busyFlag.isBusy() == true) {
                synchronized(this) {
                    this.wait(500);
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Reads five shorts (smallest, largest, first, last and center ids) and then streams map tiles
     * to the navigator in two loops, waiting on the busy flag after each tile. The first tile goes
     * to onFirstMapTile unless toSmaller is set; all later tiles go to onMapTile.
     */
    private void loadMaps(DataInputStream input, boolean toSmaller, RouteNavigator listener)
            throws IOException {
        BusyFlag busyFlag = Lightpilot.busyFlag;
    
        int smallestId = input.readShort();
        int largestId = input.readShort();
        int firstId = input.readShort();
        int lastId = input.readShort();
        int centerId = input.readShort();
        bytesTransferred += 10;
        // This combination means the reply holds no tiles, and the navigator is told with a null
        // tile.
        if (firstId == lastId && centerId == 0) {
            listener
                    .onFirstMapTile(null, 0, firstId, lastId, centerId);
        }
        else {
            // Whether the next tile is the first one passed on.
            boolean mapLoaded = !toSmaller;

            for (int i = smallestId; i < firstId - lastId && i <= largestId; i++) {
                // A false answer stops reading tiles and leaves the rest of the stream unread.
                if (!hasMemory()) {
                  Lightpilot.log("NL ladMaps1: no mem");
                  return;
                }
                MapTile mapTile = new MapTile(input);
                if (mapLoaded) {
                    listener
                        .onFirstMapTile(mapTile, i,
                            firstId, lastId, centerId);
                    try {
                        setPriority(2);
                    } catch(Throwable t) {
                        Lightpilot.logError("RouteLoader.loadMaps:", t);
                    }

                    mapLoaded = false;
                }
                else {
                    listener.onMapTile(mapTile, i, lastId, centerId);
                }
                // The next tile is not read until the busy flag clears.
                waitWhileBusy(busyFlag);
            }

            // The second loop starts at firstId - centerId and, like the first, never passes
            // largestId.
            for (int i = firstId - centerId; i <= largestId; i++) {
                if (!hasMemory()) {
                  Lightpilot.log("NL ladMaps1: no mem");
                  return;
                }
                MapTile mapTile = new MapTile(input);
                if (mapLoaded) {
                    listener.onFirstMapTile(mapTile, i,
                               firstId, lastId, centerId);
                    try {
                        setPriority(2);
                    } catch(Throwable t) {
                        Lightpilot.logError("RouteLoader.loadMaps:", t);
                    }
                    
                    mapLoaded = false;
                }
                else {
                    listener.onMapTile(mapTile, i, lastId, centerId);
                }
          
                waitWhileBusy(busyFlag);            
            }
        }
    }    

    /**
     * Tries a series of vendor-specific system properties in turn and keeps the first non-null
     * value. Otherwise it falls back to the Bluetooth address prefixed with "BTADDR", and returns
     * null when even that fails.
     */
    public static String getImei() {
        String imei = System.getProperty("com.sonyericsson.imei");
        if (imei == null) {
            imei = System.getProperty("com.siemens.IMEI");
        }
        if (imei == null) {
            imei = System.getProperty("IMEI");
        }
        if (imei == null) {
            imei = System.getProperty("com.nokia.IMEI");
        }
        if (imei == null) {
            imei = System.getProperty("phone.imei");
        }
        if (imei == null) {
            imei = System.getProperty("com.nokia.mid.imei");
        }
        if (imei == null) {
            imei = System.getProperty("com.sagem.mobile.IMEI");
        }
        if (imei == null) {
            try {
                imei = LocalDevice.getLocalDevice().getBluetoothAddress();
                if (imei != null) {
                    imei = "BTADDR" + imei;
                }
            }
            catch (Exception e) {}
        }
        return imei;
    }

    /**
     * loadMaps checks this before each tile, and a false result ends tile reading early.
     */
    public boolean hasMemory() {
        return true;
    }
    
    /**
     * Returns the raw Bluetooth address, or null when the Bluetooth API throws.
     */
    private static String getBluetoothAddress2() {
        try {
            return LocalDevice.getLocalDevice().getBluetoothAddress();
        } catch (Exception e) {
            return null;
        }
    }
}
