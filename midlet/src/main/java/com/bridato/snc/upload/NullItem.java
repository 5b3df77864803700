/*
 * An empty ItemGroup for places where no group exists. It reports size 0, empty strings and status
 * 0, ignores all writes, and its getItem always returns NullDetail. equals is true only against
 * another NullItem, and the one instance is made on first request.
 */
package com.bridato.snc.upload;

public final class NullItem extends ItemGroup {

    private static ItemGroup instance = null;

    public static ItemGroup getInstance() {
        if (instance == null)
            instance = new NullItem();
        return instance;
    }

    public void addItem(ItemInfo item) {
    }

    public int size() {
        return 0;
    }

    public ItemInfo getItem(int index) {
        return NullDetail.getInstance();
    }

    public String getTitle() {
        return "";
    }

    public void setTitle(String s) {

    }

    public boolean equals(Object o) {
        return o instanceof NullItem;
    }

    public int getStatus() {
        return 0;
    }

    public void setStatus(int status) {

    }

    public void setSubtitle(String s) {

    }

    public String getSubtitle() {
        return "";
    }
}
