/*
 * Keeps the global POI category list in static state guarded by lock. load() rebuilds the id map,
 * the main list and the defaults list from optional packed data followed by a built-in resource,
 * and each constructor call registers the new category. changeCounter, a checksum over codes and
 * read order, tells callers whether the list changed and checks that stored selection flags still
 * fit. Instances provide display and search names, icons and ordering by parent name plus own
 * name.
 */
package se.pridatra.lp.poi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.ItemComparator;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.StringCodec;
import se.pridatra.lp.widget.ListItem;

public class PoiCategory implements ListItem, ItemComparator
{
    /**
     * Guards the swapping of the static lists in load() and in the two getters; the other static
     * methods read the statics without taking it.
     */
    private static Object lock = new Object();
    /**
     * Sum over every loaded category of its read position times its code; for example codes 10
     * then 20 give 1*10 + 2*20 = 50.
     */
    private static int changeCounter = 0;
    private static Hashtable byId = null;
    /**
     * Embedded icon images keyed by their negative icon index; this table is never emptied between
     * loads.
     */
    private static Hashtable icons = new Hashtable();

    private static Vector categories = null;
    private static Vector defaults = null;

    private int iconIndex = 0;

    public int code = 0;
    private String name = null;
    private String searchName = null;
    public int parentCode = 0;
    public boolean selectable = true, selected = true;
    public byte level = 4;

    /**
     * Returns the current Vector itself; a later load() assigns a new Vector rather than changing
     * one already handed out.
     */
    public static Vector getCategories()
    {
        Vector local;
        synchronized (lock)
        {
            local = categories;
        }
        return local;
    }

    public static Vector getDefaultCategories()
    {
        Vector local;
        synchronized (lock)
        {
            local = defaults;
        }
        return local;
    }

    /** Loads a category list from memory, using the packed format. */
    public static boolean load(byte data[], boolean extra)
    {
        boolean updated;
        synchronized (lock)
        {
            int lastChangeCounter = changeCounter;

            try
            {
                StringCodec codec = new StringCodec();
                int i;
                short count;
                int progress = 1;
                boolean more = false;
                int rootCode = 0;

                byId = new Hashtable();
                categories = new Vector();
                defaults = new Vector();

                // The checksum restarts at 0 so it reflects only this load; updated compares it
                // with the value from before the load.
                changeCounter = 0;

                if (data != null)
                {
                    try
                    {
                        // Extra data, or data not starting with 'P', gets a two-byte header ('P',
                        // then version 2 for extra or 1 otherwise) so every input parses the same
                        // way. An empty array throws here and is logged, and the built-in
                        // categories still load.
                        if (extra || data[0] != 'P')
                        {
                            // Prepend the header and format version

                            byte dest[] = new byte[data.length + 2];
                            dest[0] = 'P';
                            dest[1] = (byte)(extra ? 2 : 1);
                            System.arraycopy(data, 0, dest, 2, data.length);
                            data = dest;
                        }

                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

                        if (dis.read() != 'P') throw new IOException("Wrong header");

                        // Version 2 or higher records carry their own parent code; in older data a
                        // child attaches to the most recent root read before it.
                        int version = dis.read();
                        count = dis.readShort();
                        for (i = 0; i < count; i++)
                        {
                            PoiCategory category = new PoiCategory(dis, codec, progress++, 0, version);
                            if (category.parentCode == 0)
                            {
                                rootCode = category.code;
                            }
                            // more is set only when the packed data yields at least one category,
                            // and it controls the sorting below.
                            more = true;
                        }

                        if (extra)
                        {
                            // Only extra data that parsed without an exception is stored, with its
                            // header, in record 9.
                            Lightpilot.saveRecord(9, data, true);
                        }
                    }
                    catch (Exception ex)
                    {
                        Lightpilot.logError("extraCategories", ex);
                    }
                }

                // Read the built-in categories

                synchronized (Lightpilot.lightsLock)
                {
                    // The resource starts with a category count and two shorts that are skipped;
                    // it is always read as version 2.
                    DataInputStream dis = new DataInputStream(
                    			new Object().getClass().getResourceAsStream("/poicategories.txt"));
                    
                    count = dis.readShort();
                    dis.readShort();
                    dis.readShort();

                    for (i = 0; i < count; i++)
                    {
                        PoiCategory category = new PoiCategory(dis, codec, progress++, rootCode, 2);
                        if (category.parentCode == 0)
                        {
                            rootCode = category.code;
                        }
                    }
                    dis.close();
                }

                // When no packed categories were added, the lists stay in resource order.
                if (more)
                {
                    NavigationUtils.sortLocationVector(categories, 0);
                    NavigationUtils.sortLocationVector(defaults, 0);
                }

                // Restore selections

                byte selectionData[] = Lightpilot.loadRecord(5);
                if (selectionData != null)
                {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(selectionData));

                    // Selection flags are restored only if the stored checksum equals the one just
                    // computed, one boolean per main-list entry in order; otherwise each category
                    // keeps the selected flag from its record.
                    if (dis.readInt() == changeCounter)
                    {
                        int size = categories.size();
                        for (i = 0; i < size; i++)
                        {
                            ((PoiCategory)categories.elementAt(i)).selected = dis.readBoolean();
                        }
                    }

                    dis.close();
                }
            }
            catch (Exception ex)
            {
                Lightpilot.logError("POI1", ex);
            }

            // See if the category list changed

            updated = lastChangeCounter != changeCounter;
        }

