package se.pridatra.lp.com;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.util.DataStreams;

/**
 * A message with a two-byte header, the type and an unused byte, followed by fields that depend on
 * the type.
 */
public class Packet {

    public byte type = 0;
    public String text = null;
    public String name = null;
    public String[] xy = null;
    public String[] xyEnc = null;


    public Packet(DataInputStream dis, DataStreams ui) throws IOException {
        // At end of stream read() returns -1, which matches no case, so no fields are read.
        this.type = (byte) dis.read();
        dis.read(); // second header byte is not used

        switch (this.type) {
        case 3:
            this.name = ui.readString(dis);
            break;

        case 1:
            this.name = ui.readString(dis);
            this.text = ui.readString(dis);
            break;

        case 2:
            // Type 2 also stores zoomStep and voicePrefix in the global Settings while parsing.
            Settings.zoomStep = dis.readShort();
            this.name = ui.readString(dis);
            this.text = ui.readString(dis);
            Settings.voicePrefix = ui.readString(dis);
            break;

        case 4:
            this.name = ui.readString(dis);
            this.text = ui.readString(dis);

            // Each optional pair is read only if its first string is present; a null first string
            // ends the pair.
            String x = ui.readOptionalString(dis);

            if (x != null) {
                this.xy = new String[] { x, ui.readOptionalString(dis) };
            }

            String x2 = ui.readOptionalString(dis);

            if (x2 != null) {
                this.xyEnc = new String[] { x2, ui.readOptionalString(dis) };
            }
            break;
        }
    }


    /**
     * Writes name and text for every type; only type 4 adds the optional pairs.
     */
    public void write(DataOutputStream dos) throws IOException {
        dos.write(this.type);
        dos.write(0);

        DataStreams.writeString(dos, this.name);
        DataStreams.writeString(dos, this.text);

        if (this.type == 4) {
            if (this.xy != null) {
                DataStreams.writeOptionalString(dos, this.xy[0]);
                DataStreams.writeOptionalString(dos, this.xy[1]);
            } else {
                // An absent pair is written as a single null marker, matching how the constructor
                // reads it.
                DataStreams.writeOptionalString(dos, null);
            }

            if (this.xyEnc != null) {
                DataStreams.writeOptionalString(dos, this.xyEnc[0]);
                DataStreams.writeOptionalString(dos, this.xyEnc[1]);
            } else {
                DataStreams.writeOptionalString(dos, null);
            }
        }
    }


    /**
     * Only "updateExtraPoi" has an effect; any other name is ignored.
     */
    public void dispatch() {
        if ("updateExtraPoi".equals(this.name)) {
            Lightpilot.getScreen(14).onCommand((short) 0x48);
        }
    }
}
