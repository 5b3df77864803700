/*
 * Holds one map tile's area polygons. The constructor reads a bounding box and keeps the packed
 * polygon bytes raw. decode() parses those bytes once into MapPolygon objects, with coordinates
 * relative to the box's minimum corner, and then drops the raw bytes. A second decode() does
 * nothing. clear() releases the bounds, the raw data and every polygon's points.
 */
package se.pridatra.lp.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.GeoPoint;

public class MapAreaData
{
    public MapPolygon areas[] = null;
    public short count = 0;
    public BoundingBox bounds = null;

    private byte rawData[] = null;

    public MapAreaData(DataInputStream dis) throws IOException
    {
        int minX = dis.readInt();
        int minY = dis.readInt();
        int maxX = dis.readInt();
        int maxY = dis.readInt();

        bounds = new BoundingBox(minX, minY, maxX, maxY);

        // The payload is only copied here; parsing waits until decode(), so undecoded tiles cost
        // only their byte array.
        int length = readLength(dis);
        rawData = readData(dis, length);
    }

    /** Reads the given number of bytes, growing the buffer as the data arrives. */
    private static byte[] readData(DataInputStream dis, int length) throws IOException
    {
        // A negative length is rejected and zero gives an empty array.
        if (length < 0) throw new IOException("Invalid length");

        // Reads are capped at 4096 bytes per call, and read() may return fewer, so the loop keeps
        // going until remaining reaches 0.
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0)
        {
            int n = dis.read(chunk, 0, Math.min(remaining, chunkSize));
            // End of stream before length bytes have arrived raises EOFException.
            if (n < 0) throw new EOFException();
            baos.write(chunk, 0, n);
            remaining -= n;
        }
        return baos.toByteArray();
    }

    /** Reads an optionally encoded integer from the stream. */
    private int readCompactInt(DataInputStream dis) throws IOException
    {
        // A low bit of 1 marks a two-byte value: the head with its low bit cleared is shifted left
        // 7 and ORed with the next unsigned byte, so head 0x03 and next 0x10 give 256 | 16 = 272.
        // Otherwise the value is head >> 1, with the sign kept, so 0x06 gives 3 and 0xFE gives -1.
        byte head = dis.readByte();

        if ((head & 0x01) == 0x01)
        {
            // Too small for single byte, need to read second byte as well

            int checkDigit = head & 0xfffffffe;
            int value = (checkDigit << 7) | (dis.read());
            return value;
        }
        else
        {
            // Small integer, only one byte

            int value = head >> 1;
            return value;
        }
    }

    private int readLength(DataInputStream dis) throws IOException
    {
        // A short of -1 (bytes FF FF) means a full int length follows, so FF FF 00 01 00 00 gives
        // 65536.
        int length = dis.readShort();
        if (length == -1) length = dis.readInt();
        return length;
    }

    public void decode()
    {
        if (rawData != null)
        {
            DataInputStream dis = null;

            try
            {
                dis = new DataInputStream(new ByteArrayInputStream(rawData));
                // rawData is cleared before parsing, so a decode that fails is not retried.
                rawData = null;

                count = dis.readShort();
                areas = new MapPolygon[count];

                int x, y;
                int i, j;
                // The first vertex is a signed short offset from the box's minimum corner, and
                // each later vertex is a compact-int delta from the previous one; with baseX 1000,
                // a first offset of 5 and a delta of 3, x goes 1005 then 1008.
                int baseX = bounds.minX, baseY = bounds.minY;
                int pointCount;

                for (i = 0; i < count; i++)
                {
                    byte pattern = dis.readByte(),
                         style = dis.readByte();

                    pointCount = readCompactInt(dis);
                    // A pointCount of 0 or less makes points[0] throw, which falls into the catch
                    // below.
                    GeoPoint[] points = new GeoPoint[pointCount];

                    x = (int)dis.readShort() + baseX;
                    y = (int)dis.readShort() + baseY;

                    points[0] = new GeoPoint(x, y);

                    for (j = 1; j < pointCount; j++)
                    {
                        x += readCompactInt(dis);
                        y += readCompactInt(dis);
                        points[j] = new GeoPoint(x, y);
                    }

                    // Only pattern value 2 marks the polygon as hatched.
                    areas[i] = new MapPolygon(points, style, (pattern == 2));
                }
            }
            catch (Exception ex)
            {
                // On any error, all polygons decoded so far are dropped and the tile ends up with
                // no areas.
                areas = new MapPolygon[0];
                count = 0;

                Lightpilot.logError("hatch", ex);
            }
            finally
            {
                if (dis != null)
                {
                    try
                    {
                        dis.close();
                    }
                    catch (Exception ex)
                    {
                        Lightpilot.logError("hatch2", ex);
                    }
                }
            }

            rawData = null;
        }
    }

    public void clear()
    {
        rawData = null;
        bounds = null;

        if (areas != null)
        {
            // Each polygon's point slots are nulled as well as the array, in case another holder
            // still references the polygon.
            for (int i = 0; i < areas.length; i++)
            {
                if (areas[i] != null)
                {
                    areas[i].clearPoints();
                    areas[i] = null;
                }
            }
            areas = null;
        }
    }
}
