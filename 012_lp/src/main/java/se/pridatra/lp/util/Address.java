package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Value object for address data.
 */
public class Address {
	public String countryCode = "";
	public String title = "";
	public String company = "";
	public String department = "";
	public String street = "";
	public String lastName = "";
	public String firstName = ""; // Max 20 chars, see isValid
	
	public Address() {
	}

	/**
	 * Constructs an address object from the given input stream.
	 */ 
	public Address(DataInputStream in, StringCodec sc) throws IOException {
		// Fields are read in the same order write emits them, seven strings from countryCode to
		// firstName. Reordering either side breaks the round trip of stored addresses.
		countryCode = sc.readByteString(in);
		title = sc.readByteString(in);
		company = sc.readByteString(in);
		department = sc.readByteString(in);
		street = sc.readByteString(in);
		lastName = sc.readByteString(in);
		firstName = sc.readByteString(in);
	}
	
	/**
	 * Writes this address object to the given output stream.
	 */ 
	public void write(DataOutputStream out) throws IOException {
		StringCodec.writeByteString(out, countryCode);
		StringCodec.writeByteString(out, title);
		StringCodec.writeByteString(out, company);
		StringCodec.writeByteString(out, department);
		StringCodec.writeByteString(out, street);
		StringCodec.writeByteString(out, lastName);
		StringCodec.writeByteString(out, firstName);
	}

	/**
	 * Gets the full name as a string.
	 */
	public String getFullName() {
		// Countries with regions put the first name first. All others, and codes findByCode cannot
		// match, put the last name first. trim drops the space when one part is empty.
		Country c = Country.findByCode(countryCode);
		if (c != null && c.hasRegions)
			return (firstName + " " + lastName).trim();
		else
			return (lastName + " " + firstName).trim();
	}

	/**
	 * Gets the title to display.
	 */
	public String getDisplayName() {
		StringBuffer sb = new StringBuffer();
		sb.append(company);
		String name = getFullName();
		// The company stands alone unless lastName or department is non-empty. The suffix is the
		// full name, or the department when the name is empty, and is dropped when it equals the
		// company.
		if (lastName.length() > 0 || department.length() > 0) {
			String postfix = name.length() > 0 ? name : department;
			if (!postfix.equals(company)) {
				sb.append(", ");
				sb.append(postfix);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Determines if this address object is equal to another 
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Address) {
			Address a = (Address)obj;
			return 
				NavigationUtils.isEqual(a.countryCode, countryCode)
				&& NavigationUtils.isEqual(a.title, title)
				&& NavigationUtils.isEqual(a.company, company)
				&& NavigationUtils.isEqual(a.department, department)
				&& NavigationUtils.isEqual(a.street, street)
				&& NavigationUtils.isEqual(a.lastName, lastName)
				&& NavigationUtils.isEqual(a.firstName, firstName);
		} else {
			return false;
		}
	}

	/**
	 * Gets a value indicating if no field contains a wildcard
	 * or exceeds its maximum length.
	 */
	public boolean isValid() {
		return isShortEnough(countryCode, 200)
			&& isShortEnough(title, 200)
			&& isShortEnough(company, 200)
			&& isShortEnough(department, 200)
			&& isShortEnough(street, 200)
			&& isShortEnough(lastName, 200)
			&& isShortEnough(firstName, 20);
	}

	/**
	 * Gets a value indicating if the given text contains no wildcards
	 * and is at most maxLength characters long.
	 */
	private boolean isShortEnough(String text, int maxLength) {
		// A null field counts as valid; '*' or '?' anywhere makes it invalid.
		return (text != null) ? text.indexOf("*") == -1 && text.indexOf("?") == -1 && text.length() <= maxLength : true;
	}
}
