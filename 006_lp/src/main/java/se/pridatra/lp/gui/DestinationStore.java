package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Point;

/**
 * Keeps destinations in three lists: active entries, deleted entries still waiting to be reported
 * to the server, and up to 20 recently used entries. All three are persisted together in record 3.
 */
public class DestinationStore {
  private Vector active = new Vector();
  private Vector removed = new Vector();
  public Vector recent = new Vector();

  private boolean synced = false;

  private int nextId = 1;

  /**
   * Loads all entries from storage.
   */
  public void load() throws java.io.IOException {
    active = new Vector();
    // With no stored record, the store keeps the empty active list and its default flags.
    byte[] data = se.pridatra.lp.Lightpilot.loadRecord(3);
    if (data == null) return;

    try {
      java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
      se.pridatra.lp.util.ReadContext context = new se.pridatra.lp.util.ReadContext();

      byte[] header = new byte[3];
      in.readFully(header);
      String type = new String(header, "ISO-8859-1");
      // The version is one ASCII digit after "DIS". Save writes byte 55, so 55 - '0' (48) = 7.
      // That passes the check, and anything below 5 is rejected.
      int version = in.read()-'0';
      if (!type.equals("DIS") || version < 5) throw new IOException("Wrong header in destinations file");

      synced = in.readBoolean();   // read synced flag
      nextId = in.readInt();       // read next available id

      // This count covers active, recent and removed entries together. Each entry is classified by
      // its id and deleted flag, not by where it sits in the record.
      int count = in.readShort();
      for (int i = 0; i < count; i++) {
        se.pridatra.lp.util.Destination ent = new se.pridatra.lp.util.Destination(in, context, 0, version);
        // Entries with id 0 have never been added to favorites. They belong to the recently used
        // list.
        if (ent.id != 0) {
          if ("@@received".equals(ent.folder)) {
            ent.state = 6;
          } else {
            ent.state = 4;
          }
          (ent.deleted ? removed : active).addElement(ent);
        } else {
          ent.state = 5;
          recent.addElement(ent);
        }
      }

      // An optional trailing block of received destinations. If the record ends before it, the
      // exception is swallowed and the entries already read stay loaded.
      try {
        // received destinations stored after the main list
        int x = in.readShort();
        for (int i = 0; i < x; i++) {
          se.pridatra.lp.util.Destination ent = new se.pridatra.lp.util.Destination(in, context, 0, version);
          ent.state = 6;
          ent.folder = "@@received";
          // Received entries go through addDestination. Only those with id 0 get an id and are
          // added, and each one also triggers a save.
          addDestination(ent);
        }
      } catch (Exception e) {}

    } catch (IOException e) {
      // On a read error the active list is emptied and the store counts as not synced.
      active = new Vector();
      synced = false;
    }
  }

  /**
   * Returns if store is synced with server or not.
   *
   * @return true if store is synced with server
   */
  public boolean isSynced() {
    return synced;
  }

  /**
   * Return number of active entries.
   *
   * @return active entries
   */
  public int size() {
    return active.size();
  }

  /**
   * Get active entry.
   *
   * @param i index
   * @return entry
   */
  public se.pridatra.lp.util.Destination getActive(int i) {
    return (se.pridatra.lp.util.Destination)active.elementAt(i);
  }

  /**
   * Adds destination to store if not already in store.
   *
   * @param entry destination
   */
  public void addDestination(se.pridatra.lp.util.Destination entry) throws java.io.IOException {
    // Entries that already have an id are ignored, so adding the same entry twice has no effect.
    if (entry.id == 0) {
      // does not have id so must be new entry
      entry.id = nextId++;
      entry.touch();
      // add to active
      active.addElement(entry);
      // sort
      se.pridatra.lp.util.NavUtils.sortVectorByDistance(active, 0);
      // remove from recently used
      recent.removeElement(entry);
      // write to storage
      save();
    }
  }

  /**
   * Remove destination.
   *
   * @param ent entry
   */
  public void removeDestination(se.pridatra.lp.util.Destination ent) throws java.io.IOException {
    // remove from active
    active.removeElement(ent);

    // Entries never sent to the device are simply dropped. Entries on the device are kept as
    // deleted until the next applyUpdates clears the removed list.
    if (ent.onDevice) {
      // mark as deleted and put in removed list
      ent.deleted = true;
      ent.touch();
      removed.addElement(ent);
    }

    // write to storage
    save();
  }

