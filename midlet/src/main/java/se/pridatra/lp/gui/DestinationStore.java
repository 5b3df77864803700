/*
 * Keeps the saved destinations, a list of recently visited places and tombstones of deleted synced
 * destinations, and stores all three in record 3 through Lightpilot. load sorts each item into one
 * of the three lists by its ID and deleted flag, and most changing methods end by calling save,
 * which rewrites the whole record. IDs come from nextId. mergeFromServer applies a server list
 * keyed by those IDs, then zeroes timestamps and pins every entry, so that later edits, which call
 * updateTimestamp, can be picked out by getVisibleDestinations. The stored list is kept sorted
 * through NavigationUtils.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.StringCodec;

/**
 * Håller reda på destinationslistan.
 */
public class DestinationStore {

    private Vector destinations;  // De sparade destinationerna
    /**
     * Holds pinned destinations the user removed, flagged through visible; they stay here until
     * mergeFromServer clears them, so getVisibleDestinations still returns them.
     */
    private Vector deletedDestinations;  // Borttagna destinationer

    /**
     * Newest entry first and capped at 20 by addRecent; load fills it with items whose ID is 0.
     */
    public Vector recentDestinations;  // De senaste destinationerna

    private boolean modified;  // Om listan har ändrats
    /**
     * Starts at 1; addDestination and assignNewIds take it and bump it, and mergeFromServer raises
     * it above any server ID it adds.
     */
    private int nextId;  // Nästa lediga unika ID för destinationer

    public DestinationStore() {

        destinations = new Vector();
        deletedDestinations = new Vector();
        recentDestinations = new Vector();
        modified = false;
        nextId = 1;
    }

