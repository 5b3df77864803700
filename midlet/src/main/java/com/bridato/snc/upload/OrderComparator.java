/*
 * Compares SortItems by their getVersion dates, with a direction flag. With ascending true, an
 * earlier version gives 1 and a later one gives -1; false flips both, and equal dates give 0.
 */
package com.bridato.snc.upload;

import com.bridato.snc.sort.ItemComparator;
import com.bridato.snc.sort.SortItem;

public final class OrderComparator implements ItemComparator {
    private boolean ascending;

    public OrderComparator(boolean ascending) {
        this.ascending = ascending;
    }

    public int compare(Object object1, Object object2) {

        if (((SortItem) object1).getVersion().isBefore(((SortItem) object2).getVersion())) {
            return ascending ? 1 : -1;
        }
        else if (((SortItem) object1).getVersion().isAfter(((SortItem) object2).getVersion())) {
            return ascending ? -1 : 1;
        }
        return 0;
    }
}
