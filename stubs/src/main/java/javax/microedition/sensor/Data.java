// Stand-in for JSR-256 javax.microedition.sensor.Data (not served by any registry).
package javax.microedition.sensor;

/** The values read from one channel of a sensor. */
public interface Data {

	int[] getIntValues();
}
