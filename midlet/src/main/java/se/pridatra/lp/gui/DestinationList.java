/*
 * Keeps the saved destinations, those removed but not yet synced, and up to ten recent
 * destinations, and persists all three in record store 3. load and save use a "DIS" header, a
 * version digit, the modified flag, the next id and one combined item count. The id in
 * RouteItem.count and the visible flag decide which list an item is read back into. applyUpdate
 * merges a server list by id, clears the removed list, marks every destination as synced and
 * returns a text summary of the changes. assignIds and addDestination hand out ids from the
 * persisted nextId counter.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.NavigationUtils;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.StringCodec;

public class DestinationList
{
    
    /**
     * destinations holds live entries, removedDestinations holds deleted ones kept for the next
     * sync, and recentDestinations holds the history, newest first.
     */
    private Vector destinations = new Vector();
    private Vector removedDestinations = new Vector();
    private Vector recentDestinations = new Vector();
    /**
     * Persisted with the list. applyUpdate sets it to true and assignIds clears it.
     */
    private boolean modified = false;
    /**
     * Persisted, so ids keep increasing across restarts.
     */
    private int nextId = 1;
    
    public void load()
    throws IOException
    {
        // With no stored record, the lists stay empty and nextId stays 1.
        byte[] data = Lightpilot.loadRecord(3);
        if (data == null)
        {
            return;
        }
        try
        {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            StringCodec stringIo = new StringCodec();
            
            byte[] headerArray = new byte[3];
            dataInputStream.readFully(headerArray);
            String header = new String(headerArray, "ISO-8859-1");
            // The version is stored as an ASCII digit. save writes byte 54, which is '6', so this
            // reads 6. Anything below 5 is rejected.
            int version = dataInputStream.read() - '0';
    
            if (!header.equals("DIS") || version < 5)
            {
                throw new IOException("Wrong header in destinations file");
            }
            
            modified = dataInputStream.readBoolean();
            nextId = dataInputStream.readInt();
            
            int count = dataInputStream.readShort();
            for (int i = 0; i < count; ++i)
            {
                RouteItem destination = new RouteItem(dataInputStream, stringIo, 0, version);
                // Entries without an id are recent destinations
                if (destination.count != 0)
                {
                    // removeDestination sets visible, so here a true value marks an entry kept for
                    // sync after deletion.
                    if (destination.visible)
                    {
                        removedDestinations.addElement(destination);
                    }
                    else
                    {
                        destinations.addElement(destination);
                    }
                }
                else
                {
                    recentDestinations.addElement(destination);
                }
            }
        }
        catch (IOException e)
        {
            // Only destinations and modified are reset. Items already read into the other two
            // lists, and nextId, keep what was read before the failure.
            destinations = new Vector();
            modified = false;
        }
    }
    
    public boolean isModified()
    {
        return modified;
    }
    
    public int destinationCount()
    {
        return destinations.size();
    }
    
    public RouteItem getDestination(int index)
    {
        return (RouteItem) destinations.elementAt(index);
    }
    
    public void addDestination(RouteItem destination)
    throws IOException
    {
        // Only entries without an id (count 0) are added. An entry that already has an id is
        // ignored and nothing is saved. The new entry also leaves the recent list, matched by
        // equals.
        if (destination.count == 0)
        {
            destination.count = generateId();
            destination.updateTimestamp();
            destinations.addElement(destination);
            NavigationUtils.sortLocationVector(destinations, 0);
            recentDestinations.removeElement(destination);

            save();
        }
    }

    public void removeDestination(int index)
    throws IOException
    {
        RouteItem destination =
        (RouteItem) destinations.elementAt(index);
        destinations.removeElementAt(index);

        // Destinations known to the server are kept so the removal can be synced
        if (destination.pinned)
        {
            // Pinned entries are kept with visible set so the server learns of the removal.
            // Unpinned ones are simply dropped.
            destination.visible = true;
            destination.updateTimestamp();
            removedDestinations.addElement(destination);
        }

        save();
    }
    
    public int recentCount()
    {
        return recentDestinations.size();
    }

    public RouteItem getRecent(int index)
    {
        return (RouteItem) recentDestinations.elementAt(index);
    }

    public void addRecent(RouteItem recent)
    throws IOException
    {
        // A recent item already in the list is ignored, with no save. A new one goes to the front,
        // and at 10 entries the last one (index 9) is removed first, so the list never grows past
        // 10.
        if (!recentDestinations.contains(recent))
        {
            if (recentDestinations.size() < 10)
            {
                recentDestinations.insertElementAt(recent, 0);
            }
            else
            {
                recentDestinations.removeElementAt(9);
                recentDestinations.insertElementAt(recent, 0);
            }

            save();
        }
    }

    public void removeRecent(int recentIndex)
    throws IOException
    {
        recentDestinations.removeElementAt(recentIndex);
        
        save();
    }
    
    public void save()
    throws IOException
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    
        dataOutputStream.write("DIS".getBytes("ISO-8859-1"));
        // 54 is ASCII '6', which load turns back into version 6.
        dataOutputStream.write(54);

        dataOutputStream.writeBoolean(modified);
        dataOutputStream.writeInt(nextId);
        
        int destinationCount = destinations.size();
        int recentCount = recentDestinations.size();
        int removedCount = removedDestinations.size();

        // All three lists share one short count and are written in order. load separates them
        // again by id and visible flag, not by their position in the stream.
        dataOutputStream.writeShort(destinationCount + recentCount + removedCount);
        
        for (int i = 0; i < destinationCount; ++i)
        {
            ((RouteItem) destinations.elementAt(i)).write
            (dataOutputStream, 0, true);
        }
        for (int i = 0; i < recentCount; ++i)
        {
            ((RouteItem) recentDestinations.elementAt(i)).write
            (dataOutputStream, 0, true);
        }
        for (int i = 0; i < removedCount; ++i)
        {
            ((RouteItem) removedDestinations.elementAt(i)).write
            (dataOutputStream, 0, true);
        }

        Lightpilot.saveRecord(3, byteArrayOutputStream.toByteArray(), true);
    }
    
    public Vector getVisibleDestinations()
    {
        Vector allVisible = new Vector();
        for (int i = 0; i < destinations.size(); ++i)
        {
            RouteItem destination = (RouteItem) destinations.elementAt(i);
            // A zero timestamp, which applyUpdate sets on every destination, leaves an entry out.
            // Removed entries are always included.
            if (destination.timestamp != 0)
            {
                allVisible.addElement(destination);
            }
        }
        for (int i = 0; i < removedDestinations.size(); ++i)
        {
            allVisible.addElement(removedDestinations.elementAt(i));
        }
        return allVisible;
    }
    
    public String applyUpdate(int addedOnServer, int changedOnServer, int removedOnServer,
    RouteItem[] fromServer)
    throws IOException
    {
        // The pending removals are cleared before the merge.
        removedDestinations.removeAllElements();
        int addedOnClient = 0;
        int changedOnClient = 0;
        int removedOnClient = 0;
        
        for (int i = 0; i < fromServer.length; ++i)
        {
            // Server entries are matched by id. One with visible set is a deletion, and the others
            // update an existing entry or are appended as new.
            int index = indexOfId(fromServer[i].count);
            if (fromServer[i].visible)
            {
                if (index != -1)
                {
                    destinations.removeElementAt(index);
                    ++removedOnClient;
                }
            }
            else
            {
                if (index != -1)
                {
                    RouteItem destination = getDestination(index);
                    destination.location = fromServer[i].location;
                    destination.setName(fromServer[i].getName());
                    destination.comment = fromServer[i].comment;
                    destination.detail = fromServer[i].detail;
                    destination.url = fromServer[i].url;
                    destination.shortText = fromServer[i].shortText;
                    // Only these fields are copied from the server. The local object is kept, and
                    // enabled is cleared.
                    destination.enabled = false;
                    ++changedOnClient;
                }
                else
                {
                    destinations.addElement(fromServer[i]);
                    ++addedOnClient;
                }
            }
        }

        // After the merge, every destination is marked as synced: timestamp 0 and pinned true.
        for (int i = 0; i < destinationCount(); ++i)
        {
            getDestination(i).timestamp = 0;
            getDestination(i).pinned = true;
        }
        modified = true;
        
        NavigationUtils.sortLocationVector(destinations, 0);
        save();

        final String newline = "\n";
        StringBuffer messageText = new StringBuffer();
        int updateCount = 0;
        messageText.append("Palvelimella");
        messageText.append(':');
        boolean changed = false;
        // The summary lists server counts, then client counts, one line per non-zero count. For
        // example, 2 removals add "\n   2 " and the plural text. A side with no lines gets the
        // no-changes line instead.
        changed = appendCountLine(messageText, removedOnServer, "M\u00e4\u00e4r\u00e4np\u00e4\u00e4 on poistettu", "M\u00e4\u00e4r\u00e4np\u00e4\u00e4t on poistettu", changed);
        changed = appendCountLine(messageText, changedOnServer, "M\u00e4\u00e4r\u00e4np\u00e4\u00e4 on p\u00e4ivitetty", "M\u00e4\u00e4r\u00e4np\u00e4\u00e4t on p\u00e4ivitetty", changed);
        changed = appendCountLine(messageText, addedOnServer, "M\u00e4\u00e4r\u00e4np\u00e4\u00e4 on lis\u00e4tty", "M\u00e4\u00e4r\u00e4np\u00e4\u00e4t on lis\u00e4tty", changed);
        if (!changed)
        {
            messageText.append(newline);
            messageText.append("   Muutoksia ei tarvita");
        }
        messageText.append(newline);
        messageText.append(newline);
        messageText.append("Asiakkaalla");
        messageText.append(':');
        changed = false;
        changed = appendCountLine(messageText, removedOnClient, "M\u00e4\u00e4r\u00e4np\u00e4\u00e4 on poistettu", "M\u00e4\u00e4r\u00e4np\u00e4\u00e4t on poistettu", changed);
        changed = appendCountLine(messageText, changedOnClient, "M\u00e4\u00e4r\u00e4np\u00e4\u00e4 on p\u00e4ivitetty", "M\u00e4\u00e4r\u00e4np\u00e4\u00e4t on p\u00e4ivitetty", changed);
        changed = appendCountLine(messageText, addedOnClient, "M\u00e4\u00e4r\u00e4np\u00e4\u00e4 on lis\u00e4tty", "M\u00e4\u00e4r\u00e4np\u00e4\u00e4t on lis\u00e4tty", changed);
        if (!changed)
        {
            messageText.append(newline);
            messageText.append("   Muutoksia ei tarvita");
        }
        
        return messageText.toString();
    }
    /**
     * Returns true when it appended a line and otherwise passes the incoming flag on, so chained
     * calls report whether any of the three counts was non-zero.
     */
    private boolean appendCountLine
    (StringBuffer buffer, int count, String singular, String plural, boolean anyAppended)
    {
        final String newline = "\n";
        if (count > 0)
        {
            buffer.append(newline);
            buffer.append("   ");
            buffer.append(count);
            buffer.append(' ');
            buffer.append(count == 1 ? singular : plural);
            return true;
        }
        else
        {
            return anyAppended;
        }
    }
    
    /**
     * Linear search over destinations by id. Returns -1 when no entry has that id.
     */
    private int indexOfId(int destinationId)
    {
        for (int i = 0; i < destinationCount(); ++i)
        {
            if (getDestination(i).count == destinationId)
            {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Sorts in place without saving.
     */
    public void sortAll()
    {
        Vector destinations = this.destinations;
        NavigationUtils.sortLocationVector(destinations, 0);
    }
    
    public void assignIds()
    throws IOException
    {
        int count = destinationCount();
        for (int i = 0; i < count; ++i)
        {
            RouteItem destination = getDestination(i);
            // Entries with a negative id get a fresh one. Every entry gets a new timestamp, which
            // puts it back into getVisibleDestinations.
            if (destination.count < 0)
            {
                destination.count = generateId();
            }
            destination.updateTimestamp();
        }
        modified = false;
        save();
    }
    
    private int generateId()
    {
        // Returns the current value, then advances it, so the first id handed out is 1.
        return nextId++;
    }

}
