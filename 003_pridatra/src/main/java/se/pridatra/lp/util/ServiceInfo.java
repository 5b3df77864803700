/*
 * Reads a service record from a binary stream: an optional header text with its icon entries, a
 * priority, and the stored POI records kept in the inherited items array.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

public class ServiceInfo
    extends PoiList
{
    public String name = null;
    public String summary = null;
	public String link = null;
	public String text = null;
	public IconItem entries[] = null;
	public int priority = 0;
    
    /**
     * The priority argument goes only to the PoiList constructor. This class's own priority field
     * stays 0 until readFrom sets it.
     */
    public ServiceInfo(String name, String summary, String link, int priority)
    {
    	super(priority);
    	this.name = name;
        this.summary = summary;
        this.link = link;
    }
	
    public void readFrom(DataInputStream input, StringIO stringIO)
        throws IOException
    {
    	int headerCount = input.readShort();
    	
    	// A header count of zero or less means no text or entries follow, and both stay null.
    	if (headerCount > 0)
    	{
	    	text = stringIO.readByteString(input);
	    	entries = new IconItem[headerCount];
	    	
	    	for (int i = 0; i < headerCount; i++)
	    		entries[i] = new IconItem(input, stringIO);
    	}
    	
    	priority = input.readShort();
    	int poiCount = input.readShort();
    	
    	if (poiCount < 0)
    		throw new IOException("Invalid POI count: " + poiCount);
    	
    	this.kind = this.kind;
    	this.items = new StoredRecord[poiCount];
    	
    	for (int i = 0; i < poiCount; i++)
    		this.items[i] = new StoredRecord(input, stringIO);
    }
}
