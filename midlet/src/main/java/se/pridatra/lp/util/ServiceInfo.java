/*
 * Holds one service's contact details and category, either decoded from a stream or passed in
 * directly; toString shows only the name, so the object can serve as a list label.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

public class ServiceInfo
{
    public String name = null;
    public String phone = null;
    public String website = null;
    public int category = 0;
    public String openingHours = null;
    public String email = null;
    public String fax = null;
    public String description = null;
    public String notes = null;
    
    /**
     * Fields are read in a fixed order: the category as one signed byte, the name as a byte string
     * and every other field as a short string. The writer must use the same order and string
     * forms.
     */
    public ServiceInfo(DataInputStream input, StringCodec strings) throws IOException
    {
        category = input.readByte();
        
        // read the individual fields
        name = strings.readByteString(input);
        phone = strings.readShortString(input);
        website = strings.readShortString(input);
        openingHours = strings.readShortString(input);
        email = strings.readShortString(input);
        fax = strings.readShortString(input);
        description = strings.readShortString(input);
        notes = strings.readShortString(input);
    }
 
    public ServiceInfo(int category, String name, String phone, String website, String hours, String email, String fax, String description, String notes)
    {
        this.category = category;
        this.name = name;
        this.phone = phone;
        this.website = website;
        this.openingHours = hours;
        this.email = email;
        this.fax = fax;
        this.description = description;
        this.notes = notes;
    }
    
    public String toString()
    {
        return name;
    }    
}
