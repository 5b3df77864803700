/*
 * Reads and writes one typed record on a data stream. The record has a type byte, an unused byte,
 * and then fields that depend on the type, with strings handled by StringCodec. Type 2 reads into
 * and writes from the global Settings.xOffset and Settings.serverUrl instead of instance fields.
 * dispatch acts on the packet's name after parsing.
 */
package se.pridatra.lp.com;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.StringCodec;

public class Packet {

    public byte type = 0;
    public String text = null;
    public String name = null;
    public String[] xy = null;
    public String[] xyEnc = null;


    public Packet(DataInputStream dis, StringCodec ui) throws IOException {
        // At end of stream read() returns -1, which becomes type -1. That matches no case, so the
        // fields stay null.
        this.type = (byte) dis.read();
        dis.read(); // second header byte is not used

        switch (this.type) {
        case 3:
            this.name = ui.readShortString(dis);
            break;

        case 1:
            this.name = ui.readShortString(dis);
            this.text = ui.readShortString(dis);
            break;

        case 2:
            // Type 2 also stores xOffset and serverUrl in the global Settings while parsing.
            Settings.xOffset = dis.readShort();
            this.name = ui.readShortString(dis);
            this.text = ui.readShortString(dis);
            Settings.serverUrl = ui.readShortString(dis);
            break;

        case 4:
            this.name = ui.readShortString(dis);
            this.text = ui.readShortString(dis);

            // A null first coordinate means the pair is absent, and the second string is read only
            // when the first is present. write mirrors this by writing a single null marker.
            String x = ui.readByteString(dis);

            if (x != null) {
                this.xy = new String[] { x, ui.readByteString(dis) };
            }

            String x2 = ui.readByteString(dis);

            if (x2 != null) {
                this.xyEnc = new String[] { x2, ui.readByteString(dis) };
            }
            break;
        }
    }


    /**
     * Writes name and text for every type; type 2 adds the build and URL its reader takes, and
     * type 4 the optional pairs.
     */
    public void write(DataOutputStream dos) throws IOException {
        dos.write(this.type);
        // Writes a zero for the unused second header byte.
        dos.write(0);

        // xOffset comes before name and serverUrl after text, the order the type-2 reader expects.
        if (this.type == 2) dos.writeShort(Settings.xOffset);
        StringCodec.writeShortString(dos, this.name);
        StringCodec.writeShortString(dos, this.text);
        if (this.type == 2) StringCodec.writeShortString(dos, Settings.serverUrl);

        if (this.type == 4) {
            if (this.xy != null) {
                StringCodec.writeByteString(dos, this.xy[0]);
                StringCodec.writeByteString(dos, this.xy[1]);
            } else {
                StringCodec.writeByteString(dos, null);
            }

            if (this.xyEnc != null) {
                StringCodec.writeByteString(dos, this.xyEnc[0]);
                StringCodec.writeByteString(dos, this.xyEnc[1]);
            } else {
                StringCodec.writeByteString(dos, null);
            }
        }
    }


    public void dispatch() {
        // Only the name "updateExtraPoi" has an effect: it sends code 0x48 to screen 14. Other
        // names are ignored.
        if ("updateExtraPoi".equals(this.name)) {
            Lightpilot.getScreen(14).onCode((short) 0x48);
        }
    }
}
