/*
 * Holds seven address and person-name strings, all empty by default. The stream constructor and
 * write serialize them in one fixed field order, and fullName, displayLabel and labelForZoom turn
 * them into display text. fullName takes its name order from the Country table, so that order
 * depends on Country.load having filled the table.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Address {

	public String countryCode = "";
	public String shortName = "";
	public String name = "";
	public String alias = "";
	public String note = "";
	public String firstName = "";
	public String lastName = "";

	public Address() {
		// Empty contructor
	}

	/**
	 * Reads the fields in the same order that write emits them; changing either order alone makes
	 * every stored address decode into the wrong fields.
	 */
	public Address(DataInputStream dis, DataReader dr) throws IOException {
		countryCode = dr.readString(dis);
		shortName = dr.readString(dis);
		name = dr.readString(dis);
		alias = dr.readString(dis);
		note = dr.readString(dis);
		firstName = dr.readString(dis);
		lastName = dr.readString(dis);
	}

	public void write(DataOutputStream out) throws IOException {
		DataReader.writeString(out, countryCode);
		DataReader.writeString(out, shortName);
		DataReader.writeString(out, name);
		DataReader.writeString(out, alias);
		DataReader.writeString(out, note);
		DataReader.writeString(out, firstName);
		DataReader.writeString(out, lastName);
	}

	public String fullName() {
		String name = "";
		Country country = Country.findByCode(countryCode);
		
		// A country that is not found, including when no table is loaded, falls back to
		// first-then-last order. The trim removes the space left when one part is empty, so an
		// empty firstName and lastName "X" give "X".
		if (country != null && country.surnameFirst) {
			name = lastName + " " + firstName;
		} else {
			name = firstName + " " + lastName;
		}
		
		return name.trim();
	}
		
	public String displayLabel() {
		StringBuffer b = new StringBuffer();		
		b.append(name);
		final String fullName = fullName();
		// A lastName alone adds nothing here. With name "A", alias "B" and no first or last name
		// the result is "A, B"; with name empty it is just "B"; a person name equal to name is not
		// repeated.
		if (firstName.length() > 0 || alias.length() > 0) {
			String pName = (fullName.length() > 0 ? fullName : alias);
			if (!pName.equals(name)) {
				if (!"".equals(name)) {
					b.append(", ");
				}
				b.append(fullName.length() > 0 ? fullName : alias);
			}
		}
		return b.toString();
	}
	
	public String labelForZoom(float zoom) {

		if (zoom >= 1310.72F && firstName.length() > 0) {
			final String full = fullName();
			return (name.length() > 0 ? full + ", " + name : full);
		} else if (name.length() > 0) {
			return name;
		} else if (shortName.length() > 0) {
			return shortName;
		}
		return "";
	}
	
	public boolean equals(Object o) {
		if (o instanceof Address) {
			Address a2 = (Address) o;
			return (MapUtil.sameValue(a2.countryCode, countryCode)
					&& MapUtil.sameValue(a2.shortName, shortName)
					&& MapUtil.sameValue(a2.name, name)
					&& MapUtil.sameValue(a2.alias, alias)
					&& MapUtil.sameValue(a2.note, note) 
					&& MapUtil.sameValue(a2.firstName, firstName)
					&& MapUtil.sameValue(a2.lastName, lastName));
		}
		return false;
	}


	/**
	 * Null fields pass. Non-null fields fail if they contain '*' or '?' or are longer than 200
	 * characters, except lastName, whose limit is 20.
	 */
	public boolean isValid() {
		return isSafeField(countryCode, 200)&&
				isSafeField(shortName, 200)&&
				isSafeField(name, 200) &&
				isSafeField(alias, 200) &&
				isSafeField(note, 200) &&
				isSafeField(firstName, 200) &&
				isSafeField(lastName, 20);
	}

	private boolean isSafeField(String value, int maxLength) {
		if (value != null) {
			return value.indexOf("*") == -1 && value.indexOf("?") == -1 && value.length() <= maxLength;
		} else {
			return true;
		}
	}
	
	public String toString() {
		return countryCode + " " + shortName + " " +
		name + " " +
		alias + " " +
		note + " " +
		firstName + " " +
		lastName;
	}
}
