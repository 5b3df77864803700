/*
 * Reads and writes authentication.xml in record storage, which lists the keys of marked items.
 * populate does nothing when the file is absent. Otherwise it parses the file, and the text of
 * each closing sns element is passed to markItem on the UploadManager. writeAuthentication
 * rebuilds the whole file from the currently marked items in sorted order, in the same layout
 * populate reads back.
 */
package com.bridato.snc.populator;

import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;
import com.bridato.snc.a.xml.XmlWrappedException;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.upload.SortedMetaList;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.util.StringUtils;

import java.io.InputStream;

public final class AuthenticationPopulator extends XmlHandler {
	
	private RecordStorage storage;

	private UploadManager account;

	public AuthenticationPopulator(RecordStorage store, UploadManager account) {
		this.account = account;
		this.storage = store;
	}

	public final void populate() {

		if(!storage.exists("authentication.xml")){
			return;
		}

		InputStream stream = storage.openStream("authentication.xml");
		
		XmlUtils.parse(stream, this);
	}

	/**
	 * Parse failures are rethrown, wrapped with a localised message, so populate fails instead of
	 * continuing.
	 */
	public final void onError(Throwable e) {
		throw new XmlWrappedException(Localisation.translate("snsauthentication.populator.error"), e);
	}

	public final void writeAuthentication() {

        StringBuffer buffer = new StringBuffer();
        buffer.append("<authentication>");
        buffer.append("<registered>");

        SortedMetaList markedItems = this.account.getMarkedItems().toSortedList();
        // Keys "a" and "b" produce
        // <authentication><registered><sns>a</sns><sns>b</sns></registered></authentication>.
        for (int i = 0; i < markedItems.size(); i++) {
            buffer.append("<sns>").append(markedItems.getEntry(i).getKey()).append("</sns>");
        }
        buffer.append("</registered>");

        buffer.append("</authentication>");
        
        String xml = buffer.toString();
        
        // The file is written as UTF-8 and replaces any earlier content under that name.
        this.storage.write("authentication.xml", StringUtils.toUtf8Bytes(xml));
	}

	public final void onEndElement(String element) {

        if (element.equals("sns")) {
            this.account.markItem(this.getText());
        }

	}

}
