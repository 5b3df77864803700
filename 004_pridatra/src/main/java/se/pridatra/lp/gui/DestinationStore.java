/*
 * Keeps destination records (Constants) in three in-memory lists and mirrors them to one stored
 * file: saved destinations, archived ones, and recent unsaved ones with id 0. It also keeps a
 * loaded flag and the counter for the next id. load() splits the records from the file back into
 * the lists, and save() writes all three lists as one record sequence in the same field order.
 * Methods that change a list call save() when they change something, so the file follows memory.
 * applySync merges server records by id, persists them and builds a text summary of the changes.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.util.Constants;
import se.pridatra.lp.util.DataStreams;
import se.pridatra.lp.util.Utils;

public class DestinationStore
{
    private Vector destinations = new Vector();
    private Vector archived = new Vector();
    private Vector recent = new Vector();
    private boolean loaded = false;
    private int nextId = 1;
    
    public DestinationStore()
    {
    }
    
    public void load() throws IOException
    {
        // A null result leaves every list empty and loaded false, so the store starts empty.
        byte[] data = Lightpilot.loadFile(3);
        if (data==null)
            return;

        try
        {
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(data));
            DataStreams ds = new DataStreams();
            // The header is three ISO-8859-1 bytes and then one digit byte. For example, the '6'
            // that save() writes gives version 6. Files below version 5 are rejected, and the
            // version is handed on to each record reader.
            byte[] header = new byte[3];
            in.readFully(header);
            String headerText = new String(header, "ISO-8859-1");
            int version = in.read() -'0';
            if (!headerText.equals("DIS") || version<5)
                throw new IOException("Wrong header in destinations file");

            // These fields must be read in the same order save() writes them: the boolean, the int
            // counter, then the short record count.
            loaded = in.readBoolean();
            nextId = in.readInt();
            int count = in.readShort();
            for (int a = 0; a<count; a++)
            {
                // The file holds one flat sequence, so each record is routed by its fields. An id
                // of 0 always goes to recent, even if archived is set. Other ids go to archived or
                // destinations by their archived flag.
                Constants c = new Constants(in, ds, 0, version);
                // Id 0 is reserved for recent destinations (i.e. unsaved).
                if (c.id!=0)
                    (c.archived? archived:destinations).addElement(c);
                else
                    recent.addElement(c);
            }
        }
        catch (IOException x)
        {
            // The IOException is swallowed, so callers return normally. Only destinations and
            // loaded are reset, and anything already read into recent, archived or nextId stays.
            destinations = new Vector();
            loaded = false;
        }
    }
    
    public boolean isLoaded()
    {
        return loaded;
    }

    public int getDestinationCount()
    {
        return destinations.size();
    }
    
    public Constants getDestination(int index)
    {
        return (Constants)destinations.elementAt(index);
    }
    
    public void addDestination(Constants c) throws IOException
    {
        // Only a record with id 0, i.e. a recent one, is promoted. Any other record is ignored and
        // nothing is saved. For example, with nextId 7 the record gets id 7 and the counter moves
        // to 8. The record is committed before it joins the sorted list and leaves recent.
        if (c.id==0)
        {
            c.id = nextId;
            nextId++;
            c.commit();
            destinations.addElement(c);
            Utils.sort(destinations);
            recent.removeElement(c);
            save();
        }
    }
    
    public void removeDestination(int index) throws IOException
    {
        Constants c = (Constants) destinations.elementAt(index);
        destinations.removeElementAt(index);
        // A removed record is kept as archived only when its changed flag is set, so the removal
        // can still reach the file. An unchanged record is dropped entirely.
        if (c.changed)
        {
            c.archived = true;
            c.commit();
            archived.addElement(c);
        }
        save();
    }
    
    public int getRecentCount()
    {
        return recent.size();
    }
    
    public Constants getRecent(int index)
    {
        return (Constants)recent.elementAt(index);
    }
    
    public void addRecent(Constants c) throws IOException
    {
        // The recent list is newest-first and capped at 10, and contains() keeps duplicates out.
        // When it already holds 10 entries, the oldest one at index 9 is dropped before the insert
        // at 0, so the size stays 10. A record already present causes no reordering and no save.
        if (!recent.contains(c))
        {
            if (recent.size()<10)
                recent.insertElementAt(c, 0);
            else
            {
                recent.removeElementAt(9);
                recent.insertElementAt(c, 0);
            }
            save();
        }
    }
    
    public void removeRecent(int index) throws IOException
    {
        recent.removeElementAt(index);
        save();
    }
    
    public void save() throws IOException
    {
        // The file is built as "DIS", the version digit '6', the loaded flag, nextId, a short
        // count, and then every record. Each list keeps its internal order, and load() sorts
        // records back into lists by their id and archived fields.
        ByteArrayOutputStream fout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(fout);
        out.write("DIS".getBytes("ISO-8859-1"));
        out.write('6');
        
        out.writeBoolean(loaded);
        out.writeInt(nextId);
        int d = destinations.size();
        int r = recent.size();
        int a = archived.size();
        // The combined count is written as a short, and load() reads it with readShort. The three
        // lists together must stay below 32768 records to read back as a positive count.
        out.writeShort(d+r+a);
        for (int i=0; i<d; i++)
            ((Constants)destinations.elementAt(i)).write(out, 0, true);
        for (int i=0; i<r; i++)
            ((Constants)recent.elementAt(i)).write(out, 0, true);
        for (int i=0; i<a; i++)
            ((Constants)archived.elementAt(i)).write(out, 0, true);
        Lightpilot.saveFile(3, 
                fout.toByteArray(), true);
    }
    
    /**
     * Returns a vector of all visible destinations, including
     * archived ones.
     * @return The visible destinations. 
     */
    public Vector getVisibleDestinations()
    {
        Vector vec = new Vector();
        for (int i=0; i<destinations.size(); i++)
        {
            Constants c = (Constants)destinations.elementAt(i);
            // Saved destinations are filtered by a non-zero visible field. Archived ones are added
            // whatever their visible value, after all visible destinations.
            if (c.visible!=0)
                vec.addElement(c);
        }
        
        for (int i=0; i<archived.size(); i++)
        {
            Constants c = (Constants)archived.elementAt(i);
            vec.addElement(c);
        }
        
        return vec;
    }
    
    /**
     * Applies server synchronization data to the destination database.
     * @param svr_added Number of destinations added on the server.
     * @param svr_updated Number of destinations updated on the server.
     * @param svr_removed Number of destinations removed on the server.
     * @param data New, updated and removed destinations.
     * @return A formatted string describing the changes in detail.
     */
    public String applySync(int svr_added, int svr_updated, int svr_removed,
            Constants[] data) throws IOException
    {
        // Remove all archived destinations.
        archived.removeAllElements();

        // These count what this call changes in the local store. They are reported under the
        // second heading of the summary, while the svr_ arguments fill the first.
        int loc_added = 0;
        int loc_updated = 0;
        int loc_removed = 0;
        
        // New destinations or updates are in given record.
        for (int i=0; i<data.length; i++)
        {
            Constants c = data[i];
            // Records are matched to local destinations by id only, with a linear scan that stops
            // at the first hit.
            int index = indexOfId(c.id);
            if (c.archived)
            {
                // An archived record whose id is unknown locally is skipped and not counted.
                if (index!=-1)
                {
                    // Removed destination: drop it from our storage.
                    destinations.removeElementAt(index);
                    loc_removed++;
                }
            }
            else
            {
                if (index!=-1)
                {
                    // Existing destination: overwrite its fields with the
                    // new ones.
                    Constants old = getDestination(index);
                    // The local record object is kept and only these fields are copied in, so
                    // references to it elsewhere stay valid.
                    old.setName(c.getName());
                    old.name = c.name;
                    old.point = c.point;
                    old.address = c.address;
                    old.category = c.category;
                    old.type = c.type;
                    old.isNew = false;
                    loc_updated++;
                }
                else
                {
                    // An unknown non-archived record is appended as given. The sort after the loop
                    // puts it in place.
                    destinations.addElement(c);
                    loc_added++;
                }
            }
        }
    
        // Make all destinations invisible and mark them as changed.
        for (int i=0; i<getDestinationCount(); i++)
        {
            getDestination(i).visible = 0;
            getDestination(i).changed = true;
        }
            
        // loaded is set before save() so that the flag is written to the file.
        loaded = true;
        Utils.sort(destinations);
        save();
        
        StringBuffer msg = new StringBuffer();
        int count = 0;
        
        msg.append("P\u00E5 portalen");
        msg.append(':');
        // The nested calls run innermost first, so lines appear in the order removed, updated,
        // added. Each result feeds the next call, so the outer result is true if any count is
        // positive. For example, removed 1, updated 2 and added 0 give "1 destination borttagen"
        // and then "2 destinationer uppdaterade". All zeros lead to the no-changes line.
        if (!appendCount(msg, svr_added, "destination tillagd", "destinationer tillagda", appendCount(msg, svr_updated, "destination uppdaterad", "destinationer uppdaterade", appendCount(msg, svr_removed, "destination borttagen", "destinationer borttagna", false))))
        {
            msg.append("\n   ");
            msg.append("Inga \u00E4ndringar");
        }
        msg.append("\n\n");
        msg.append("P\u00E5 telefonen");
        msg.append(':');
        if (!appendCount(msg, loc_added, "destination tillagd", "destinationer tillagda", appendCount(msg, loc_updated, "destination uppdaterad", "destinationer uppdaterade", appendCount(msg, loc_removed, "destination borttagen", "destinationer borttagna", false))))
        {
            msg.append("\n   ");
            msg.append("Inga \u00E4ndringar");
        }
        
        return msg.toString();
    }
    
    /**
     * Appends an indented line only for a positive value, using the singular text when the value
     * is exactly 1. It returns true after appending and otherwise passes commit through, which
     * lets chained calls combine their results.
     */
    private boolean appendCount(StringBuffer msg, int val, String sing, 
            String plural, boolean commit)
    {
        if (val>0)
        {
            msg.append("\n   ");
            msg.append(val);
            msg.append(' ');
            msg.append(val==1? sing:plural);
            return true;
        }
        else
            return commit;
    }
    
    
    /**
     * Returns the position of the first destination with this id, or -1 when there is none.
     */
    private int indexOfId(int id)
    {
        for (int i=0; i<getDestinationCount(); i++)
        {
            if (getDestination(i).id==id)
                return i;
        }
        return -1;
    }
    
    public void sortDestinations()
    {
        Utils.sort(destinations);
    }
    
    public void commit() throws IOException
    {
        // Only negative ids get a new id from nextId; ids of zero or above stay as they are. Every
        // destination is committed, loaded is cleared and the result is saved.
        for (int i=0, s=getDestinationCount(); i<s; i++)
        {
            Constants c = getDestination(i);
            if (c.id<0)
            {
                c.id = nextId;
                nextId++;
            }
            c.commit();
        }
        loaded = false;
        save();
    }
}
