/*
 * Rows for ListBox: toString gives the row text, paint draws a marker, and the others set indent,
 * colour and subtext.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

public interface ListItem {
    
    public abstract void paint(Graphics g, int x, int y, int anchor);
    
    public abstract boolean isExpandable();
    public abstract String toString();
    public abstract String getSubtext();
    public abstract boolean isHighlighted();
}
