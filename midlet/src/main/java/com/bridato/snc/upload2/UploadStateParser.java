package com.bridato.snc.upload2;

import com.bridato.snc.localmedia.EmptyLocalMedia;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.localmedia.LocalMediaList;
import com.bridato.snc.localmedia.MediaQueue;
import com.bridato.snc.sync.model.ItemList;
import com.bridato.snc.sync.state.ItemInfo;
import com.bridato.snc.util.StringUtils;
import com.bridato.snc.log.Logger;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;
import com.bridato.snc.a.xml.XmlWrappedException;

import java.util.Vector;

/**
 * UploadStateParser is responsible for reading and writing the uploads to the filing system.
 * 
 */
public final class UploadStateParser extends XmlHandler {

	/** The store of local files. */
    private RecordStorage storage;
	
	/** The list of uploads loaded from disk. */
	private Vector uploads;
	
	/** The single item being loaded. */
	private LocalMedia currentUpload;
	
	/** The destination of the item being loaded. */
	private ItemInfo currentDestination;

	/** Finds the local file of a stored upload. */
	private UploadFileFinder parser;
	
	/** The list of local media to scan for this item. */
	private LocalMediaList uploadQueue;

	/** The invite emails of the item being loaded. */
	private Vector emails = new Vector();

	/** The invite msisdns of the item being loaded. */
	private Vector msisdns = new Vector();

	public UploadStateParser(RecordStorage storage) {
		this.storage = storage;
		
		this.parser = new UploadFileFinder();
	}
	
	/**
	 * Save the uploads in the main upload queue to disk.  
	 *
	 * @param queue to store to disk.
	 */
	public void saveUploads(MediaQueue queue) {
		Logger.log("Saving uploads to disk");
		
		StringBuffer statusXml = new StringBuffer();
		
		statusXml.append("<currentUploads>");
		for(int i = 0; i < queue.size(); i++) {
			LocalMedia item = queue.get(i);
			
			// Items with no destination entries are not written, so load never restores them.
			if (item.getStatus().hasEntries()) {
				// expectedSize is the item total; load compares it with the local file to detect a
				// changed file.
				statusXml.append("<upload fileId=\"" + UploadHistory.escapeXml(item.getText()) + "\"" + " fileHref=\"" + item.getStatus().getResult().getUploadId() + "\" ackHref=\"" + item.getStatus().getResult().getAckHref() + "\" etag=\"" + item.getStatus().getResult().getEtag() + "\" " + "expectedSize=\"" + item.getTotal() + "\">");
				
				Vector destinations = item.getStatus().listEntryKeys();
				for (int j = 0; j < destinations.size(); j++) {
					String account = destinations.elementAt(j).toString();
					
					
					// The status attribute is read back with setStatus on load.
					statusXml.append("<destination id=\"" + account + "\" status=\"" + item.getStatus().getEntry(account).getStatus() + "\">");
					
					ItemInfo destination = item.getStatus().getEntry(account);
					if (destination.hasFolder()) {
						statusXml.append("<destinationFolder>" + destination.getFolder() + "</destinationFolder>");
					}
					
					if (destination.hasBatchId()) {
						statusXml.append("<batchId>" + destination.getBatchId() + "</batchId>");
					}
					
					statusXml.append("<metadata>");
					
					// A title is written only when selected; on load a title element sets selected
					// again, so the flag round-trips. Description and pinned work the same way.
					if (destination.isSelected()) {
						statusXml.append("<title>" + UploadHistory.escapeXml(destination.getTitle()) + "</title>");
					}
					
					if (destination.isPinned()) {
						statusXml.append("<description>" + UploadHistory.escapeXml(destination.getDescription()) + "</description>");
					}
					
					statusXml.append("</metadata>");
					
					statusXml.append("</destination>");
				}

				statusXml.append("<bytesWritten>" + item.getProgress() + "</bytesWritten>");
				statusXml.append("<groupId>" + item.getStatus().getGroupId() + "</groupId>");
				
				// Invite metadata
				statusXml.append("<invites>");
				appendInvites(statusXml, item);
				statusXml.append("</invites>");
				
				statusXml.append("<startTimeStamp>" + item.getStatus().getTimestamp() + "</startTimeStamp>");
				
				statusXml.append("</upload>");
			}
		}
		statusXml.append("</currentUploads>");

		// The whole file is rebuilt from the queue on every save.
		storage.write("CurrentUploads.xml", StringUtils.toUtf8Bytes(statusXml.toString()));
	}
	
