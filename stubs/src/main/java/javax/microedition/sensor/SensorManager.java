// Stand-in for JSR-256 javax.microedition.sensor.SensorManager (not served by any registry). The
// stand-in phone has one sensor, the network signal strength "network_field_intensity" in percent,
// and only while the system property sensor.network_field_intensity gives its reading.
package javax.microedition.sensor;

public class SensorManager {

	/** The sensors that measure the quantity; the context type is not looked at. */
	public static SensorInfo[] findSensors(String quantity, String contextType) {
		if (quantity == null || System.getProperty("sensor." + quantity) == null) {
			return new SensorInfo[0];
		}
		final String url = "sensor:" + quantity;
		return new SensorInfo[] { new SensorInfo() {
			public String getUrl() {
				return url;
			}
		} };
	}
}
