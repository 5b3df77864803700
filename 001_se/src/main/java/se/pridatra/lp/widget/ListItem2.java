/*
 * Contract for rows that ScrollableList draws and acts on: toString gives the label, with an
 * optional icon, secondary text under the selected row, a style code, and a command for RIGHT
 * where -1 means none.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

public interface ListItem2 {
   public int getExtraWidth();
   public void paintItem(MenuList list, Graphics g, boolean selected, 
                         int x, int y, int width,int height);
   public void drawIcon(Graphics g,int x, int y,int anchor);
   public boolean hasIcon();
   public String toString();

   public String getSecondaryText();
   public int getStyle();
   public short getCommand();
   public int getItemType();
   public String getAltText();

}
