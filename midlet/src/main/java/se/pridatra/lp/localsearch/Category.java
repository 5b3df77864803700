/*
 * Parses the category tree sent with a search into static lists. load reads a total count and a
 * one-byte number of root categories, and it replaces the highlighted and listed vectors on each
 * call. Each root constructor reads its own record, adds itself to those vectors according to its
 * flags, and then reads its children. Children read no child count of their own, so the tree is
 * two levels deep. load must run before the static vectors are used.
 */
package se.pridatra.lp.localsearch;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.StringTable;
import se.pridatra.lp.util.StringIo;

/**
 * Category associated with search.
 */
public class Category {

    /**
     * Shared by all instances and rebuilt on every load call.
     */
    public static int totalCount;
    public static Vector highlighted;
    public static Vector listed;

    public int order;
    public boolean expandable;
    public boolean selectable;
    public boolean highlight;
    public boolean isListed;
    /**
     * Null when a root has zero children or the category is a child. Element 0 is a placeholder
     * String rather than a Category, so the vector holds count + 1 entries.
     */
    public Vector children;

    private String label;

    public static void load(DataInputStream in, StringIo reader) throws IOException {

        totalCount = in.readInt();

        // This is a list of the top level categories. They each have their own sub lists.
        int count = in.read();

        highlighted = new Vector();
        listed = new Vector();

        // in.read returns -1 at end of stream, and then the loop does not run.
        for (int i = 0; i < count; i++) {
            // The root is not stored here; it can be reached only through highlighted or listed,
            // so a root with neither flag set is read and then dropped.
            new Category(in, reader, true);
        }
    }

    private Category(DataInputStream in, StringIo reader, boolean isRoot) throws IOException {

        order = in.readShort();
        label = reader.readByteString(in);
        // Bit 0 sets selectable, bit 1 highlight, bit 2 expandable and bit 3 listed.
        int flags = in.read();
        selectable = (flags & 0x01) > 0;
        highlight = (flags & 0x02) > 0;
        expandable = (flags & 0x04) > 0;
        isListed = (flags & 0x08) > 0;

        // Only root records carry a child count byte, so the child constructor must skip this
        // block to keep the stream aligned.
        if (isRoot) {
            if (highlight) {
                highlighted.addElement(this);
            }
            if (isListed) {
                listed.addElement(this);
            }
            int count = in.read();
            if (count > 0) {
                children = new Vector(count);
                children.addElement("< " + StringTable.strings[21] + " >");
                for (int i = 0; i < count; i++) {
                    children.addElement(new Category(in, reader, false));
                }
            }
        }
    }

    public String toString() {
        return label;
    }
}
