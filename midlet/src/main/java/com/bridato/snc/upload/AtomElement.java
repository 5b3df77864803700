/*
 * A sortable element holding a text and a DateValue. Sort comparators such as OrderComparator read
 * the date through getVersion, and setStyle replaces it. Two elements are equal when their texts
 * are equal, and category and name are always empty.
 */
package com.bridato.snc.upload;

import com.bridato.snc.a.date.DateValue;
import com.bridato.snc.a.date.PlaceholderDate;
import com.bridato.snc.sort.SortItem;

import java.util.Hashtable;

public class AtomElement implements SortItem {

    String text;
    private DateValue style;

    public String getCategory() {
        return "";
    }


    /**
     * Default constructor
     */
    public AtomElement() {
        new Hashtable();
        NullUploadItem.getInstance();
        style = new PlaceholderDate();
        text = "";
    }

    public AtomElement(String text) {
        new Hashtable();
        NullUploadItem.getInstance();
        style = new PlaceholderDate();
        this.text = "";
        this.text = text;
    }

    /**
     * Casts without a check, so a non-AtomElement argument throws ClassCastException and a null
     * text throws NullPointerException.
     */
    public boolean equals(Object o) {
        return ((AtomElement) o).text.equals(text);
    }

    public final String getText() {
        return text;
    }

    public final DateValue getVersion() {
        return style;
    }

    public String getName() {
        return "";
    }

    public final void setStyle(DateValue versionStamp) {
        this.style = versionStamp;
    }

    public String toString() {
        return "AtomElement " + text;
    }

    public final void setText(String utxt) {
        this.text = utxt;
    }
}
