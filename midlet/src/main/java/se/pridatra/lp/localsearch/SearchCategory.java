/*
 * Parses a two-level category tree from a stream. read() resets the shared static lists and reads
 * each root category. Each root's constructor adds the root to the searchable and visible lists
 * according to its flag bits, then reads its own children. Children are kept only in their
 * parent's subcategories list and never appear in the static lists. read() must run before the
 * static lists are used, since they start out null.
 */
package se.pridatra.lp.localsearch;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.util.StringCodec;

public class SearchCategory
{
    public static int version = 0;
    public static Vector searchableCategories = null;
    public static Vector visibleCategories = null;

    public int code;
    private String name;
    public boolean isSelectable, isVisible, isSearchable;
    public Vector subcategories;

    public static void read(DataInputStream dis, StringCodec codec) throws IOException
    {
        version = dis.readInt();

        // The count is one unsigned byte read with read(), so it ranges from 0 to 255; at end of
        // stream read() gives -1 and no category is read.
        int count = dis.read();

        searchableCategories = new Vector();
        visibleCategories = new Vector();

        for (int i = 0; i < count; i++)
        {
            new SearchCategory(dis, codec, true);
        }
    }

    private SearchCategory(DataInputStream dis, StringCodec codec, boolean root) throws IOException
    {
        // Record layout: a short code, a byte-length-prefixed name, a flag byte, and for roots
        // only a child count byte followed by that many child records.
        code = dis.readShort();
        name = codec.readByteString(dis);

        // Flag bits are 0x01 visible, 0x02 searchable and 0x04 selectable; for example 0x05 makes
        // a category visible and selectable but not searchable.
        int flags = dis.read();
        isVisible = (flags & 0x01) > 0;
        isSearchable = (flags & 0x02) > 0;
        isSelectable = (flags & 0x04) > 0;

        if (root)
        {
            if (isSearchable) searchableCategories.addElement(this);
            if (isVisible) visibleCategories.addElement(this);

            // Read subcategories

            int count = dis.read();
            // A child record carries no count byte, so the tree never goes deeper than two levels;
            // with zero children subcategories stays null.
            if (count > 0)
            {
                subcategories = new Vector(count);
                // The first element is a String, not a SearchCategory, so code walking
                // subcategories must check each element's type.
                subcategories.addElement("< Alla >");

                for (int i = 0; i < count; i++)
                {
                    subcategories.addElement(new SearchCategory(dis, codec, false));
                }
            }
        }
    }

    public String toString()
    {
        return this.name;
    }
}
