/*
 * Holds seven address and name fields for a search, read in a fixed order from a stream or set one
 * at a time. Each setter trims its input and stores the empty string for null, so setters never
 * store null. getDisplayName orders the first name and surname according to the country found by
 * code. isValid requires a street or a city and rejects wildcard characters or overlong fields.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

public class SearchCriteria {
	private String country = "";
	private String county = "";
	private String street = "";
	private String city = "";
	private String district = "";
	private String surname = "";
	private String firstName = "";

	public SearchCriteria() {
	}

	/**
	 * The stream order is country, county, street, city, district, surname, firstName, and it must
	 * match the order the data was written in.
	 */
	public SearchCriteria(DataInputStream in, StringCodec dataStreams) throws IOException {
		country = dataStreams.readByteString(in);
		county = dataStreams.readByteString(in);
		street = dataStreams.readByteString(in);
		city = dataStreams.readByteString(in);
		district = dataStreams.readByteString(in);
		surname = dataStreams.readByteString(in);
		firstName = dataStreams.readByteString(in);
	}

	public void setCountry(String s) {
		if (s != null) {
			country = s.trim();
		}
		else {
			country = "";
		}
	}

	public String getCountry() {
		return country;
	}

	public void setCounty(String s) {
		if (s != null) {
			county = s.trim();
		}
		else {
			county = "";
		}
	}

	public String getCounty() {
		return county;
	}

	public void setStreet(String s) {
		if (s != null) {
			street = s.trim();
		}
		else {
			street = "";
		}
	}

	public String getStreet() {
		return street;
	}

	public void setDistrict(String s) {
		if (s != null) {
			district = s.trim();
		}
		else {
			district = "";
		}
	}

	public String getDistrict() {
		return district;
	}

	public void setCity(String s) {
		if (s != null) {
			city = s.trim();
		}
		else {
			city = "";
		}
	}

	public String getCity() {
		return city;
	}

	public void setSurname(String s) {
		if (s != null) {
			surname = s.trim();
		}
		else {
			surname = "";
		}
	}

	public String getSurname() {
		return surname;
	}

	public void setFirstName(String s) {
		// A first name of "!!!!" after trimming is stored as empty.
		if (s != null && ! s.trim().equals("!!!!")) {
			firstName = s.trim();
		}
		else {
			firstName = "";
		}
	}

	public String getFirstName() {
		return firstName;
	}

	/**
	 * When the country code is not found, the surname comes first; trim removes the space when
	 * either part is empty.
	 */
	public String getDisplayName() {
		Country countryObj = Country.findByCode(country);
		if (countryObj != null && countryObj.hasRegions) {
			return (firstName + " " + surname).trim();
		}
		else {
			return (surname + " " + firstName).trim();
		}
	}
	
	public boolean equals(Object obj) {
		if (! (obj instanceof SearchCriteria)) {
			return false;
		}

		SearchCriteria other = (SearchCriteria) obj;
		return NavigationUtils.isEqual(other.country, country) && NavigationUtils.isEqual(other.county, county) && NavigationUtils.isEqual(other.street, street)
			&& NavigationUtils.isEqual(other.city, city) && NavigationUtils.isEqual(other.district, district) && NavigationUtils.isEqual(other.surname, surname)
			&& NavigationUtils.isEqual(other.firstName, firstName);
	}

	/**
	 * Every field is limited to 200 characters except firstName at 20, and none may contain '*' or
	 * '?'. At least one of street or city must be non-blank after trimming, so an empty street
	 * with city "Lund" passes while street "Stor*" fails.
	 */
	public boolean isValid() {
	    return 
	    	isValidField(country, 200) && 
	    	isValidField(county, 200) && 
	    	((street != null && ! street.trim().equals("")) || (city != null && ! city.trim().equals(""))) && 
	    	isValidField(street, 200) && 
	    	isValidField(city, 200) && 
	    	isValidField(district, 200) && 
	    	isValidField(surname, 200) && 
	    	isValidField(firstName, 20);
	}
	
	/**
	 * A null field counts as valid.
	 */
	private boolean isValidField(String field, int size) {
		if (field != null) {
			return field.indexOf("*") == -1 && field.indexOf("?") == -1 && field.length() <= size;
		}
		else {
			return true;
		}
	}
}
