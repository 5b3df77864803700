/*
 * Stand-in navigation server, continued: the request layouts of the client copies outside the build, told apart
 * by the path prefix they send — "old" (//partner1/ of 003, //nav1/ of 004), "wse" (/wse1/, 001 and 009, UTF-8 strings
 * after a 03 02 01 00 marker) and "customer" (/customer1/, 013). Each answer is computed from the request and the
 * place data with the lookups, routes and pictures of the built copy's answers, in the layout that copy parses.
 * Strings that 009 reads with its DataReader (missing in every part) are taken as in 001's StringIo: readString
 * and readOptionalString a byte-length string, readLongString and readNullableString a short-length one.
 */
package stub.navserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

class OtherLayouts {

    /** Side in pixels of a 013 map tile. */
    static final int TILE = 128;
    /** Most tiles sent for one request. */
    static final int MAX_TILES = 30;

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private final NavServer server;
    private final NavServer.User user;
    private final String userNumber;
    private final Map<String, String> q;
    private final DataInputStream in;
    private final Lookups lookups;

    OtherLayouts(NavServer server, NavServer.User user, String userNumber, Map<String, String> q, DataInputStream in) {
        this.server = server;
        this.user = user;
        this.userNumber = userNumber;
        this.q = q;
        this.in = in;
        this.lookups = new Lookups(server.data, server.pictures);
    }

    /** Writes the answer (result status and payload) of a generation:service/cmd key; false when it has none here. */
    boolean answer(DataOutputStream out, String key) throws IOException {
        switch (key) {
            case "customer:Map/tiles": case "wse:Map/tiles": case ":Map/tiles": out.writeByte(0); tiles(out, key.startsWith("wse")); break;
            case "customer:Lookup/ywp4": out.writeByte(0); directoryPage(out, false); break;
            case "wse:Lookup/ywp6": case "wse:Lookup/ywp8": out.writeByte(0); gzip(out, o -> directoryPage(o, true)); break;
            case "wse:Lookup/localSearch3": case "wse:Lookup/ols3": case "wse:Lookup/localSearch4": case "wse:Lookup/ols4":
                out.writeByte(0);
                gzip(out, this::localSearch);
                break;
            case "wse:Lookup/crossing3": case ":Lookup/crossing3": crossing(out); break;
            case "wse:Lookup/destDetails6": case "wse:Lookup/destDetails9": out.writeByte(0); destinationDetails(out, key.endsWith("9")); break;
            case "wse:User/destSync12": case "wse:User/destSync13": out.writeByte(0); gzip(out, o -> destinationSync(o, key.endsWith("13"))); break;
            case "wse:User/transferDestSend3": case "wse:User/transferDestSend4": transferSend(out, key.endsWith("4")); break;
            case "wse:Route/route7": case "wse:Route/reroute7": server.route(out, q, user, "wse"); break;
            case "wse:Route/mapcompl7":
                out.writeByte(0);
                RoutePlanner.writeMaps(out, user.route, NavServer.intParam(q, "fmid", 0), NavServer.intParam(q, "lmid", 0), true, null);
                break;
            case "wse:Route/routeInfo1": case ":Route/routeInfo1": out.writeByte(0); routeInfo(out); break;
            case "wse:Route/avoidInfo": out.writeByte(0); avoidInfo(out); break;
            case "wse:Traffic/traffic5": out.writeByte(0); traffic(out, "009"); break;
            case "wse:Traffic/traffic6": out.writeByte(0); traffic(out, "001"); break;
            case "wse:Traffic/details2": server.trafficDetails(out, q); break;
            case "wse:Traffic/weather":
                // 001 sends the image height (th) and reads a list of labelled images; 009 reads 012's layout
                if (!q.containsKey("th")) return false;
                weather(out);
                break;
            case "wse:Hybrid/list":
                // The stand-in has no offline map layers to hand out
                out.writeByte(0);
                NavServer.writeByteString(out, hybridBase());
                out.writeShort(0);
                break;
            case "wse:Hybrid/download":
                out.writeByte(0);
                NavServer.writeShortString(out, hybridBase() + q.getOrDefault("layer", "") + "/" + NavServer.intParam(q, "fnum", 0));
                break;
            case "old:Lookup/adr": address(out); break;
            case "old:Lookup/poi3": out.writeByte(0); poi(out); break;
            case "old:Lookup/ywp2": lookups.directory(out, q); break;
            case "old:Lookup/ywp": out.writeByte(0); directoryOld(out); break;
            case "old:Lookup/getExtraCat": server.extraCategories(out); break;
            case "old:User/destSync2": out.writeByte(0); destinationSyncOld(out); break;
            case "old:Route/route": case "old:Route/reroute": server.route(out, q, user, "old"); break;
            case "old:Traffic/traffic": out.writeByte(0); traffic(out, "003"); break;
            default: return false;
        }
        return true;
    }

