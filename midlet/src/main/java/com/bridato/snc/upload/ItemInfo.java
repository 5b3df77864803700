/*
 * A mutable record of a DateValue style plus a name, a description and a summary. Each field
 * starts as the shared placeholder date or an empty string, so getters return non-null values
 * unless a setter is given null. ItemInfoComparator orders entries by the style.
 */
package com.bridato.snc.upload;

import com.bridato.snc.a.date.DateValue;
import com.bridato.snc.a.date.PlaceholderDate;

public class ItemInfo {

    private DateValue style;
    private String name;
    private String description;
    private String summary;

    /**
     * Default constructor
     */
    public ItemInfo() {
        style = PlaceholderDate.getInstance();
        name = "";
        description = "";
        summary = "";
    }

    public DateValue getStyle() {
        return style;
    }

    public void setStyle(DateValue d) {
        this.style = d;
    }

    public String getName() {
        return name;
    }

    public void setName(String s) {
        this.name = s;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String s) {
        this.description = s;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String s) {
        this.summary = s;
    }


}
