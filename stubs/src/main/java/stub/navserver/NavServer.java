/*
 * Stand-in for the navigation server (partner1.navserver.example and the other parts' hosts): one local process
 * speaking the binary HTTP protocol that com/ServerRequest builds and parses. It listens on 127.0.0.1 only and is
 * reached as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>) or by a raw HTTP/1.0 socket request.
 * Answers are computed from the request and the place data (navserver/places.txt). Licence operations (account,
 * registration, upgrade, purchase) always refuse; no key is ever made or checked. Session requests are answered
 * for the user they name; one without a user gets status 60 (invalid key).
 * Start: java -cp stubs/target/classes stub.navserver.NavServer [port]   (or -Dnavserver.port=<port>; default 8089);
 * in a test: new NavServer(PlaceData.load()).start(0) returns the free port it took.
 */
package stub.navserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NavServer {

    /** Days of trial that comcheck2 reports; no trial account is ever made (customeraccount refuses). */
    static final int TRIAL_DAYS = 30;
    /** Route map areas sent with a route; the client asks for the rest with mapcompl as it drives. */
    static final int FIRST_MAPS = 5;
    static final String PURCHASE_REFUSED = "Köp och förlängning av prenumeration är inte möjligt i denna tjänst.";

    /** A destination as RouteItem writes and reads it. */
    static class Destination {
        int count, timestamp, rank, lat, lon;
        boolean visible, pinned, enabled;
        byte mode;
        String name, comment, extra, folder, shortText;
        String[] address;
    }

    /** What the server keeps for one user number. */
    static class User {
        final Map<Integer, Destination> destinations = new LinkedHashMap<>();
        final List<int[]> positions = new ArrayList<>();
        final List<byte[]> tripReports = new ArrayList<>();
        RoutePlanner.Plan route;
    }

    static class Transfer {
        String from, to;
        Destination destination;
    }

    /** Strings of the request being answered: UTF-8 for the /wse1/ generation (its enc=utf8), else ISO-8859-1. */
    static final ThreadLocal<java.nio.charset.Charset> CHARSET = ThreadLocal.withInitial(() -> StandardCharsets.ISO_8859_1);

    final PlaceData data;
    final RoutePlanner planner;
    final Pictures pictures;
    final Map<String, User> users = new HashMap<>();
    final List<Transfer> transfers = new ArrayList<>();

    public NavServer(PlaceData data) {
        this.data = data;
        this.planner = new RoutePlanner(data);
        this.pictures = new Pictures(data);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("navserver.port", 8089);
        System.out.println("NavServer listening on 127.0.0.1:" + new NavServer(PlaceData.load()).start(port));
    }

    /** Listens on 127.0.0.1:port (0: a free port) in a thread of its own, one thread a request; returns the port. */
    public int start(int port) throws IOException {
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "NavServer").start();
        return socket.getLocalPort();
    }

    /** Reads one HTTP request (absolute-URI or path form), answers it and closes the connection. */
    void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) return;
            int length = 0, from = 0;
            String header;
            while ((header = readLine(in)) != null && !header.isEmpty()) {
                if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
                // A resumed map file download asks for the rest from a byte offset (Range: bytes=N-)
                if (header.toLowerCase(Locale.ROOT).startsWith("range: bytes=")) from = Integer.parseInt(header.substring(13, header.indexOf('-')).trim());
            }
            String[] parts = requestLine.split(" ");
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            byte[] reply = parts.length < 2 ? null : handle(parts[1], body);
            OutputStream out = s.getOutputStream();
            String status = reply == null ? "404 Not Found" : from > 0 ? "206 Partial Content" : "200 OK";
            if (reply != null && from > 0) reply = java.util.Arrays.copyOfRange(reply, Math.min(from, reply.length), reply.length);
            if (reply == null) reply = new byte[0];
            out.write(("HTTP/1.0 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + reply.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') sb.append((char) c);
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> q = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            } catch (Exception e) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return q;
    }

    /**
     * Answers a request target such as http://host/partner1/Lookup?cmd=adr3&... or /partner1/Lookup?... ;
     * null when the service or command is unknown.
     */
    public synchronized byte[] handle(String target, byte[] body) throws IOException {
        int scheme = target.indexOf("://");
        if (scheme >= 0) target = target.indexOf('/', scheme + 3) < 0 ? "/" : target.substring(target.indexOf('/', scheme + 3));
        int question = target.indexOf('?');
        String path = question < 0 ? target : target.substring(0, question);
        Map<String, String> q = parseQuery(question < 0 ? "" : target.substring(question + 1));
        String service = path.substring(path.lastIndexOf('/') + 1);
        String cmd = q.containsKey("cmd") ? q.get("cmd") : q.get("type");
        // A hybrid map file at the base URL that the Hybrid list gives
        if (path.startsWith(MAP_PATH)) return data.mapFile(path.substring(MAP_PATH.length()));
        if (cmd == null) return null;
        // The generation of the client copy that built the request, told apart by its path prefix
        String generation = path.startsWith("//") ? "old" : path.startsWith("/wse1/") ? "wse"
                : path.startsWith("/customer1/") ? "customer" : "";
        CHARSET.set(generation.equals("wse") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The /wse1/ clients skip everything up to this marker
        if (generation.equals("wse")) out.write(new byte[] {3, 2, 1, 0});
        if (cmd.equals("comcheck")) {
            out.writeByte(0);
            out.writeByte(0);
            return bytes.toByteArray();
        }
        // Requests without a session: connection check, account and registration
        if (cmd.equals("comcheck2")) {
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(TRIAL_DAYS);
            return bytes.toByteArray();
        }
        if (cmd.matches("customeraccount|testaccount|register[0-9]*")) {
            out.writeByte(62);  // registration not allowed
            return bytes.toByteArray();
        }
        String userNumber = sessionUser(q.get("user"));
        if (userNumber == null) {
            out.writeByte(60);  // invalid key
            return bytes.toByteArray();
        }
        User user = users.computeIfAbsent(userNumber, k -> new User());
        int messageId = intParam(q, "mid", 0);
        boolean newMessages = !cmd.equals("message") && data.messages.stream().anyMatch(m -> m.id > messageId);
        out.writeByte(newMessages ? 65 : 0);
        // No new session key: key version 0 and a null key, which the client leaves unstored
        out.writeByte(0);
        writeByteString(out, null);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        if (new OtherLayouts(this, user, userNumber, q, in).answer(out, generation + ":" + service + "/" + cmd))
            return bytes.toByteArray();
        switch (service + "/" + cmd) {
            case "User/version": out.writeByte(0); break;
            case "User/message": message(out, messageId); break;
            case "User/eula": out.writeByte(0); writeShortString(out, data.eula); break;
            case "User/activationFallback": out.writeByte(0); writeShortString(out, null); break;
            case "User/subscriptioninfo": case "User/subscriptioninfo2": case "User/subscriptioninfo4":
            case "User/subscriptioninfo6": case "User/purchasePolling":
                out.writeByte(70);
                writeShortString(out, PURCHASE_REFUSED);
                break;
            case "User/upgrade2": case "User/subscriptionupgrade": out.writeByte(69); break;  // bad extension code
            case "User/destSync8": destSync(out, in, user); break;
            case "User/reportPos": reportPositions(out, in, user); break;
            case "User/tripReport2": case "User/tripReport3": case "User/tripReport5": user.tripReports.add(body); out.writeByte(0); break;
            case "User/service2": service(out, q); break;
            case "User/transferDestSend2": transferSend(out, in, q, userNumber); break;
            case "User/transferDestGet": transferGet(out, userNumber); break;
            case "User/serverNotification": out.writeByte(0); writeShortString(out, "Meddelandet är mottaget."); break;
            case "Lookup/getExtraCat2": extraCategories(out); break;
            case "Lookup/adr3": new Lookups(data, pictures).address(out, q); break;
            case "Lookup/coord": new Lookups(data, pictures).coordinates(out, q); break;
            case "Lookup/pos": new Lookups(data, pictures).position(out, q); break;
            case "Lookup/altPos": new Lookups(data, pictures).alternativePosition(out, q); break;
            case "Lookup/poi6": new Lookups(data, pictures).poi(out, q, user.route, false); break;
            case "Lookup/localSearch": new Lookups(data, pictures).poi(out, q, user.route, true); break;
            case "Lookup/destDetails": case "Lookup/destDetails4": new Lookups(data, pictures).destinationDetails(out, q); break;
            case "Lookup/ywp3": new Lookups(data, pictures).directory(out, q); break;
            case "Map/png": map(out, q); break;
            case "Route/route2": case "Route/reroute2": route(out, q, user, ""); break;
            case "Route/mapcompl":
                out.writeByte(0);
                RoutePlanner.writeMaps(out, user.route, intParam(q, "fmid", 0), intParam(q, "lmid", 0));
                break;
            case "Traffic/traffic4": traffic(out, q, user); break;
            case "Traffic/details": trafficDetails(out, q); break;
            case "Traffic/weather": weather(out, q); break;
            case "Hybrid/list": out.writeByte(0); hybridList(out); break;
            case "Hybrid/download": {
                String file = q.get("layer") + "/" + q.get("fnum") + ".rlib";
                out.writeByte(0);
                writeShortString(out, data.mapFile(file) == null ? null : MAP_BASE + file);
                break;
            }
            default: return null;
        }
        return bytes.toByteArray();
    }

    /** The user a session request names (its user parameter), or null when it names none. */
    static String sessionUser(String user) {
        return user == null || user.length() == 0 ? null : user;
    }

    static int intParam(Map<String, String> q, String name, int fallback) {
        try {
            return Integer.parseInt(q.get(name).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private void message(DataOutputStream out, int since) throws IOException {
        out.writeByte(0);
        int last = since;
        List<PlaceData.Message> list = new ArrayList<>();
        for (PlaceData.Message m : data.messages) {
            if (m.id > since) list.add(m);
            last = Math.max(last, m.id);
        }
        out.writeInt(last);
        out.writeShort(list.size());
        for (PlaceData.Message m : list) {
            out.writeByte(m.type);  // 1 plain message: text (the client's key), then title (its value)
            out.writeByte(0);
            if (m.type == 2) out.writeShort(m.version);  // 2 upgrade notice: the version offered first, its URL last
            writeShortString(out, m.text);
            writeShortString(out, m.title);
            if (m.type == 2) writeShortString(out, m.url);
            if (m.type == 4) {  // 4 a link, else a phone number: each a pair of the link or number and its button
                writeByteString(out, m.url);
                if (m.url != null) writeByteString(out, m.button);
                writeByteString(out, m.phone);
                if (m.phone != null) writeByteString(out, m.button);
            }
        }
    }

    /** Reads a RouteItem as the client writes it (write with writeEnabled false: no enabled flag). */
    static Destination readDestination(DataInputStream in, boolean withFolder) throws IOException {
        Destination d = new Destination();
        d.count = in.readInt();
        if (d.count != 0) {
            d.timestamp = in.readInt();
            d.visible = in.readBoolean();
            d.pinned = in.readBoolean();
        }
        d.name = readByteString(in);
        d.mode = in.readByte();
        d.comment = readByteString(in);
        d.extra = readByteString(in);
        d.rank = in.readInt();
        if (withFolder) d.folder = readByteString(in);
        d.shortText = readShortString(in);
        if (in.readBoolean()) {
            d.address = new String[7];
            for (int i = 0; i < 7; i++) d.address[i] = readByteString(in);
        }
        d.lat = in.readInt();
        d.lon = in.readInt();
        return d;
    }

    /** Writes a RouteItem in the layout that the client reads (version 6 without folder, 7 with folder). */
    static void writeDestination(DataOutputStream out, Destination d, int version) throws IOException {
        out.writeInt(d.count);
        if (d.count != 0) {
            out.writeInt(d.timestamp);
            out.writeBoolean(d.visible);
            out.writeBoolean(d.pinned);
            out.writeBoolean(d.enabled);
        }
        writeByteString(out, d.name);
        out.writeByte(d.mode);
        writeByteString(out, d.comment);
        writeByteString(out, d.extra);
        out.writeInt(d.rank);
        if (version >= 7) writeByteString(out, d.folder);
        writeShortString(out, d.shortText);
        out.writeBoolean(d.address != null);
        if (d.address != null) for (String s : d.address) writeByteString(out, s);
        out.writeInt(d.lat);
        out.writeInt(d.lon);
    }

    /**
     * Favourites sync: stores the posted destinations (a visible flag marks a deletion), answers with the services,
     * the search categories, the counts of changes made here and the stored destinations the phone did not send.
     */
    private void destSync(DataOutputStream out, DataInputStream in, User user) throws IOException {
        int categoryVersion = in.readInt();
        readByteString(in);
        readByteString(in);
        in.readBoolean();
        List<Integer> sent = new ArrayList<>();
        int[] changes = storeDestinations(in, in.readShort(), true, user, sent);
        out.writeByte(0);
        writeServices(out);
        boolean categories = categoryVersion != 1;
        out.writeBoolean(categories);
        if (categories) {
            out.writeInt(1);
            List<PlaceData.Category> roots = new ArrayList<>();
            for (PlaceData.Category c : data.categories) if (c.parent == 0) roots.add(c);
            out.writeByte(roots.size());
            for (PlaceData.Category c : roots) {
                out.writeShort(c.code);
                writeByteString(out, c.name);
                out.writeByte(7);  // visible, searchable, selectable
                List<PlaceData.Category> subs = new ArrayList<>();
                for (PlaceData.Category s : data.categories) if (s.parent == c.code) subs.add(s);
                out.writeByte(subs.size());
                for (PlaceData.Category s : subs) {
                    out.writeShort(s.code);
                    writeByteString(out, s.name);
                    out.writeByte(7);
                }
            }
        }
        out.writeBoolean(true);
        writeByteString(out, null);
        for (int n : changes) out.writeByte(n);
        List<Destination> back = storedBesides(user, sent);
        out.writeByte(back.size());
        for (Destination d : back) writeDestination(out, d, 7);
        out.writeShort(0);
    }

    /**
     * Stores count posted destinations (a visible flag marks a deletion), noting their numbers in sent; returns the
     * counts {added, updated, deleted}.
     */
    int[] storeDestinations(DataInputStream in, int count, boolean withFolder, User user, List<Integer> sent) throws IOException {
        int[] changes = new int[3];
        for (int i = 0; i < count; i++) {
            Destination d = readDestination(in, withFolder);
            sent.add(d.count);
            if (d.visible) {
                if (user.destinations.remove(d.count) != null) changes[2]++;
            } else {
                changes[user.destinations.put(d.count, d) == null ? 0 : 1]++;
            }
        }
        return changes;
    }

    /** Copies, for the phone, of the user's stored destinations that are not in sent (at most 255). */
    List<Destination> storedBesides(User user, List<Integer> sent) {
        List<Destination> back = new ArrayList<>();
        for (Destination d : user.destinations.values()) if (!sent.contains(d.count) && back.size() < 255) back.add(copyForPhone(d));
        return back;
    }

    /** The services of the data: type, flag, id, title, confirm text, yes and no labels, phone or URL. */
    void writeServices(DataOutputStream out) throws IOException {
        out.writeByte(data.services.size());
        for (PlaceData.Service s : data.services) {
            out.writeShort(s.type);
            out.writeBoolean(s.flagged);
            writeByteString(out, s.id);
            writeByteString(out, s.title);
            writeShortString(out, s.confirm);
            writeByteString(out, "Ja");
            writeByteString(out, "Nej");
            writeShortString(out, s.action);
        }
    }

    private static Destination copyForPhone(Destination d) {
        Destination c = new Destination();
        c.count = d.count; c.timestamp = 0; c.visible = false; c.pinned = true; c.enabled = false;
        c.name = d.name; c.mode = d.mode; c.comment = d.comment; c.extra = d.extra; c.rank = d.rank;
        c.folder = d.folder; c.shortText = d.shortText; c.address = d.address; c.lat = d.lat; c.lon = d.lon;
        return c;
    }

    /** Stores the reported positions {lat, lon, age s, speed, heading, state, quality}. */
    private void reportPositions(DataOutputStream out, DataInputStream in, User user) throws IOException {
        int count = in.readShort();
        for (int i = 0; i < count; i++)
            user.positions.add(new int[] {in.readInt(), in.readInt(), in.readInt(), in.readShort(), in.readShort(), in.readByte(), in.readInt()});
        out.writeByte(0);
    }

    private void service(DataOutputStream out, Map<String, String> q) throws IOException {
        PlaceData.Service service = null;
        for (PlaceData.Service s : data.services) if (s.id.equals(q.get("id"))) service = s;
        if (service == null) {
            out.writeByte(70);
            writeShortString(out, "Okänd tjänst.");
            return;
        }
        int lat = intParam(q, "la", 0), lon = intParam(q, "lo", 0);
        Object[] near = data.nearestStreet(lat, lon, 2000);
        String where = near == null ? Lookups.degrees(lat, lon)
                : ((PlaceData.Street) near[0]).name + " " + ((int[]) near[1])[0] + ", " + ((PlaceData.Street) near[0]).city;
        out.writeByte(0);
        writeByteString(out, service.replyTitle);
        writeShortString(out, service.replyText + "\nPosition: " + where);
        writeByteString(out, null);
        writeShortString(out, null);
        writeByteString(out, null);
        writeShortString(out, null);
        writeByteString(out, null);
    }

    private void transferSend(DataOutputStream out, DataInputStream in, Map<String, String> q, String from) throws IOException {
        String to = q.get("to");
        Destination last = receiveTransfers(in, to, from);
        boolean phone = to != null && to.matches("\\+?[0-9]{5,}");
        out.writeByte(0);
        writeShortString(out, "Destinationen har skickats till " + to + ".");
        writeByteString(out, phone ? to : null);
        writeShortString(out, phone && last != null ? "Du har fått en destination: " + last.name : null);
        out.writeShort(12102);
    }

    /** Keeps the posted destinations (a count, then each) for the recipient; returns the last one. */
    Destination receiveTransfers(DataInputStream in, String to, String from) throws IOException {
        int count = in.readShort();
        Destination last = null;
        for (int i = 0; i < count; i++) {
            Transfer t = new Transfer();
            t.from = from;
            t.to = to;
            t.destination = last = readDestination(in, true);
            transfers.add(t);
        }
        return last;
    }

    /** Hands out the waiting transferred destinations (the stand-in knows no phone numbers, so all of them) once. */
    private void transferGet(DataOutputStream out, String user) throws IOException {
        out.writeByte(0);
        out.writeShort(transfers.size());
        for (Transfer t : transfers) {
            writeByteString(out, t.from);
            writeShortString(out, "Från " + t.from);
            Destination d = copyForPhone(t.destination);
            d.count = 0;
            writeDestination(out, d, 6);
        }
        transfers.clear();
    }

    /** Extra POI categories: the 'P' file body of version 2 (count, then code, flags, parent, icon, name). */
    void extraCategories(DataOutputStream out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream file = new DataOutputStream(bytes);
        List<PlaceData.Category> extra = new ArrayList<>();
        for (PlaceData.Category c : data.categories) if (c.extra) extra.add(c);
        file.writeShort(extra.size());
        for (PlaceData.Category c : extra) {
            file.writeShort(c.code);
            file.writeShort(0x40 | (c.parent != 0 ? 0x80 : 0));
            if (c.parent != 0) file.writeShort(c.parent);
            file.writeByte(0);
            writeByteString(file, c.name);
        }
        out.writeByte(0);
        out.writeInt(bytes.size());
        out.write(bytes.toByteArray());
    }

    private void map(DataOutputStream out, Map<String, String> q) throws IOException {
        int lat = intParam(q, "la", 0), lon = intParam(q, "lo", 0), zoom = intParam(q, "z", 0);
        byte[] png = pictures.map(lat, lon, zoom, intParam(q, "w", 176), intParam(q, "h", 208));
        boolean overlay = q.containsKey("tf");
        out.writeByte(0);
        out.writeBoolean(overlay);
        out.writeInt(png.length);
        out.write(png);
        if (overlay) {
            double scaleY = (zoom <= 0 ? 2000000 : zoom) / 1e7, scaleX = scaleY * PlaceData.cos(lat);
            int halfLat = (int) (intParam(q, "h", 208) / 2 / scaleY), halfLon = (int) (intParam(q, "w", 176) / 2 / scaleX);
            writeTraffic(out, trafficIn(lat - halfLat, lon - halfLon, lat + halfLat, lon + halfLon, intParam(q, "tf", -1)), false, null);
        }
    }

    /** The messages in a box whose category is on in the client's filter (bit n: category n). */
    List<PlaceData.Traffic> trafficIn(int minLat, int minLon, int maxLat, int maxLon, int filter) {
        List<PlaceData.Traffic> list = new ArrayList<>();
        for (PlaceData.Traffic t : data.traffic)
            if (t.lat >= minLat && t.lat <= maxLat && t.lon >= minLon && t.lon <= maxLon && (filter & (1 << t.category)) != 0) list.add(t);
        return list;
    }

    /**
     * Traffic list as TrafficMessageList.readFrom reads it: highlighted (titles and texts follow), for a category
     * (route) list a server id and validity, then the messages, with their distance along the route for a route list.
     */
    private void writeTraffic(DataOutputStream out, List<PlaceData.Traffic> list, boolean routeList, RoutePlanner.Plan route)
            throws IOException {
        out.writeBoolean(true);
        if (routeList) {
            out.writeInt(1);
            out.writeShort(300);
        }
        out.writeShort(list.size());
        for (PlaceData.Traffic t : list) {
            out.writeInt(t.id);
            writeShortString(out, t.headline);
            writeShortString(out, t.text);
            out.writeByte(t.category);
            out.writeByte(0);
            writeByteString(out, t.headline);
            out.writeInt(3600);
            out.writeByte(0);
            out.writeByte(0);  // no rules
            if (routeList) {
                out.writeInt(route == null ? 0 : alongRoute(route, t.lat, t.lon)[0]);
                out.writeShort(5);
                out.writeShort(0);
                out.writeShort(0);
            }
            out.writeByte('P');
            out.writeInt(t.lat);
            out.writeInt(t.lon);
            out.writeByte(0);
        }
    }

    /** {meters along the route to the node nearest a position, meters from that node}. */
    static int[] alongRoute(RoutePlanner.Plan route, int lat, int lon) {
        int along = 0, bestAlong = 0, best = Integer.MAX_VALUE;
        int[] prev = null;
        for (int[] n : route.nodes) {
            if (prev != null) along += PlaceData.distance(prev[0], prev[1], n[0], n[1]);
            int d = PlaceData.distance(n[0], n[1], lat, lon);
            if (d < best) { best = d; bestAlong = along; }
            prev = n;
        }
        return new int[] {bestAlong, best};
    }

    private void traffic(DataOutputStream out, Map<String, String> q, User user) throws IOException {
        out.writeByte(0);
        if (q.containsKey("mila")) {
            int a = intParam(q, "mila", 0), b = intParam(q, "milo", 0), c = intParam(q, "mala", 0), d = intParam(q, "malo", 0);
            writeTraffic(out, trafficIn(Math.min(a, c), Math.min(b, d), Math.max(a, c), Math.max(b, d), intParam(q, "tf", -1)), false, null);
            return;
        }
        List<PlaceData.Traffic> list = new ArrayList<>();
        int filter = intParam(q, "tf", -1);
        if (user.route != null)
            for (PlaceData.Traffic t : data.traffic)
                if (alongRoute(user.route, t.lat, t.lon)[1] <= 1000 && (filter & (1 << t.category)) != 0) list.add(t);
        writeTraffic(out, list, intParam(q, "sp", -1) != -1, user.route);
    }

    void trafficDetails(DataOutputStream out, Map<String, String> q) throws IOException {
        String[] ids = q.getOrDefault("ids", "0").split(",");
        List<PlaceData.Traffic> list = new ArrayList<>();
        for (int i = 1; i < ids.length; i++)
            for (PlaceData.Traffic t : data.traffic) if (String.valueOf(t.id).equals(ids[i].trim())) list.add(t);
        out.writeByte(0);
        out.writeByte(list.size());
        for (PlaceData.Traffic t : list) {
            out.writeInt(t.id);
            writeShortString(out, t.headline);
            writeShortString(out, t.text);
        }
    }

    private void weather(DataOutputStream out, Map<String, String> q) throws IOException {
        int lat = intParam(q, "la", 0), lon = intParam(q, "lo", 0);
        PlaceData.Weather w = nearestWeather(lat, lon);
        int background;
        try {
            background = (int) Long.parseLong(q.getOrDefault("bg", "ffffff"), 16);
        } catch (NumberFormatException e) {
            background = 0xFFFFFF;
        }
        byte[] png = pictures.weather(w, intParam(q, "pt", 0), intParam(q, "iw", 176), background);
        out.writeByte(0);
        writeByteString(out, "1".equals(q.get("gln")) ? w.name : null);  // a name for the place only where asked
        out.writeInt(png.length);
        out.write(png);
    }

    PlaceData.Weather nearestWeather(int lat, int lon) {
        return data.weather.stream().min(Comparator.comparingInt(x -> PlaceData.distance(lat, lon, x.lat, x.lon))).get();
    }

    /**
     * route2/reroute2 and the other generations' route requests: the route from fla/flo through la0/lo0 .. (ndest) in the
     * generation's Route layout, then its first map areas (for a /wse1/ request with tpv, the traffic along the
     * route after the first one).
     */
    void route(DataOutputStream out, Map<String, String> q, User user, String generation) throws IOException {
        if (!q.containsKey("fla") || !q.containsKey("flo")) {
            out.writeByte(13);  // no valid start
            return;
        }
        if (!q.containsKey("la0") || !q.containsKey("lo0")) {
            out.writeByte(12);  // no valid destination
            return;
        }
        int fla = intParam(q, "fla", 0), flo = intParam(q, "flo", 0), la = intParam(q, "la0", 0), lo = intParam(q, "lo0", 0);
        if (PlaceData.distance(fla, flo, la, lo) > 3000000) {
            out.writeByte(11);  // route too long
            return;
        }
        int[][] stops = new int[Math.max(1, intParam(q, "ndest", 1))][];
        for (int i = 0; i < stops.length; i++) stops[i] = new int[] {intParam(q, "la" + i, la), intParam(q, "lo" + i, lo)};
        RoutePlanner.Plan plan = planner.plan(fla, flo, stops, q.get("sn" + (stops.length - 1)));
        user.route = plan;
        out.writeByte(0);
        RoutePlanner.writeRoute(out, plan, generation);
        byte[] traffic = null;
        if (generation.equals("wse") && q.containsKey("tpv")) {
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            List<PlaceData.Traffic> along = new ArrayList<>();
            for (PlaceData.Traffic t : data.traffic) if (alongRoute(plan, t.lat, t.lon)[1] <= 1000) along.add(t);
            Map<String, String> routeQuery = new HashMap<>(q);
            routeQuery.put("sp", "0");
            new OtherLayouts(this, user, null, routeQuery, null).writeTraffic(new DataOutputStream(list), along, "001", true);
            traffic = list.toByteArray();
        }
        RoutePlanner.writeMaps(out, plan, 0, Math.min(FIRST_MAPS, Math.max(1, intParam(q, "mcs", 100))) - 1,
                generation.equals("wse"), traffic);
    }

    /** Where the hybrid map files lie; the list gives this URL as the maps' version. */
    static final String MAP_PATH = "/hybrid/1/", MAP_BASE = "http://maps.navserver.example" + MAP_PATH;

    /** The hybrid map partitions: base URL, then each one's id, name and files (name, size). */
    private void hybridList(DataOutputStream out) throws IOException {
        writeByteString(out, MAP_BASE);
        out.writeShort(data.maps.size());
        for (String[] map : data.maps) {
            writeByteString(out, map[1]);
            writeByteString(out, map[2]);
            String[] files = map[3].split(",");
            out.writeShort(files.length);
            for (String file : files) {
                writeByteString(out, file.split(":")[0]);
                out.writeLong(Long.parseLong(file.split(":")[1]));
            }
        }
    }

    static void writeByteString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.write(255);
            return;
        }
        byte[] b = s.getBytes(CHARSET.get());
        int n = Math.min(127, b.length);
        out.write(n);
        out.write(b, 0, n);
    }

    static void writeShortString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.writeShort(0xFFFF);
            return;
        }
        byte[] b = s.getBytes(CHARSET.get());
        out.writeShort(b.length);
        out.write(b);
    }

    static String readByteString(DataInputStream in) throws IOException {
        int n = in.read();
        if (n == 255 || n < 0) return null;
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, CHARSET.get());
    }

    static String readShortString(DataInputStream in) throws IOException {
        int n = in.readShort();
        if (n == -1) return null;
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, CHARSET.get());
    }
}
