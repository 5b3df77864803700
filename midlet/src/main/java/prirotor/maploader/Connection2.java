package prirotor.maploader;

import java.io.IOException;

/**
 * ConnectionFactory returns HttpDataSource instances of this interface.
 */
public interface Connection2
{
	/**
	 * Reads up to len bytes from the connection into buf.
	 * @return the number of bytes read or -1 for end of stream.
	 */
	int read(byte[] buf, int len) throws IOException;
	
	/**
	 * Release any resources associated with the Connection.
	 */
	void close();
}
