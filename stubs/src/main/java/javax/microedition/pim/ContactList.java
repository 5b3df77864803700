// Stand-in for JSR-75 PIM javax.microedition.pim.ContactList (not served by any registry): the
// contacts of a vCard file (FN, N, TEL and ADR lines are read).
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class ContactList {

	private final List<Contact> contacts = new ArrayList<Contact>();

	public Enumeration items() {
		return Collections.enumeration(contacts);
	}

	/** A field is supported when some contact of the file has it. */
	public boolean isSupportedField(int field) {
		for (Contact contact : contacts) {
			if (contact.countValues(field) > 0) {
				return true;
			}
		}
		return false;
	}

	static ContactList read(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		List<String> lines = new ArrayList<String>();
		String line;
		while ((line = reader.readLine()) != null) {
			if ((line.startsWith(" ") || line.startsWith("\t")) && !lines.isEmpty()) {
				// a folded line continues the one before
				lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
			} else {
				lines.add(line);
			}
		}
		ContactList list = new ContactList();
		Contact contact = null;
		for (String l : lines) {
			int colon = l.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String[] nameAndParams = l.substring(0, colon).split(";");
			String name = nameAndParams[0].toUpperCase(Locale.ROOT);
			String value = l.substring(colon + 1);
			if (name.equals("BEGIN") && value.equalsIgnoreCase("VCARD")) {
				contact = new Contact();
			} else if (name.equals("END") && contact != null) {
				list.contacts.add(contact);
				contact = null;
			} else if (contact != null) {
				if (name.equals("FN")) {
					contact.add(Contact.FORMATTED_NAME, unescape(value), Contact.ATTR_NONE);
				} else if (name.equals("N")) {
					contact.add(Contact.NAME, components(value, 5), Contact.ATTR_NONE);
				} else if (name.equals("ADR")) {
					contact.add(Contact.ADDR, components(value, 7), attributes(nameAndParams));
				} else if (name.equals("TEL")) {
					contact.add(Contact.TEL, unescape(value), attributes(nameAndParams));
				}
			}
		}
		return list;
	}

	/** The ;-separated parts of a value, empty ones as null. */
	private static String[] components(String value, int count) {
		String[] result = new String[count];
		String[] parts = value.split("(?<!\\\\);", -1);
		for (int i = 0; i < count && i < parts.length; i++) {
			String part = unescape(parts[i]);
			result[i] = part.length() == 0 ? null : part;
		}
		return result;
	}

	private static String unescape(String value) {
		return value.replace("\\n", "\n").replace("\\N", "\n").replace("\\;", ";").replace("\\,", ",").replace("\\\\", "\\");
	}

	/** TYPE parameters (TYPE=CELL,HOME or bare CELL) as Contact.ATTR_ bits. */
	private static int attributes(String[] nameAndParams) {
		int attributes = Contact.ATTR_NONE;
		for (int i = 1; i < nameAndParams.length; i++) {
			String param = nameAndParams[i].toUpperCase(Locale.ROOT);
			if (param.startsWith("TYPE=")) {
				param = param.substring(5);
			}
			for (String type : param.split(",")) {
				if (type.equals("CELL")) {
					attributes |= Contact.ATTR_MOBILE;
				} else if (type.equals("HOME")) {
					attributes |= Contact.ATTR_HOME;
				} else if (type.equals("WORK")) {
					attributes |= Contact.ATTR_WORK;
				} else if (type.equals("FAX")) {
					attributes |= Contact.ATTR_FAX;
				} else if (type.equals("PAGER")) {
					attributes |= Contact.ATTR_PAGER;
				} else if (type.equals("PREF")) {
					attributes |= Contact.ATTR_PREFERRED;
				} else if (type.equals("X-ASSISTANT")) {
					attributes |= Contact.ATTR_ASST;
				} else if (type.length() > 0 && !type.equals("VOICE")) {
					attributes |= Contact.ATTR_OTHER;
				}
			}
		}
		return attributes;
	}
}
