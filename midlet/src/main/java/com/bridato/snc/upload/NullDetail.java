/*
 * Stands in for a missing ItemInfo. Every setter does nothing, and every getter returns an empty
 * string or the placeholder date, so callers such as ItemGroup.getItem can return it without null
 * checks. The single instance is created on the first getInstance call.
 */
package com.bridato.snc.upload;

import com.bridato.snc.a.date.DateValue;
import com.bridato.snc.a.date.PlaceholderDate;

public final class NullDetail extends ItemInfo {
    private static NullDetail instance = null;

    /**
     * Default constructor - singleton implementation
     */
    private NullDetail() {
    }

    public DateValue getStyle() {
        return PlaceholderDate.getInstance();
    }

    public void setStyle(DateValue d) {

    }

    public String getName() {
        return "";
    }

    public void setName(String s) {

    }

    public String getDescription() {
        return "";
    }

    public void setDescription(String s) {

    }

    public String getSummary() {
        return "";
    }

    public void setSummary(String s) {
    }

    public static ItemInfo getInstance() {
        if (instance == null)
            instance = new NullDetail();
        return instance;

    }
}
