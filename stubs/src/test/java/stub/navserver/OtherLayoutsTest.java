package stub.navserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

public class OtherLayoutsTest {

    private final NavServer server;
    private final PlaceData data;

    public OtherLayoutsTest() throws Exception {
        data = PlaceData.load();
        server = new NavServer(data);
    }

    /** Reply of a session request, after the /wse1/ marker and the envelope, at the result status byte. */
    private DataInputStream ask(String target) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(server.handle(target + "&lang=sv&mid=9&user=tester", new byte[0])));
        if (target.startsWith("/wse1/")) assertArrayEquals(new byte[] {3, 2, 1, 0}, new byte[] {in.readByte(), in.readByte(), in.readByte(), in.readByte()});
        assertEquals(0, in.read());
        in.read();
        assertEquals(255, in.read());
        NavServer.CHARSET.set(target.startsWith("/wse1/") ? java.nio.charset.StandardCharsets.UTF_8 : java.nio.charset.StandardCharsets.ISO_8859_1);
        return in;
    }

    private static final String ROUTE = "&fla=5932970&flo=1806860&dir=0&spd=0&prcsn=1&rm=0&ndest=1&la0=5770400&lo0=1197200"
            + "&sn0=Kungsportsavenyen";

    @Test
    public void routesParseToTheDistanceOfTheirPointsInEachGenerationsLayout() throws Exception {
        int expected = PlaceData.distance(5932970, 1806860, 5770400, 1806860) + PlaceData.distance(5770400, 1806860, 5770400, 1197200);
        DataInputStream in = ask("/wse1/Route?cmd=route7&compr=g&mm=1" + ROUTE + "&mcs=5&tpv=6&tf=65535");
        assertEquals(0, in.read());
        in.read();
        assertEquals("Kungsportsavenyen", NavServer.readByteString(in));
        NavServer.readShortString(in);
        assertEquals("one destination node", 1, in.read());
        assertEquals(expected, routeMeters(in, true), expected / 100);
        in.skipBytes(4);
        int maps = in.readShort();
        in.skipBytes(4);
        assertEquals("no map is sent compressed", maps, in.readShort());
        in.skipBytes(16);
        in.skipBytes(in.readShort());
        assertTrue("route traffic follows the first map", in.readBoolean());
        assertEquals(1, in.readInt());
        in = ask("//partner1/Route?cmd=route&mm=1" + ROUTE + "&mcs=100");
        assertEquals(0, in.read());
        in.skipBytes(2);
        assertEquals("003 links carry no lane byte", expected, routeMeters(in, false), expected / 100);
    }

    /** Reads the links of a route after its header bytes up to the turn count, through the complete flag; its meters. */
    private static int routeMeters(DataInputStream in, boolean wse) throws Exception {
        in.readShort();
        int roads = in.readShort(), count = in.readInt(), n = 0, meters = 0, destinationNode = -1;
        int[] previous = null;
        for (int r = 0; r < roads; r++) {
            int lat = in.readInt(), lon = in.readInt();
            NavServer.readByteString(in);
            in.skipBytes(wse ? 3 : 2);
            int type = in.read();
            NavServer.readByteString(in);
            NavServer.readByteString(in);
            if (wse && in.readByte() >= 0) destinationNode = r;
            if (type != 52) {
                if (wse) assertEquals("no lanes", 0, in.read());
                in.skipBytes(2);
                NavServer.readByteString(in);
            }
            List<int[]> points = new ArrayList<>();
            points.add(new int[] {lat, lon});
            for (int s = in.readShort(); s > 0; s--) {
                lat += packed(in);
                lon += packed(in);
                points.add(new int[] {lat, lon});
            }
            for (int[] p : points) {
                if (previous != null) meters += PlaceData.distance(previous[0], previous[1], p[0], p[1]);
                previous = p;
                n++;
            }
        }
        assertEquals(count, n);
        if (wse) assertEquals("the destination link names the destination", roads - 1, destinationNode);
        in.skipBytes(17);
        return meters;
    }

    private static void skipIcons(DataInputStream in) throws Exception {
        for (int icons = in.read(); icons > 0; icons--) {
            in.skipBytes(3);
            in.skipBytes(in.readShort());
        }
    }

    private static int packed(DataInputStream in) throws Exception {
        byte b = in.readByte();
        return (b & 1) == 1 ? ((b & ~1) << 7) | in.read() : b >> 1;
    }

    @Test
    public void crossingFindsTheIntersectionOrReportsTheStreetsMeetNowhere() throws Exception {
        DataInputStream in = ask("/wse1/Lookup?cmd=crossing3&country=swe&city=Stockholm&street1=Kungsg&street2=Sveav");
        assertEquals(0, in.read());
        assertEquals(1, in.readShort());
        in.skipBytes(4);
        NavServer.readShortString(in);
        for (int i = 0; i < 5; i++) NavServer.readByteString(in);
        assertEquals("Kungsgatan / Sveavägen", NavServer.readByteString(in));
        for (int i = 0; i < 3; i++) NavServer.readByteString(in);
        assertArrayEquals(Lookups.intersection(data.streets.get(1), data.streets.get(2)), new int[] {in.readInt(), in.readInt()});
        assertEquals(21, ask("/wse1/Lookup?cmd=crossing3&country=swe&city=Stockholm&street1=Kungsgatan&street2=Strandv").read());
    }

    @Test
    public void tilesCoverTheViewInTheClientsGridOrTheKeysAskedFor() throws Exception {
        int scale = 262144, lat = 5933260, lon = 1806490;
        DataInputStream in = ask("/customer1/Map?cmd=tiles&if=png&la=" + lat + "&lo=" + lon + "&z=" + scale + "&w=176&h=208&type=0");
        assertEquals(0, in.read());
        int count = in.readShort();
        assertEquals(scale, in.readInt());
        in.skipBytes(2);
        NavServer.readByteString(in);
        in.read();
        NavServer.readByteString(in);
        NavServer.readShortString(in);
        for (int i = 0; i < 3; i++) NavServer.readByteString(in);
        assertEquals(0, in.read());
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            keys.add(in.readInt() + "," + in.readInt());
            assertEquals(OtherLayouts.TILE, in.readInt());
            in.skipBytes(5);
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            assertEquals(OtherLayouts.TILE, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
        }
        long x = (long) lon * scale / 10000000L, y = (long) (OtherLayouts.mercator(lat) * scale / 100);
        assertTrue(keys.contains(Math.floorDiv(x, OtherLayouts.TILE) + "," + Math.floorDiv(y, OtherLayouts.TILE)));
        assertTrue(keys.contains(Math.floorDiv(x - 88, OtherLayouts.TILE) + "," + Math.floorDiv(y + 104, OtherLayouts.TILE)));
        in = ask("/customer1/Map?cmd=tiles&if=png&la=0&lo=0&z=" + scale + "&w=176&h=208&type=0&mt=7,-3");
        in.read();
        assertEquals(1, in.readShort());
    }

    @Test
    public void compressedSearchesListNearestFirstAndCountAllHits() throws Exception {
        DataInputStream in = ask("/wse1/Lookup?cmd=localSearch3&iif=png&isz=22&compr=g&la=5933260&lo=1806490&cn=0");
        assertEquals(0, in.read());
        in = new DataInputStream(new GZIPInputStream(in));
        skipIcons(in);
        in.read();
        int count = in.readShort();
        assertEquals("items carry distances", 1, in.readInt());
        in.skipBytes(1 + 12 + 1 + 2);
        NavServer.readByteString(in);
        NavServer.readShortString(in);
        int last = 0;
        for (int i = 0; i < count; i++) {
            NavServer.readByteString(in);
            in.skipBytes(3);
            NavServer.readShortString(in);
            for (int s = 0; s < 3; s++) NavServer.readByteString(in);
            in.skipBytes(4 + 1);
            for (int s = 0; s < 7; s++) NavServer.readByteString(in);
            in.skipBytes(9);
            int distance = in.readShort();
            in.read();
            assertTrue(distance >= last);
            last = distance;
        }
        assertTrue(count > 5);
        in = ask("/wse1/Lookup?cmd=ywp6&type=0&provider=0&country=swe&name=Andersson");
        assertEquals(0, in.read());
        in = new DataInputStream(new GZIPInputStream(in));
        skipIcons(in);
        in.read();
        NavServer.readShortString(in);
        in.skipBytes(3);
        assertEquals("both Anderssons", 2, in.readShort());
        assertEquals(1, in.readShort());
        assertEquals(1, in.readShort());
    }
}
