/*
 * Stand-in for the navigation server's route engine: plans an L-shaped route (first along the meridian, then
 * along the parallel) between two positions, names its links after the nearest streets of the place data, and
 * encodes it in the binary layout that the client's Route.read parses, followed by the route map areas
 * (MapAreaData) that its readMaps parses.
 */
package stub.navserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RoutePlanner {

    /** A link of the route: its start, name, turn type (12 start, 5 left, 6 right, 44 destination) and shape. */
    static class Link {
        int lat, lon, turnType, angle, speed;
        String name;
        List<int[]> shape = new ArrayList<>();
    }

    /** A planned route: its links, all nodes in order, length in meters and encoded map areas. */
    public static class Plan {
        final List<Link> links = new ArrayList<>();
        final List<int[]> nodes = new ArrayList<>();
        int meters;
        final List<byte[]> maps = new ArrayList<>();

        public int getMeters() { return meters; }
        public int getTurnCount() { return links.size(); }
        public int getTurnType(int i) { return links.get(i).turnType; }
    }

    private final PlaceData data;

    public RoutePlanner(PlaceData data) {
        this.data = data;
    }

    public Plan plan(int fromLat, int fromLon, int toLat, int toLon, String destinationName) {
        return plan(fromLat, fromLon, new int[][] {{toLat, toLon}}, destinationName);
    }

    /** The route through the stops in order: one leg to each, a via stop starting its onward link as a destination turn (44). */
    public Plan plan(int fromLat, int fromLon, int[][] stops, String destinationName) {
        Plan plan = new Plan();
        for (int i = 0; i < stops.length; i++) {
            if (i > 0) plan.links.remove(plan.links.size() - 1);
            int size = plan.links.size();
            leg(plan, i == 0 ? new int[] {fromLat, fromLon} : stops[i - 1], stops[i], i == stops.length - 1 ? destinationName : null);
            if (i > 0) plan.links.get(size).turnType = 44;
        }
        for (Link l : plan.links) {
            plan.nodes.add(new int[] {l.lat, l.lon});
            plan.nodes.addAll(l.shape);
        }
        for (int i = 1; i < plan.nodes.size(); i++) {
            int[] p = plan.nodes.get(i - 1), q = plan.nodes.get(i);
            plan.meters += PlaceData.distance(p[0], p[1], q[0], q[1]);
        }
        makeMaps(plan);
        return plan;
    }

    private void leg(Plan plan, int[] a, int[] b, String destinationName) {
        int fromLat = a[0], fromLon = a[1], toLat = b[0], toLon = b[1];
        int[] corner = {toLat, fromLon};
        boolean straight = PlaceData.distance(a[0], a[1], corner[0], corner[1]) < 30
                || PlaceData.distance(corner[0], corner[1], b[0], b[1]) < 30;
        Link start = link(a, straight ? b : corner, 12, 0, streetName(a, "Startväg"));
        plan.links.add(start);
        if (!straight) {
            // Heading north (+1) or south (-1), then east (+1) or west (-1): north then east is a right turn.
            boolean right = Integer.signum(toLat - fromLat) * Integer.signum(toLon - fromLon) > 0;
            plan.links.add(link(corner, b, right ? 6 : 5, right ? 90 : -90, streetName(b, "Väg")));
        }
        Link end = link(b, b, 44, 0, destinationName != null ? destinationName : streetName(b, "Destination"));
        plan.links.add(end);
    }

    private String streetName(int[] p, String fallback) {
        Object[] hit = data.nearestStreet(p[0], p[1], 300);
        return hit == null ? fallback : ((PlaceData.Street) hit[0]).name;
    }

    /** A link from p towards q with shape points at most 1000 units apart (the last shape point lies before q). */
    private static Link link(int[] p, int[] q, int turnType, int angle, String name) {
        Link l = new Link();
        l.lat = p[0];
        l.lon = p[1];
        l.turnType = turnType;
        l.angle = angle;
        l.name = name;
        int meters = PlaceData.distance(p[0], p[1], q[0], q[1]);
        l.speed = meters > 20000 ? 90 : 50;
        int steps = Math.max(Math.abs(q[0] - p[0]), Math.abs(q[1] - p[1])) / 1000 + 1;
        for (int i = 1; i < steps; i++)
            l.shape.add(new int[] {p[0] + (int) ((long) (q[0] - p[0]) * i / steps), p[1] + (int) ((long) (q[1] - p[1]) * i / steps)});
        return l;
    }

    /** Writes the route in the layout of Route.read: header, links with turns and shape points, bounds, complete flag. */
    public static void writeRoute(DataOutputStream out, Plan plan) throws IOException {
        writeRoute(out, plan, "");
    }

    /**
     * Writes the route in the layout of the generation's Route parser: "old" (003/004) has no lane byte; "wse"
     * (001/009) has a title, a subtitle, the destination count and index, and a lane list before each turn's fields.
     */
    static void writeRoute(DataOutputStream out, Plan plan, String generation) throws IOException {
        boolean wse = generation.equals("wse");
        out.writeByte(1);
        if (wse) {
            Link last = plan.links.get(plan.links.size() - 1);
            NavServer.writeByteString(out, last.name);
            NavServer.writeShortString(out, String.format(java.util.Locale.ROOT, "%.1f km", plan.meters / 1000.0));
        }
        out.writeByte(wse ? 1 : 0);
        out.writeShort(plan.links.size());
        out.writeShort(plan.links.size());
        out.writeInt(plan.nodes.size());
        int minLat = Integer.MAX_VALUE, minLon = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, maxLon = Integer.MIN_VALUE;
        for (int[] n : plan.nodes) {
            minLat = Math.min(minLat, n[0]); maxLat = Math.max(maxLat, n[0]);
            minLon = Math.min(minLon, n[1]); maxLon = Math.max(maxLon, n[1]);
        }
        for (Link l : plan.links) {
            out.writeInt(l.lat);
            out.writeInt(l.lon);
            NavServer.writeByteString(out, l.name);
            out.writeByte(l.speed > 50 ? 1 : 3);
            out.writeByte(l.speed / 2);
            if (!generation.equals("old")) out.writeByte(l.speed > 50 ? 6 : 4);
            out.writeByte(l.turnType);
            NavServer.writeByteString(out, null);
            NavServer.writeByteString(out, null);
            // The destination link names the request's first destination
            if (wse) out.writeByte(l.turnType == 44 ? 0 : -1);
            // Turn fields: (no lane list,) angle halved, lanes divided by 3, road number
            if (wse) out.writeByte(0);
            out.writeByte(l.angle / 2);
            out.writeByte(0);
            NavServer.writeByteString(out, null);
            out.writeShort(l.shape.size());
            int lat = l.lat, lon = l.lon;
            for (int[] s : l.shape) {
                writePacked(out, s[0] - lat);
                writePacked(out, s[1] - lon);
                lat = s[0];
                lon = s[1];
            }
        }
        // Bounds in the argument order of the client's BoundingBox(minLat, minLng, maxLat, maxLng)
        out.writeInt(minLat);
        out.writeInt(minLon);
        out.writeInt(maxLat);
        out.writeInt(maxLon);
        out.writeBoolean(true);
    }

    /** The variable-length signed value of Route.readPackedInt and MapAreaData.readCompactInt (-16384..16383). */
    static void writePacked(DataOutputStream out, int v) throws IOException {
        if (v >= -64 && v <= 63) {
            out.writeByte(v << 1);
        } else {
            out.writeByte(((v >> 8) << 1) | 1);
            out.writeByte(v & 0xff);
        }
    }

    /** Splits the route into map areas of at most 30000 units a side, each with the route road and the data streets inside it. */
    private void makeMaps(Plan plan) {
        List<int[]> piece = new ArrayList<>();
        int[] box = null;
        for (int[] n : plan.nodes) {
            int[] grown = box == null ? new int[] {n[0], n[1], n[0], n[1]}
                    : new int[] {Math.min(box[0], n[0]), Math.min(box[1], n[1]), Math.max(box[2], n[0]), Math.max(box[3], n[1])};
            if (box != null && (grown[2] - grown[0] > 30000 || grown[3] - grown[1] > 30000)) {
                plan.maps.add(encodeMap(piece, box));
                int[] last = piece.get(piece.size() - 1);
                piece = new ArrayList<>();
                piece.add(last);
                grown = new int[] {Math.min(last[0], n[0]), Math.min(last[1], n[1]), Math.max(last[0], n[0]), Math.max(last[1], n[1])};
            }
            piece.add(n);
            box = grown;
        }
        if (piece.size() > 1 || plan.maps.isEmpty()) plan.maps.add(encodeMap(piece, box));
    }

    private byte[] encodeMap(List<int[]> route, int[] box) {
        try {
            int minLat = box[0] - 1000, minLon = box[1] - 1000, maxLat = box[2] + 1000, maxLon = box[3] + 1000;
            List<List<int[]>> lines = new ArrayList<>();
            if (route.size() > 1) lines.add(route);
            for (PlaceData.Street s : data.streets) {
                if (Math.min(s.lat1, s.lat2) >= minLat && Math.max(s.lat1, s.lat2) <= maxLat
                        && Math.min(s.lon1, s.lon2) >= minLon && Math.max(s.lon1, s.lon2) <= maxLon) {
                    List<int[]> line = new ArrayList<>();
                    line.add(new int[] {s.lat1, s.lon1});
                    line.add(new int[] {s.lat2, s.lon2});
                    lines.add(line);
                }
            }
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DataOutputStream r = new DataOutputStream(raw);
            r.writeShort(lines.size());
            for (int i = 0; i < lines.size(); i++) {
                List<int[]> line = lines.get(i);
                r.writeByte(0);                       // pattern: line, not hatched
                r.writeByte(i == 0 && route.size() > 1 ? 0x01 : 0x02);  // major road for the route, street otherwise
                writePacked(r, line.size());
                r.writeShort(line.get(0)[0] - minLat);
                r.writeShort(line.get(0)[1] - minLon);
                for (int j = 1; j < line.size(); j++) {
                    writePacked(r, line.get(j)[0] - line.get(j - 1)[0]);
                    writePacked(r, line.get(j)[1] - line.get(j - 1)[1]);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(minLat);
            out.writeInt(minLon);
            out.writeInt(maxLat);
            out.writeInt(maxLon);
            if (raw.size() < 32767) {
                out.writeShort(raw.size());
            } else {
                out.writeShort(-1);
                out.writeInt(raw.size());
            }
            out.write(raw.toByteArray());
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the map block of readMaps: first, last, count, except and sub-route ids, then the maps first..last. */
    public static void writeMaps(DataOutputStream out, Plan plan, int first, int last) throws IOException {
        writeMaps(out, plan, first, last, false, null);
    }

    /**
     * The map block; the /wse1/ layout (wse) adds the count of maps sent before the compressed ones (all are sent
     * plain) and, when given, the traffic along the route after the first map.
     */
    static void writeMaps(DataOutputStream out, Plan plan, int first, int last, boolean wse, byte[] trafficAfterFirst)
            throws IOException {
        int count = plan == null ? 0 : plan.maps.size();
        if (count == 0) {
            for (int i = 0; i < (wse ? 6 : 5); i++) out.writeShort(0);
            return;
        }
        last = Math.min(last, count - 1);
        out.writeShort(first);
        out.writeShort(last);
        out.writeShort(count);
        out.writeShort(0);
        out.writeShort(0);
        if (wse) out.writeShort(count);
        for (int i = first; i <= last; i++) {
            out.write(plan.maps.get(i));
            if (i == first && trafficAfterFirst != null) out.write(trafficAfterFirst);
        }
    }
}
