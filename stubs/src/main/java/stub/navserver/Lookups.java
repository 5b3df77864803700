/*
 * Stand-in for the navigation server's lookup service (Lookup?cmd=adr3, coord, pos, altPos, poi6, localSearch,
 * destDetails, ywp3): searches the place data and writes each answer in the layout that the client's parsers
 * (PoiGroup, Address, PoiItem, SearchResultItem, RouteLocation, StoredRouteItem) read, or the client's
 * not-found status (20 city, 22 street, 21 house number, 30 position, 40 coordinate format).
 */
package stub.navserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Lookups {

    static final int PAGE = 20;

    private final PlaceData data;
    private final Pictures pictures;

    Lookups(PlaceData data, Pictures pictures) {
        this.data = data;
        this.pictures = pictures;
    }

    static void writeAddress(DataOutputStream out, String country, String region, String city, String postal,
            String street, String number) throws IOException {
        NavServer.writeByteString(out, country);
        NavServer.writeByteString(out, region);
        NavServer.writeByteString(out, city);
        NavServer.writeByteString(out, "");
        NavServer.writeByteString(out, postal);
        NavServer.writeByteString(out, street);
        NavServer.writeByteString(out, number);
    }

    void writeAddress(DataOutputStream out, PlaceData.Place p) throws IOException {
        PlaceData.City c = data.city(p.country, p.city);
        writeAddress(out, p.country, c.region, c.name, c.postal, p.street, p.number);
    }

    /** adr3: cities, streets, street intersections ("A/B" or "A & B") or house numbers matching the request. */
    void address(DataOutputStream out, Map<String, String> q) throws IOException {
        Object found = addressHits(q);
        if (found instanceof Integer) {
            out.writeByte((Integer) found);
            return;
        }
        @SuppressWarnings("unchecked")
        List<Object[]> hits = (List<Object[]>) found;
        int total = Math.min(hits.size(), 50);
        out.writeByte(0);
        out.writeShort(total);
        out.writeShort(0);
        out.writeShort(0);
        NavServer.writeShortString(out, null);
        for (Object[] h : hits.subList(0, total)) writeHit(out, h);
    }

    /** An address hit {city, street name, number, lat, lon}: address, name, postal line and position. */
    static void writeHit(DataOutputStream out, Object[] h) throws IOException {
        PlaceData.City city = (PlaceData.City) h[0];
        String name = ((String) h[1] + " " + h[2]).trim();
        writeAddress(out, city.country, city.region, city.name, city.postal, (String) h[1], (String) h[2]);
        NavServer.writeByteString(out, name.isEmpty() ? city.name : name);
        NavServer.writeByteString(out, (city.postal + " " + city.name).trim());
        out.writeInt((Integer) h[3]);
        out.writeInt((Integer) h[4]);
    }

    /** The hits {city, street name, number, lat, lon} of an address request, or the not-found status (20, 21, 22). */
    Object addressHits(Map<String, String> q) {
        String cityName = q.getOrDefault("city", "");
        List<PlaceData.City> cities = data.findCities(q.get("country"), cityName.isEmpty() ? q.get("postal") : cityName);
        if (cities.isEmpty()) return 20;
        String street = q.getOrDefault("street", "").trim();
        String number = q.get("number");
        // The client's form sends the house number inside the street text ("Kyrkog 5")
        Matcher typed = Pattern.compile("(.*\\D)\\s+(\\d+\\w?)").matcher(street);
        if ((number == null || number.isEmpty()) && typed.matches()) {
            street = typed.group(1).trim();
            number = typed.group(2);
        }
        List<Object[]> hits = new ArrayList<>();
        String[] crossing = street.split("\\s*(/|&| och | and )\\s*");
        for (PlaceData.City city : cities) {
            if (street.isEmpty()) {
                hits.add(new Object[] {city, "", "", city.lat, city.lon});
            } else if (crossing.length == 2) {
                for (PlaceData.Street a : data.findStreets(city, crossing[0]))
                    for (PlaceData.Street b : data.findStreets(city, crossing[1])) {
                        int[] x = intersection(a, b);
                        if (x != null) hits.add(new Object[] {city, a.name + " / " + b.name, "", x[0], x[1]});
                    }
            } else {
                for (PlaceData.Street s : data.findStreets(city, street)) {
                    if (number == null || number.isEmpty()) {
                        int[] mid = s.locate((s.first + s.last) / 2);
                        hits.add(new Object[] {city, s.name, "", mid[0], mid[1]});
                    } else {
                        int[] pos = s.locate(PlaceData.parseNumber(number, -1));
                        if (pos != null) hits.add(new Object[] {city, s.name, number, pos[0], pos[1]});
                    }
                }
            }
        }
        if (!hits.isEmpty()) return hits;
        boolean anyStreet = false;
        for (PlaceData.City city : cities) anyStreet |= !data.findStreets(city, crossing[0]).isEmpty();
        return anyStreet ? 21 : 22;
    }

    /** Crossing point of two street segments, or null when they do not meet. */
    static int[] intersection(PlaceData.Street a, PlaceData.Street b) {
        double x1 = a.lat1, y1 = a.lon1, x2 = a.lat2, y2 = a.lon2, x3 = b.lat1, y3 = b.lon1, x4 = b.lat2, y4 = b.lon2;
        double d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        if (d == 0) return null;
        double t = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / d;
        double u = -((x1 - x2) * (y1 - y3) - (y1 - y2) * (x1 - x3)) / d;
        if (t < 0 || t > 1 || u < 0 || u > 1) return null;
        return new int[] {(int) Math.round(x1 + t * (x2 - x1)), (int) Math.round(y1 + t * (y2 - y1))};
    }

    /**
     * coord: longitude (x) and latitude (y) texts, as the client's "Longitud / X" and "Latitud / Y" fields send them,
     * in decimal degrees, degrees and minutes, or degrees, minutes and seconds.
     */
    void coordinates(DataOutputStream out, Map<String, String> q) throws IOException {
        Integer lat = parseDegrees(q.get("y"), 90), lon = parseDegrees(q.get("x"), 180);
        if (lat == null || lon == null) {
            out.writeByte(40);
            return;
        }
        out.writeByte(0);
        out.writeInt(lat);
        out.writeInt(lon);
    }

    static Integer parseDegrees(String text, int limit) {
        if (text == null) return null;
        String t = text.trim().toUpperCase(Locale.ROOT).replace(',', '.');
        int sign = 1;
        if (t.startsWith("S") || t.startsWith("W") || t.endsWith("S") || t.endsWith("W") || t.startsWith("-")) sign = -1;
        Matcher m = Pattern.compile("(\\d+(?:\\.\\d+)?)(?:[^\\d.]+(\\d+(?:\\.\\d+)?))?(?:[^\\d.]+(\\d+(?:\\.\\d+)?))?")
                .matcher(t.replaceAll("^[NSEOW+-]\\s*|\\s*[NSEOW]$", ""));
        if (!m.matches()) return null;
        double deg = Double.parseDouble(m.group(1));
        if (m.group(2) != null) deg += Double.parseDouble(m.group(2)) / 60;
        if (m.group(3) != null) deg += Double.parseDouble(m.group(3)) / 3600;
        if (deg > limit) return null;
        return (int) Math.round(sign * deg * 100000);
    }

    /** pos: the address of the nearest street within 2 km, or status 30. */
    void position(DataOutputStream out, Map<String, String> q) throws IOException {
        Object[] hit = data.nearestStreet(NavServer.intParam(q, "la", 0), NavServer.intParam(q, "lo", 0), 2000);
        if (hit == null) {
            out.writeByte(30);
            return;
        }
        PlaceData.Street s = (PlaceData.Street) hit[0];
        PlaceData.City c = data.city(s.country, s.city);
        out.writeByte(0);
        writeAddress(out, s.country, c.region, c.name, c.postal, s.name, String.valueOf(((int[]) hit[1])[0]));
    }

    /** altPos: the position in other coordinate notations. */
    void alternativePosition(DataOutputStream out, Map<String, String> q) throws IOException {
        int lat = NavServer.intParam(q, "la", 0), lon = NavServer.intParam(q, "lo", 0);
        out.writeByte(0);
        NavServer.writeShortString(out, "WGS84: " + degrees(lat, lon) + "\n" + minutes(lat, 'N', 'S') + " " + minutes(lon, 'E', 'W'));
    }

    static String degrees(int lat, int lon) {
        return String.format(Locale.ROOT, "%.5f, %.5f", lat / 100000.0, lon / 100000.0);
    }

    static String minutes(int value, char plus, char minus) {
        double v = Math.abs(value) / 100000.0;
        int deg = (int) v;
        return String.format(Locale.ROOT, "%c %d° %06.3f'", value < 0 ? minus : plus, deg, (v - deg) * 60);
    }

    /**
     * poi6 and localSearch: POIs of the category (cn, when it names one) and name (bn), nearest first, around la/lo,
     * or along the user's last route when no position is given; a page of 20 from offset n.
     */
    void poi(DataOutputStream out, Map<String, String> q, RoutePlanner.Plan route, boolean withImages) throws IOException {
        int category = NavServer.intParam(q, "cn", 0);
        if (data.category(category) == null) category = 0;
        boolean near = q.containsKey("la") && q.containsKey("lo");
        int lat = NavServer.intParam(q, "la", 0), lon = NavServer.intParam(q, "lo", 0);
        Map<PlaceData.Place, Integer> distances = new LinkedHashMap<>();
        // n: how many hits the client wants (the POI form's 1, 5, 10, 50; 200 for the route's POIs)
        List<PlaceData.Place> page = poiPage(q, route, distances, true);
        int radius = 0;
        for (PlaceData.Place p : page) radius = Math.max(radius, distances.get(p));
        out.writeByte(0);
        List<Integer> icons = new ArrayList<>();
        if (withImages) {
            for (PlaceData.Place p : page) if (!icons.contains(p.category)) icons.add(p.category);
            out.writeByte(icons.size());
            for (int c : icons) {
                byte[] png = pictures.icon(c);
                out.writeShort(png.length);
                out.write(png);
            }
            out.writeByte(category != 0 && icons.contains(category) ? icons.indexOf(category) : -1);
        }
        out.writeShort(page.size());
        out.writeInt(1);  // group id: items carry distance and kind
        out.writeByte(near ? 1 : 0);
        if (near) {
            out.writeInt(lat);
            out.writeInt(lon);
            out.writeInt(radius);
        }
        out.writeByte(2);  // items without the long text: destDetails fetches it
        out.writeShort(0);
        if (withImages) {
            PlaceData.Category c = data.category(category);
            NavServer.writeByteString(out, c == null ? "Sökresultat" : c.name);
            // the message shown with the reply: on no hit, where nothing was found (#destName: the client's chosen place)
            NavServer.writeShortString(out, !page.isEmpty() ? null
                    : near ? "Inga träffar hittades nära #destName." : "Inga träffar hittades längs rutten.");
        }
        for (PlaceData.Place p : page) {
            boolean camera = data.inCategory(p, 1000);
            NavServer.writeByteString(out, p.name);
            if (withImages) {
                out.writeByte(icons.indexOf(p.category));
                out.writeByte(camera ? 1 : 0);
            }
            NavServer.writeShortString(out, camera ? p.description : null);
            if (!withImages) {
                out.writeShort(p.category);
                out.writeShort(p.category);
            }
            NavServer.writeByteString(out, camera ? null : p.description);
            NavServer.writeByteString(out, p.phone);
            NavServer.writeByteString(out, p.web);
            out.writeInt(p.category);
            out.writeBoolean(true);
            writeAddress(out, p);
            out.writeInt(p.lat);
            out.writeInt(p.lon);
            out.writeByte(0);
            out.writeShort(Math.min(32767, distances.get(p)));
            out.writeByte(0);
        }
    }

    /**
     * A page of 20 from offset n of the POIs of the category (cn, when it names one) and name (bn, or name), nearest
     * first, within 50 km of la/lo, or within 2 km of the user's last route when no position is given; fills in
     * each one's distance in meters.
     */
    List<PlaceData.Place> poiPage(Map<String, String> q, RoutePlanner.Plan route, Map<PlaceData.Place, Integer> distances, boolean nIsCount) {
        int category = NavServer.intParam(q, "cn", 0);
        if (data.category(category) == null) category = 0;
        boolean near = q.containsKey("la") && q.containsKey("lo");
        int lat = NavServer.intParam(q, "la", 0), lon = NavServer.intParam(q, "lo", 0);
        String name = q.containsKey("bn") ? q.get("bn") : q.get("name");
        List<PlaceData.Place> list = new ArrayList<>();
        for (PlaceData.Place p : data.places) {
            if (!p.kind.equals("poi") || !data.inCategory(p, category) || !PlaceData.matches(name, p.name)) continue;
            int d;
            if (near) d = PlaceData.distance(lat, lon, p.lat, p.lon);
            else if (route != null) d = NavServer.alongRoute(route, p.lat, p.lon)[1];
            else d = 0;
            if ((near && d > 50000) || (!near && route != null && d > 2000)) continue;
            list.add(p);
            distances.put(p, d);
        }
        list.sort(Comparator.comparingInt(distances::get));
        if (nIsCount) return list.subList(0, Math.min(list.size(), NavServer.intParam(q, "n", PAGE)));
        int offset = Math.max(0, Math.min(NavServer.intParam(q, "n", 0), list.size()));
        return list.subList(offset, Math.min(list.size(), offset + PAGE));
    }

    /** The POI of that name nearest to a position. */
    private PlaceData.Place findPoi(String name, int lat, int lon) {
        PlaceData.Place best = null;
        for (PlaceData.Place p : data.places)
            if (p.kind.equals("poi") && p.name.equals(name)
                    && (best == null || PlaceData.distance(lat, lon, p.lat, p.lon) < PlaceData.distance(lat, lon, best.lat, best.lon)))
                best = p;
        return best;
    }

    /**
     * destDetails: for a POI (name, la, lo) its address, phone, web, category and long text; for a directory entry
     * (ywpId) its full record; each, and any other item, with the requested icon (iid).
     */
    void destinationDetails(DataOutputStream out, Map<String, String> q) throws IOException {
        int icon = NavServer.intParam(q, "iid", 0);
        out.writeByte(0);
        if (q.containsKey("name") && q.containsKey("la")) {
            PlaceData.Place p = findPoi(q.get("name"), NavServer.intParam(q, "la", 0), NavServer.intParam(q, "lo", 0));
            out.writeBoolean(true);
            out.writeBoolean(p != null);
            if (p != null) writeAddress(out, p);
            NavServer.writeByteString(out, p == null ? null : p.phone);
            NavServer.writeByteString(out, p == null ? null : p.web);
            out.writeInt(p == null ? NavServer.intParam(q, "cn", 0) : p.category);
            NavServer.writeShortString(out, p == null ? null : longText(p));
        } else if (q.containsKey("ywpId")) {
            PlaceData.Place p = directoryEntry(q.get("ywpId"));
            out.writeBoolean(false);
            out.writeBoolean(p != null);
            if (p != null) writeStoredItem(out, p);
        } else {
            // Neither a POI nor a directory entry (a local search hit asking for its icon): no details
            out.writeBoolean(false);
        }
        out.writeBoolean(icon != 0);
        if (icon != 0) {
            byte[] png = pictures.icon(icon);
            out.writeShort(0);
            out.writeInt(png.length);
            out.write(png);
        }
    }

    private String longText(PlaceData.Place p) {
        StringBuilder sb = new StringBuilder();
        if (p.description != null) sb.append(p.description).append('\n');
        sb.append(p.street).append(' ').append(p.number).append(", ").append(p.city);
        if (p.phone != null) sb.append("\nTelefon: ").append(p.phone);
        if (p.web != null) sb.append("\nWebb: ").append(p.web);
        return sb.toString();
    }

    private PlaceData.Place directoryEntry(String id) {
        for (PlaceData.Place p : data.places) if (("D" + p.id).equals(id)) return p;
        return null;
    }

    /** A directory entry as StoredRouteItem.readFields reads it. */
    private void writeStoredItem(DataOutputStream out, PlaceData.Place p) throws IOException {
        out.writeBoolean(true);
        NavServer.writeShortString(out, "D" + p.id);
        NavServer.writeByteString(out, p.displayName());
        NavServer.writeByteString(out, p.kind.equals("person") ? "Privatperson" : p.description);
        NavServer.writeByteString(out, null);
        NavServer.writeByteString(out, p.web);
        out.writeShort(p.kind.equals("person") ? 0 : 1);
        NavServer.writeByteString(out, p.phone);
        NavServer.writeShortString(out, p.street + " " + p.number + ", " + p.city);
        out.writeBoolean(true);
        writeAddress(out, p);
        out.writeBoolean(true);
        out.writeInt(p.lat);
        out.writeInt(p.lon);
    }

    /** ywp3: persons (type 0) or companies (type 1) matching name (and activity), city and country. */
    void directory(DataOutputStream out, Map<String, String> q) throws IOException {
        List<PlaceData.Place> hits = directoryHits(q);
        out.writeByte(0);
        out.writeShort(0);
        int shown = Math.min(hits.size(), PAGE);
        out.writeShort(shown);
        for (PlaceData.Place p : hits.subList(0, shown)) writeStoredItem(out, p);
        NavServer.writeShortString(out, hits.size() > shown ? "Visar " + shown + " av " + hits.size() + " träffar." : null);
    }

    /** The persons (type 0) or companies (type 1) matching name (and activity) or number (+4x sent as 0), city, country and qualifier. */
    List<PlaceData.Place> directoryHits(Map<String, String> q) {
        String kind = NavServer.intParam(q, "type", 0) == 0 ? "person" : "company";
        String country = data.countryCode(q.get("country"));
        List<PlaceData.Place> hits = new ArrayList<>();
        for (PlaceData.Place p : data.places) {
            if (!p.kind.equals(kind) || (country != null && !p.country.equals(country))) continue;
            if (!PlaceData.matches(q.get("city"), p.city)) continue;
            String name = q.get("name");
            boolean nameHit = PlaceData.matches(name, p.name) || PlaceData.matches(name, p.displayName())
                    || (p.firstName != null && PlaceData.matches(name, p.firstName + " " + p.name))
                    || (p.description != null && !kind.equals("person") && PlaceData.matches(name, p.description))
                    || (p.phone != null && PlaceData.matches(name, p.phone.replaceFirst("^\\+4\\d", "0")));
            if (nameHit && PlaceData.matches(q.get("qualifier"), p.displayName() + " " + p.street)) hits.add(p);
        }
        return hits;
    }
}
