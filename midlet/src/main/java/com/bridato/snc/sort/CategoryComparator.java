/*
 * Orders SortItems by category, then by name, both ignoring case and ascending, so category "a"
 * sorts before "B".
 */
package com.bridato.snc.sort;

public final class CategoryComparator implements ItemComparator {

    public final int compare(Object a, Object b) {
        
        int c = ((SortItem) a).getCategory().toLowerCase().compareTo(((SortItem) b).getCategory().toLowerCase());
        if (c == 0) {
            c = ((SortItem) a).getName().toLowerCase().compareTo(((SortItem) b).getName().toLowerCase());
        }
        return c;
    }
}