  /**
   * Removes all destinations in the given folder.
   */
  public void removeByName(String name) throws java.io.IOException {
    for (int i = 0; i < size(); i++) {
      se.pridatra.lp.util.Destination dest = getActive(i);
      if (name.equals(dest.folder)) {
        active.removeElementAt(i);

        if (dest.onDevice) {
          // mark as deleted and put in removed list
          dest.deleted = true;
          dest.touch();
          removed.addElement(dest);
        }

        // Step back because removeElementAt shifts the following entries down one index.
        i--;
      }
    }
    // write to storage
    save();
  }

  /**
   * Number of elements in recently used.
   *
   * @return elements
   */
  public int getRecentCount() {
    return recent.size();
  }

  /**
   * Adds entry to recently used.
   *
   * @param ent entry
   */
  public void addRecent(se.pridatra.lp.util.Destination ent) throws java.io.IOException {
    // The membership test is on the given entry, but a copy in state 5 is stored.
    if (!recent.contains(ent)) {
      // create a clone with recent state
      se.pridatra.lp.util.Destination re = new se.pridatra.lp.util.Destination(ent, (byte) 5);

      // The list is capped at 20. When full, the oldest entry at index 19 is dropped before the
      // new one goes in at the front.
      if (recent.size() < 20) {
        // can simply insert first
        recent.insertElementAt(re, 0);
      } else {
        // drop the last entry
        recent.removeElementAt(19);
        recent.insertElementAt(re, 0);
      }

      // write to storage
      save();
    }
  }

  /**
   * Remove from recently used.
   *
   * @param entry entry
   */
  public void removeRecent(se.pridatra.lp.util.Destination entry) throws java.io.IOException {
    recent.removeElement(entry);
    // write to storage
    save();
  }

  /**
   * Clears recently used.
   */
  public void clearRecent() throws java.io.IOException {
    // A new Vector replaces the field. Code still holding the previous public reference keeps the
    // old entries.
    recent = new java.util.Vector();
    // write to storage
    save();
  }

  /**
   * Save all entries to storage.
   */
  public void save() throws java.io.IOException {
    java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
    java.io.DataOutputStream out = new java.io.DataOutputStream(data);
    out.write("DIS".getBytes("ISO-8859-1"));
    // ASCII '7', read back by load as version 7.
    out.write(55);

    out.writeBoolean(synced);
    out.writeInt(nextId);

    int activeCount = active.size();
    int recentCount = recent.size();
    int removedCount = removed.size();
    // Written as a short, so load's readShort must see the same total across all three lists.
    out.writeShort(activeCount + recentCount + removedCount);
    for (int i = 0; i < activeCount; i++) {
      ((se.pridatra.lp.util.Destination)active.elementAt(i)).write(out, 0, true);
    }
    for (int i = 0; i < recentCount; i++) {
      ((se.pridatra.lp.util.Destination)recent.elementAt(i)).write(out, 0, true);
    }
    for (int i = 0; i < removedCount; i++) {
      ((se.pridatra.lp.util.Destination)removed.elementAt(i)).write(out, 0, true);
    }

    se.pridatra.lp.Lightpilot.saveRecord(3, data.toByteArray(), true);
  }

  /**
   * Gets a vector of the active destinations with a nonzero visibility and all removed destinations.
   */
  public java.util.Vector getVisible() {
    // Removed entries are included so that deletions also reach the caller.
    java.util.Vector v = new java.util.Vector();
    // add all active destinations with a nonzero visibility
    for (int i = 0; i < active.size(); i++) {
      se.pridatra.lp.util.Destination dest = (se.pridatra.lp.util.Destination)active.elementAt(i);
      if (dest.visibility != 0) {
        v.addElement(dest);
      }
    }
    // add all removed destinations
    for (int i = 0; i < removed.size(); i++) {
      v.addElement((se.pridatra.lp.util.Destination)removed.elementAt(i));
    }
    return v;
  }

