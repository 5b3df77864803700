/*
 * Sorts a SwappableList in place with a recursive quicksort that takes the first element of each
 * range as pivot.
 */
package com.bridato.snc.sort;

public final class QuickSort {

    public static void sort(SwappableList list, ItemComparator comparator) {
        sortRange(list, comparator, 0, list.size());
    }

    private static void sortRange(SwappableList list, ItemComparator comparator, int from, int to) {

        if (to > (from + 1)) {
            Object split = list.get(from);
            
            int p1 = from + 1;
            int p2 = to;
            
            // Items comparing below the pivot stay on the left; all others, equal ones included,
            // are swapped into the shrinking right region [p2, to).
            while (p1 < p2) {
                int compareResult = comparator.compare(list.get(p1), split);
                
                if (compareResult < 0) {
                    p1++;
                } else {
                    p2--;
                    swap(list, p1, p2);
                }
            }
            // move the pivot between the two partitions
            p1--;                    
            
            // p1 now marks the last left slot, p2 - 1; swapping the pivot there leaves it out of
            // both recursive ranges.
            swap(list, p1, from);
            
            sortRange(list, comparator, from, p1);
            sortRange(list, comparator, p2, to);
        }        
    }

    private static void swap(SwappableList list, int j1, int j2) {
        Object t1 = list.get(j1);
        list.set(list.get(j2), j1);
        list.set(t1, j2);
    }
}
