package se.pridatra.lp.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import se.pridatra.lp.Settings;
import se.pridatra.lp.util.StringCodec;

/** 004's server message: type-specific fields after a two-byte header. */
public class PacketTest {

    private static Packet read(byte[] bytes) throws Exception {
        return new Packet(new DataInputStream(new ByteArrayInputStream(bytes)), new StringCodec());
    }

    @Test
    public void anAbsentPairIsOneNullMarkerAndSurvivesARoundTrip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(4);
        out.write(0);
        StringCodec.writeShortString(out, "Nyhet");
        StringCodec.writeShortString(out, "Text");
        StringCodec.writeByteString(out, null);
        StringCodec.writeByteString(out, "Visa");
        StringCodec.writeByteString(out, "http://x.example/");
        Packet packet = read(bytes.toByteArray());
        assertNull(packet.xy);
        assertArrayEquals(new String[] {"Visa", "http://x.example/"}, packet.xyEnc);

        ByteArrayOutputStream again = new ByteArrayOutputStream();
        packet.write(new DataOutputStream(again));
        assertArrayEquals(bytes.toByteArray(), again.toByteArray());
    }

    @Test
    public void typeTwoStoresTheRouteOffsetAndServerUrlInSettings() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(2);
        out.write(0);
        out.writeShort(42);
        StringCodec.writeShortString(out, "Uppdatering");
        StringCodec.writeShortString(out, "Ny version");
        StringCodec.writeShortString(out, "http://nav1.example/ny");
        Packet packet = read(bytes.toByteArray());
        assertEquals("Ny version", packet.text);
        assertEquals(42, Settings.xOffset);
        assertEquals("http://nav1.example/ny", Settings.serverUrl);
    }
}
