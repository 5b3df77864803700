/*
 * Compares SortItems by lowercased name.
 */
package com.bridato.snc.sort;

public final class NameComparator implements ItemComparator {

    private boolean ascending;

    public NameComparator(boolean ascending) {
        this.ascending = ascending;
    }


    public final int compare(Object a, Object b) {
        int compareResult = ((SortItem) a).getName().toLowerCase().compareTo(((SortItem) b).getName().toLowerCase());
                
        // With ascending true the sign is reversed, so "b" sorts before "a"; otherwise the plain
        // compareTo result is kept.
        return (ascending && (compareResult != 0)) ? (compareResult > 0 ? -1 : 1) : compareResult;
    }
}
