/*
 * Keeps downloaded bodies in a RecordStorage under generated names of the form cachedfile_N. It
 * tracks keys oldest-first in a Vector and maps each key to its file name in a Hashtable. put
 * writes new entries and evicts from the front when full. openStream moves a key it reads to the
 * back, and loadNotModifiedCache rebuilds both tables from the Http304Cache index record.
 */
package com.bridato.snc.cache;

import com.bridato.snc.a.recordstore.MemoryStorage;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.util.StringUtils;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class HttpCache {
    private RecordStorage store = new MemoryStorage();
    /**
     * Keys in access order, oldest first; openStream re-appends a key it reads, so index 0 is
     * always the next one evicted.
     */
    private Vector keys = new Vector();
    /**
     * Maps each key to the storage record name that holds its bytes.
     */
    private Hashtable fileNames = new Hashtable();
    private int maxSize = 2000;
    
    public void setStore(RecordStorage store){
    this.store = store;
    }
    private static HttpCache instance;
    public static HttpCache getInstance(){
    if(instance==null){
        instance = new HttpCache();}
    return instance;
    }
    public void put(String key,byte[] data){
    // An existing key is never rewritten, so new data for it is dropped until remove is called.
    if(contains(key)){return;}
    if(store==null){return;}
    // evict the least recently used entries
    while(keys.size()+1>maxSize){
        // The loop makes room for exactly one more entry: at 2000 entries one is evicted, leaving
        // 1999 before the add.
        String oldestKey = (String)keys.elementAt(0);
        String fileName = (String)fileNames.get(oldestKey);
    keys.removeElementAt(0);
    fileNames.remove(oldestKey);
    store.delete(fileName);
    }
    keys.addElement(key);
    // find the first file name not yet in use
    int count = 0;
    // Hashtable.contains tests values, not keys, so this scans the file names in use; with
    // cachedfile_0 and cachedfile_2 taken, count stops at 1.
    while(fileNames.contains("cachedfile_"+count)){
        count++;
    }
    String fileName = "cachedfile_"+count;
    fileNames.put(key, fileName);
    store.write(fileName, data);
    }
    public void remove(String key){
    String file = (String)fileNames.get(key);
    keys.removeElement(key);
    fileNames.remove(key);
    store.delete(file);
    }
    public boolean contains(String key){
    return keys.contains(key);
    }   
    public InputStream openStream(String key){
    // Keys starting with res: are read from the class path with the prefix stripped and never
    // touch the store or the access order.
    if(key.startsWith("res:")){
        return getClass().getResourceAsStream(key.substring(4));}
    // Only a key already present is moved to the back.
    if(keys.removeElement(key)){
        keys.addElement(key);}
    return store.openStream((String)fileNames.get(key));    
    }
    public void loadNotModifiedCache() {
        if(!store.exists("Http304Cache")){return;}
        // one "key,fileName" pair per line
        String display = ConnectionUtils.readString(store.openStream("Http304Cache"));
        // Each line needs a comma, or the second element lookup throws. Pairs are appended without
        // clearing existing entries or checking for duplicates.
        String str = display.trim();
        Vector pop = StringUtils.split(str,"\n");
        for (int i = 0; i < pop.size(); i++) {
            str = (String)pop.elementAt(i);
            Vector v = StringUtils.split(str,",");
            String key = (String)v.elementAt(0);
            String value = (String)v.elementAt(1);
            keys.addElement(key);
            fileNames.put(key, value);
        }
    }
}
