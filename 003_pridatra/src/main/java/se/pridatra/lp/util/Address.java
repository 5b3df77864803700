/*
 * Holds one postal address as seven strings and decides how it is shown and whether it may be
 * used. Fields start as empty strings, and every setter trims its input and stores null as "", so
 * getters on a setter-filled object never return null. The stream constructor reads the same seven
 * fields in a fixed order. getDisplayName orders county and house number by looking the street
 * value up as a country code. isValid applies per-field limits.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

public class Address {

  private String street = "";
  private String city = "";
  private String district = "";
  private String region = "";
  private String postalCode = "";
  private String county = "";
  private String houseNumber = "";

  public Address() {
  }

  /**
   * Reads seven byte strings in the order street, city, district, region, postal code, county,
   * house number, so the stream must hold them in exactly this order. Unlike the setters, no
   * trimming or null mapping is applied here.
   */
  public Address(DataInputStream in, StringIO stringIO) throws IOException {
    street = stringIO.readByteString(in);
    city = stringIO.readByteString(in);
    district = stringIO.readByteString(in);
    region = stringIO.readByteString(in);
    postalCode = stringIO.readByteString(in);
    county = stringIO.readByteString(in);
    houseNumber = stringIO.readByteString(in);
  }

  public void setStreet(String street) {
    if( street != null )
      this.street = street.trim();
    else
      this.street = "";
  }

  public String getStreet() {
    return street;
  }

  public void setCity(String city) {
    if( city != null )
      this.city = city.trim();
    else
      this.city = "";
  }

  public String getCity() {
    return city;
  }

  public void setDistrict(String district) {
    if( district != null )
      this.district = district.trim();
    else
      this.district = "";
  }

  public String getDistrict() {
    return district;
  }

  public void setPostalCode(String postalCode) {
    if( postalCode != null )
      this.postalCode = postalCode.trim();
    else
      this.postalCode = "";
  }

  public String getPostalCode() {
    return postalCode;
  }

  public void setRegion(String region) {
    if( region != null )
      this.region = region.trim();
    else
      this.region = "";
  }

  public String getRegion() {
    return region;
  }

  public void setCounty(String county) {
    if( county != null )
      this.county = county.trim();
    else
      this.county = "";
  }

  public String getCounty() {
    return county;
  }

  public void setHouseNumber(String houseNumber) {
    // A house number of "!!!!" after trimming is stored as empty, the same as null.
    if( houseNumber != null && !houseNumber.trim().equals("!!!!") )
      this.houseNumber = houseNumber.trim();
    else
      this.houseNumber = "";
  }

  public String getHouseNumber() {
    return houseNumber;
  }

  /**
   * The street value is passed to Country.findByCode. When it matches a country with hasFlag set,
   * the house number comes first; otherwise the county does. trim drops the joining space when a
   * part is empty, e.g. county "" and house number "12" gives "12".
   */
  public String getDisplayName() {
    Country country = Country.findByCode(street);
    if( country != null && country.hasFlag )
      return (houseNumber + " " + county).trim();
    else
      return (county + " " + houseNumber).trim();
  }

  public boolean equals(Object obj) {
    if( obj instanceof Address ) {
      Address addr = (Address)obj;
      return NavUtils.equal((Object)addr.street, (Object)street)
          && NavUtils.equal((Object)addr.city, (Object)city)
          && NavUtils.equal((Object)addr.district, (Object)district)
          && NavUtils.equal((Object)addr.region, (Object)region)
          && NavUtils.equal((Object)addr.postalCode, (Object)postalCode)
          && NavUtils.equal((Object)addr.county, (Object)county)
          && NavUtils.equal((Object)addr.houseNumber, (Object)houseNumber);
    }
    return false;

  }

  /**
   * Every field must be free of '*' and '?', the house number at most 20 characters and the rest
   * at most 200. At least one of district or region must be non-blank after trimming, so district
   * "" with region " " fails.
   */
  public boolean isValid() {
    return isValidField(this.street, 200)
        && isValidField(this.city, 200)
        && (
            (this.district != null && !this.district.trim().equals(""))
            || (this.region != null && !this.region.trim().equals(""))
        )
        && isValidField(this.district, 200)
        && isValidField(this.region, 200)
        && isValidField(this.postalCode, 200)
        && isValidField(this.county, 200)
        && isValidField(this.houseNumber, 20);
  }

  /**
   * A null field counts as valid, and the length check is inclusive: 20 characters pass the
   * house-number limit, 21 fail.
   */
  private boolean isValidField(String field, int length) {
    if( field != null )
      return field.indexOf("*") == -1 && field.indexOf("?") == -1 && field.length() <= length;
    return true;
  }
}
