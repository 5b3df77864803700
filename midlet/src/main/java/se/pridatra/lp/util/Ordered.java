package se.pridatra.lp.util;

/**
 * PlaceNode's implementation casts other unchecked, so only same-type objects may be passed.
 */
public interface Ordered {

  /**
   * @param other The other object to compare this object with
   * @return A negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
   */
  public int compare(Object other);
}
