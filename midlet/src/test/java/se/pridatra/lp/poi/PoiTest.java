package se.pridatra.lp.poi;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import se.pridatra.lp.util.StringCodec;

/** 003's POI record: a road-info POI (type 1000) turns its label into readable road data. */
public class PoiTest {

    private static Poi read(String label) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        StringCodec.writeByteString(out, "Kamera");
        StringCodec.writeShortString(out, label);
        out.writeShort(1000);
        out.writeShort(0);
        out.writeInt(5933217);
        out.writeInt(1806243);
        return new Poi(null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new StringCodec(), false, false);
    }

    @Test
    public void roadLabelBecomesRoadDirectionAndLimit() throws Exception {
        assertEquals("V\u00e4gnamn: E4\nF\u00e4rdriktning: Norr\nHastighetsgr\u00e4ns: 70 km/h", read("E4-Norr-x-70").shortText);
    }

    @Test
    public void labelWithoutTwoDashesStaysAsItIs() throws Exception {
        assertEquals("E4", read("E4").shortText);
    }
}
