/*
 * Retry bookkeeping for one group of entries. It keeps an id-to-ItemInfo table, a status code and
 * the last server result. An exponential backoff sets nextRunTime, and the backoff restarts when
 * resetBackoff is called. It also carries invite recipients and text plus account and group ids.
 * Lookups of absent ids give the shared NullItemInfo, so readers never see null.
 */
package com.bridato.snc.sync.state;

import com.bridato.snc.log.Logger;
import com.bridato.snc.sync.model.EmptyItemList;
import com.bridato.snc.sync.model.ItemList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * RetryState contains retry info for a set of entries.
 */
public final class RetryState {
    private ItemList result = EmptyItemList.getInstance();
    /**
     * Keys are entry ids and values are ItemInfo; a repeated putEntry with the same id replaces
     * the earlier info.
     */
    private Hashtable entries = new Hashtable();
    private int status = 0;
    private long nextRunTime = 0L;
    /**
     * Doubled before each use, so the first scheduled delay is 2 seconds, not 1.
     */
    private int backoffSeconds = 1;
    /**
     * Upper bound on backoffSeconds; with 300000 the product in scheduleNextRun is 300000000,
     * which still fits in an int.
     */
    private static int maxBackoff = 300000;
    private String groupId = "";
    private long timestamp = 0L;
    private String[] inviteEmails = new String[0];
    private String[] inviteMsisdns = new String[0];
    private String accountId = "";
    private String inviteSubject = "";
    private String inviteMessage = "";


    public final void setResult(ItemList result) {
        this.result = result;
    }

    public final ItemList getResult() {
        return this.result;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    // status codes 1 to 4 allow a retry
    public final boolean isRetryable() {
        return ((status == 1) || (status == 2) || (status == 3) || (status == 4));
    }

    /**
     * An absent id returns the shared NullItemInfo, which has working setters, so anything written
     * to it is not stored in entries and is seen by every other caller that gets the same
     * instance; use putEntry to record real data.
     */
    public final ItemInfo getEntry(String id) {
        if(hasEntry(id)) {
            return (ItemInfo)entries.get(id);
        } else {
            return NullItemInfo.getInstance();
        }
    }

    public final boolean hasEntry(String id) {
        return entries.containsKey(id);
    }

    public final void putEntry(String id, ItemInfo info) {
        entries.put(id, info);
    }

    /**
     * Builds a new Vector each call in Hashtable enumeration order, which is unspecified; changing
     * it does not change entries.
     */
    public final Vector listEntryKeys() {
        Enumeration e = entries.keys();
        Vector rv = new Vector();
        while(e.hasMoreElements()) {
            rv.addElement(e.nextElement().toString());
        }
        return rv;
    }

    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final boolean hasEntries() {
        return !entries.isEmpty();
    }

    public final void scheduleNextRun(long now) {
        // The shift comes before the cap, giving 2, 4, 8 ... 262144 seconds, after which 524288 is
        // capped to 300000 and stays there until resetBackoff.
        backoffSeconds = Math.min(maxBackoff, backoffSeconds << 1);
        // Delay in milliseconds, for example now 10000 with backoffSeconds 2 gives nextRunTime
        // 12000.
        nextRunTime = now + (backoffSeconds * 1000);
        Logger.log("next run time: " + nextRunTime);
     }

     public final void resetBackoff() {
         // Only the step is reset; nextRunTime keeps its old value until scheduleNextRun runs
         // again.
         backoffSeconds = 1;
     }

     public final long getNextRunTime() {
         return this.nextRunTime;
     }

     public final void removeEntry(String s) {
         entries.remove(s);
     }

     // true for status 6, or when every entry has position -2
     public final boolean isAllFailed() {
         if(status == 6){
             return true;
         } else if(listEntryKeys().size() > 0) {
             boolean failed = true;
             Vector keys = listEntryKeys();
             for(int i=0;i < keys.size(); i++) {
                 ItemInfo info = getEntry((String)keys.elementAt(i));
                 if(info.status != -2) {
                     failed = false;
                     break;
                 }
             }
             return failed;
         } else {
            return false;
         }
     }

    public final boolean isCancelled() {
        // Cancellation is only status 7, which is separate from the retryable codes 1 to 4.
        return status == 7;
    }

    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    
    public final String getGroupId() {
        return groupId;
    }

    public final void setInviteEmails(String[] value) {
        // The array reference is stored as given, so later changes to the caller's array show up
        // here.
        inviteEmails = value;
    }

    public final void setInviteMsisdns(String[] value) {
        inviteMsisdns = value;
    }

    public final String[] getInviteEmails() {
        return inviteEmails;
    }

    public final String[] getInviteMsisdns() {
        return inviteMsisdns;
    }

    public final String getAccountId() {
        return accountId;
    }
	
    public final void setAccountId(String accountId) {
        this.accountId = accountId;
    }
    
    public final void setInviteSubject(String value) {
        this.inviteSubject = value;
    }
    
    public final void setInviteMessage(String value) {
        this.inviteMessage = value;
    }
    
    public final String getInviteSubject() {
        return inviteSubject;
    }
    
    public final String getInviteMessage() {
        return inviteMessage;
    }
}
