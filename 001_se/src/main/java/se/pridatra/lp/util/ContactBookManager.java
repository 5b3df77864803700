/*
 * Reads the device's PIM contact list read-only and turns it into a RouteLeg of MapItem entries:
 * one per non-blank phone number for kind 0, or one per usable postal address for kind 1. Any
 * other kind yields an empty leg. getContacts2 is the entry point. It returns the cached leg when
 * the same kind was loaded last, and otherwise calls loadPimContacts, which walks every contact,
 * derives a display name, builds the items, sorts them and closes the list. The cache is held in
 * static fields, so every instance sees the same result, including the one from getInstance.
 */
package se.pridatra.lp.util;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

import se.pridatra.lp.LP;
import se.pridatra.lp.Lightpilot;

public class ContactBookManager {

    /**
     * Created on the first getInstance call. The public constructor still allows other instances,
     * and they share the static cache below.
     */
    private static  ContactBookManager instance = null;
    /**
     * Shared by all instances. Once loaded, the result is kept and returned for every later call
     * of the same kind; asking for the other kind loads that kind.
     */
    private static  RouteLeg             contacts = null;
    /**
     * Kind of the cached leg. Together with the null check it forces a load on the first call, and
     * it is changed only after a load succeeds.
     */
    private static  int                  contactsKind = -1;

    public static ContactBookManager getInstance() {
        if (instance == null) {
            instance = new ContactBookManager();
        }
        return instance;
    }

    public ContactBookManager() {
    }

    /** Gets the contacts from the contact book as a route leg.
     * @return A route leg containing the contacts of the requested kind
     */
    public RouteLeg getContacts2(int kind) {
        // Clearing first means a failed load returns null rather than a leg of the other kind, and
        // the next call retries. Example: after a kind 0 load, a kind 1 request reloads, and a
        // later kind 0 request reloads again, because only one kind is kept.
        if (contacts == null || contactsKind != kind) {
            contacts = null;
            try {
               contacts = loadPimContacts(kind);
               contactsKind = kind;
            } catch (Exception e) {
                Lightpilot.logError("[ContactBookManager. getContacts()] Failed to get contacts!", e);
            }
        }
        return contacts;
    }