        return updated;
    }

    public static final boolean isSubcategoryOf(int sub, int sup)
    {
        // True for the same code or a direct child only; grandchildren and unknown codes give
        // false.
        if (sub == sup) return true;
        else
        {
            // Find the subcategory and check if it has the superset as parent

            PoiCategory subc = findById(sub);
            return (subc != null && subc.parentCode == sup);
        }
    }

    /**
     * Writes the checksum and then one boolean per main-list category, in the order load() reads
     * them back. It runs without the lock and needs load() to have run first. Whatever was written
     * before an error is still saved.
     */
    public static void saveSelections()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            dos.writeInt(changeCounter);

            for (int i = 0; i < categories.size(); i++)
            {
                PoiCategory category = (PoiCategory)categories.elementAt(i);
                dos.writeBoolean(category.selected);
            }
        }
        catch (Exception ex)
        {
            Lightpilot.logError("saveSelections", ex);
        }

        Lightpilot.saveRecord(5, baos.toByteArray(), true);
    }

    public static PoiCategory findById(int code)
    {
        // byId is null until load() runs, so calling this earlier throws a NullPointerException.
        return (PoiCategory)byId.get(new Integer(code));
    }

    public static Vector getSelected()
    {
        Vector result = new Vector();

        for (int i = 0, size = categories.size(); i < size; i++)
        {
            PoiCategory category = (PoiCategory)categories.elementAt(i);
            if (category.selected) result.addElement(category);
        }

        return result;
    }

    public static void drawIcon(Graphics g, int x, int y, int anchor)
    {
        drawSpriteIcon(g, 16, x, y, anchor);
    }

    private static void drawSpriteIcon(Graphics g, int iconIndex, int x, int y, int anchor)
    {
        NavigationUtils.drawSpriteByName(g, "/poiIcons.png", iconIndex, 16, 0, x, y, anchor);
    }

    /**
     * Record: short code, short flags, an optional parent short, an icon byte, optional image
     * data, and a name. Flag bits are 0x80 has parent, 0x40 selectable, 0x20 default, 0x10 left
     * out of the main list, 0x08 initially selected and 0x07 level; for example 0x00C9 means a
     * child that is selectable and selected, with level 1. The constructor registers itself in the
     * static lists, so those must already exist.
     */
    private PoiCategory(DataInputStream dis, StringCodec codec, int progress, int rootCode, int version) throws IOException
    {
        code = dis.readShort();
        short flags = dis.readShort();

        parentCode = (flags & 0x80) > 0 ? ((version >= 2) ? (int)dis.readShort() : rootCode) : 0;

        selectable = (flags & 0x40) > 0;
        selected = (flags & 0x08) > 0;
        level = (byte)(flags & 0x07);

        iconIndex = dis.readByte();
        // A negative index means an embedded image of iconSize bytes follows; a later category
        // with the same negative index replaces the stored image.
        if (iconIndex < 0)
        {
            short iconSize = dis.readShort();
            if (iconSize > 0)
            {
                byte iconData[] = new byte[iconSize];
                int offset = 0;
                while (offset < iconSize)
                {
                    offset += dis.read(iconData, offset, iconSize - offset);
                }

                Image image = Image.createImage(iconData, 0, iconSize);
                Integer key = new Integer(iconIndex);
                icons.put(key, image);
            }
        }

        name = codec.readByteString(dis);
        // progress is the category's 1-based position across both sources, so the same codes in a
        // different order give a different checksum.
        changeCounter += progress * code;

        // Categories flagged 0x10 stay out of the main list and its saved selections but can still
        // be found through findById.
        if ((flags & 0x10) == 0) categories.addElement(this);
        if ((flags & 0x20) > 0) defaults.addElement(this);

        byId.put(new Integer(code), this);
    }

    public void paint(Graphics g, int x, int y, int anchor)
    {
        if (iconIndex >= 0)
        {
            drawSpriteIcon(g, iconIndex, x, y, anchor);
        }
        else
        {
            // Negative indices draw the embedded image stored by the constructor under the same
            // key.
            Integer iconIndex = new Integer(this.iconIndex);
            Image icon = (Image)icons.get(iconIndex);
            g.drawImage(icon, x, y, anchor);
        }
    }

    public boolean isExpandable()
    {
        // true for any category that has a parent.
        return parentCode != 0;
    }

    /** Separates the name from the search name, in case they differ. */
    private void buildSearchName()
    {
        // Parse any sub-names that should be left out of the name

        int openParen, closeParen, slash, lastPos = 0;
        int origLen = name.length();
        StringBuffer buf1 = new StringBuffer(origLen);
        StringBuffer buf2 = new StringBuffer(origLen);

        while ((openParen = name.indexOf('(', lastPos)) != -1)
        {
            slash = name.indexOf('/', openParen);
            closeParen = name.indexOf(')', openParen);

            // Insert the text up to this enclosed part into the name buffers

            String buffer = name.substring(lastPos, openParen);
            buf1.append(buffer);
            buf2.append(buffer);

            // A slash counts only when it falls inside the current parentheses.
            if (slash != -1 && slash < closeParen)
            {
                buf1.append(name.substring(openParen + 1, slash));
                buf2.append(name.substring(slash + 1, closeParen));
            }
            else
            {
                buf2.append(name.substring(openParen + 1, closeParen));
            }

            lastPos = closeParen + 1;
        }

        if (lastPos == 0)
        {
            // With no parentheses both names are the same string; a non-null searchName also marks
            // the split as done, so the name is never rewritten twice.
            this.searchName = name;
        }
        else
        {
            // Add on the leftover characters from the name

            if (lastPos != origLen)
            {
                String buffer = name.substring(lastPos);
                buf1.append(buffer);
                buf2.append(buffer);
            }

            name = buf1.toString();
            searchName = buf2.toString();
        }
    }

    public String getName()
    {
        // The stored name is rewritten on the first call to either getter, so code reading the
        // name field directly may see the unsplit text.
        if (searchName == null)
        {
            buildSearchName();
        }
        return name;
    }

    public String getSearchName()
    {
        if (searchName == null)
        {
            buildSearchName();
        }
        return searchName;
    }

    public String toString()
    {
        return getSearchName();
    }

    public String getSubtext()
    {
        return "";
    }

    public PoiCategory getParent()
    {
        return (parentCode == 0 ? null : findById(parentCode));
    }

    public boolean isHighlighted()
    {
        return false;
    }

    /**
     * criterion is ignored; the key is the parent's name field followed by the category's own,
     * e.g. "Mat" + "Pizza" gives "MatPizza", and roots compare by their own name. The raw name
     * fields are used, so the key depends on whether the name split has run yet.
     */
    public int compare(Object obj, int criterion)
    {
        PoiCategory item1 = getParent();
        String key1 = (item1 == null ? "" : item1.name) + name;

        PoiCategory item2 = (PoiCategory)obj;
        PoiCategory parent2 = item2.getParent();
        String key2 = (parent2 == null ? "" : parent2.name) + item2.name;

        return key1.compareTo(key2);
    }
}
