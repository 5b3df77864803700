/*
 * Decodes one route record from a binary stream: distance, id and count, then a node list, an
 * end-node index into that list, and a list of traffic messages that all share one flag read just
 * before them. Fixed-width field sizes are added to ServerRequest.bytesTransferred as they are
 * read.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.StringIo;
import se.pridatra.lp.util.TrafficMessage;

public class RouteData  {
  private float distance;
  private int   id;
  private int   count;
  private GeoPoint[] nodes;
  private GeoPoint   endNode;
  private TrafficMessage[] lanes;
  
  public RouteData(
          DataInputStream in, StringIo textDecoder, int version) throws IOException {
    // Distance arrives as an integer in thousandths, so 12500 becomes 12.5f.
    distance = in.readInt() / 1000.0f;
    id = in.readInt();
    count = in.readInt();
    
    short nNodes = in.readShort();
    int lastX = in.readInt();
    int lastY = in.readInt();
    // 22 bytes are five 4-byte ints plus the 2-byte node count; the variable-length deltas read
    // below are not added here.
    ServerRequest.bytesTransferred += 22;
    if (nNodes < 1) {
      throw new IOException("Invalid node count");
    }
    nodes = new GeoPoint[nNodes];
    // The first node is absolute and each later coordinate is the previous one plus a delta, so x
    // 1000 followed by +5 gives 1005.
    nodes[0] = new GeoPoint(lastX, lastY);
    for (int n=1; n<nNodes; n++) {
      lastX += Route.readVarInt(in);
      lastY += Route.readVarInt(in);
      nodes[n] = new GeoPoint(lastX, lastY);
    }
    short endIndex = in.readShort();
    if (endIndex < 0 || endIndex >= nNodes) {
      throw new IOException("End node index out of range");
    }
    // endNode refers to the same GeoPoint object stored in nodes.
    endNode = nodes[endIndex];
    ServerRequest.bytesTransferred += 2;
    
    boolean hasMessages = in.readBoolean();
    int nMessages = in.readShort();
    // One byte for the boolean plus two for the short.
    ServerRequest.bytesTransferred += 3;
    if (nMessages < 0) {
      throw new IOException("Invalid message count");
    }
    lanes = new TrafficMessage[nMessages];
    for (int i=0; i<nMessages; i++) {
      lanes[i] = new TrafficMessage(null, in, 
              textDecoder, version, hasMessages, true);
    }
  }
}