	/**
	 * Append the invite recipients, subject, message and network id to the buffer
	 * representing the save file. 
	 * 
	 * @param statusXml the buffer to which the new invite data should be appended
	 * @param item the item being uploaded that will hold the invite information
	 */
	private static void appendInvites(StringBuffer statusXml, LocalMedia item) {
		String[] emails = item.getStatus().getInviteEmails();
		if (emails.length > 0) {
			statusXml.append("<inviteEmails>");
			for (int k = 0; k < emails.length; k++) {
				String email = emails[k];
				statusXml.append("<email>" + email + "</email>");
			}
			statusXml.append("</inviteEmails>");
		}

		String[] msisdns = item.getStatus().getInviteMsisdns();
		if (msisdns.length > 0) {
			statusXml.append("<inviteMsisdns>");

			for (int k = 0; k < msisdns.length; k++) {
				String msisdn = msisdns[k];

				statusXml.append("<msisdn>" + msisdn + "</msisdn>");
			}
			statusXml.append("</inviteMsisdns>");
		}
		
		// Empty values are left out; on load a missing element leaves that value unchanged.
		if (!"".equals(item.getStatus().getInviteSubject())) {
			statusXml.append("<inviteSubject>" + UploadHistory.escapeXml(item.getStatus().getInviteSubject()) + "</inviteSubject>");
		}
		
		if (!"".equals(item.getStatus().getInviteMessage())) {
			statusXml.append("<inviteMessage>" + UploadHistory.escapeXml(item.getStatus().getInviteMessage()) + "</inviteMessage>");
		}
		
		if (!"".equals(item.getStatus().getAccountId())) {
			statusXml.append("<inviteSNId>" + item.getStatus().getAccountId() + "</inviteSNId>");
		}
	}

    public void onStartElement(String name) {
    	if (name.equals("upload")) {
			// Missing attributes fall back to "" and 0.
			String fileId = XmlUtils.getString(this, "fileId", "");
            String fileHref = XmlUtils.getString(this, "fileHref", "");
            int expected = XmlUtils.getInt(this, "expectedSize", 0);
            
            currentUpload = parser.findFile(uploadQueue, fileId, expected);

            ItemList offer = new ItemList();
            offer.setUploadId(fileHref);
            offer.setAckHref(XmlUtils.getString(this, "ackHref", ""));
            offer.setEtag(XmlUtils.getInt(this, "etag", 0));
            
			// do not upload - this file is not present or has changed
			if (!currentUpload.isPlaceholder() && currentUpload.getTotal() == expected) {
	            // Set the data received back.
	            currentUpload.getStatus().setResult(offer);
	            // put the item back in the queue as waiting
	            currentUpload.getStatus().setStatus(1);

	            // Only uploads whose file was found and whose size equals expectedSize are
	            // restored, in state 1; the rest are parsed but dropped.
	            uploads.addElement(currentUpload);
	     	}
    	}
    	
    	if (name.equals("destination")) {
			String destination = XmlUtils.getString(this, "id", "");
			int status =  XmlUtils.getInt(this, "status", 0);
			
			// Destinations of a dropped upload are not recorded.
			currentDestination = new ItemInfo();
			if (!currentUpload.isPlaceholder()) {
				currentDestination.setStatus(status);
				currentDestination.markLoaded(true);
				
				// Marked loaded so the destination can be picked up by SendDestinationsAction.
				currentUpload.getStatus().putEntry(destination, currentDestination);
			}
    	}
		
		if (name.equals("invites")) {
			// Reset at each invites element so recipients of one upload do not carry over to the
			// next.
			emails = new Vector();
			msisdns = new Vector();
		}
    }
    
