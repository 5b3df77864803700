// Stand-in for JSR-256 javax.microedition.sensor.SensorInfo (not served by any registry).
package javax.microedition.sensor;

/** Describes one sensor; its URL opens a SensorConnection through Connector. */
public interface SensorInfo {

	String getUrl();
}
