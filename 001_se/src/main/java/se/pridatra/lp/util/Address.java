/*
 * Holds the seven text fields of a place address and reads and writes them through StringIo in one
 * fixed order. Because the stream constructor and write use the same order, a record written by
 * write reads back into an equal Address. getStreetLine puts the two name fields in an order
 * chosen by a Station looked up by countryCode. getDescription and getLabel build display strings
 * on top of it.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Address {

	public String countryCode = "";
	public String prefix = "";
	public String title = "";
	public String alternateName = "";
	public String type = "";
	public String firstName = "";
	public String lastName = "";

	public Address() {
	}

	/**
	 * Reads the seven strings in the same order that write emits them, so changing either order
	 * alone breaks round trips.
	 */
	public Address(DataInputStream dis, StringIo stringIo) throws IOException {
		String rec0 = stringIo.readByteString(dis);
		String rec1 = stringIo.readByteString(dis);
		String rec2 = stringIo.readByteString(dis);
		String rec3 = stringIo.readByteString(dis);
		String rec4 = stringIo.readByteString(dis);
		String rec5 = stringIo.readByteString(dis);
		String rec6 = stringIo.readByteString(dis);

		this.countryCode = rec0;
		this.prefix = rec1;
		this.title = rec2;
		this.alternateName = rec3;
		this.type = rec4;
		this.firstName = rec5;
		this.lastName = rec6;
	}

	public void write(DataOutputStream dos) throws IOException {
		StringIo.writeByteString(dos, this.countryCode);
		StringIo.writeByteString(dos, this.prefix);
		StringIo.writeByteString(dos, this.title);
		StringIo.writeByteString(dos, this.alternateName);
		StringIo.writeByteString(dos, this.type);
		StringIo.writeByteString(dos, this.firstName);
		StringIo.writeByteString(dos, this.lastName);
	}

	public String getStreetLine()	{
		// When the station found for countryCode has special set, lastName comes first; when no
		// station is found, firstName comes first. trim removes the separator when one part is
		// empty, so "" and "B" give "B".
		Station stat = Station.findByKey(countryCode);
		if (stat != null && stat.special) {
			return (lastName + " " + firstName).trim();
		} else {
			return (firstName + " " + lastName).trim();
		}
	}
	
	public String getDescription() {
		StringBuffer sb = new StringBuffer();
		sb.append(title);
		
		String fullName = getStreetLine();
		// Appends the name, or alternateName when the name is empty, unless that value equals the
		// title. For example, title "Cafe" with name "A B" gives "Cafe, A B", while a name equal
		// to the title gives just "Cafe". The comma is added only when the title is non-empty.
		if ((fullName.length() > 0 || alternateName.length() > 0) &&
			!(fullName.length() > 0 ? fullName : alternateName).equals(title))
		{
			if (!"".equals(title)) {
				sb.append(", ");
			}
			sb.append(fullName.length() > 0 ? fullName : alternateName);
		}
		return sb.toString();
	}
	
	public String getLabel(float scale) {
		// At scale 1310.72 or more with a non-empty firstName, the label is the street line plus
		// ", title". Otherwise it falls back to the title, then the prefix, then "".
		if (scale >= 1310.72f && firstName.length() > 0) {
			String label = getStreetLine();
			if (title.length() > 0) {
				label += ", " + title;
			}
			return label;
		} else {
			if (title.length() > 0) {
				return title;
			} else if (prefix.length() > 0) {
				return prefix;
			} else {
				return "";
			}
		}
	}
	
	/**
	 * Compares all seven fields with the null-tolerant helper, so a null field equals only a null
	 * field.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Address) {
			Address addr = (Address)obj;
			return DrawUtil.equalsNullSafe2(addr.countryCode, countryCode) &&
				DrawUtil.equalsNullSafe2(addr.prefix, prefix) &&
				DrawUtil.equalsNullSafe2(addr.title, title) &&
				DrawUtil.equalsNullSafe2(addr.alternateName, alternateName) &&
				DrawUtil.equalsNullSafe2(addr.type, type) &&
				DrawUtil.equalsNullSafe2(addr.firstName, firstName) &&
				DrawUtil.equalsNullSafe2(addr.lastName, lastName);
		} else {
			return false;
		}
	}

	/**
	 * Each field must contain neither '*' nor '?' and must fit its length limit: 200 characters,
	 * except lastName at 20. A null field counts as valid.
	 */
	public boolean isValid() {
		return isValidField(countryCode, 200) &&
			isValidField(prefix, 200) &&
			isValidField(title, 200) &&
			isValidField(alternateName, 200) &&
			isValidField(type, 200) &&
			isValidField(firstName, 200) &&
			isValidField(lastName, 20);
	}
	
	private boolean isValidField(String field, int maxLen) {
		if (field != null) {
			return field.indexOf("*") == -1 &&
				field.indexOf("?") == -1 &&
				field.length() <= maxLen;
		} else {
			return true;
		}
	}
	
	/**
	 * Joins all seven fields with single spaces, empty fields included, so the count of separators
	 * never changes.
	 */
	public String toString() {
		return countryCode + " " + prefix + " " + title + " " + alternateName +
			" " + type + " " + firstName + " " + lastName;
	}
}
