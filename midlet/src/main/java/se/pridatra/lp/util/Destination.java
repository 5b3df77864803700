/*
 * A destination record with a type and nine optional strings, either read from a stream in a fixed
 * order or given directly; toString returns the name.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.ServerRequest;

public class Destination {
	public String name = null, shortName = null, zone = null, code = null,
			detail = null, extra = null, url = null, note = null, remark = null;
	public int type = 0;

	/** Construct destination from stream */
	public Destination(final DataInputStream dis, final StringIo reg)
			throws IOException {
		// Only this type byte is added to bytesTransferred here.
		type = dis.readByte();
		// The name uses readByteString and the rest use readString; the order must match the
		// stream layout exactly.
		name = reg.readByteString(dis);
		shortName = reg.readString(dis);
		zone = reg.readString(dis);
		code = reg.readString(dis);
		detail = reg.readString(dis);
		extra = reg.readString(dis);
		url = reg.readString(dis);
		note = reg.readString(dis);
		remark = reg.readString(dis);
		ServerRequest.bytesTransferred++;
	}

	/** Construct destination from the given values */
	public Destination(final int type, final String name,
			final String shortName, final String zone, final String code,
			final String detail, final String extra, final String url,
			final String notice, final String remark) {
		this.type = type;
		this.name = name;
		this.shortName = shortName;
		this.zone = zone;
		this.code = code;
		this.detail = detail;
		this.extra = extra;
		this.url = url;
		// The notice parameter is stored in the note field.
		this.note = notice;
		this.remark = remark;
	}

	public String toString() {
		return name;
	}
}
