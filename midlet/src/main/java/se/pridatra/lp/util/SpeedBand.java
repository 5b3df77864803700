/*
 * Reads one speed band from a stream, a kind byte then minimum and maximum as ints in hundredths,
 * and tests speeds against it; kinds 0 to 3 get labels from the string table.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.StringTable;

public class SpeedBand
{
	public int kind;
	public float minValue;
	public float maxValue;
	
	public SpeedBand(DataInputStream data) throws IOException
	{
		kind = data.read();
		// An int of 5000 becomes 50.0.
		minValue = data.readInt() / 100f;
		maxValue = data.readInt() / 100f;
	}
	
	public boolean contains(float speed)
	{
		// Both bounds are inclusive, and any kind above 3 never matches.
		return speed >= minValue && speed <= maxValue && kind <= 3;
	}

	public String label()
	{
		switch (kind) {
			case 0: return StringTable.strings[550];
			case 1: return StringTable.strings[551];
			case 2: return StringTable.strings[552];
			case 3: return StringTable.strings[553];
		}
		return null;
	}
}
