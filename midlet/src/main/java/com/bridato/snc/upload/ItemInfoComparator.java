/*
 * Orders ItemInfo by style. Equal styles give 0, and if a's style isBefore b's, compare(a, b) is 1
 * and compare(b, a) is -1.
 */
package com.bridato.snc.upload;

import com.bridato.snc.sort.ItemComparator;

final class ItemInfoComparator implements ItemComparator {
    public int compare(Object object1, Object object2) {
        if (((ItemInfo) object1).getStyle().equals(((ItemInfo) object2).getStyle()))
            return 0;
        if (((ItemInfo) object1).getStyle().isBefore(((ItemInfo) object2).getStyle()))
            return 1;
        return -1;
    }
}
