package se.pridatra.lp.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpsSourceTest {

    private final PositionTracker host = new PositionTracker();
    private final GpsSource source = new GpsSource(host) {
    };

    /** Only sentences whose XOR checksum matches the two hex digits after '*' count. */
    @Test
    public void checksumDecidesWhichSentencesCount() {
        assertTrue(source.checksumValid("$GPRMC,083000.00,A,5920.0160,N,01803.8160,E,,,170511,,,A*5A"));
        assertFalse(source.checksumValid("$GPRMC,083000.00,A,5920.0160,N,01803.8160,E,,,170511,,,A*5B"));
        assertFalse(source.checksumValid("$GPRMC,083000.00,A,5920.0170,N,01803.8160,E,,,170511,,,A*5A"));
        assertFalse(source.checksumValid("$GP*00"));
    }

    /**
     * RMC gives the fix in 1e-5 degrees (south and west negative) with the satellites of the last
     * GGA; a void RMC marks the same position as lost.
     */
    @Test
    public void rmcAndGgaMakeTheFix() {
        assertFalse(source.parseSentence("$GPGGA,083000.00,5920.0160,S,01803.8160,W,1,07,1.2,28.5,M,24.0,M,,*53", false, true));
        assertTrue(source.parseSentence("$GPRMC,083000.00,A,5920.0160,S,01803.8160,W,0.0,,170511,,,A*5A", false, true));
        assertEquals(0, host.position.state);
        assertEquals(-5933360, host.position.latitude);
        assertEquals(-1806360, host.position.longitude);
        assertEquals(7, host.position.satellites);

        source.parseSentence("$GPRMC,083001.00,V,,,,,,,170511,,,N*00", false, true);
        assertEquals(1, host.position.state);
        assertEquals(-5933360, host.position.latitude);
    }

    /** A receiver that sends minutes with two decimals gives the same kind of fix. */
    @Test
    public void twoDecimalMinutesMakeTheFix() {
        assertTrue(source.parseSentence("$GPRMC,083000.00,A,5920.02,N,01803.82,E,0.0,,170511,,,A*00", false, true));
        assertEquals(0, host.position.state);
        assertEquals(5933366, host.position.latitude);
        assertEquals(1806367, host.position.longitude);
    }

    /** GGA's altitude below sea level is kept in tenths of a metre with its sign: -12.3 m gives -123. */
    @Test
    public void altitudeBelowSeaLevel() {
        source.parseSentence("$GPGGA,083000.00,5920.0160,N,01803.8160,E,1,07,1.2,-12.3,M,24.0,M,,*00", false, true);
        source.parseSentence("$GPRMC,083000.00,A,5920.0160,N,01803.8160,E,0.0,,170511,,,A*00", false, true);
        assertEquals(-123, host.position.altitude);
    }
}
