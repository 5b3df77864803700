/*
 * Serves as a list row and also as a downloadable map partition with its manifest: it paints a
 * size label and, while pending, an icon, reports name, id, version and length to the loader, and
 * lists named parts with their lengths. The two-argument constructor makes a pending item and the
 * three-argument one a loaded item. The mark methods move it between the pending, loaded, failed
 * and done states. State and length accessors are synchronized so another thread may update them
 * while the list paints.
 */
package se.pridatra.lp.hybrid;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import prirotor.maploader.Manifest;
import prirotor.maploader.Partition;

import se.pridatra.lp.TextTable;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.Orderable;
import se.pridatra.lp.widget.ListItem;

public final class HybridItem implements ListItem, Partition, Manifest, Orderable
{
    /**
     * name is shown and sorted on, partitionId is what getName reports, and description is used
     * only for the pending icon.
     */
    private String name, partitionId, version, description;
    private long totalLength, measuredLength;
    /**
     * Negative until setOverrideLength is called, and reset to -1 by markCompleted; see getLength.
     */
    private long overrideLength = -1;
    private Vector parts = new Vector();
    /**
     * 0 pending, 1 loaded, 2 failed, 3 done, as the is and mark methods use it.
     */
    private int state;


    // used when creating a new pending item
    public HybridItem(String name, String subtitle)
    {
        this.name = name;
        this.description = subtitle;
        this.state = 0; // pending
    }


    // creates an item in the loaded state
    public HybridItem(String name, String partitionId, String version)
    {
        this.name = name;
        this.partitionId = partitionId;
        this.version = version;
        this.state = 1; // loaded
    }


    public int compareItem(Object other, int orderId)
    {
        HybridItem item = (HybridItem)other;
        // Ignores orderId and orders by name with String.compareTo, which compares character
        // values, so upper-case names sort before lower-case ones.
        return this.name.compareTo(item.name);
    }


    public void paint(Graphics g, int x, int y, int anchor)
    {
        TextPainter style = ListScreen.titleStyle;
        // The size label is drawn right-aligned 5 pixels inside the clip's right edge and centred
        // on y; pending items get no label, since getSubtext returns null, and get the icon drawn
        // from description instead.
        String name = getSubtext();

        // paint the size label
        if (name != null)
            style.drawText(g, name, g.getClipX() + g.getClipWidth() - 5 - style.measureWidth(name), y - style.lineHeight / 2);

        // paint the pending item icon
        if (isPending())
            DrawUtil.drawIcon(g, x, y, description, anchor);
    }


    public String getSubtext()
    {
        // Integer division truncates: 2,500,000 gives "2 " with text 111, 1,500 gives "1 " with
        // text 109, and 999 gives "999 " with text 110.
        long len = getLength();
        // format the size label
        if (isPending())
            return null;
        if (len >= 1000000)
            return "" + (len / 1000000) + " " + TextTable.texts[111];
        else if (len >= 1000)
            return "" + (len / 1000) + " " + TextTable.texts[109];
        else
            return "" + len + " " + TextTable.texts[110];
    }


    public String toString()
    {
        return name;
    }


    public boolean isExpandable()
    {
        return false;
    }


    public boolean isHighlighted()
    {
        return false;
    }


    // Partition
    public String getDisplayName()
    {
        return name;
    }


    // Partition
    public String getName()
    {
        return partitionId;
    }


    // Partition
    public String getVersion()
    {
        return version;
    }


    public void setVersion(String value)
    {
        this.version = value;
    }


    // Partition
    public synchronized long getLength()
    {
        // The override caps the length only when it is positive and not above the measured value:
        // measured 5000 with override 3000 gives 3000, measured 2000 with override 3000 gives
        // 2000, and override -1 gives the measured value.
        long len = measuredLength >= overrideLength && overrideLength > 0
            ? overrideLength
            : measuredLength;
        return len;
    }


    public synchronized void setMeasuredLength(long amount)
    {
        measuredLength = amount;
    }


    public synchronized void setOverrideLength(long amount)
    {
        overrideLength = amount;
    }


    public synchronized boolean isPending()
    {
        return state == 0;
    }


    public synchronized boolean isLoaded()
    {
        return state == 1;
    }


    public synchronized boolean isFailed()
    {
        return state == 2;
    }


    public synchronized boolean isDone()
    {
        return state == 3;
    }


    public synchronized void markLoaded()
    {
        state = 1;
    }


    public synchronized void markFailed()
    {
        state = 2;
    }


    public synchronized void markCompleted()
    {
        state = 3;
        // Completion drops the override, so getLength reports the measured length from then on.
        overrideLength = -1;
    }


    // Manifest
    public int getEntryCount()
    {
        return parts.size();
    }


    // Manifest
    public String getEntryName(int index)
    {
        return ((Part)parts.elementAt(index)).name;
    }


    // Manifest
    public long getPartLength(int index)
    {
        return ((Part)parts.elementAt(index)).length;
    }


    // Manifest
    public long getEntrySize(String entryName)
    {
        long cb;
        int i, n;

        // Linear search for the first part with exactly that name; returns 0 when none matches.
        // entryName must not be null.
        n = parts.size();
        cb = 0;
        for (i = 0; i < n; i++)
            {
            if (entryName.equals(((Part)parts.elementAt(i)).name))
                {
                cb = ((Part)parts.elementAt(i)).length;
                break;
                }
            }

        return cb;
    }


    public void addPart(String name, long length)
    {
        parts.addElement(new Part(name, length));
        // totalLength sums every part added; parts with duplicate names are kept separately.
        totalLength += length;
    }


    public void drawIcon(Graphics g, int imageIndex, int x, int y)
    {
    }


    public int getItemType()
    {
        return 0;
    }


    public short getCommand()
    {
        return 0;
    }


    public int getStyle()
    {
        return 0;
    }


    public boolean hasIcon()
    {
        return false;
    }


    public String getSecondaryText()
    {
        return null;
    }


    public String getAltText()
    {
        return null;
    }


    private static final class Part
    {
        String name;
        long length;


        Part(String name, long length)
        {
            this.name = name;
            this.length = length;
        }

    }

}
