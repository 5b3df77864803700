/*
 * Reads one attribute, a short code then a label and a detail through the codec's two string
 * readers, and shows its label as its text.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

public class Attribute
{
	public int code = 0;
	public String label = null;
	public String detail = null;

	public Attribute(DataInputStream dis, StringCodec streams) throws IOException
	{
		super();
		this.code = dis.readShort();

		this.label = streams.readByteString(dis);
		this.detail = streams.readShortString(dis);
	}

	public String toString()
	{
		return this.label;
	}
}
