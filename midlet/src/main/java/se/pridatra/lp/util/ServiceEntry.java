package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

/**
 * Parsed data structure for a single service entry.
 */
public class ServiceEntry {

  /**
   * Service type; selects the icon and whether the service is shown.
   */
  public short serviceType = 0;

  /**
   * Enabled flag read from the service.
   */
  public boolean enabled = false;

  /**
   * Custom label for service entry.
   */
  public String label = null;

  /**
   * Detail text about the service, describing what it does.
   */
  public String description = null;

  /**
   * Link for the service, or null.
   */
  public String link = null;

  /**
   * Optional icon key.
   */
  public String iconKey = null;

  /**
   * Alternative text for the icon.
   */
  public String altText = null;

  /**
   * Extra information used by some services.
   */
  public String extraInfo = null;


  /**
   * Reads a service entry from a data stream.
   * @param in input stream.
   * @param strio string reader.
   */
  public ServiceEntry(DataInputStream in, StringIo strio) throws IOException {
    // Fields must be read in exactly this stream order.
    serviceType = in.readShort();
    enabled = in.readBoolean();
    label = strio.readByteString(in);
    description = strio.readByteString(in);
    link = strio.readString(in);
    iconKey = strio.readByteString(in);
    altText = strio.readByteString(in);
    extraInfo = strio.readString(in);
    // Counts the short type and the boolean flag read directly from the stream.
    ServerRequest.bytesTransferred += 3;
  }


  /**
   * Checks if this service should be shown to the user.
   */
  public boolean isVisibleService() {
    if (serviceType == 8) {
      return false;
    }
    if (serviceType == 7) {
      return false;
    }
    if (serviceType == 10) {
      // Hide public transport
      return false;
    }
    if (serviceType == 12) {
      return false;
    }
    // Combined with the checks above, only types 1-11 except 7, 8 and 10 are visible.
    return (serviceType > 0 && serviceType <= 12);
  }


  /**
   * Get the icon name for this service.
   * @return icon name.
   */
  public String getIconName() {
    // Any unlisted type gets the generic services icon.
    switch (serviceType) {
      case 5:
        return "saveAsFavourite_100x100";
      case 6:
        return "tripReport_100x100";
      case 10:
        return "publicTransport_100x100";
      case 11:
        return "reportMapError_100x100";
      case 12:
        return "serviceAdac_100x100";
      default:
        return "services_100x100";
    }
  }


}