    /** The payload compressed, as the client reads it after the result status of a compr=g request. */
    static void gzip(DataOutputStream out, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream zipped = new DataOutputStream(new GZIPOutputStream(bytes))) {
            body.write(zipped);
        }
        out.write(bytes.toByteArray());
    }

    private static String hybridBase() {
        return "http://server1.navigation.example/wse1/Hybrid/";
    }

    /**
     * tiles: square PNG tiles of the clients' Mercator grid (x = lon * z / 10^7, y = Mercator degrees * z / 100,
     * rows growing northwards), the ones the mt keys ("column,row" joined by '_') name, else all covering the view;
     * each with its size and time (013) or its centre (001, 009).
     */
    private void tiles(DataOutputStream out, boolean wse) throws IOException {
        int scale = NavServer.intParam(q, "z", 0);
        if (scale <= 0) scale = 262144;
        List<int[]> keys = new ArrayList<>();
        if (q.containsKey("mt") && !q.get("mt").isEmpty()) {
            for (String key : q.get("mt").split("_")) {
                String[] cr = key.split(",");
                if (cr.length == 2) keys.add(new int[] {Integer.parseInt(cr[0].trim()), Integer.parseInt(cr[1].trim())});
            }
        } else {
            long x = (long) NavServer.intParam(q, "lo", 0) * scale / 10000000L;
            long y = (long) (mercator(NavServer.intParam(q, "la", 0)) * scale / 100);
            int w = NavServer.intParam(q, "w", 176), h = NavServer.intParam(q, "h", 208);
            for (long c = Math.floorDiv(x - w / 2, TILE); c <= Math.floorDiv(x + w / 2, TILE); c++)
                for (long r = Math.floorDiv(y - h / 2, TILE); r <= Math.floorDiv(y + h / 2, TILE); r++)
                    keys.add(new int[] {(int) c, (int) r});
        }
        keys = keys.subList(0, Math.min(MAX_TILES, keys.size()));
        out.writeShort(keys.size());
        out.writeInt(scale);
        out.writeByte(0);
        out.writeBoolean(true);
        NavServer.writeByteString(out, "Kartdata: stand-in");
        out.writeByte(0);
        NavServer.writeByteString(out, null);
        NavServer.writeShortString(out, null);
        NavServer.writeByteString(out, null);
        NavServer.writeByteString(out, null);
        NavServer.writeByteString(out, null);
        out.writeByte(0);  // no road warnings
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int[] key : keys) {
            int lon = (int) ((key[0] + 0.5) * TILE * 10000000L / scale);
            double degrees = (key[1] + 0.5) * TILE * 100.0 / scale;
            int lat = (int) Math.round(Math.toDegrees(Math.atan(Math.sinh(Math.toRadians(degrees)))) * 100000);
            byte[] png = server.pictures.map(lat, lon, (int) (scale / PlaceData.cos(lat)), TILE, TILE);
            out.writeInt(key[0]);
            out.writeInt(key[1]);
            out.writeInt(wse ? lat : TILE);
            out.writeInt(wse ? lon : now);
            out.writeBoolean(false);
            out.writeInt(png.length);
            out.write(png);
        }
    }

    /** Mercator northing in degrees of a latitude in 1/100000 degree, as the client's projectY computes it. */
    static double mercator(int lat) {
        double phi = Math.toRadians(lat / 100000.0);
        return Math.toDegrees(Math.log((1 + Math.sin(phi)) / Math.cos(phi)));
    }

    /**
     * ywp4 (013 SearchResult), ywp6 (009 Site) and ywp8 (001 TrackedRoute): a title, no blocks, the hit count, page
     * and page count, one page of persons or companies, and a footer. The /wse1/ items (IconItem) index an icon and
     * end with a visible flag, no rating, no button list and no note; 013's (Poi) end with a highlight flag.
     */
    private void directoryPage(DataOutputStream out, boolean wse) throws IOException {
        List<PlaceData.Place> hits = lookups.directoryHits(q);
        int pages = Math.max(1, (hits.size() + Lookups.PAGE - 1) / Lookups.PAGE);
        int page = Math.max(1, Math.min(pages, NavServer.intParam(q, "page", 1)));
        List<PlaceData.Place> shown = hits.subList((page - 1) * Lookups.PAGE, Math.min(hits.size(), page * Lookups.PAGE));
        boolean persons = NavServer.intParam(q, "type", 0) == 0;
        if (wse) {
            out.writeByte(1);
            writeIcon(out, persons ? 1 : 2);
        } else {
            out.writeByte(0);
        }
        out.writeByte(-1);
        NavServer.writeShortString(out, persons ? "Personer" : "Företag");
        out.writeShort(0);
        out.writeBoolean(false);
        out.writeShort(hits.size());
        out.writeShort(page);
        out.writeShort(pages);
        out.writeShort(shown.size());
        for (PlaceData.Place p : shown) {
            out.writeBoolean(true);
            NavServer.writeShortString(out, wse ? "D" + p.id : p.displayName());
            NavServer.writeByteString(out, wse ? p.displayName() : p.kind.equals("person") ? "Privatperson" : p.description);
            out.writeByte(0);
            NavServer.writeByteString(out, p.street + " " + p.number);
            NavServer.writeByteString(out, p.city);
            NavServer.writeByteString(out, p.web);
            out.writeShort(0);
            NavServer.writeByteString(out, p.phone);
            NavServer.writeShortString(out, wse ? (p.kind.equals("person") ? "Privatperson" : p.description) : "D" + p.id);
            out.writeBoolean(true);
            lookups.writeAddress(out, p);
            out.writeBoolean(true);
            out.writeInt(p.lat);
            out.writeInt(p.lon);
            if (wse) {
                out.writeBoolean(true);
                out.writeBoolean(false);
                NavServer.writeShortString(out, null);
                NavServer.writeByteString(out, null);
            } else {
                out.writeBoolean(false);
            }
        }
        NavServer.writeShortString(out, hits.isEmpty() ? "Inga träffar." : null);
    }

    /** 001 weather: the nearest weather place's name and one picture, today's weather or the forecast (pt). */
    private void weather(DataOutputStream out) throws IOException {
        PlaceData.Weather w = server.nearestWeather(NavServer.intParam(q, "la", 0), NavServer.intParam(q, "lo", 0));
        int days = NavServer.intParam(q, "pt", 0);
        byte[] png = server.pictures.weather(w, days, NavServer.intParam(q, "iw", 176), 0xFFFFFF);
        out.writeByte(0);
        NavServer.writeByteString(out, w.name);
        out.writeByte(1);
        NavServer.writeByteString(out, days == 0 ? "Idag" : "Prognos");
        out.writeInt(png.length);
        out.write(png);
    }

    /** 004 ywp (PoiList of Waypoints): the first page of persons or companies, each with its text, address and position. */
    private void directoryOld(DataOutputStream out) throws IOException {
        List<PlaceData.Place> hits = lookups.directoryHits(q);
        hits = hits.subList(0, Math.min(hits.size(), Lookups.PAGE));
        out.writeShort(0);
        out.writeShort(hits.size());
        for (PlaceData.Place p : hits) {
            NavServer.writeByteString(out, "D" + p.id);
            NavServer.writeByteString(out, p.kind.equals("person") ? "Privatperson" : p.description);
            NavServer.writeByteString(out, p.displayName());
            NavServer.writeByteString(out, p.phone);
            out.writeShort(p.kind.equals("person") ? 0 : 1);
            NavServer.writeByteString(out, null);
            NavServer.writeShortString(out, p.street + " " + p.number + ", " + p.city + (p.web == null ? "" : "\n" + p.web));
            out.writeBoolean(true);
            lookups.writeAddress(out, p);
            out.writeBoolean(true);
            out.writeInt(p.lat);
            out.writeInt(p.lon);
        }
    }

    /** An icon as the /wse1/ clients read it (OverlayImage, Sprite): anchor offsets, no link, PNG. */
    private void writeIcon(DataOutputStream out, int category) throws IOException {
        byte[] png = server.pictures.icon(category);
        out.writeByte(8);
        out.writeByte(8);
        out.writeByte(-1);
        out.writeShort(png.length);
        out.write(png);
    }

    /** localSearch3/4 and ols3/4 (009 CameraSite, 001 RouteLeg): category icons, the search centre, and the POIs with their distance. */
    private void localSearch(DataOutputStream out) throws IOException {
        Map<PlaceData.Place, Integer> distances = new LinkedHashMap<>();
        List<PlaceData.Place> page = lookups.poiPage(q, user.route, distances, false);
        boolean near = q.containsKey("la") && q.containsKey("lo");
        int category = NavServer.intParam(q, "cn", 0);
        List<Integer> icons = new ArrayList<>();
        for (PlaceData.Place p : page) if (!icons.contains(p.category)) icons.add(p.category);
        out.writeByte(icons.size());
        for (int c : icons) writeIcon(out, c);
        out.writeByte(icons.indexOf(category));
        out.writeShort(page.size());
        out.writeInt(near ? 1 : -1);  // a link id: items carry their distance
        out.writeByte(near ? 1 : 0);
        if (near) {
            int radius = 0;
            for (PlaceData.Place p : page) radius = Math.max(radius, distances.get(p));
            out.writeInt(NavServer.intParam(q, "la", 0));
            out.writeInt(NavServer.intParam(q, "lo", 0));
            out.writeInt(radius);
        }
        out.writeByte(2);  // items with text, phone, web and category, without the long text
        out.writeShort(0);
        PlaceData.Category c = server.data.category(category);
        NavServer.writeByteString(out, c == null ? "Sökresultat" : c.name);
        NavServer.writeShortString(out, null);
        for (PlaceData.Place p : page) {
            boolean camera = server.data.inCategory(p, 1000);
            NavServer.writeByteString(out, p.name);
            out.writeByte(icons.indexOf(p.category));
            out.writeByte(camera ? 1 : 0);
            out.writeBoolean(true);
            NavServer.writeShortString(out, camera ? p.description : null);
            NavServer.writeByteString(out, camera ? null : p.description);
            NavServer.writeByteString(out, p.phone);
            NavServer.writeByteString(out, p.web);
            out.writeInt(p.category);
            out.writeBoolean(true);
            lookups.writeAddress(out, p);
            out.writeInt(p.lat);
            out.writeInt(p.lon);
            out.writeByte(0);
            if (near) {
                out.writeShort(Math.min(32767, distances.get(p)));
                out.writeByte(0);
            }
        }
    }

    /** crossing3: the crossings of street1 and street2 in the city, as an address list, or the not-found status. */
    private void crossing(DataOutputStream out) throws IOException {
        Map<String, String> crossing = new java.util.HashMap<>(q);
        crossing.put("street", q.getOrDefault("street1", "") + " / " + q.getOrDefault("street2", ""));
        crossing.remove("number");
        lookups.address(out, crossing);
    }

    /** 003 adr: the first hit as a version 1 search result (address and position), or the not-found status. */
    private void address(DataOutputStream out) throws IOException {
        Object found = lookups.addressHits(q);
        if (found instanceof Integer) {
            out.writeByte((Integer) found);
            return;
        }
        List<?> hits = (List<?>) found;
        Object[] h = (Object[]) hits.get(0);
        PlaceData.City city = (PlaceData.City) h[0];
        out.writeByte(0);
        out.writeShort(1);
        out.writeShort(hits.size());
        out.writeByte(0);
        Lookups.writeAddress(out, city.country, city.region, city.name, city.postal, (String) h[1], (String) h[2]);
        out.writeInt((Integer) h[3]);
        out.writeInt((Integer) h[4]);
    }

    /** 003 poi3 (PoiList): the POIs nearest the position (or along the last route), with details and address. */
    private void poi(DataOutputStream out) throws IOException {
        Map<PlaceData.Place, Integer> distances = new LinkedHashMap<>();
        List<PlaceData.Place> page = lookups.poiPage(q, user.route, distances, false);
        boolean near = q.containsKey("la") && q.containsKey("lo");
        out.writeShort(page.size());
        out.writeInt(-1);  // no limit and kind per item
        out.writeByte(near ? 1 : 0);
        if (near) {
            int radius = 0;
            for (PlaceData.Place p : page) radius = Math.max(radius, distances.get(p));
            out.writeInt(NavServer.intParam(q, "la", 0));
            out.writeInt(NavServer.intParam(q, "lo", 0));
            out.writeInt(radius);
        }
        out.writeBoolean(true);
        for (PlaceData.Place p : page) {
            boolean camera = server.data.inCategory(p, 1000);
            NavServer.writeByteString(out, p.name);
            NavServer.writeShortString(out, camera ? p.description : null);
            out.writeShort(p.category);
            out.writeShort(p.category);
            NavServer.writeByteString(out, camera ? null : p.description);
            NavServer.writeByteString(out, p.phone);
            NavServer.writeByteString(out, p.web);
            out.writeInt(p.category);
            NavServer.writeShortString(out, null);
            out.writeBoolean(true);
            lookups.writeAddress(out, p);
            out.writeInt(p.lat);
            out.writeInt(p.lon);
        }
    }

    /** The place of the data nearest a position within 50 m, or null. */
    private PlaceData.Place placeAt(int lat, int lon) {
        PlaceData.Place best = null;
        for (PlaceData.Place p : server.data.places)
            if (PlaceData.distance(lat, lon, p.lat, p.lon) <= 50
                    && (best == null || PlaceData.distance(lat, lon, p.lat, p.lon) < PlaceData.distance(lat, lon, best.lat, best.lon)))
                best = p;
        return best;
    }

    /** Seconds to drive a distance at the stand-in's link speeds (50 km/h, 90 km/h over 20 km). */
    static int seconds(int meters) {
        return meters * 36 / (meters > 20000 ? 900 : 500);
    }

    /**
     * destDetails6 (009) and 9 (001): the place at the position (009: name, description, category and phone; 001:
     * no details file, phone, category and no e-mail), the requested icon, the street address (ga), 009's weather
     * picture (gw), the route and straight-line distances and times from the current position (fla, flo), and for
     * 001 no latest time and no stops.
     */
    private void destinationDetails(DataOutputStream out, boolean v9) throws IOException {
        int lat = NavServer.intParam(q, "la", 0), lon = NavServer.intParam(q, "lo", 0);
        PlaceData.Place p = q.containsKey("la") ? placeAt(lat, lon) : null;
        out.writeBoolean(p != null);
        if (p != null) {
            out.writeBoolean(true);
            lookups.writeAddress(out, p);
            NavServer.writeByteString(out, v9 ? null : p.displayName());
            NavServer.writeByteString(out, v9 ? p.phone : p.description);
            out.writeInt(p.kind.equals("poi") ? p.category : 0);
            if (v9) NavServer.writeShortString(out, null);
            else NavServer.writeByteString(out, p.phone);
        } else if (q.containsKey("provider")) {
            out.writeBoolean(false);  // a favourite or directory item: no stored details
        }
        int icon = NavServer.intParam(q, "iid", 0);
        out.writeBoolean(icon != 0);
        if (icon != 0) {
            byte[] png = server.pictures.icon(icon);
            out.writeShort(0);
            out.writeInt(png.length);
            out.write(png);
        }
        Object[] street = NavServer.intParam(q, "ga", 0) == 1 ? server.data.nearestStreet(lat, lon, 2000) : null;
        out.writeBoolean(street != null);
        if (street != null) {
            PlaceData.Street s = (PlaceData.Street) street[0];
            PlaceData.City c = server.data.city(s.country, s.city);
            String number = String.valueOf(((int[]) street[1])[0]);
            NavServer.writeByteString(out, s.name + " " + number);
            Lookups.writeAddress(out, s.country, c.region, c.name, c.postal, s.name, number);
        }
        if (!v9 && NavServer.intParam(q, "gw", 0) == 1) {
            PlaceData.Weather w = server.nearestWeather(lat, lon);
            byte[] png = server.pictures.weather(w, 0, NavServer.intParam(q, "iw", 176), 0xFFFFFF);
            out.writeInt(png.length);
            out.write(png);
        } else if (!v9) {
            out.writeInt(0);
        }
        boolean from = q.containsKey("fla") && q.containsKey("flo") && q.containsKey("la");
        int fla = NavServer.intParam(q, "fla", 0), flo = NavServer.intParam(q, "flo", 0);
        int route = from ? server.planner.plan(fla, flo, lat, lon, null).meters : -1;
        int beeline = from ? PlaceData.distance(fla, flo, lat, lon) : -1;
        out.writeInt(route);
        out.writeInt(from ? seconds(route) : -1);
        out.writeInt(beeline);
        out.writeInt(from ? seconds(beeline) : -1);
        if (v9) {
            out.writeInt(-1);
            out.writeInt(0);
        }
    }

    /** routeInfo1: for each destination (la0..), the distance and driving time from the start, and its address (gaN). */
    private void routeInfo(DataOutputStream out) throws IOException {
        int count = Math.min(255, NavServer.intParam(q, "ndest", 0));
        int lat = NavServer.intParam(q, "fla", 0), lon = NavServer.intParam(q, "flo", 0), meters = 0, time = 0;
        out.writeByte(count);
        for (int i = 0; i < count; i++) {
            int la = NavServer.intParam(q, "la" + i, 0), lo = NavServer.intParam(q, "lo" + i, 0);
            int leg = server.planner.plan(lat, lon, la, lo, null).meters;
            meters += leg;
            time += seconds(leg);
            out.writeByte(i);
            out.writeInt(meters);
            out.writeInt(time);
            Object[] street = NavServer.intParam(q, "ga" + i, 0) == 1 ? server.data.nearestStreet(la, lo, 2000) : null;
            out.writeBoolean(street != null);
            if (street != null) {
                PlaceData.Street s = (PlaceData.Street) street[0];
                PlaceData.City c = server.data.city(s.country, s.city);
                Lookups.writeAddress(out, s.country, c.region, c.name, c.postal, s.name, String.valueOf(((int[]) street[1])[0]));
            }
            lat = la;
            lon = lo;
        }
    }

    /** avoidInfo (001): the length of the route to the first destination and the ids of the avoided links asked for. */
    private void avoidInfo(DataOutputStream out) throws IOException {
        RoutePlanner.Plan plan = server.planner.plan(NavServer.intParam(q, "fla", 0), NavServer.intParam(q, "flo", 0),
                NavServer.intParam(q, "la0", 0), NavServer.intParam(q, "lo0", 0), q.get("sn0"));
        NavServer.writeByteString(out, "Undvik vägavsnitt");
        NavServer.writeShortString(out, String.format(Locale.ROOT, "Vägen blir %.1f km.", plan.meters / 1000.0));
        out.writeBoolean(false);
        List<Integer> ids = new ArrayList<>();
        for (String id : q.getOrDefault("avoid", "").split("\\D+")) if (!id.isEmpty()) ids.add(Integer.parseInt(id));
        out.writeShort(ids.size());
        for (int id : ids) out.writeInt(id);
    }

    /**
     * Traffic of the box (mila..malo) or, with sp, along the user's last route, in the layout of 003 (ExpiringCache),
     * 009 (TrafficInfo) or 001 (Departures).
     */
    private void traffic(DataOutputStream out, String part) throws IOException {
        boolean route = q.containsKey("sp");
        List<PlaceData.Traffic> list = new ArrayList<>();
        if (!route) {
            int a = NavServer.intParam(q, "mila", 0), b = NavServer.intParam(q, "milo", 0);
            int c = NavServer.intParam(q, "mala", 0), d = NavServer.intParam(q, "malo", 0);
            list = server.trafficIn(Math.min(a, c), Math.min(b, d), Math.max(a, c), Math.max(b, d), NavServer.intParam(q, "tf", -1));
        } else if (user.route != null) {
            for (PlaceData.Traffic t : server.data.traffic) if (NavServer.alongRoute(user.route, t.lat, t.lon)[1] <= 1000) list.add(t);
        }
        writeTraffic(out, list, part, route);
    }

    /** A traffic list in the layout of 003, 009 or 001; a route list carries each message's distance along the route. */
    void writeTraffic(DataOutputStream out, List<PlaceData.Traffic> list, String part, boolean route) throws IOException {
        out.writeBoolean(true);
        if (route && !part.equals("003")) {
            out.writeInt(1);
            out.writeShort(300);
            out.writeShort(0);
            out.writeBoolean(false);
        }
        out.writeShort(list.size());
        for (PlaceData.Traffic t : list) {
            out.writeInt(t.id);
            if (part.equals("009")) {
                NavServer.writeByteString(out, t.headline);
                NavServer.writeByteString(out, t.text);
            } else {
                NavServer.writeShortString(out, t.headline);
                NavServer.writeShortString(out, t.text);
            }
            out.writeByte(t.category);
            if (!part.equals("003")) {
                out.writeByte(0);
                NavServer.writeByteString(out, t.headline);
            }
            out.writeInt(3600);
            if (part.equals("001")) {
                out.writeByte(t.category == 2 ? 1 : -1);  // an accident is an alert
                Object[] street = server.data.nearestStreet(t.lat, t.lon, 2000);
                NavServer.writeByteString(out, street == null ? null : ((PlaceData.Street) street[0]).name);
                out.writeBoolean(false);
                NavServer.writeByteString(out, null);
            }
            if (!part.equals("003")) {
                out.writeByte(0);
                out.writeByte(0);  // no rules
            }
            if (route && !part.equals("003")) {
                out.writeInt(user.route == null ? 0 : NavServer.alongRoute(user.route, t.lat, t.lon)[0]);
                out.writeShort(part.equals("009") ? 5 : 0);
                out.writeShort(0);
                out.writeShort(0);
            }
            out.writeByte('P');
            out.writeInt(t.lat);
            out.writeInt(t.lon);
            out.writeByte(0);
        }
    }

    /**
     * destSync12 (009) and 13 (001): stores the posted destinations; answers with the services, 009's search
     * categories (unless the phone's catH is current; 001's category file is left as it is), no countries or stations,
     * 009's last reported position, no server strings, the change counts and the stored destinations the phone did
     * not send.
     */
    private void destinationSync(DataOutputStream out, boolean v13) throws IOException {
        int categoryVersion = v13 ? 1 : in.readInt();
        if (v13) in.readInt();
        in.readInt();
        if (v13) NavServer.readShortString(in);
        else NavServer.readByteString(in);
        NavServer.readByteString(in);
        NavServer.readByteString(in);
        in.readBoolean();
        List<Integer> sent = new ArrayList<>();
        int[] changes = server.storeDestinations(in, in.readShort(), true, user, sent);
        server.writeServices(out);
        boolean categories = categoryVersion != 1;
        out.writeBoolean(categories);
        if (categories) {
            out.writeInt(1);
            List<PlaceData.Category> roots = new ArrayList<>();
            for (PlaceData.Category c : server.data.categories) if (c.parent == 0) roots.add(c);
            out.writeByte(roots.size());
            for (PlaceData.Category c : roots) {
                out.writeShort(c.code);
                NavServer.writeByteString(out, c.name);
                List<PlaceData.Category> subs = new ArrayList<>();
                for (PlaceData.Category s : server.data.categories) if (s.parent == c.code) subs.add(s);
                out.writeByte(0x0F);  // selectable, highlighted, expandable, listed
                out.writeByte(subs.size());
                for (PlaceData.Category s : subs) {
                    out.writeShort(s.code);
                    NavServer.writeByteString(out, s.name);
                    out.writeByte(1);
                }
            }
        }
        out.writeBoolean(false);
        int[] last = v13 || user.positions.isEmpty() ? null : user.positions.get(user.positions.size() - 1);
        out.writeBoolean(last != null);
        if (last != null) {
            out.writeInt(last[0]);
            out.writeInt(last[1]);
            out.writeShort(0);
        }
        out.writeShort(0);
        out.writeBoolean(true);
        NavServer.writeByteString(out, null);
        for (int n : changes) out.writeByte(n);
        List<NavServer.Destination> back = server.storedBesides(user, sent);
        out.writeByte(back.size());
        for (NavServer.Destination d : back) NavServer.writeDestination(out, d, 7);
        out.writeShort(0);
        out.writeShort(0);
    }

    /** 003 destSync2: stores the posted places; answers the change counts and the stored places the phone did not send. */
    private void destinationSyncOld(DataOutputStream out) throws IOException {
        in.readBoolean();
        List<Integer> sent = new ArrayList<>();
        int[] changes = server.storeDestinations(in, in.readShort(), false, user, sent);
        for (int n : changes) out.writeByte(n);
        List<NavServer.Destination> back = server.storedBesides(user, sent);
        out.writeByte(back.size());
        for (NavServer.Destination d : back) NavServer.writeDestination(out, d, 6);
    }

    /** transferDestSend3 (009) and 4 (001): keeps the destination for the recipient; the text, and an SMS for a phone. */
    private void transferSend(DataOutputStream out, boolean version4) throws IOException {
        String to = q.get("to");
        NavServer.Destination last = server.receiveTransfers(in, to, userNumber);
        boolean phone = to != null && to.matches("\\+?[0-9]{5,}");
        String text = "Destinationen har skickats till " + to + ".";
        String sms = phone && last != null ? "Du har fått en destination: " + last.name : null;
        out.writeByte(0);
        if (version4) {
            out.writeByte(0);
            NavServer.writeShortString(out, "Dela destination");
            NavServer.writeShortString(out, text);
            NavServer.writeShortString(out, null);
            NavServer.writeByteString(out, sms);
            NavServer.writeShortString(out, phone ? to : null);
        } else {
            NavServer.writeByteString(out, text);
            NavServer.writeByteString(out, null);
            NavServer.writeByteString(out, phone ? to : null);
            NavServer.writeByteString(out, sms);
        }
        out.writeShort(12102);
    }
}
