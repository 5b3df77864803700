/*
 * Reads one service entry from a stream in a fixed field order: a type short, an enabled flag,
 * then six strings through the DataReader, two of them long strings. It adds the three bytes of
 * the short and boolean to ServerRequest.bytesReceived.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

public class ServiceInfo {
	public short type = 0;
	public boolean enabled = false;
	public String name = null;
	public String label = null;
	public String url = null;
	public String description = null;
	public String iconKey = null;
	public String helpUrl = null;

	public ServiceInfo(DataInputStream in, DataReader reader)
				throws IOException {
		type = in.readShort();
		enabled = in.readBoolean();
		name = reader.readString(in);
		label = reader.readString(in);
		url = reader.readLongString(in);
		description = reader.readString(in);
		iconKey = reader.readString(in);
		helpUrl = reader.readLongString(in);

		ServerRequest.bytesReceived += (2 + 1);
	}

	/**
	 * Accepts types 1 through 12 except 8, 10 and 12; iconName still maps 10 and 12 to their own
	 * icons.
	 */
	public boolean isValidType() {
		if (type == 8) {
			return false;
		}

		if (type == 10) {
			return false;
		}

		if (type == 12) {
			return false;
		}

		return ((type > 0) && (type <= 12));
	}

	public String iconName() {
		switch (type) {
		case 5:
			return "saveAsFavourite_40x40";
		case 6:
			return "tripReport_40x40";
		case 7:
			return "weather_40x40";
		case 10:
			return "publicTransport_40x40";
		case 11:
			return "reportMapError_40x40";
		case 12:
			return "serviceAdac_40x40";
		default:
			return "services_40x40";
		}
	}
}