    /**
     * Rebuilds the lists from record 3. A missing record leaves the store empty. A bad header or
     * any read error in the main section empties the stored list and clears modified instead of
     * throwing; errors from loadRecord itself are not caught.
     */
    public void load() throws IOException {

        destinations = new Vector();

        byte[] data = Lightpilot.loadRecord(3);
        if (data == null)
            return;  // No destinations yet

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            StringCodec codec = new StringCodec();

            // Read header
            byte[] header = new byte[3];
            dis.readFully(header);
            String headerStr = new String(header, "ISO-8859-1");
            // The version is a single ASCII digit: save writes byte 55, and 55 - '0' gives 7,
            // which passes the ver < 5 check.
            int ver = dis.read() - '0';

            if (!headerStr.equals("DIS") || ver < 5) {
                throw new IOException("Wrong header in destinations file");
            }
            modified = dis.readBoolean();
            nextId = dis.readInt();

            // One count covers all three lists, and each item is routed by its ID. 0 means a
            // recent entry; anything else is a stored destination, which goes to the deleted list
            // when its visible flag is set.
            short count = dis.readShort();
            for (int i = 0; i < count; i++) {
                RouteItem info = new RouteItem(dis, codec, 0, ver);
                // Stored items in the "@@received" folder get icon type 6 and other stored ones 4;
                // recent entries get 5.
                if (info.count != 0) {
                    if ("@@received".equals(info.folder)) {
                        info.iconType = 6;
                    } else {
                        info.iconType = 4;
                    }
                    (info.visible ? deletedDestinations : destinations).addElement(info);
                } else {
                    info.iconType = 5;
                    recentDestinations.addElement(info);
                }
            }
            // Some records end with a block of received items. Each one goes through
            // addDestination, which only stores and saves items whose ID is still 0. save does not
            // write this block.
            try {
                count = dis.readShort();
                for (int i = 0; i < count; i++) {
                    RouteItem info = new RouteItem(dis, codec, 0, ver);
                    info.iconType = 6;
                    info.folder = "@@received";
                    addDestination(info);
                }
            } catch (Exception e) {}  // Trailing section is optional

        } catch (IOException e) {
            destinations = new Vector();
            modified = false;
        }
    }

    public boolean isModified() {

        return modified;
    }

    public int count() {

        return destinations.size();
    }

    public RouteItem getDestination(int idx) {

        return (RouteItem) destinations.elementAt(idx);
    }

    /**
     * Only an item with ID 0 is taken: it gets the next ID and a fresh timestamp, the list is
     * re-sorted, and the item is removed from the recent list if it is there, then everything is
     * saved. A second call with the same item does nothing, because its ID is now non-zero.
     */
    public void addDestination(RouteItem info) throws IOException {

        if (info.count == 0) {  // Not yet a stored destination
            info.count = nextId;
            ++nextId;

            info.updateTimestamp();
            destinations.addElement(info);
            NavigationUtils.sortLocationVector(destinations, 0);

            // Remove from recently visited (if it's there)
            recentDestinations.removeElement(info);

            save();
        }
    }

    /**
     * Pinned items, meaning those present at the last mergeFromServer, are kept as tombstones with
     * the deleted flag and a new timestamp, so getVisibleDestinations still returns them. Unpinned
     * items are simply dropped.
     */
    public void removeDestination(RouteItem info) throws IOException {

        destinations.removeElement(info);
        if (info.pinned) {
            info.visible = true;  // Deleted flag
            info.updateTimestamp();
            deletedDestinations.addElement(info);
        }
        save();
    }

    /**
     * Removes every destination whose folder equals the argument, using the same tombstone rule as
     * removeDestination; folder must not be null.
     */
    public void removeByName(String folder) throws IOException {

        for (int i = 0; i < count(); i++) {
            RouteItem info = getDestination(i);
            if (folder.equals(info.folder)) {
                destinations.removeElementAt(i);
                if (info.pinned) {
                    info.visible = true;  // Deleted flag
                    info.updateTimestamp();
                    deletedDestinations.addElement(info);
                }
                // Steps back because removeElementAt shifts the next element into slot i. With
                // matches at 2 and 3, the one at 3 moves to 2 and would otherwise be skipped.
                --i;
            }
        }
        save();
    }

    public int recentCount() {

        return recentDestinations.size();
    }

    /**
     * Puts a copy of the item at the front. When 20 entries already exist, the last one (index 19)
     * is dropped first, so the list never exceeds 20. An item already in the list is not moved and
     * nothing is saved.
     */
    public void addRecent(RouteItem info) throws IOException {

        if (!recentDestinations.contains(info)) {
            info = new RouteItem(info, (byte) 5);
            if (recentDestinations.size() < 20) {
                recentDestinations.insertElementAt(info, 0);
            } else {
                recentDestinations.removeElementAt(19);
                recentDestinations.insertElementAt(info, 0);
            }
            save();
        }
    }

    public void removeRecent(RouteItem info) throws IOException {

        recentDestinations.removeElement(info);
        save();
    }

    public void clearRecent() throws IOException {

        recentDestinations = new Vector();
        save();
    }

    /**
     * Writes the header "DIS", the version byte, modified, nextId, one short total, then the
     * stored, recent and deleted items in that order; load tells them apart again by ID and
     * deleted flag.
     */
    public void save() throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        dos.write("DIS".getBytes("ISO-8859-1"));  // Header
        dos.write(55);  // File version

        dos.writeBoolean(modified);
        dos.writeInt(nextId);

        int count1 = destinations.size();
        int count2 = recentDestinations.size();
        int count3 = deletedDestinations.size();

        // A short, matching the readShort in load.
        dos.writeShort(count1 + count2 + count3);
        for (int i = 0; i < count1; i++) {
            ((RouteItem) destinations.elementAt(i)).write(dos, 0, true);
        }
        for (int i = 0; i < count2; i++) {
            ((RouteItem) recentDestinations.elementAt(i)).write(dos, 0, true);
        }
        for (int i = 0; i < count3; i++) {
            ((RouteItem) deletedDestinations.elementAt(i)).write(dos, 0, true);
        }
        Lightpilot.saveRecord(3, bos.toByteArray(), true);
    }

    /**
     * Returns the entries changed since the last merge (non-zero timestamp, since mergeFromServer
     * zeroes it and edits set it) followed by every tombstone.
     */
    public Vector getVisibleDestinations() {

        Vector visibleDest = new Vector();
        for (int i = 0; i < destinations.size(); i++) {
            RouteItem info = (RouteItem) destinations.elementAt(i);
            if (info.timestamp != 0) {
                visibleDest.addElement(info);
            }
        }
        for (int i = 0; i < deletedDestinations.size(); i++) {
            RouteItem info = (RouteItem) deletedDestinations.elementAt(i);
            visibleDest.addElement(info);
        }
        return visibleDest;
    }

    /**
     * Applies the server list by ID. Tombstones are discarded first. Items flagged deleted are
     * removed locally, known IDs have their fields overwritten, and unknown IDs are appended.
     * Returns a two-part Swedish report: server counts come from the arguments, phone counts from
     * this merge.
     */
    public String mergeFromServer(int serverAdded, int serverUpdated, int serverDeleted,
            RouteItem[] visibleDestinations) throws IOException {

        // Clear deleted destinations
        deletedDestinations.removeAllElements();

        int added = 0, updated = 0, deleted = 0;
        for (int i = 0; i < visibleDestinations.length; i++) {
            RouteItem info = visibleDestinations[i];
            int idx = indexOfId(info.count);
            if (info.visible) {  // Deleted mark set
                if (idx != -1) {
                    destinations.removeElementAt(idx);
                    deleted++;
                }
            } else if (idx != -1) {
                RouteItem destInfo = getDestination(idx);
                destInfo.setName(info.getName());
                destInfo.detail = info.detail;
                destInfo.location = info.location;
                destInfo.comment = info.comment;
                destInfo.url = info.url;
                destInfo.shortText = info.shortText;
                destInfo.folder = info.folder;
                destInfo.enabled = false;
                updated++;
            } else {
                if ("@@received".equals(info.folder)) {
                    info.iconType = 6;
                }
                // Keeps nextId above every ID taken from the server: with nextId 10 and a server
                // ID 15, nextId becomes 16.
                if (info.count >= nextId) {
                    nextId = info.count + 1;
                }
                destinations.addElement(info);
                added++;
            }
        }

        // Reset timestamps and mark all destinations as pinned
        for (int i = 0; i < count(); i++) {
            // Zeroed timestamps keep these entries out of getVisibleDestinations until they are
            // edited again. Pinning makes later removals keep tombstones.
            getDestination(i).timestamp = 0;
            getDestination(i).pinned = true;
        }
        modified = true;
        NavigationUtils.sortLocationVector(destinations, 0);
        save();

        // With serverUpdated 1 and serverAdded 2, the first part is "På portalen:" followed by the
        // indented lines "1 destination uppdaterad" and "2 destinationer tillagda". A part whose
        // counts are all zero gets "Inga ändringar".
        StringBuffer report = new StringBuffer();
        report.append("På portalen");
        report.append(':');
        boolean nothing = true;
        nothing = appendCountLine(report, serverDeleted, "destination borttagen",
                "destinationer borttagna", nothing);
        nothing = appendCountLine(report, serverUpdated, "destination uppdaterad",
                "destinationer uppdaterade", nothing);
        nothing = appendCountLine(report, serverAdded, "destination tillagd",
                "destinationer tillagda", nothing);
        if (nothing) {
            report.append("\n   ");
            report.append("Inga ändringar");
        }
        report.append("\n\n");
        report.append("På telefonen");
        report.append(':');
        nothing = true;
        nothing = appendCountLine(report, deleted, "destination borttagen",
                "destinationer borttagna", nothing);
        nothing = appendCountLine(report, updated, "destination uppdaterad",
                "destinationer uppdaterade", nothing);
        nothing = appendCountLine(report, added, "destination tillagd", "destinationer tillagda", nothing);
        if (nothing) {
            report.append("\n   ");
            report.append("Inga ändringar");
        }
        return report.toString();
    }

    /**
     * Appends one indented line when count is positive, using the singular form only for exactly
     * 1, and returns false. Otherwise it returns nothing unchanged, so the flag stays true only if
     * every call had no positive count.
     */
    private boolean appendCountLine(StringBuffer sb, int count, String item, String itemPlural,
            boolean nothing) {

        if (count > 0) {
            sb.append("\n   ");
            sb.append(count);
            sb.append(' ');
            sb.append(count == 1 ? item : itemPlural);
            return false;
        }
        return nothing;
    }

    /**
     * Linear search by ID; returns -1 when no stored destination has that ID.
     */
    private int indexOfId(int id) {

        int count = count();
        for (int i = 0; i < count; i++) {
            if (getDestination(i).count == id)
                return i;
        }
        return -1;
    }

    public void sortAll() {

        NavigationUtils.sortLocationVector(destinations, 0);
    }

    /**
     * Assign new ID to all destinations with local ID (< 0)
     */
    public void assignNewIds() throws IOException {

        // Gives every destination with a negative ID a new one from nextId, stamps every entry,
        // clears modified and saves. With nextId 8 and local IDs -1 and -2, they become 8 and 9,
        // and nextId ends at 10.
        int count = count();
        for (int i = 0; i < count; i++) {
            RouteItem info = getDestination(i);
            if (info.count < 0) {
                info.count = nextId;
                nextId++;
            }
            info.updateTimestamp();
        }
        modified = false;
        save();
    }

    /**
     * Sums latitude plus longitude of each located destination, weighted by its 1-based position,
     * so reordering changes the result. Points (10,20) then (1,2) give 1*30 + 2*3 = 36.
     */
    public int hashCode() {

        int hash = 0;
        int count = count();
        for (int i = 0; i < count; i++) {
            GeoPoint point = getDestination(i).location;
            if (point != null) {
                hash += (i + 1) * (point.latitude + point.longitude);
            }
        }
        return hash;
    }

    /**
     * Moves every destination in oldFolder to newFolder and stamps each one so it counts as
     * changed, then re-sorts and saves.
     */
    public void renameDestination(String oldFolder, String newFolder) throws IOException {

        for (int i = 0; i < count(); i++) {
            RouteItem info = getDestination(i);
            if (oldFolder.equals(info.folder)) {
                info.folder = newFolder;
                info.updateTimestamp();
            }
        }
        sortAll();
        save();
    }
}
