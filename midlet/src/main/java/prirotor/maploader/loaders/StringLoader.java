/*
 * Collects a whole resource in memory and returns it as a String. readString runs the blocking
 * load and then decodes every byte received with the platform default charset, as
 * ByteArrayOutputStream.toString does.
 */
package prirotor.maploader.loaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import prirotor.maploader.ConnectionFactory;
import prirotor.maploader.HttpStatusException;

public class StringLoader extends SizedLoader {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public StringLoader(ConnectionFactory factory, String key, Object out) {
        super(factory, key, out);
    }
    
    public final void write(Object target, byte[] buf, int length) {
        buffer.write(buf, 0, length);
    }

    public final String readString() throws InterruptedException,
            HttpStatusException, IOException {
        load();
        return buffer.toString();
    }

}
