/*
 * A titled group of ItemInfo entries with a status and a subtitle. Every addItem appends and then
 * re-sorts the whole list with QuickSort under ItemInfoComparator. Reads go through getItem, which
 * returns the shared NullDetail for an empty list or a negative index, and getStyle and
 * getLastItem build on it.
 */
package com.bridato.snc.upload;

import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.localmedia.VectorMediaList;
import com.bridato.snc.a.date.DateValue;
import com.bridato.snc.a.date.PlaceholderDate;
import com.bridato.snc.sort.QuickSort;

import java.util.Vector;

public class ItemGroup {
    private VectorMediaList items;
    private String title;
    private int status;
    private String subtitle;

    /**
     * Default constructor
     */
    public ItemGroup() {
        items = new VectorMediaList(new Vector());
    }

    public void addItem(ItemInfo d) {
        items.add(d);
        QuickSort.sort(items, new ItemInfoComparator());
    }

    public int size() {
        return items.size();
    }

    public ItemInfo getItem(int index) {
        if (items.size() > 0 && index >= 0)
            return (ItemInfo) items.get(index);
        return NullDetail.getInstance();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String s) {
        this.title = s;
    }

    /**
     * Equality is by title alone, so the title must be set before comparing.
     */
    public boolean equals(Object o) {
        return o instanceof ItemGroup && title.equals(((ItemGroup) o).title);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSubtitle(String s) {
        this.subtitle = s;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * An empty group answers with the placeholder date. Otherwise it returns the style of the
     * entry at index 0, which is the first in comparator order.
     */
    public final DateValue getStyle() {
        if (items.size() == 0)
            return PlaceholderDate.getInstance();
        return getItem(0).getStyle();
    }

    /**
     * On an empty group this asks for index -1, which getItem turns into NullDetail.
     */
    public final ItemInfo getLastItem() {
        return getItem(items.size() - 1);
    }

    /**
     * Copies the URL, total and upload id from the media. The item list starts empty.
     */
    public ItemGroup(LocalMedia localMedia) {
        // The status takes the media total, and the subtitle takes the upload id from the media's
        // status result.
        items = new VectorMediaList(new Vector());
        this.title = localMedia.getText();
        this.status = localMedia.getTotal();
        this.subtitle = localMedia.getStatus().getResult().getUploadId();
    }
}
