/*
 * Reads and writes one server command as a type byte, a spare byte and fields that depend on the
 * type, then acts on its key. Type 2 commands carry Settings.xOffset and Settings.serverUrl:
 * reading stores them straight into Settings and writing takes them from there. execute maps known
 * keys to view codes or to the report interval.
 */
package se.pridatra.lp.com;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.StringCodec;

public class Command2 {

  public byte type = 0;  // Byte
  public String value = null;
  public String key = null;
  public String[] primaryPair = null;
  public String[] secondaryPair = null;

  /**
   * Constructor for incoming commands.
   */
  public Command2(DataInputStream in, StringCodec codec) throws IOException {
    // The type is the first byte; an unknown type leaves key null, so execute then matches
    // nothing.
    type = (byte) in.read();
    in.read();  // Skipped byte
    switch (type) {
      case 1:
        key = codec.readShortString(in);
        value = codec.readShortString(in);
        break;
      case 2:
        Settings.xOffset = in.readShort();
        key = codec.readShortString(in);
        value = codec.readShortString(in);
        Settings.serverUrl = codec.readShortString(in);
        break;
      case 3:
        key = codec.readShortString(in);
        break;
      case 4:
        key = codec.readShortString(in);
        value = codec.readShortString(in);
        // Each type 4 pair starts with a byte string, and its second string is read only when the
        // first is non-null.
        String prim = codec.readByteString(in);
        if (prim != null) {
          primaryPair = new String[]{prim, codec.readByteString(in)};
        }
        String scnd = codec.readByteString(in);
        if (scnd != null) {
          secondaryPair = new String[]{scnd, codec.readByteString(in)};
        }
        break;
      case 5:
        key = codec.readShortString(in);
        value = codec.readShortString(in);
        break;
    }
  }

  /**
   * Creates a command of type 1.
   */
  public Command2(String value, String key) {
    type = 1;
    this.value = value;
    this.key = key;
  }

  /**
   * Writes the command to the stream.
   */
  public void write(DataOutputStream out)
      throws IOException {
    out.write(type);
    out.write(0);
    if (type == 2) out.writeShort(Settings.xOffset);
    StringCodec.writeShortString(out, key);
    StringCodec.writeShortString(out, value);
    if (type == 2) StringCodec.writeShortString(out, Settings.serverUrl);
    // An absent pair is written as one null string in place of both of its strings.
    if (type == 4) {
      if (primaryPair != null) {
        StringCodec.writeByteString(out, primaryPair[0]);
        StringCodec.writeByteString(out, primaryPair[1]);
      } else {
        StringCodec.writeByteString(out, null);
      }
      if (secondaryPair != null) {
        StringCodec.writeByteString(out, secondaryPair[0]);
        StringCodec.writeByteString(out, secondaryPair[1]);
      } else {
        StringCodec.writeByteString(out, null);
      }
    }
  }

  /**
   * Executes the received command.
   */
  public void execute() {
    if ("updateExtraPoi".equals(key)) {
      Lightpilot.getView(12).onCode((short) 72);
    } else if (key != null && key.startsWith("reportPos")) {
      try {
        // The number after '|' is seconds, so "reportPos|30" gives 30000 ms; without a '|' the
        // whole key is parsed, which fails and is ignored. Multiplying by 1000L keeps the product
        // a long.
        int secondsInt = Integer.parseInt(key.substring(key.indexOf('|') + 1));
        if (secondsInt > 0) {
          Settings.reportIntervalMs = secondsInt * 1000L;
        } else {
          Settings.reportIntervalMs = Long.MAX_VALUE;
        }
      } catch (Exception e) {
        // Ignore
      }
    } else if ("reportOnePos".equals(key)) {
      // Nothing to do
    } else if ("shutdown".equals(key)) {
      Lightpilot.getView(0).onCode((short) 62);
    }
  }

}