    /**
     * Load the uploads stored on disk and add them to the queue.
     */
    public void load (LocalMediaList itemsq, UploadManager2 queue) {
    	// With no saved file the queue is left untouched.
    	if (!storage.exists("CurrentUploads.xml")) {
    		return;
    	}
    	
    	this.uploadQueue = itemsq;
    	uploads = new Vector();
		// Starts as the shared empty item rather than null.
		currentUpload = EmptyLocalMedia.getInstance();
		currentDestination = new ItemInfo();
    	
        XmlUtils.parse(storage.openStream("CurrentUploads.xml"), this);
        
    	if (uploads.size() > 0) {
    		for(int i = 0; i < uploads.size(); i++) {
    			LocalMedia media = (LocalMedia) uploads.elementAt(i);

    			// An upload whose status is all failed is given status 6 and still enqueued.
    			if (media.getStatus().isAllFailed()) {
    				// USER_CANCEL
    				media.getStatus().setStatus(6);
    			}
    			else {
                    updateUploadState(media);
    			}

    			queue.enqueue(media);
    		}
    	}
    }

    public void onError(Throwable error) {
        // Any parse error aborts load, and none of the uploads parsed so far are enqueued.
        throw new XmlWrappedException("Could not load uploads", error);
    }

    /**
     * Same rule as in SendDestinationsAction: status 4 only when every destination has a batch id,
     * and an empty destination list counts as all sent.
     */
    private static void updateUploadState(LocalMedia upload) {
        // all destinations have batch ids, so mark uploaded
        Vector destinations = upload.getStatus().listEntryKeys();

        boolean allDestinationsSent = true;
        for (int j = 0; j < destinations.size(); j++) {
            String account = destinations.elementAt(j).toString();
            
            ItemInfo destination = upload
                    .getStatus()
                    .getEntry(account);
            
            if (!destination.hasBatchId()) {
                allDestinationsSent = false;
            }
        }
        
        if (allDestinationsSent) {
            // DESTINATION_METADATA_SENT
            upload.getStatus().setStatus(4);
        }
    }
    
    public void onEndElement(String name) {
    	// Title metadata if it was passed
		if (name.equals("title")) {
			currentDestination.setSelected(true);
			currentDestination.setTitle(this.getText());
		}

		// Description metadata if it was passed
		if (name.equals("description")) {
			currentDestination.setPinned(true);
			currentDestination.setDescription(this.getText());
		}

    	// Batch id
		if (name.equals("batchId")) {
			currentDestination.setBatchId(this.getText());
		}

    	// Destination folder
		if (name.equals("destinationFolder")) {
			currentDestination.setFolder(this.getText());
		}

    	// Number of bytes written
		if (name.equals("bytesWritten")) {
			// bytesWritten must be a decimal int; other text makes parseInt throw
			// NumberFormatException.
			currentUpload.setProgress(Integer.parseInt(this.getText()));
		}
		
		if (name.equals("groupId")) {
			currentUpload.getStatus().setGroupId(this.getText());
		}

		// Invite metadata - list of Email addresses
		if (name.equals("email")) {
			emails.addElement(this.getText());
		}

		// Invite metadata - list of Msisdns
		if (name.equals("msisdn")) {
			msisdns.addElement(this.getText());
		}
		
		if (name.equals("inviteSubject")) {
			currentUpload.getStatus().setInviteSubject(this.getText());
		}
		
		if (name.equals("inviteMessage")) {
			currentUpload.getStatus().setInviteMessage(this.getText());
		}
		
		if (name.equals("inviteSNId")) {
			currentUpload.getStatus().setAccountId(this.getText());
		}
		
		if (name.equals("invites")) {
			// Empty lists leave the existing invite emails and msisdns unchanged.
			if (emails.size() > 0) {
				currentUpload.getStatus().setInviteEmails(toStringArray(emails));
			}

			if (msisdns.size() > 0) {
				currentUpload.getStatus().setInviteMsisdns(toStringArray(msisdns));
			}
		}
		
		if (name.equals("startTimeStamp")) {
			String timestamp = this.getText();
			// An empty start time is read as 0 rather than failing the parse.
			if (timestamp.equals("")) {
				timestamp = "0";
			}

			currentUpload.getStatus().setTimestamp(Long.parseLong(timestamp));
		}
    }
    
    /**
     * Convert a Vector to a String array.
     * 
     * @param vector - values to convert
     * @return String array
     */
    private static String[] toStringArray(Vector vector) {
		// Every element must be a String, or the cast throws ClassCastException.
		String[] emailStrings = new String[vector.size()];
		for(int x = 0; x < vector.size(); x++) {
			emailStrings[x] = (String) vector.elementAt(x);
		}
		
		return emailStrings;
    }
}
