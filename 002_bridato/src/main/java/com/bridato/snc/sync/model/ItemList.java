package com.bridato.snc.sync.model;

import java.util.Vector;

/**
 * A named list of PageRange items with cursor, sort order, filter and page size; EmptyItemList
 * overrides isEmpty.
 */
public class ItemList {
    private String name = "";
    private String ownerId = "";
    private String cursor = "";
    private Vector items = new Vector();
    private int sortOrder;
    private String filter = "";
    private int pageSize;

    public final String getName() {
        return name;
    }

    public final String getOwnerId() {
        return ownerId;
    }

    public final void setName(String value) {
        this.name = value;
    }

    public final void setOwnerId(String value) {
        this.ownerId = value;
    }

    public final void addItem(PageRange item) {
        items.addElement(item);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to getItemCount() - 1.
     */
    public final PageRange getItem(int index) {
        return (PageRange)items.elementAt(index);
    }

    public final String getCursor() {
        return cursor;
    }

    public final void setCursor(String value) {
        this.cursor = value;
    }

    public final boolean hasItems() {
        return items.size() > 0;
    }

    /**
     * Always false here, even with no items; only EmptyItemList returns true. Use hasItems to test
     * for items.
     */
    public boolean isEmpty() {
        return false;
    }

    public final int getSortOrder() {
        return sortOrder;
    }

    /**
     * Same value as getCursor.
     */
    public final String getCursorValue() {
        return this.cursor;
    }

    public final void setSortOrder(int value) {
        this.sortOrder = value;
    }

    public final String getFilter() {
        return this.filter;
    }

    public final void setFilter(String value) {
        this.filter = value;
    }

    public final int getPageSize() {
        return this.pageSize;
    }

    public final void setPageSize(int value) {
        this.pageSize = value;
    }

    public final int getItemCount() {
        return items.size();
    }
}
