/*
 * One record read from or written to a data stream: a type byte, a reserved byte, then strings and
 * values that depend on the type. write produces the same layout the constructor reads. Type 2
 * carries Settings.xOffset and Settings.serverUrl, so reading it changes those globals and writing
 * it sends their current values. Types other than 1 to 4 have only the two header bytes.
 */
package se.pridatra.lp.com;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.StringCodec;

public class Message {

	public byte type = 0;
	public String url2 = null;
	public String title = null;

	public String[] subItems = null;
	public String[] altItems = null;

	public Message(DataInputStream stream, StringCodec strIO) throws IOException {

		// At the end of the stream, read returns -1; this becomes type -1 and matches no case.
		type = (byte)stream.read();
		// Skips the reserved byte, which write sets to 0.
		stream.read();

		switch (type) {
			case 1:
				title = strIO.readShortString(stream);
				url2 = strIO.readShortString(stream);
				break;
			case 2:
				// Type 2 also overwrites the global Settings.xOffset and serverUrl.
				Settings.xOffset = stream.readShort();
				title = strIO.readShortString(stream);
				url2 = strIO.readShortString(stream);
				Settings.serverUrl    = strIO.readShortString(stream);
				break;
			case 3:
				title = strIO.readShortString(stream);
				break;
			case 4:
				title = strIO.readShortString(stream);
				url2 = strIO.readShortString(stream);
				// sub items
				String item1 = strIO.readByteString(stream);
				// A null first string means the pair is absent, and nothing more is read for it.
				if (item1 != null) {
					subItems = new String[2];
					subItems[0] = item1;
					subItems[1] = strIO.readByteString(stream);
				}
				// alt items
				String item2 = strIO.readByteString(stream);
				if (item2 != null) {
					altItems = new String[2];
					altItems[0] = item2;
					altItems[1] = strIO.readByteString(stream);
				}
				break;
		}

	}

	public void write(DataOutputStream stream) throws IOException {

		stream.write(type);
		stream.write(0); // reserved
		
		if (type == 2) {
			stream.writeShort(Settings.xOffset);
		}
		if (type >= 1 && type <= 4) {
			StringCodec.writeShortString(stream, title);
		}
		if (type == 1 || type == 2 || type == 4) {
			StringCodec.writeShortString(stream, url2);
		}
		if (type == 2) {
			StringCodec.writeShortString(stream, Settings.serverUrl);
		}

		if (type == 4) {
			if (subItems != null) {
				StringCodec.writeByteString(stream, subItems[0]);
				StringCodec.writeByteString(stream, subItems[1]);
			}
			else {
				// An absent pair is written as a single null string, which the constructor reads
				// back as null.
				StringCodec.writeByteString(stream, null);
			}
			if (altItems != null) {
				StringCodec.writeByteString(stream, altItems[0]);
				StringCodec.writeByteString(stream, altItems[1]);
			}
			else {
				StringCodec.writeByteString(stream, null);
			}
		}

	}

	public void getImei() {
		if ("updateExtraPoi".equals(title)) {
			Lightpilot.getScreen(14).onCode((short) 72);
		}
	}

}
