// Stand-in for JSR-75 PIM javax.microedition.pim.Contact (not served by any registry): one entry
// of the phone book read by ContactList.
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Contact {

	/** Fields. */
	public static final int ADDR = 100;
	public static final int FORMATTED_NAME = 105;
	public static final int NAME = 106;
	public static final int TEL = 115;

	/** Indexes into a NAME value, in vCard N order. */
	public static final int NAME_FAMILY = 0;
	public static final int NAME_GIVEN = 1;
	public static final int NAME_OTHER = 2;
	public static final int NAME_PREFIX = 3;
	public static final int NAME_SUFFIX = 4;

	/** Attribute bits of a value. */
	public static final int ATTR_NONE = 0;
	public static final int ATTR_ASST = 1;
	public static final int ATTR_FAX = 4;
	public static final int ATTR_HOME = 8;
	public static final int ATTR_MOBILE = 16;
	public static final int ATTR_OTHER = 32;
	public static final int ATTR_PAGER = 64;
	public static final int ATTR_PREFERRED = 128;
	public static final int ATTR_WORK = 512;

	/** Per field: its values (String, or String[] for NAME and ADDR) and their attributes. */
	private final Map<Integer, List<Object[]>> fields = new HashMap<Integer, List<Object[]>>();

	void add(int field, Object value, int attributes) {
		List<Object[]> values = fields.get(field);
		if (values == null) {
			values = new ArrayList<Object[]>();
			fields.put(field, values);
		}
		values.add(new Object[] { value, attributes });
	}

	public int countValues(int field) {
		List<Object[]> values = fields.get(field);
		return values == null ? 0 : values.size();
	}

	/** Throws IndexOutOfBoundsException when the field has no value at index. */
	private Object[] value(int field, int index) {
		List<Object[]> values = fields.get(field);
		if (values == null || index < 0 || index >= values.size()) {
			throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
		}
		return values.get(index);
	}

	public String getString(int field, int index) {
		return (String) value(field, index)[0];
	}

	public String[] getStringArray(int field, int index) {
		return (String[]) value(field, index)[0];
	}

	public int getAttributes(int field, int index) {
		return ((Integer) value(field, index)[1]).intValue();
	}
}
