package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

/**
 * One lane record of a turn, sent before the turn's own fields. Its size byte, read by
 * TurnInstruction, gives the number of bytes that follow; they are kept as they are.
 */
public class Lane {
    public int lat;
    public int lon;
    public byte[] data;

    Lane(int lat, int lon, int size, DataInputStream in) throws IOException {
        this.lat = lat;
        this.lon = lon;
        data = new byte[size];
        in.readFully(data);
        ServerRequest.bytesTransferred += 1 + size;
    }
}
