/*
 * Loads items into an UploadManager from Communities.xml in record storage, or from the bundled
 * /communities.xml resource when no stored copy exists, and writes them back in the same layout.
 * Parsing is event-driven. onStartElement captures feature attributes, and onEndElement fills the
 * current item as each child element closes. The item is added to the account only when the
 * community element closes. Parsed values sit in instance fields that are never reset between
 * communities, so a community lacking a child element keeps the previous community's value.
 * populate sets the account before parsing, while write takes its own account argument.
 */
package com.bridato.snc.populator;

import com.bridato.snc.a.date.DateValue;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;
import com.bridato.snc.a.xml.XmlWrappedException;
import com.bridato.snc.localisation.Localisation;
import com.bridato.snc.log.Logger;
import com.bridato.snc.upload.NullUploadItem;
import com.bridato.snc.upload.SortedMetaList;
import com.bridato.snc.upload.UploadItem;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.util.ResourceLoader;
import com.bridato.snc.util.StringUtils;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CommunityPopulator extends XmlHandler {

	private UploadManager account;
	private RecordStorage storage;

	private String communityId = "";
	private String communityName = "";
	private String userId = "";
	private String lastModified ="";
	private String featureId = "";
	private String featureValue = "";
	/**
	 * Starts as the null item, so a feature before any id element goes to NullUploadItem.
	 */
	private UploadItem currentCommunity = NullUploadItem.getInstance();
	private int sortOrder = 0;

	public CommunityPopulator(RecordStorage storage) {
		this.storage = storage;
	}

	public final void populate(UploadManager account) {

		// A stored copy takes precedence over the bundled resource.
		if(this.storage.exists("Communities.xml")) {
			this.parse(account, this.storage.openStream("Communities.xml"));
		}
		else {
			this.parse(account, ResourceLoader.openResource("/communities.xml"));
		}
	}

	private void parse(UploadManager account, InputStream stream) {

		this.account = account;
		XmlUtils.parse(stream, this);
	}

	public final void onError(Throwable e) {
		throw new XmlWrappedException(Localisation.translate("sns.populator.error"), e);
	}

	/**
	 * Produces the same layout that onEndElement reads back. Of the item text, the name, userId and
	 * feature attributes are escaped.
	 */
	public final void write(UploadManager account) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<communities>");
		buffer.append("<sngtoken>");
		buffer.append(account.getTag());
		buffer.append("</sngtoken>");
		buffer.append("<randomMSISDN>");
		// This value comes from the static UploadManager.getCurrentStatus(), not from the account
		// argument.
		buffer.append(UploadManager.getCurrentStatus());
		buffer.append("</randomMSISDN>");

		SortedMetaList sns = account.getAllItems();
		for (int idx = 0; idx < sns.size(); idx++) {
			UploadItem item = sns.getEntry(idx);

			buffer.append("<community>");
			buffer.append("<id>").append(item.getKey()).append("</id>");
			buffer.append("<name>").append(StringUtils.escapeXml(item.getName())).append("</name>");
			// The description is written under userId, and onEndElement passes that element's text
			// to setDescription.
			buffer.append("<userId>").append(StringUtils.escapeXml(item.getDescription())).append("</userId>");
			buffer.append("<sortOrder>").append(item.getPriority()).append("</sortOrder>");

			Hashtable flags = item.getFlags();
			Enumeration keys = flags.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();

				Vector values = (Vector) flags.get(key);

				// Each flag key can hold several values, and each value becomes its own feature
				// element: key k with values x and y gives two elements.
				for (int jdx = 0; jdx < values.size(); jdx++) {
					String value = values.elementAt(jdx).toString();

					buffer.append("<feature");
					buffer.append(" featureId=\"").append(StringUtils.escapeXml(key)).append("\"");
					buffer.append(" featureValue=\"").append(StringUtils.escapeXml(value)).append("\"");
					buffer.append("/>");
				}
			}

			// Written as an ISO string and read back through DateValue.parse.
			buffer.append("<lastModified>").append(item.getStyle().toIsoString()).append("</lastModified>");
			buffer.append("<image.size.max>").append(item.getBytesSent()).append(" B").append("</image.size.max>");
			buffer.append("<video.size.max>").append(item.getBytesTotal()).append(" B").append("</video.size.max>");

			buffer.append("</community>");
		}
		buffer.append("</communities>");

		String content = buffer.toString();
		Logger.log("SnsPopulator - saving");
		this.storage.write("Communities.xml", StringUtils.toUtf8Bytes(content));
	}

	public final void onStartElement(String name) {

		if (name.equals("feature")) {
			// A missing attribute defaults to "", which onEndElement treats as the text-only form
			// of a feature.
			this.featureId = XmlUtils.getString(this, "featureId", "");
			this.featureValue = XmlUtils.getString(this, "featureValue", "");
		}
	}

	public final void onEndElement(String element) {

		if (element.equals("id")) {
			this.communityId = this.getText();
			// A new item is created as soon as id closes, so id must come before the other
			// children of a community for their values to reach that item.
			this.currentCommunity = new UploadItem(this.communityId);
		}
		else if (element.equals("userId")) {
			this.userId = this.getText();
		}
		else if (element.equals("sortOrder")) {
			// Integer.parseInt throws NumberFormatException on non-numeric text.
			this.sortOrder = Integer.parseInt(this.getText());
		}
		else if (element.equals("feature")) {

			// With no featureId attribute, the element text becomes the flag key with value
			// "true": <feature>video</feature> adds flag video = true.
			if (this.featureId.equals("")) {
				this.currentCommunity.addFlag(this.getText(), "true");
			}
			else {
				this.currentCommunity.addFlag(this.featureId, this.featureValue);
			}
		}
		else if (element.equals("lastModified")) {
			this.lastModified =  this.getText();
		}
		else if (element.equals("image.size.max")) {
			// size limits are written but not read back
		}
		else if (element.equals("video.size.max")) {
			// size limits are written but not read back
		}
		else if (element.equals("name")) {
			this.communityName = this.getText();
		}
		else if (element.equals("community")) {
			this.currentCommunity.setName(this.communityName);
			this.currentCommunity.setDescription(this.userId);
			this.currentCommunity.setPriority(this.sortOrder);
			// Name, description, priority and style are applied only here, from whatever the
			// fields hold when the community closes.
			this.currentCommunity.setStyle(DateValue.parse(this.lastModified));
			
			this.account.addItem(this.currentCommunity);
		}
		else if (element.equals("sngtoken")) {
			// The token and the status value sit outside the community elements and are set
			// directly on the account.
			this.account.setTag(this.getText());
		}
		else if(element.equals("randomMSISDN")){
			this.account.setCurrentStatus(this.getText());
		}
	}
}
