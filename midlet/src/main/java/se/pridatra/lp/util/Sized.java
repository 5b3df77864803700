package se.pridatra.lp.util;

/**
 * Something that holds a number of items.
 */
public interface Sized {
  
  
  /**
   * Get the number of items in the underlying collection.
   * @return number of items.
   */
  public int size();
  
}