  /**
   * Applies sync update.
   *
   * @param portalAdded number added on portal
   * @param portalUpdated updated on portal
   * @param portalDeleted deleted on portal
   * @param added all destinations added or updated or marked as deleted from server
   */
  public String applyUpdates(int portalAdded, int portalUpdated, int portalDeleted, Destination[] added) throws IOException {
    // clear the removed list
    removed.removeAllElements();

    int deviceAdded = 0;
    int deviceUpdated = 0;
    int deviceDeleted = 0;

    // process all added and updated destinations
    for (int i = 0; i < added.length; i++) {
      Destination entry = added[i];
      int index = indexOfId(entry.id);
      if (entry.deleted) {
        // A deletion for an id not in the active list is skipped and not counted.
        if (index != -1) {
          active.removeElementAt(index);
          deviceDeleted++;
        }
      } else {
        if (index != -1) {
          Destination dest = getActive(index);
          dest.setName(entry.getName());
          dest.address = entry.address;
          dest.position = entry.position;
          dest.phone = entry.phone;
          dest.website = entry.website;
          dest.info = entry.info;
          dest.folder = entry.folder;
          // Local edits are replaced by the server copy, so the entry is no longer dirty.
          dest.dirty = false;
          deviceUpdated++;
        } else {
          if ("@@received".equals(entry.folder)) {
            entry.state = 6;
          }
          if (entry.id >= nextId) {
            nextId = entry.id + 1;
          }
          active.addElement(entry);
          deviceAdded++;
        }
      }
    }
 
    // reset visibility and mark all as on device
    for (int i = 0; i < size(); i++) {
      // This runs after the merge, so newly added server entries are also marked as on the device
      // with visibility 0.
      getActive(i).visibility = 0;
      getActive(i).onDevice = true;
    }

    // update synced flag
    synced = true;

    // sort all entries
    se.pridatra.lp.util.NavUtils.sortVectorByDistance(active, 0);

    save();

    // Builds a two-part Dutch summary, portal counts then device counts. Each part shows "Geen
    // wijzigingen nodig" when all its counts are zero.
    StringBuffer sb = new StringBuffer();
    boolean changes = false;

    sb.append("Op portaal");
    sb.append(':');

    changes = appendCount(sb, portalDeleted, "bestemming verwijderd", "bestemmingen verwijderd", changes);
    changes = appendCount(sb, portalUpdated, "bestemming bijgewerkt", "bestemmingen bijgewerkt", changes);
    changes = appendCount(sb, portalAdded, "bestemming toegevoegd", "bestemmingen toegevoegd", changes);

    if (!changes) {
      sb.append("\n   ");
      sb.append("Geen wijzigingen nodig");
    }

    sb.append("\n\n");
    changes = false;

    sb.append("Op toestel");
    sb.append(':');

    changes = appendCount(sb, deviceDeleted, "bestemming verwijderd", "bestemmingen verwijderd", changes);
    changes = appendCount(sb, deviceUpdated, "bestemming bijgewerkt", "bestemmingen bijgewerkt", changes);
    changes = appendCount(sb, deviceAdded, "bestemming toegevoegd", "bestemmingen toegevoegd", changes);

    if (!changes) {
      sb.append("\n   ");
      sb.append("Geen wijzigingen nodig");
    }

    return sb.toString();
  }

  private boolean appendCount(StringBuffer sb, int count, String singular, String plural, boolean changes) {
    // Zero or negative counts add nothing and return the flag unchanged. Once true, the flag stays
    // true across chained calls.
    if (count > 0) {
      sb.append("\n   ");
      sb.append(count);
      sb.append(' ');
      sb.append(count == 1 ? singular : plural);
      changes = true;
    }
    return changes;
  }

  /**
   * Linear search by id that returns the first match, or -1.
   */
  private int indexOfId(int id) {
    for (int j = 0; j < size(); j++) {
      Destination item = getActive(j);
      if (item.id == id) {
        return j;
      }
    }
    return -1;
  }

  /**
   * Sorts active destinations.
   */
  public void sortActive() {
    se.pridatra.lp.util.NavUtils.sortVectorByDistance(active, 0);
  }

  /**
   * Touches all active entries, assigns missing ids and clears the synced flag.
   */
  public void markSynced() throws java.io.IOException {
    for (int i = 0, size = size(); i < size; i++) {
      Destination ent = getActive(i);
      // Only negative ids get a fresh id. Entries with id 0 keep it.
      if (ent.id < 0) {
        // assign ID
        ent.id = nextId++;
      }
      ent.touch();
    }
    // clear synced flag
    synced = false;
    // write
    save();
  }

  /**
   * Returns hash code.
   */
  public int hashCode() {
    int acc = 0;
    for (int i = 0; i < size(); i++) {
      Point p = getActive(i).position;
      if (p != null) {
        // The sum is weighted by list position, so order matters and overflow wraps silently. For
        // (1,2) then (3,4): 1*3 + 2*7 = 17, and in reverse order 1*7 + 2*3 = 13.
        acc += (i+1) * (p.x + p.y);
      }
    }
    return acc;
  }

  /**
   * Rename destination folder.
   */
  public void renameDestination(String oldName, String newName) throws java.io.IOException {
    // rename all folders
    for (int i = 0; i < size(); i++) {
      Destination dest = getActive(i);
      if (oldName.equals(dest.folder)) {
        dest.folder = newName;
        // Touched so the folder change counts as a local modification.
        dest.touch();
      }
    }
    // sort again
    sortActive();
    // save
    save();
  }
}
