/*
 * Holds traffic messages read by readFrom, narrows them with filter flags and drops expired ones.
 * As the route deviation changes, it raises an alert dialog for an upcoming critical message and
 * records the first affecting message in pending. The category chosen at construction decides
 * whether the stream carries a server id and validity. removeExpired caches the earliest expiry so
 * later calls skip the scan until then, and hashCode folds loadedAt, flags and that expiry into
 * one value.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.gui.ConfirmDialog;
import se.pridatra.lp.gui.DialogScreen;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.widget.ListItem;

public class TrafficMessageList implements ListItem
{
    /**
     * isFresh uses this window when no flag bit matches its mask, and SHORT_VALIDITY otherwise.
     */
    public static long LONG_VALIDITY = 3600000L; // 1 hr
    public static long SHORT_VALIDITY = 120000L; // 2 minutes
    public static long MIN_VALIDITY = 60000L; // 1 min
    
    /**
     * Null until readFrom runs; size and the other accessors need it.
     */
    private Vector messages = null;
    public TrafficMessage pending = null;
    
    /**
     * Filter bits; applyFlags can only remove bits, never add them.
     */
    private int flags = 0;
    private long loadedAt = 0L;
 
    /**
     * Earliest nonzero validUntil among remaining messages, or Long.MAX_VALUE when none has one;
     * the initial 0 forces the first scan.
     */
    private long expiresAt = 0L;

    public int category = -1;
    public int serverId = -1;
    public long validUntil = 0L;
    
    public TrafficMessageList(int filter)
    {
        super();
        flags = filter;
    }

    public TrafficMessageList(int category, int filter)
    {
        super();
        this.category = category;
        flags = filter;
    }

    
    /**
     * With a category set, the stream carries a server id and a validity in seconds raised to at
     * least 60, so 30 becomes 60 and validUntil becomes loadedAt plus 60000 ms; without one, 24
     * hours is assumed. A message count and the messages follow, each given loadedAt, the
     * highlighted flag and varRadius.
     */
    public void readFrom(DataInputStream input) throws IOException
    {
        boolean highlighted = input.readBoolean();
        boolean varRadius = category != -1;
        int length;
        
        loadedAt = System.currentTimeMillis();
        
        if(varRadius)
        {
            serverId = input.readInt();
            length = input.readShort();
            if(length < 60) { // minimum validity is 60 seconds
                Lightpilot.log("Wrong validity "+length);
                length = 60;
            }
            validUntil = loadedAt+1000*length;
        }
        else
        {
            validUntil = loadedAt+86400000L; // assume 24 hr validity
        }
        
        length = input.readShort();
        if(length < 0)
            throw new IOException("Invalid message count "+length);
        messages = new Vector(length);
        
        if(length > 0)
        {
            for(int i=0; i<length; i++)
            {
                messages.addElement(new TrafficMessage(input, loadedAt, highlighted, varRadius));
            }
        }
        
        removeExpired();
    }
    
    public int size()
    {
        return messages.size();
    }
    
    public TrafficMessage getMessage(int index)
    {
        return (TrafficMessage)messages.elementAt(index);
    }

    public TrafficMessage findById(int id)
    {
        int length = messages.size();
        for(int i=0; i<length; ++i)
        {
            TrafficMessage msg = getMessage(i);
            if(msg.messageId == id) return msg;
        }
        
        return null;
    }
    
    /**
     * Built afresh on each call from every message's coverage plus the current position from
     * Lightpilot.locator, so that position is always inside.
     */
    public BoundingBox getBounds()
    {
        BoundingBox bounds = new BoundingBox();
        int length = size();
        
        for(int i=0; i<length; i++)
            bounds.expandTo(getMessage(i).getCoverage());
        
        bounds.includePoint(Lightpilot.locator.position);

        return bounds;
    }
    
    public int getFlags()
    {
        return flags;
    }

    /**
     * Returns true when the flags are unchanged or the new flags are a subset, after removing
     * messages that no longer match; e.g. going from 6 to 2 filters, while going from 2 to 6 adds
     * bit 4 and returns false without changes.
     */
    public boolean applyFlags(int newFlags)
    {
        if(flags == newFlags) return true;
        
        // if it was more generic before, we destroyed it
        if((newFlags & ~flags) > 0) return false;
        
        // filter elements in the message collection
        int count = size();
        for(int i=0; i<count; ++i)
        {
            if( !getMessage(i).matchesFilter(newFlags) ) {
                // Index and count step back so the element that shifted into slot i is checked
                // next.
                messages.removeElementAt(i);
                --i;
                --count;
            }
        }
        flags = newFlags;

        return true;
    }

    
    public boolean isFresh()
    {
        // Any bit shared with the mask 0xffed selects the two-minute window, else one hour; age is
        // counted from loadedAt.
        long validity = ( (flags & 0xffed) > 0 ) ? SHORT_VALIDITY : LONG_VALIDITY;
        return System.currentTimeMillis()-loadedAt < validity;
    }

    /**
     * Returns true without scanning while the cached earliest expiry is still ahead; otherwise it
     * removes messages whose validUntil has passed, treats 0 as never expiring and stores the next
     * expiry.
     */
    private boolean removeExpired()
    {
        long currentTime = System.currentTimeMillis();
        long minTime = Long.MAX_VALUE;
        
        if(currentTime <= expiresAt) return true;
        
        int length = size();
        
        for(int i=0; i<length; i++)
        {
            long t = getMessage(i).validUntil;
            
            if(t == 0L) continue;
            
            if(t <= currentTime) {
                messages.removeElementAt(i);
                --i;
                --length;
            }
            else if(minTime > t)
                minTime = t;
        }
        
        expiresAt = minTime;
        return false;
    }

    
    /**
     * Looks at the first three messages only; a message whose end lies behind the deviation
     * distance is removed and does not use up one of the three.
     */
    public boolean checkExpiring(int deviation)
    {
        boolean reported = false;
        TrafficMessage msg;
        
        int size = Math.min(size(), 3);
        
        TrafficMessage affected = null;
        
        for(int i=0; i<size; i++)
        {
            msg = getMessage(i);
            
            // if route now passes before the beginning
            if(msg.endDistance < deviation)
            {
                messages.removeElementAt(i);
                --i;
                --size;
            }
            else
            {   
                // let's see now what messages can affect our route
                int mileage = msg.startDistance-deviation;
                // e.g. startDistance 1500 and deviation 200 give 1300, so a latOffset above 1300
                // makes the message affected; only the first such message is kept.
                if( mileage < msg.latOffset)
                    affected = affected == null ? msg : affected;
                
                // notify before critical incidents
                if( msg.lonOffset != 0 && mileage < msg.lonOffset )
                {
                    // At most one dialog is shown per call, with the message attached as its
                    // payload.
                    if(!reported)
                    {
                        Lightpilot.audio.sendCode((byte)41, (byte)0);
                        ConfirmDialog dlg = new ConfirmDialog(msg.getTypeName(), msg.title, "Visa", "Avbryt", Lightpilot.getView(0), (short)91, (short)-1, (short)-1, null);
                        dlg.payload = msg;
                        dlg.scheduleAt(10000L);

                        // format message description
                        TextBlock tb = new TextBlock(ListScreen.scrollMetrics, DialogScreen.defaultWidth()-6-ListScreen.stripeWidth-19);
                        tb.addIndent(10);
                        tb.addMessage(msg);
                        tb.addSpacing(3);
                        tb.addIndent(0);
                        tb.layoutText(msg.title);
                        
                        dlg.addMessageBox(tb, 0);
                        Lightpilot.showDialog(dlg);
                        reported = true;
                    }
                
                    // Zeroing lonOffset makes each message alert only once, even when this call
                    // already showed a dialog for another message.
                    msg.lonOffset = 0;
                }
            }
        }
        // Expiry is checked after the route pruning, and pending is replaced on every call,
        // becoming null when nothing affects the route.
        removeExpired();
        pending = affected;
        return reported;
    }
    
    /**
     * Runs removeExpired first so expiry changes alter the value; Long.MAX_VALUE counts as 0 and
     * the sum is truncated to int.
     */
    public int hashCode()
    {
        removeExpired();
        return (int)(loadedAt+flags+(expiresAt==Long.MAX_VALUE ? 0 : expiresAt));
    }
    
    public void paint(Graphics g, int x, int y, int a)
    {
        NavigationUtils.drawSpriteByName(g, "/icons.png", 0, 18, 160, x, y, a);
    }
    
    public boolean isExpandable()
    {
        return false;
    }
    
    public String toString()
    {
        return NavigationUtils.fillFirstArg("%1 trafikmeddelanden", Integer.toString(size()));
    }
    
    public String getSubtext()
    {
        return "Sorterade efter avstånd";
    }
    
    public boolean isHighlighted()
    {
        return false;
    }

}
