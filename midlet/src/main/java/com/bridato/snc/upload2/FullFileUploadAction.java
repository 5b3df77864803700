package com.bridato.snc.upload2;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.upload3.AckSender;
import com.bridato.snc.log.Logger;
import com.bridato.snc.a.recordstore.RecordStorage;

/**
 * Uploads the file data, either in parts or as a single chunk.
 */
public final class FullFileUploadAction implements UploadAction {
	
    /** The http connector. */
    private HttpConnector context;

    /** The storage to use for parts information. */
    private RecordStorage storage;
	
	/** Class for uploading parts. */
	private PartUploader partAction;
	
	/** Class for upload state from parts table. */
	private HeadUploadAction partStateAction;
	
	/** Sends the data ack to the server. */
	private AckSender dataAction;
	
	/** Uploads the full file in one action. */
	private SingleChunkUploader fullAction;

    /** Was the transfer cancelled? */
    private boolean paused;
    
    
	public FullFileUploadAction (HttpConnector context, RecordStorage storage) {
		this.context = context;
		this.storage = storage;
		this.partAction = new PartUploader(this.context);
		this.partStateAction = new HeadUploadAction(this.context);
		this.dataAction = new AckSender(this.context);
		this.fullAction = new SingleChunkUploader(this.context);
	}

	public void execute(LocalMedia item, UploadListener listener,
			UploadManager appStore) {
		if (paused) {
			return;
		}

		// The progress starts from the bytes the server holds (the head's upload offset), so bytes of
		// a broken request that are sent again count once.
		item.setProgress(item.getStatus().getResult().getUploadOffset());

		// the result of the offer decides whether the file is sent in parts
		if (item.getStatus().getResult().hasItems()) {
		    Logger.log("UploadFullFileAction - PartUpload");
		    // upload the parts
		    partAction.uploadParts(item, storage);

		    // Runs after the parts are uploaded and before the ack is sent.
		    partStateAction.execute(item, listener, appStore);
		    
		    // send the upload ack
		    dataAction.sendAck(item.getStatus().getResult().getAckHref(), item.getStatus().getResult().getEtag());
		}
		else {
	        Logger.log("UploadFullFileAction - Full Upload");
			// upload the whole file
			fullAction.uploadSingleChunk(item, storage);
		}

		// Checked again because cancel may be called while the upload runs; status 3 and event 6
		// are raised only when no cancel was seen.
		if (!paused) {
			Logger.log("Sent media, setting state to DATA_SENT");
			// only set data sent if not cancelled
			item.getStatus().setStatus(3);
			listener.onUploadEvent(item,
                    6,
                    null);
		}
	}
	
	/**
	 * Set the action instance to paused. No more files will be uploaded.
	 */
	public void cancel() {
		// Each helper gets the flag as well, not only this action.
		this.paused = true;
		
		partAction.cancelled = true;
		partStateAction.cancel();
		dataAction.suspend();
		fullAction.cancelled = true;
	}

	/**
	 * Set the action instance to be able to upload.
	 */
	public void clearCancel() {
		// Must reset the same helpers that cancel sets, or one left paused would stop later
		// uploads.
		this.paused = false;
		partAction.cancelled = false;
		partStateAction.clearCancel();
		dataAction.resume();
		fullAction.cancelled = false;
	}
}
