/*
 * Maps a small integer, read from one field of a feature, to a stored value, and falls back to a
 * default otherwise. bind records the field's index and element type; lookup reads that field and
 * indexes the value array.
 */
package prirotor.midpmap;

import prirotor.ClassInfo;
import prirotor.Evaluator;

public final class ValueStore {
	
	private short keyIndex;
	private short typeCode;
	
	private Object[] values;
	private Object defaultValue;

	public ValueStore(Object defaultValue) {
		this.defaultValue = defaultValue;
		values = new Object[4];
		for (int i = 0; i < values.length; i++) {
			values[i] = defaultValue;
		}
	}

	public final void bind(ClassInfo format, String name) {
		keyIndex = format.indexOf(name);
		typeCode = format.getFieldClass(keyIndex).getElementType();
	}

	/**
	 * Grows the array to index + 4 when needed. With 4 slots, put(6, v) makes 10 slots, fills
	 * slots 4 to 9 with the default, then sets slot 6.
	 */
	public final void put(int attributtetal, Object value) {
		if (attributtetal >= values.length) {
			Object[] newVals = new Object[attributtetal + 4];
			System.arraycopy(values, 0, newVals, 0, values.length);
			for (int i = values.length; i < newVals.length; i++) {
				newVals[i] = defaultValue;
			}
			values = newVals;
		}
		values[attributtetal] = value;
	}

	public final Object lookup(Evaluator eval) {
		int val = -1;
		// element type code of the bound field decides how the index is read
		switch (typeCode)
			{
				case 0 :
					val = eval.getByteAt(keyIndex);
					break;
				case 2 :
					val = eval.getShortAt(keyIndex);
					break;
				case 12 :
					val = eval.getShortAt(keyIndex);
					break;
				case 4 :
					val = eval.getIntAt(keyIndex);
					break;
			}
		// Unknown type codes leave -1, so they give the default, as do negative or too-large field
		// values.
		if (val < 0 || val >= values.length) {
			return defaultValue;
		}
		return values[val];
	}

}
