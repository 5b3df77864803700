/*
 * Shows three strings read from a stream as a list entry with a fixed icon, using name as the
 * label and subtitle as the second line; detail is stored but not shown by these methods.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.widget.ListItem;

public class TextItem implements ListItem
{
    public String name;
    public String subtitle;
    public String detail;
    
    
    /**
     * The strings are read in the order name, subtitle, detail.
     */
    public TextItem(DataInputStream stream, StringCodec strings) throws IOException
    {
        name = strings.readByteString(stream);
        subtitle = strings.readByteString(stream);
        detail = strings.readByteString(stream);
    }

    
    public void paint(Graphics g, int x, int y, int a)
    {
        NavigationUtils.drawSpriteByName(g, "/icons.png", 3, 16, 0, x, y, a);
    }
    
    public boolean isExpandable()
    {
        return false;
    }
    
    public String toString()
    {
        return name;
    }
    
    public String getSubtext()
    {
        return subtitle;
    }
    
    public boolean isHighlighted()
    {
        return false;
    }
}