    private RouteLeg loadPimContacts(int kind)throws PIMException {
        // Opened outside the try, so if opening throws there is nothing to close, and the
        // PIMException goes to getContacts2, which logs it and returns null.
        ContactList cLst = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
        try {
        Enumeration cItms = cLst.items();
        Vector found = new Vector();

        while (cItms.hasMoreElements()) {
            Contact cnt = (Contact) cItms.nextElement();
            int namesCount = cnt.countValues(Contact.NAME);
            String lastName = null;
            // Uses the formatted name when the list supports it and the contact has one. Otherwise
            // the name is built from the NAME parts, and with several NAME values the last one wins.
            if (cLst.isSupportedField(Contact.FORMATTED_NAME) && cnt.countValues(Contact.FORMATTED_NAME) > 0) {
                lastName = cnt.getString(Contact.FORMATTED_NAME, 0);
            } else {
                // If getStringArray throws for one NAME value, lastName keeps what earlier values
                // produced. It stays null when no name could be built, and items then carry a null
                // name.
                for (int idx = 0; idx < namesCount; ++idx) {
                    Lightpilot.forwardClick(idx,namesCount);
                    try {
                        String[] fields = cnt.getStringArray(Contact.NAME, idx);
                        StringBuffer buf;
                        // Prefix Given Other Family
                        buf = new StringBuffer();
                        // Non-null parts are joined with single spaces in prefix, given, other,
                        // family order; given "A" and family "B" give "A B", and a lone family
                        // name has no leading space.
                        if (fields[Contact.NAME_PREFIX] != null) {
                            buf.append(fields[Contact.NAME_PREFIX]);
                        }
                        if (fields[Contact.NAME_GIVEN] != null) {
                            if (buf.length() > 0) buf.append(" ");
                            buf.append(fields[Contact.NAME_GIVEN]);
                        }
                        if (fields[Contact.NAME_OTHER] != null) {
                            if (buf.length() > 0) buf.append(" ");
                            buf.append(fields[Contact.NAME_OTHER]);
                        }
                        if (fields[Contact.NAME_FAMILY] != null) {
                            if (buf.length() > 0) buf.append(" ");
                            buf.append(fields[Contact.NAME_FAMILY]);
                        }

                        lastName = buf.toString();
                    } catch (Exception e) {
                        Lightpilot.logError("ContactBookManager.getPimContacts ", e);
                        // Just use lastName
                    }
                }
            }
            if (kind == 1) {
            	// Each ADDR value can become its own item, and all of them carry the same contact
            	// name.
            	int adrCount = cnt.countValues(Contact.ADDR);
	            for (int idx = 0; idx < adrCount; ++idx) {
		            String fields[] = cnt.getStringArray(Contact.ADDR, idx);
		            boolean ok = false;
		            Address adress = new Address();
		            // Post Office box, Extended Address, Street, Locality, Region, Postal Code, Country
		            String ctry = fields[6];
		            if (ctry != null) {
		            	Station st = Station.findByLabel(ctry);
		            	if (st != null) {
		            		adress.countryCode = st.key;
		            	} else {
		            		adress.countryCode = ctry;
		            	}
		            }
		            // Locality goes into title, postal code into type and street into firstName,
		            // each trimmed; blank values are skipped.
		            String temp = fields[3];
			        if (temp != null && temp.trim().length() > 0) {
			        	ok = true;
			        	adress.title = temp.trim();
			        }
		            temp = fields[5];
		            if (temp != null && temp.trim().length() > 0) {
			        	ok = true;
		            	adress.type = temp.trim();
		            }
			       	temp = fields[2];
			        if (temp != null && temp.trim().length() > 0) {
			        	ok = true;
			        	adress.firstName = temp.trim();
			        }
	
	                // An item is added only when street, locality or postal code is non-blank; a
	                // country alone is not enough.
	                if (ok) {
	    		        MapItem item  = new MapItem();
		                item.name = lastName;
		                item.address = adress;
			            item.kind = 0;
				        found.addElement(item);
	                }
            	}

            }
            // Phone items are built only when the list supports TEL, and each non-blank number
            // becomes one item.
            if (kind == 0 && cLst.isSupportedField(Contact.TEL)) {
            	int telCount = cnt.countValues(Contact.TEL);
	            for (int idx = 0; idx < telCount; ++idx) {
	                String tel = cnt.getString(Contact.TEL, idx);

	                if (tel != null && tel.trim().length() > 0) {
	    			    MapItem item  = new MapItem();
		                item.name = lastName;
			            item.category = DrawUtil.parseCategory(tel.trim());
			            // The untrimmed number is followed by its attribute label in parentheses,
			            // as in "555 1234 (label)", with the label from getAttributeLabel.
			            item.title = tel + " (" + getAttributeLabel(cnt.getAttributes(Contact.TEL, idx)) + ")";
			            item.kind = 0;
				        found.addElement(item);
	                }
	            }
            }
        }
        // The Vector is copied into an array for sortByDistance and the RouteLeg constructor. With
        // no matches an empty leg is still returned, not null.
        int count = found.size();
        MapItem items[] = new MapItem[count];
        for (int idx = 0; idx < count; ++idx) {
            items[idx] = (MapItem) found.elementAt(idx);
        }
        DrawUtil.sortByDistance(items, 0);
        RouteLeg leg = new RouteLeg(0, items);
        leg.mode = 0;
        return leg;
        } finally {
            // Runs both on success and on any exception after opening, so the list is always
            // closed before the method returns or throws.
            cLst.close();
        }
    }

    /**
     * getAttributes returns a bit set, so only a value equal to exactly one of these constants
     * gets its own label. Combined values, such as home plus mobile, fall through to the same text
     * as ATTR_OTHER.
     */
    private String getAttributeLabel(int attr) {
        switch (attr) {
            case Contact.ATTR_NONE:
                return LP.texts[532];
            case Contact.ATTR_ASST:
                return LP.texts[530];
            case Contact.ATTR_FAX:
                return LP.texts[529];
            case Contact.ATTR_HOME:
                return LP.texts[518];
            case Contact.ATTR_MOBILE:
                return LP.texts[524];
            case Contact.ATTR_OTHER:
                return LP.texts[535];
            case Contact.ATTR_PAGER:
                return LP.texts[528];
            case Contact.ATTR_PREFERRED:
                return LP.texts[531];
            case Contact.ATTR_WORK:
                return LP.texts[519];
        }
        return LP.texts[535];
    }
}
