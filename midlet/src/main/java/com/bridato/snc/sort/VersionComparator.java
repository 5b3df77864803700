package com.bridato.snc.sort;

public final class VersionComparator implements ItemComparator {
    /**
     * When true, items with later versions compare below earlier ones and sort first.
     */
    private boolean ascending = true;
    
    public VersionComparator(boolean asc) {
        this.ascending = asc;
    }

    public final int compare(Object a, Object b) {
        
        SortItem itemA = (SortItem) a;
        SortItem itemB = (SortItem) b;

        if (itemA.getVersion().isBefore(itemB.getVersion())) {
            return ascending ? 1 : -1;
        }
        if (itemA.getVersion().isAfter(itemB.getVersion())) {
            return ascending ? -1 : 1;
        }
        return 0;
    }

}
