/*
 * Keeps favourite destinations in memory as three lists (saved items, recently used copies and
 * deleted tombstones) and stores all of them in record 3 as one binary block. load and save share
 * a format: a "DIS" header with an ASCII version digit, the modified flag, nextId, then one count
 * covering all three lists. On load, each item goes back to its list according to savedId and
 * readOnly. nextId supplies ids for new items, and every method that changes the lists ends by
 * calling save. load and save do nothing once fileName is non-null, which update sets.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;

public class DestinationList {
    private Vector items = new Vector();
    /**
     * Removed pinned items, kept with readOnly set so they are still written out and returned by
     * getVisible.
     */
    private Vector deletedItems = new Vector();
    public Vector recentItems = new Vector();
    private boolean modified = false;
    /**
     * Next id to hand out; savedId 0 means unsaved, so ids start at 1.
     */
    private int nextId = 1;
    public String fileName = null;

    public void load() throws IOException {
        if (fileName == null) {
            items = new Vector();
            byte[] data = Lightpilot.readRecord(3);
            if (data == null) {
                return;
            }
            try {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                DataReader reader = new DataReader(false);
                byte[] buffer = new byte[3];
                input.readFully(buffer);
                String header = new String(buffer, "ISO-8859-1");
                // The version is the ASCII digit after the header, so '8' gives 8; a version below
                // 5 or a header other than DIS is rejected.
                int version = input.read() - 48;
                if (!header.equals("DIS") || version < 5) {
                    throw new IOException("Wrong header in destinations file");
                }
                // Records older than version 8 are parsed with the two-argument DataReader
                // settings.
                if (version < 8) {
                    reader = new DataReader(false, false);
                }
                modified = input.readBoolean();
                nextId = input.readInt();
                int count = input.readShort();
                for (int i = 0; i < count; i++) {
                    PlaceItem item = new PlaceItem(input, reader, 0, version);
                    // A nonzero id marks a saved item, and readOnly ones among them are
                    // tombstones; id 0 marks a recent entry.
                    if (item.savedId != 0) {
                        item.type = "@@received".equals(item.area) ? (byte)6 : (byte)4;
                        if (item.readOnly) deletedItems.addElement(item);
                        else items.addElement(item);
                    } else {
                        item.type = 5;
                        recentItems.addElement(item);
                    }
                }
                // Optional trailing block of received destinations
                try {
                    count = input.readShort();
                    for (int i = 0; i < count; i++) {
                        PlaceItem receivedItem = new PlaceItem(input, reader, 0, version);
                        receivedItem.type = 6;
                        receivedItem.area = "@@received";
                        add(receivedItem);
                    }
                } catch (Exception e2) {
                }
            } catch (IOException e) {
                // Any read failure in the main block leaves no saved items and clears modified.
                items = new Vector();
                modified = false;
            }
        }
    }

    public boolean isModified() {
        return modified;
    }

    public int count() {
        return items.size();
    }

    public PlaceItem getItem(int index) {
        return (PlaceItem) items.elementAt(index);
    }

    /**
     * Only unsaved items (savedId 0) are added; any other item is ignored. The item gets the next
     * id and a fresh time, the list is re-sorted, an equal entry is removed from the recents, and
     * the whole block is written.
     */
    public void add(PlaceItem item) throws IOException {
        if (item.savedId == 0) {
            item.savedId = nextId++;
            item.updateTime();
            items.addElement(item);
            MapUtil.sortVector(items, 0);
            recentItems.removeElement(item);
            save();
        }
    }

    /**
     * Pinned items are not dropped but become readOnly tombstones in deletedItems; unpinned items
     * are simply removed.
     */
    public void delete(PlaceItem item) throws IOException {
        items.removeElement(item);
        if (item.pinned) {
            item.readOnly = true;
            item.updateTime();
            deletedItems.addElement(item);
        }
        save();
    }

    /**
     * Removes every item whose area equals name. The i-- re-examines the same index after a
     * removal because later items shift down, and count() is read again on each pass.
     */
    public void deleteByName(String name) throws IOException {
        for (int i = 0; i < count(); i++) {
            PlaceItem item = getItem(i);
            if (name.equals(item.area)) {
                items.removeElementAt(i);
                if (item.pinned) {
                    item.readOnly = true;
                    item.updateTime();
                    deletedItems.addElement(item);
                }
                i--;
            }
        }
        save();
    }

    public int recentCount() {
        return recentItems.size();
    }

    /**
     * Stores a type-5 copy at the front, capped at 20 entries: at 20 the entry at index 19 is
     * dropped first, so the size stays 20. If the item is already present, nothing changes.
     */
    public void addRecent(PlaceItem item) throws IOException {
        if (!recentItems.contains(item)) {
            PlaceItem recentCopy = new PlaceItem(item, (byte) 5);
            if (recentItems.size() < 20) recentItems.insertElementAt(recentCopy, 0);
            else {
                recentItems.removeElementAt(19);
                recentItems.insertElementAt(recentCopy, 0);
            }
            save();
        }
    }

    public void removeRecent(PlaceItem item) throws IOException {
        recentItems.removeElement(item);
        save();
    }

    public void clearRecent() throws IOException {
        recentItems = new Vector();
        save();
    }

    /**
     * Writes version '8' with one combined short count, then the items, recents and tombstones in
     * that order; load separates them again by savedId and readOnly rather than by position.
     */
    public void save() throws IOException {
        if (fileName == null) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(output);
            dataOutput.write("DIS".getBytes("ISO-8859-1"));
            dataOutput.write('8');
            dataOutput.writeBoolean(modified);
            dataOutput.writeInt(nextId);
            int count = items.size();
            int recentCount = recentItems.size();
            int deletedCount = deletedItems.size();
            dataOutput.writeShort(count + recentCount + deletedCount);
            for (int i = 0; i < count; i++) ((PlaceItem) items.elementAt(i)).write(dataOutput, 0, true);
            for (int i = 0; i < recentCount; i++) ((PlaceItem) recentItems.elementAt(i)).write(dataOutput, 0, true);
            for (int i = 0; i < deletedCount; i++) ((PlaceItem) deletedItems.elementAt(i)).write(dataOutput, 0, true);
            Lightpilot.writeRecord(3, output.toByteArray(), true);
        }
    }

    /**
     * Items with savedTime 0, as update leaves them, are excluded until updateTime sets a time;
     * every tombstone is included.
     */
    public Vector getVisible() {
        Vector result = new Vector();
        for (int i = 0; i < items.size(); i++) {
            PlaceItem item = (PlaceItem) items.elementAt(i);
            if (item.savedTime != 0) result.addElement(item);
        }
        for (int i = 0; i < deletedItems.size(); i++)
            result.addElement((PlaceItem) deletedItems.elementAt(i));
        return result;
    }

    /**
     * Applies an externally supplied list and sets fileName, after which save writes only if that
     * name is null. A full sync replaces all items and sets nextId to the highest savedId plus 1,
     * so ids 3 and 7 give 8. Otherwise each entry is matched by savedId: readOnly entries remove
     * the match, known ones overwrite its fields and hide it, and unknown ones are appended.
     * Tombstones are cleared in both cases.
     */
    public void update(boolean fullSync, String updatedFileName, int oldVersion, int newVersion,
                       int hasChanges, PlaceItem[] updatedItems) throws IOException {
        deletedItems.removeAllElements();
        this.fileName = updatedFileName;
        if (fullSync) {
            int itemCount = updatedItems.length;
            items.removeAllElements();
            nextId = 1;
            this.modified = true;
            for (int i = 0; i < itemCount; i++) {
                PlaceItem toLoad = updatedItems[i];
                if (toLoad.savedId >= nextId) nextId = toLoad.savedId + 1;
                toLoad.savedTime = 0;
                items.addElement(toLoad);
            }
            MapUtil.sortVector(items, 0);
            save();
            return;
        }
        int addedCount = 0;
        int modifiedCount = 0;
        int removedCount = 0;
        for (PlaceItem updated : updatedItems) {
            int existingIndex = indexOfId(updated.savedId);
            if (updated.readOnly) {
                if (existingIndex != -1) {
                    items.removeElementAt(existingIndex);
                    removedCount++;
                }
            } else if (existingIndex != -1) {
                PlaceItem existing = getItem(existingIndex);
                existing.setName(updated.getName());
                existing.address = updated.address;
                existing.coordinate = updated.coordinate;
                existing.extraInfo = updated.extraInfo;
                existing.url = updated.url;
                existing.note = updated.note;
                existing.area = updated.area;
                existing.visible = false;
                modifiedCount++;
            } else {
                if ("@@received".equals(updated.area)) updated.type = 6;
                if (updated.savedId >= nextId) nextId = updated.savedId + 1;
                items.addElement(updated);
                addedCount++;
            }
        }
        int totalCount = count();
        // Every item, old or new, is marked pinned with savedTime 0, so getVisible hides all of
        // them until their time is set again.
        for (int i = 0; i < totalCount; i++) {
            getItem(i).savedTime = 0;
            getItem(i).pinned = true;
        }
        this.modified = true;
        MapUtil.sortVector(items, 0);
        save();
    }

    /**
     * Linear search by savedId; returns -1 when no item has it.
     */
    private int indexOfId(int id) {
        int count = count();
        for (int i = 0; i < count; i++) {
            if (getItem(i).savedId == id) return i;
        }
        return -1;
    }

    public void sort() {
        MapUtil.sortVector(items, 0);
    }

    /**
     * Gives each item with a negative savedId a fresh id, stamps every item's time, clears
     * modified and saves.
     */
    public void assignIds() throws IOException {
        int count = count();
        for (int i = 0; i < count; i++) {
            PlaceItem item = getItem(i);
            if (item.savedId < 0) item.savedId = nextId++;
            item.updateTime();
        }
        modified = false;
        save();
    }

    /**
     * Position-weighted sum of latitude plus longitude, so reordering the items changes the value;
     * items without a coordinate add nothing. Example: two items whose sums are 10 and 20 give
     * 1*10 + 2*20 = 50.
     */
    public int hashCode() {
        int hash = 0;
        int count = count();
        for (int i = 0; i < count; i++) {
            GeoPoint coord = getItem(i).coordinate;
            if (coord != null) hash += (i + 1) * (coord.latitude + coord.longitude);
        }
        return hash;
    }

    /**
     * Moves every item whose area equals oldName to newName and gives it a fresh time, then
     * re-sorts and saves the list.
     */
    public void renameItem(String oldName, String newName) throws IOException {
        int count = count();
        for (int i = 0; i < count; i++) {
            PlaceItem item = getItem(i);
            if (oldName.equals(item.area)) {
                item.area = newName;
                item.updateTime();
            }
        }
        sort();
        save();
    }
}
