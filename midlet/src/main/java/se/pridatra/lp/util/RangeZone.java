/*
 * Reads a typed value range from a stream, tests values against it and maps the type code to a
 * display string. The stream must hold one type byte, then the minimum and maximum as ints, in
 * that order.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.StringTable;

public class RangeZone {
    public int zoneType;
    public float minValue;
    public float maxValue;

    public RangeZone( DataInputStream dis ) throws IOException {
        // read() yields one unsigned byte (0 to 255), or -1 at end of stream.
        zoneType = dis.read();
        // Bounds are stored in hundredths, so 1250 reads as 12.5.
        minValue = dis.readInt() / 100.0f;
        maxValue = dis.readInt() / 100.0f;
    }

    public boolean contains( float v ) {
        // Both bounds are inclusive. Zone types above 3 never match.
        return (v >= minValue) && (v <= maxValue) && (zoneType <= 3);
    }

    public String getDescription() {
        switch( zoneType ) {
            case 0 : return StringTable.strings[580];
            case 1 : return StringTable.strings[581];
            case 2 : return StringTable.strings[582];
            case 3 : return StringTable.strings[583];
        }
        // Any type outside 0 to 3 gets null here, so callers must handle a missing description.
        return null;
    }
}
