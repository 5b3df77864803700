// Stand-in for JSR-75 PIM javax.microedition.pim.PIM (not served by any registry; microemu-jsr-75
// holds FileConnection only). The phone book is a vCard file: the system property pim.contacts,
// else the sample resource /contacts.vcf.
package javax.microedition.pim;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PIM {

	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	private static PIM instance = null;

	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new PIM();
		}
		return instance;
	}

	/** Reads the phone book; this phone has contacts only, and they can only be read. */
	public ContactList openPIMList(int pimListType, int mode) throws PIMException {
		if (pimListType != CONTACT_LIST) {
			throw new PIMException("no list of type " + pimListType);
		}
		if (mode != READ_ONLY) {
			throw new SecurityException("the phone book is read-only");
		}
		String path = System.getProperty("pim.contacts");
		try {
			InputStream in = path != null ? new FileInputStream(path) : PIM.class.getResourceAsStream("/contacts.vcf");
			if (in == null) {
				throw new IOException("no phone book: set -Dpim.contacts=<vCard file>");
			}
			try {
				return ContactList.read(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new PIMException("phone book: " + e.getMessage());
		}
	}
}
