package stub.navserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class NavServerTest {

    /** A session request's parameters, as a test that begins behind activation sends them. */
    private static final String SESSION = "&lang=sv&mid=9&user=tester";

    private final NavServer server;

    public NavServerTest() throws Exception {
        server = new NavServer(PlaceData.load());
    }

    /** Reply of a session request, positioned at the result status byte. */
    private DataInputStream ask(String target, byte[] body) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(server.handle(target + SESSION, body)));
        assertEquals("session status", 0, in.read());
        in.read();
        assertEquals("no key is issued", 255, in.read());
        return in;
    }

    @Test
    public void routeHasTurnsAndLengthOfTheCoordinates() throws Exception {
        DataInputStream in = ask("http://partner1.navserver.example/partner1/Route?cmd=route2&fla=5932970&flo=1806860"
                + "&la0=5770400&lo0=1197200&sn0=Kungsportsavenyen&mcs=100", new byte[0]);
        assertEquals(0, in.read());
        in.readShort();
        int turns = in.readShort(), links = in.readShort(), nodes = in.readInt();
        int[] types = new int[links];
        int[][] points = new int[nodes][];
        int n = 0;
        for (int l = 0; l < links; l++) {
            int lat = in.readInt(), lon = in.readInt();
            NavServer.readByteString(in);
            in.skipBytes(3);
            types[l] = in.read();
            NavServer.readByteString(in);
            NavServer.readByteString(in);
            in.skipBytes(2);
            NavServer.readByteString(in);
            points[n++] = new int[] {lat, lon};
            for (int s = in.readShort(); s > 0; s--) {
                lat += packed(in);
                lon += packed(in);
                points[n++] = new int[] {lat, lon};
            }
        }
        assertEquals(nodes, n);
        assertEquals(3, turns);
        // North-east Stockholm to south-west Göteborg: south, then a right turn to the west
        assertArrayEquals(new int[] {12, 6, 44}, types);
        int meters = 0;
        for (int i = 1; i < n; i++) meters += PlaceData.distance(points[i - 1][0], points[i - 1][1], points[i][0], points[i][1]);
        int expected = PlaceData.distance(5932970, 1806860, 5770400, 1806860) + PlaceData.distance(5770400, 1806860, 5770400, 1197200);
        assertEquals(expected, meters, expected / 100);
        in.skipBytes(17);
        in.readShort();
        int last = in.readShort(), maps = in.readShort();
        in.skipBytes(4);
        assertTrue(maps > 1);
        for (int i = 0; i <= last; i++) {
            in.skipBytes(16);
            in.skipBytes(in.readShort());
        }
        assertEquals("map block ends the reply", -1, in.read());
    }

    private static int packed(DataInputStream in) throws Exception {
        byte b = in.readByte();
        return (b & 1) == 1 ? ((b & ~1) << 7) | in.read() : b >> 1;
    }

    @Test
    public void addressLookupFindsHouseNumberAndReportsMisses() throws Exception {
        DataInputStream in = ask("/partner1/Lookup?cmd=adr3&country=swe&city=Sto&street=drottn&number=12", new byte[0]);
        assertEquals(0, in.read());
        assertEquals(1, in.readShort());
        in.skipBytes(6);
        for (int i = 0; i < 9; i++) NavServer.readByteString(in);
        PlaceData.Street street = PlaceData.load().streets.get(0);
        assertArrayEquals(street.locate(12), new int[] {in.readInt(), in.readInt()});
        assertEquals("street not found", 22, ask("/partner1/Lookup?cmd=adr3&country=swe&city=Stockholm&street=Xyzgatan", new byte[0]).read());
        assertEquals("number out of range", 21, ask("/partner1/Lookup?cmd=adr3&country=swe&city=Stockholm&street=Kungsgatan&number=999", new byte[0]).read());
        assertEquals("city not found", 20, ask("/partner1/Lookup?cmd=adr3&country=nor&city=Stockholm&street=Kungsgatan", new byte[0]).read());
    }

    @Test
    public void licenceRequestsAlwaysRefuse() throws Exception {
        assertEquals(62, server.handle("/partner1/User?cmd=customeraccount&version=41_1&lang=sv", new byte[0])[0]);
        assertEquals(62, server.handle("/partner1/User?cmd=register3&eula=1&key=abcdefghij&user=3712345678", new byte[0])[0]);
        assertEquals(69, ask("/partner1/User?cmd=upgrade2&key=ABCDEFGHIJ", new byte[0]).read());
        assertEquals(70, ask("/partner1/User?cmd=subscriptioninfo4", new byte[0]).read());
        assertEquals("no session", 60, server.handle("/partner1/User?cmd=eula", new byte[0])[0]);
    }

    @Test
    public void destinationSyncKeepsPostedDestinations() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.write(255);
        out.write(255);
        out.writeBoolean(false);
        out.writeShort(1);
        NavServer.Destination d = new NavServer.Destination();
        d.count = 4;
        d.name = "Hemma";
        d.lat = 5933000;
        d.lon = 1806000;
        NavServer.writeDestination(out, d, 7);
        byte[] post = bytes.toByteArray();
        // The client writes no enabled flag: drop it (the byte after timestamp, visible and pinned)
        byte[] sent = new byte[post.length - 1];
        System.arraycopy(post, 0, sent, 0, 19);
        System.arraycopy(post, 20, sent, 19, post.length - 20);
        assertEquals(0, ask("/partner1/User?cmd=destSync8", sent).read());
        byte[] empty = {0, 0, 0, 1, (byte) 255, (byte) 255, 1, 0, 0};
        DataInputStream in = ask("/partner1/User?cmd=destSync8", empty);
        assertEquals(0, in.read());
        for (int s = in.read(); s > 0; s--) {
            in.readShort();
            in.readBoolean();
            NavServer.readByteString(in);
            NavServer.readByteString(in);
            NavServer.readShortString(in);
            NavServer.readByteString(in);
            NavServer.readByteString(in);
            NavServer.readShortString(in);
        }
        assertEquals("category version 1 is current", false, in.readBoolean());
        in.readBoolean();
        NavServer.readByteString(in);
        in.skipBytes(3);
        assertEquals(1, in.read());
        assertEquals(4, in.readInt());
        in.skipBytes(7);
        assertEquals("Hemma", NavServer.readByteString(in));
    }
}
