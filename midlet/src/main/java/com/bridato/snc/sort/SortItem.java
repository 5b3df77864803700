/*
 * Accessors the comparators read: version date, name and category.
 */
package com.bridato.snc.sort;

import com.bridato.snc.a.date.DateValue;

public interface SortItem {


    DateValue getVersion();

    String getName();

    String getCategory();

}
