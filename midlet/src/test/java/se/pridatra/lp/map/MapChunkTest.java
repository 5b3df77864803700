package se.pridatra.lp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** 004's map chunk: polygons as offsets from the chunk's lower corner, then packed deltas. */
public class MapChunkTest {

    /** A chunk from (5900000, 1800000) to (5910000, 1810000) holding the given polygon bytes. */
    private static MapChunk chunk(byte[] polygons) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(5900000);
        out.writeInt(1800000);
        out.writeInt(5910000);
        out.writeInt(1810000);
        out.writeShort(polygons.length);
        out.write(polygons);
        return new MapChunk(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void pointsStartAtTheLowerCornerAndAddPackedDeltas() throws Exception {
        // One polygon: type 2 (filled), colour 7, three points; first at +100/+200, then +10/-3
        // and +1/+0 (an even byte holds twice the delta).
        MapChunk chunk = chunk(new byte[] {0, 1, 2, 7, 6, 0, 100, 0, (byte) 200, 20, -6, 2, 0});
        chunk.parse();
        assertEquals(1, chunk.polygonCount);
        Polygon polygon = chunk.polygons[0];
        assertEquals(7, polygon.type);
        assertTrue(polygon.filled);
        assertEquals(5900100, polygon.points[0].latitude);
        assertEquals(1800200, polygon.points[0].longitude);
        assertEquals(5900110, polygon.points[1].latitude);
        assertEquals(1800197, polygon.points[1].longitude);
        assertEquals(5900111, polygon.points[2].latitude);
        assertEquals(1800197, polygon.points[2].longitude);
    }

    @Test
    public void aTruncatedChunkLeavesNoPolygons() throws Exception {
        MapChunk chunk = chunk(new byte[] {0, 1, 2, 7, 6, 0});
        chunk.parse();
        assertEquals(0, chunk.polygonCount);
        assertEquals(0, chunk.polygons.length);
    }
}
