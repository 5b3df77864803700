/*
 * Keeps the map data for one tile in two stages. The constructor reads the tile's bounding box and
 * an undecoded byte block, and decode later parses that block into RoutePath and MapLabel items.
 * Item coordinates are stored as offsets from the box centre. Because rawData is cleared, decode
 * parses at most once, and a parse failure leaves an empty item array. release drops the box, the
 * items and the point arrays of the routes.
 */
package se.pridatra.lp.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.StringIo;

/**
 * Map data (combined routes or labels) for a map tile.
 */
public class MapData {

    public Object[] items = null;
    public short count = 0;
    public BoundingBox bounds = null;

    /**
     * Holds the undecoded block from construction until decode or release, and is null after
     * either.
     */
    private byte[] rawData = null;

    public MapData(DataInputStream stream) throws IOException {

        int left = stream.readInt();
        int top = stream.readInt();
        int right = stream.readInt();
        int bottom = stream.readInt();
        bounds = new BoundingBox(left, top, right, bottom);

        int count = readCount(stream);
        if (count < 0) {
            throw new IOException("Invalid map data length: " + count);
        }
        rawData = readBytes(stream, count);
        // 16 bytes for the four bound ints plus 2 for the short length field, then the block
        // itself.
        ServerRequest.bytesTransferred += 4 * 4 + 2 + count;
    }

    /**
     * Reads exactly length bytes, growing the buffer only as data arrives.
     */
    private static byte[] readBytes(DataInputStream inStream, int length) throws IOException {
        // Caps the first allocation at 8192 bytes so a large declared length does not allocate at
        // once; a length of 0 returns an empty array with no read.
        int chunk = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = length;
        while (remaining > 0) {
            int n = inStream.read(buf, 0, Math.min(remaining, buf.length));
            // read returns -1 when the stream ends before length bytes have arrived.
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Reads a value stored in one byte, or in two bytes when the lowest bit of the first is set.
     */
    private int readPackedInt(DataInputStream inStream) throws IOException {
        byte first = inStream.readByte();
        if ((first & 0x1) == 1) {
            // Example: bytes 0x05 then 0x10 give (0x04 << 7) | 0x10 = 528. In the one-byte form
            // the sign is kept by the arithmetic shift, so 0xFE gives -1 and deltas can be
            // negative.
            return ((first & ~1) << 7) | inStream.read();
        } else {
            return (first >> 1);
        }
    }

    private int readCount(DataInputStream inStream) throws IOException {
        // A short of -1 escapes to a following int, so bytes FF FF followed by the int 70000 give
        // 70000.
        int num = inStream.readShort();
        if (num == -1) {
            num = inStream.readInt();
        }
        return num;
    }

    public void decode() {

        DataInputStream dataIn = null;
        StringIo reader = null;

        if (rawData != null) {

            try {

                dataIn = new DataInputStream(new ByteArrayInputStream(rawData));
                // Cleared before parsing, so a failing block is not parsed again on a later call.
                rawData = null;

                count = dataIn.readShort();
                items = new Object[count];

                // The centre's latitude serves as X and its longitude as Y; item shorts are
                // offsets from these values.
                int centerX = bounds.getCenter().latitude;
                int centerY = bounds.getCenter().longitude;
                for (int i = 0; i < count; i++) {

                    // Types 1 and 2 are polylines, 2 being closed; type 3 is a label.
                    byte itemType = dataIn.readByte();
                    if (itemType == 1 || itemType == 2) {

                        int style = dataIn.readByte();
                        // The first point is an absolute offset from the centre, and each later
                        // point is a packed delta from the previous one. Example: centre X
                        // 1000000, first short 500, delta 3 give 1000500 then 1000503, stored as
                        // 10.005 and 10.00503 after scaling by 100000. A len of 0 makes the first
                        // store throw, which discards the whole tile.
                        int len = readPackedInt(dataIn);

                        int ptr = 0;
                        float[] path = new float[len * 2];
                        int prevX = centerX + dataIn.readShort();
                        int prevY = centerY + dataIn.readShort();
                        path[ptr++] = prevX / 100000f;
                        path[ptr++] = prevY / 100000f;

                        for (int k = 1; k < len; k++) {

                            prevX += readPackedInt(dataIn);
                            prevY += readPackedInt(dataIn);
                            path[ptr++] = prevX / 100000f;
                            path[ptr++] = prevY / 100000f;
                        }
                        items[i] = new RoutePath(path, style, itemType == 2);
                        // Only open polylines are smoothed, which replaces their points with a
                        // strip and builds an outline; closed ones keep their raw points.
                        if (itemType == 1) {
                            ((RoutePath) items[i]).smooth();
                        }
                    } else if (itemType == 3) {

                        // Created at most once per decode call, when the first label is met.
                        if (reader == null) {
                            reader = new StringIo(false);
                        }
                        int left = centerX + dataIn.readShort();
                        int top = centerY + dataIn.readShort();
                        byte anchor = dataIn.readByte();
                        String text = reader.readByteString(dataIn);

                        // Other item types leave a null slot, so users of items must skip nulls,
                        // as release does.
                        items[i] = new MapLabel(left, top, anchor, text);
                    }

                }
            } catch (Exception e) {
                // Any failure, including truncated data, throws away the items already decoded in
                // this call.
                items = new Object[0];
                count = 0;
                Lightpilot.logError("hatch", e);
            } finally {
                if (dataIn != null) {
                    try {
                        dataIn.close();
                    } catch (Exception e) {
                        Lightpilot.logError("hatch2", e);
                    }
                }
            }
            rawData = null;
        }
    }

    /**
     * After release, decode does nothing because rawData is null, and only RoutePath entries have
     * their point arrays released.
     */
    public void release() {

        rawData = null;
        bounds = null;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                Object item = items[i];
                if (item == null) {
                    continue;
                }
                if (item instanceof RoutePath) {
                    ((RoutePath) item).releasePoints();
                    items[i] = null;
                }
            }
            items = null;
        }
    }
}
