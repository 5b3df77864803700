package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Value object for address data.
 */
public class Address {
	public String countryCode = "";
	public String region = "";
	public String city = "";
	public String cityPart = "";
	public String postalCode = "";
	public String street = "";
	public String houseNumber = ""; // Max 20 chars, see isValid
	
	public Address() {
	}

	/**
	 * Constructs an address object from the given input stream.
	 */ 
	public Address(DataInputStream in, StringCodec sc) throws IOException {
		// Fields are read in the same order write emits them, seven strings from countryCode to
		// houseNumber. Reordering either side breaks the round trip of stored addresses.
		countryCode = sc.readByteString(in);
		region = sc.readByteString(in);
		city = sc.readByteString(in);
		cityPart = sc.readByteString(in);
		postalCode = sc.readByteString(in);
		street = sc.readByteString(in);
		houseNumber = sc.readByteString(in);
	}
	
	/**
	 * Writes this address object to the given output stream.
	 */ 
	public void write(DataOutputStream out) throws IOException {
		StringCodec.writeByteString(out, countryCode);
		StringCodec.writeByteString(out, region);
		StringCodec.writeByteString(out, city);
		StringCodec.writeByteString(out, cityPart);
		StringCodec.writeByteString(out, postalCode);
		StringCodec.writeByteString(out, street);
		StringCodec.writeByteString(out, houseNumber);
	}

	/**
	 * Gets the street and house number as a string.
	 */
	public String getStreetLine() {
		// Countries with regions put the house number first. All others, and codes findByCode cannot
		// match, put the street first. trim drops the space when one part is empty.
		Country c = Country.findByCode(countryCode);
		if (c != null && c.hasRegions)
			return (houseNumber + " " + street).trim();
		else
			return (street + " " + houseNumber).trim();
	}

	/**
	 * Gets the title to display.
	 */
	public String getDisplayName() {
		StringBuffer sb = new StringBuffer();
		sb.append(city);
		String name = getStreetLine();
		// The city stands alone unless street or cityPart is non-empty. The suffix is the
		// street line, or the cityPart when that is empty, and is dropped when it equals the
		// city.
		if (street.length() > 0 || cityPart.length() > 0) {
			String postfix = name.length() > 0 ? name : cityPart;
			if (!postfix.equals(city)) {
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
				&& NavigationUtils.isEqual(a.region, region)
				&& NavigationUtils.isEqual(a.city, city)
				&& NavigationUtils.isEqual(a.cityPart, cityPart)
				&& NavigationUtils.isEqual(a.postalCode, postalCode)
				&& NavigationUtils.isEqual(a.street, street)
				&& NavigationUtils.isEqual(a.houseNumber, houseNumber);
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
			&& isShortEnough(region, 200)
			&& isShortEnough(city, 200)
			&& isShortEnough(cityPart, 200)
			&& isShortEnough(postalCode, 200)
			&& isShortEnough(street, 200)
			&& isShortEnough(houseNumber, 20);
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
