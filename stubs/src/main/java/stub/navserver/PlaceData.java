/*
 * Stand-in for the navigation server's place database: countries, cities, streets with house numbers, POIs,
 * directory entries, weather places, traffic messages, services, server messages and the EULA, read from the
 * plain text file navserver/places.txt (its header describes the format). Coordinates are 1/100000 degree.
 */
package stub.navserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class PlaceData {

    public static class Country { String code3, code2, name; }

    public static class City { String country, name, region, postal; int lat, lon; }

    public static class Street {
        String country, city, name;
        int first, last, lat1, lon1, lat2, lon2;

        /** Position of a house number, spread evenly along the street; null when out of range. */
        int[] locate(int number) {
            if (number < first || number > last) return null;
            double f = last == first ? 0.5 : (number - first) / (double) (last - first);
            return new int[] {(int) Math.round(lat1 + f * (lat2 - lat1)), (int) Math.round(lon1 + f * (lon2 - lon1))};
        }

        /** House number nearest to a position, and the distance in meters to the street. */
        int[] nearest(int lat, int lon) {
            double dx = lat2 - lat1, dy = (lon2 - lon1) * cos(lat1);
            double px = lat - lat1, py = (lon - lon1) * cos(lat1);
            double len = dx * dx + dy * dy;
            double f = len == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / len));
            int number = (int) Math.round(first + f * (last - first));
            int d = distance(lat, lon, (int) (lat1 + f * (lat2 - lat1)), (int) (lon1 + f * (lon2 - lon1)));
            return new int[] {number, d};
        }
    }

    public static class Category { int code, parent; String name; boolean extra; }

    /** A POI, person or company; kind is "poi", "person" or "company". */
    public static class Place {
        String kind, name, firstName, country, city, street, number, phone, web, description;
        int id, category, lat, lon;

        String displayName() { return firstName == null ? name : firstName + " " + name; }
    }

    public static class Weather { String name, sky; int lat, lon, temperature, wind; }

    public static class Traffic { int id, category, lat, lon; String headline, text; }

    public static class Service { int type; boolean flagged; String id, title, confirm, action, replyTitle, replyText; }

    public static class Message { int id, type = 1, version; String title, text, url, phone, button; }

    final List<Country> countries = new ArrayList<>();
    final List<City> cities = new ArrayList<>();
    final List<Street> streets = new ArrayList<>();
    final List<Category> categories = new ArrayList<>();
    final List<Place> places = new ArrayList<>();
    final List<Weather> weather = new ArrayList<>();
    final List<Traffic> traffic = new ArrayList<>();
    final List<Service> services = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    /** Hybrid map partitions: record fields (map|id|name|file:size,...). */
    final List<String[]> maps = new ArrayList<>();
    String eula = "";

    public static PlaceData load() throws IOException {
        try (InputStream in = PlaceData.class.getResourceAsStream("/navserver/places.txt")) {
            return new PlaceData(in);
        }
    }

    PlaceData(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder eulaText = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "country": {
                    Country c = new Country();
                    c.code3 = f[1]; c.code2 = f[2]; c.name = f[3];
                    countries.add(c);
                    break;
                }
                case "city": {
                    City c = new City();
                    c.country = f[1]; c.name = f[2]; c.region = f[3]; c.postal = f[4];
                    c.lat = Integer.parseInt(f[5]); c.lon = Integer.parseInt(f[6]);
                    cities.add(c);
                    break;
                }
                case "street": {
                    Street s = new Street();
                    s.country = f[1]; s.city = f[2]; s.name = f[3];
                    s.first = Integer.parseInt(f[4]); s.last = Integer.parseInt(f[5]);
                    s.lat1 = Integer.parseInt(f[6]); s.lon1 = Integer.parseInt(f[7]);
                    s.lat2 = Integer.parseInt(f[8]); s.lon2 = Integer.parseInt(f[9]);
                    streets.add(s);
                    break;
                }
                case "cat": {
                    Category c = new Category();
                    c.code = Integer.parseInt(f[1]); c.parent = Integer.parseInt(f[2]); c.name = f[3];
                    c.extra = "1".equals(f[4]);
                    categories.add(c);
                    break;
                }
                case "poi": case "person": case "company": {
                    Place p = new Place();
                    p.kind = f[0];
                    p.id = places.size() + 1;
                    int i = 1;
                    if (f[0].equals("poi")) p.category = Integer.parseInt(f[i++]);
                    if (!f[0].equals("poi")) p.country = f[i++];
                    if (!f[0].equals("poi")) p.city = f[i++];
                    p.name = f[i++];
                    if (f[0].equals("person")) p.firstName = f[i++];
                    if (f[0].equals("poi")) { p.country = f[i++]; p.city = f[i++]; }
                    p.street = f[i++]; p.number = f[i++]; p.phone = emptyToNull(f[i++]);
                    if (!f[0].equals("person")) { p.web = emptyToNull(f[i++]); p.description = emptyToNull(f[i++]); }
                    int[] pos = locate(p.country, p.city, p.street, p.number);
                    if (pos == null) throw new IOException("No position for " + line);
                    p.lat = pos[0]; p.lon = pos[1];
                    places.add(p);
                    break;
                }
                case "weather": {
                    Weather w = new Weather();
                    w.name = f[1]; w.lat = Integer.parseInt(f[2]); w.lon = Integer.parseInt(f[3]);
                    w.temperature = Integer.parseInt(f[4]); w.sky = f[5]; w.wind = Integer.parseInt(f[6]);
                    weather.add(w);
                    break;
                }
                case "traffic": {
                    Traffic t = new Traffic();
                    t.id = Integer.parseInt(f[1]); t.category = Integer.parseInt(f[2]);
                    t.lat = Integer.parseInt(f[3]); t.lon = Integer.parseInt(f[4]); t.headline = f[5]; t.text = f[6];
                    traffic.add(t);
                    break;
                }
                case "service": {
                    Service s = new Service();
                    s.type = Integer.parseInt(f[1]); s.flagged = "1".equals(f[2]); s.id = f[3]; s.title = f[4];
                    s.confirm = emptyToNull(f[5]); s.action = emptyToNull(f[6]); s.replyTitle = f[7]; s.replyText = f[8];
                    services.add(s);
                    break;
                }
                case "message": {
                    Message m = new Message();
                    m.id = Integer.parseInt(f[1]); m.title = f[2]; m.text = f[3];
                    if (f.length > 4) { m.type = Integer.parseInt(f[4]); m.version = Integer.parseInt(f[5]); m.url = emptyToNull(f[6]); }
                    if (f.length > 7) { m.phone = emptyToNull(f[7]); m.button = f[8]; }
                    messages.add(m);
                    break;
                }
                case "map":
                    maps.add(f);
                    break;
                case "eula":
                    if (eulaText.length() > 0) eulaText.append('\n');
                    eulaText.append(f[1]);
                    break;
                default:
                    throw new IOException("Unknown record: " + line);
            }
        }
        eula = eulaText.toString();
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /** Three-letter code of a country given by its two- or three-letter code or name; null if unknown. */
    String countryCode(String code) {
        if (code == null) return null;
        for (Country c : countries)
            if (c.code3.equalsIgnoreCase(code) || c.code2.equalsIgnoreCase(code) || c.name.equalsIgnoreCase(code)) return c.code3;
        return null;
    }

    Country country(String code) {
        String c3 = countryCode(code);
        for (Country c : countries) if (c.code3.equals(c3)) return c;
        return null;
    }

    /**
     * Match as the client's search hints describe: an empty pattern matches all; otherwise the text (or one of its
     * words) starts with the pattern, ignoring case; '*' and '?' are wildcards.
     */
    static boolean matches(String pattern, String text) {
        if (pattern == null || pattern.trim().isEmpty()) return true;
        if (text == null) return false;
        String p = pattern.trim().toLowerCase(Locale.ROOT);
        StringBuilder re = new StringBuilder();
        for (String part : p.split("((?<=[*?])|(?=[*?]))")) {
            if (part.equals("*")) re.append(".*");
            else if (part.equals("?")) re.append('.');
            else re.append(Pattern.quote(part));
        }
        Pattern compiled = Pattern.compile(re + ".*", Pattern.DOTALL);
        String t = text.toLowerCase(Locale.ROOT);
        if (compiled.matcher(t).matches()) return true;
        for (String word : t.split("[ -]"))
            if (compiled.matcher(word).matches()) return true;
        return false;
    }

    /** A hybrid map file of a listed partition: its size in bytes counting up from the name's hash (the stand-in writes no map data); null when no partition lists it. */
    byte[] mapFile(String name) {
        for (String[] map : maps)
            for (String file : map[3].split(","))
                if (file.split(":")[0].equals(name)) {
                    byte[] bytes = new byte[Integer.parseInt(file.split(":")[1])];
                    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (name.hashCode() + i);
                    return bytes;
                }
        return null;
    }

    List<City> findCities(String country, String name) {
        String c3 = countryCode(country);
        List<City> out = new ArrayList<>();
        for (City c : cities)
            if ((c3 == null || c.country.equals(c3)) && (matches(name, c.name) || matches(name, c.postal))) out.add(c);
        return out;
    }

    List<Street> findStreets(City city, String name) {
        List<Street> out = new ArrayList<>();
        for (Street s : streets)
            if (s.country.equals(city.country) && s.city.equals(city.name) && matches(name, s.name)) out.add(s);
        return out;
    }

    int[] locate(String country, String city, String street, String number) {
        for (Street s : streets)
            if (s.country.equals(country) && s.city.equals(city) && s.name.equals(street))
                return s.locate(parseNumber(number, s.first));
        return null;
    }

    City city(String country, String name) {
        for (City c : cities) if (c.country.equals(country) && c.name.equals(name)) return c;
        return null;
    }

    /** Leading digits of a house number such as "12B"; the fallback when there are none. */
    static int parseNumber(String number, int fallback) {
        if (number == null) return fallback;
        int i = 0;
        while (i < number.length() && Character.isDigit(number.charAt(i))) i++;
        return i == 0 ? fallback : Integer.parseInt(number.substring(0, i));
    }

    /** Street nearest to a position, with {house number, meters}, or null when none lies within maxMeters. */
    Object[] nearestStreet(int lat, int lon, int maxMeters) {
        Street best = null;
        int[] bestHit = null;
        for (Street s : streets) {
            int[] hit = s.nearest(lat, lon);
            if (hit[1] <= maxMeters && (bestHit == null || hit[1] < bestHit[1])) { best = s; bestHit = hit; }
        }
        return best == null ? null : new Object[] {best, bestHit};
    }

    Category category(int code) {
        for (Category c : categories) if (c.code == code) return c;
        return null;
    }

    /** True when the POI's category is the code or lies under it; code 0 means any. */
    boolean inCategory(Place p, int code) {
        if (code == 0 || p.category == code) return true;
        Category c = category(p.category);
        return c != null && c.parent == code;
    }

    static double cos(int lat) {
        return Math.cos(Math.toRadians(lat / 100000.0));
    }

    /** Meters between two positions (1/100000 degree units; 1.1112 m a unit of latitude). */
    static int distance(int lat1, int lon1, int lat2, int lon2) {
        double dLat = (lat2 - lat1) * 1.1112;
        double dLon = (lon2 - lon1) * 1.1112 * cos((lat1 + lat2) / 2);
        return (int) Math.round(Math.sqrt(dLat * dLat + dLon * dLon));
    }
}
