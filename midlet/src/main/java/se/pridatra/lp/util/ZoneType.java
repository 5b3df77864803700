package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.TextTable;

/** Zone type with value range */
public class ZoneType {
	
	/** Zone type */
	public int type; 

	/** Min value */
	public float minValue;

	/** Max value */
	public float maxValue;
	
	/** Create zone type value with no value specified */
	public ZoneType(int type) {
		this.type = type;
		this.minValue = 10.24f;
		this.maxValue = 41943.04f;
	}
	
	/* Create zone type specifying input stream */
	public ZoneType(DataInputStream in) throws IOException {
		this.type = in.read();
		// The stream holds hundredths. For example, 1500 reads as 15.0.
		this.minValue = (float) in.readInt() / 100f;
		this.maxValue = (float) in.readInt() / 100f;
	}
	
	/** Return true if the specified value is valid for this zone type */
	public boolean isValidAt(float value) {
		// The type must also be at most 4. getTypeName still returns null for type 4, as for any
		// type above 3.
		return value >= this.minValue && value <= this.maxValue && this.type <= 4; 
	}
	
	/** Return the name of the zone type */
	public String getTypeName() {
		switch (this.type) {
		case 0:
			return TextTable.texts[593];
		case 1:
			return TextTable.texts[594];
		case 2:
			return TextTable.texts[595];
		case 3:
			return TextTable.texts[596];
		}
		
		return null;
	}
	
}
