package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

/**
 * Parsed data structure for a place.
 */
public class PlaceInfo {

  /**
   * Main title of the result list item.
   */
  public String title = null;

  /**
   * Sub title of the result list item.
   */
  public String subtitle = null;

  /**
   * Full URL or key to the image associated with this item.
   */
  public String imageUrl = null;

  /**
   * Type of this place.
   */
  public int kind = 0;

  /**
   * Text address.
   */
  public String address = null;

  /**
   * Phone number as text.
   */
  public String phone = null;

  /**
   * Email address as text.
   */
  public String email = null;

  /**
   * Website address.
   */
  public String website = null;

  /**
   * Notes or general info.
   */
  public String notes = null;

  /**
   * Extra information.
   */
  public String extra = null;


  /**
   * Creates a new place information data structure parsed from a data stream.
   */
  public PlaceInfo(DataInputStream in, StringIo strio) throws IOException {
    // Fields must be read in exactly this stream order. kind is a single signed byte, so stored
    // values above 127 read back negative. title uses the byte-string reader and the rest use
    // readString; these must not be swapped.
    kind = in.readByte();
    title = strio.readByteString(in);
    subtitle = strio.readString(in);
    imageUrl = strio.readString(in);
    address = strio.readString(in);
    phone = strio.readString(in);
    email = strio.readString(in);
    website = strio.readString(in);
    notes = strio.readString(in);
    extra = strio.readString(in);
    // Counts the kind byte, which is read directly from the stream.
    ServerRequest.bytesTransferred += 1;
  }


  /**
   * Creates a place information structure from the given values.
   */
  public PlaceInfo(int kind, String title, String subtitle, String imageUrl, String address, String phone, String email, String website,
      String notes, String extra) {
    this.kind = kind;
    this.title = title;
    this.subtitle = subtitle;
    this.imageUrl = imageUrl;
    this.address = address;
    this.phone = phone;
    this.email = email;
    this.website = website;
    this.notes = notes;
    this.extra = extra;
  }


  /**
   * For display in grid and list.
   */
  public String toString() {
    return title;
  }

}
