package com.bridato.snc.upload2;

import com.bridato.file.FileStoreImpl;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.localmedia.LocalMediaList;
import com.bridato.snc.localmedia.MediaFilter;
import com.bridato.snc.upload.SortedMetaList;
import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.settings.SettingsStore;

import java.util.Vector;

public final class UploadManager3 {
	/** Identifies the current position in the queue for retrieving items. */
	private UploadManager2 queue = UploadManager.getInstance();

	/** The record storage backing the upload store. */
	private RecordStorage fileStore;

	/** The store of currently being uploaded files. */
	private LocalMediaList uploadStore;

	/**
	 * Set the upload queue in use by the manager.
	 */
	public void setQueue (UploadManager2 queue) {
		// Replaces the queue taken from UploadManager.getInstance at construction.
		this.queue = queue;
	}

	/**
	 * Construct the upload manager and its upload store.
	 * @param store the upload manager
	 */
	public UploadManager3(com.bridato.snc.upload.UploadManager store) {
	    new Vector();
	    // The upload store is backed by a file store created here.
	    fileStore = new FileStoreImpl();
	    uploadStore = new LocalMediaList(fileStore);
	    new Vector();
	    new SortedMetaList();
	}

	/**
	 * Returns the summary of items being uploaded.
	 */
	public MediaFilter getUploadSummary() {
		// Returns the filter of the upload store itself, not a copy made here.
		return uploadStore.getFilter();
	}

	/**
	 * Returns stored items being uploaded, including filter.
	 */
	public LocalMediaList getUploadStore() {
		return uploadStore;
	}

    /**
	 * Adds a file to be uploaded and sorts the upload store by the configured order.
	 */
	public void addUpload(LocalMedia media) {
		// The item goes to the queue first, then the store is re-sorted. The "upload.sort" setting
		// is read on every call, so a changed setting applies on the next add.
		queue.addUpload(media);
		
		String sort = SettingsStore.getInstance().getString("upload.sort");

		uploadStore.applySort(sort);
	}
	
	/**
	 * Returns the current queue.
	 */
	public UploadManager2 getQueue () {
		return this.queue;
	}

	/**
	 * Returns the upload history of the current queue.
	 */
	public UploadHistory getHistory() {
		// Follows whichever queue was last set with setQueue.
		return queue.getHistory();
	}
}
