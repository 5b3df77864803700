package prirotor.maploader;

import java.io.IOException;

public class ConnectionFactory
{
	/**
	 * Opens a connection to the specified path.
	 * An HTTP status other than 200 is reported
	 * as an HttpStatusException.
	 */
	public Connection2 openConnection(String path) throws IOException, HttpStatusException {
		// Each call opens a new HttpDataSource, which serialises against the first connection
		// opening.
		return new HttpDataSource(path);
	}
}
