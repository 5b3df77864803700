// Stand-in for JSR-256 javax.microedition.sensor.SensorConnection (not served by any registry).
package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

/** An open sensor; getData reads bufferSize values of each channel. */
public interface SensorConnection extends Connection {

	Data[] getData(int bufferSize) throws IOException;
}
