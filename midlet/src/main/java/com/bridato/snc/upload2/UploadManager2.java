/*
 * Owns the upload queue and ties it to upload history, the saved queue, a background runner and a
 * set of listeners. Items enter through addUpload or insertUpload, get their history record and
 * any known upload id, are queued, wake the runner and are saved. The manager is also the
 * UploadController's listener: each event goes to every registered listener and then the queue is
 * saved again. start and stop create and tear down the single runner.
 */
package com.bridato.snc.upload2;

import com.bridato.file.FileStoreImpl;
import com.bridato.http.client.HttpConnector;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.localmedia.LocalMediaList;
import com.bridato.snc.localmedia.MediaQueue;
import com.bridato.snc.sync.model.ItemList;
import com.bridato.snc.upload.ItemGroup;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.log.Logger;
import com.bridato.snc.core.system.SystemUtil;

import java.util.Vector;

public class UploadManager2 implements UploadListener {
    private UploadHistory history;
    /**
     * Listeners in registration order; addListener keeps each one only once.
     */
    private Vector listeners = new Vector();
    private UploadManager session;
    UploadController uploader;
    private UploadStateParser persister;
    MediaQueue queue = new MediaQueue();
    private UploadRunner worker = null;

    public UploadManager2(UploadManager session, UploadStateParser persister, FileStoreImpl localFiles, UploadHistory history, HttpConnector connector) {
        this.session = session;
        this.persister = persister;
        this.history = history;
        // The controller gets this manager as its listener, so its events flow through
        // onUploadEvent.
        this.uploader = new UploadController(this.session, localFiles, this, connector);
    }

    public void addInitialItems() {
        this.addListener(new DestinationListener(this.session, this.history));
        this.addListener(new EventForwarder("EVENT_LAYOUT_LOCAL_MEDIA", 4));
    }

    void enqueue(LocalMedia item) {
        this.queue.enqueue(item);
        this.wakeWorker();
    }

    private void wakeWorker() {
        if(this.worker != null) {
            this.worker.wake();
        }

    }

    public void addUpload(LocalMedia file) {
        if(file.isPlaceholder()) {
            throw new RuntimeException("Invalid localmedia added to upload manager");
        } else {
            // Items already queued keep their upload info and state
            if(!this.queue.contains(file)) {
                ItemGroup uploadInfo = this.history.getOrCreateUploadInfo(file);
                file.setSource(uploadInfo);
                // A non-empty subtitle is a saved upload id; it seeds a fresh result so the upload
                // info step checks that upload instead of creating a new one.
                if(!uploadInfo.getSubtitle().equals("")) {
                    ItemList existingUploadState = new ItemList();
                    existingUploadState.setUploadId(uploadInfo.getSubtitle());
                    file.getStatus().setResult(existingUploadState);
                }

                file.getStatus().setStatus(1);
            }

            // The timestamp is refreshed even for an item already in the queue.
            file.getStatus().setTimestamp(SystemUtil.getInstance().currentTimeMillis());
            this.enqueue(file);
            // The item is enqueued and the runner woken before this save runs.
            this.persistQueue();
        }
    }

    /**
     * Unlike addUpload, this always resets the record, the result and status 1, even for an item
     * already queued.
     */
    public void insertUpload(LocalMedia file) {
        if(file.isPlaceholder()) {
            throw new RuntimeException("Invalid localmedia added to upload manager");
        } else {
            ItemGroup uploadInfo = this.history.getOrCreateUploadInfo(file);
            file.setSource(uploadInfo);
            if(!uploadInfo.getSubtitle().equals("")) {
                ItemList existingUploadState = new ItemList();
                existingUploadState.setUploadId(uploadInfo.getSubtitle());
                file.getStatus().setResult(existingUploadState);
            }

            file.getStatus().setStatus(1);
            file.getStatus().setTimestamp(SystemUtil.getInstance().currentTimeMillis());
            this.enqueue(file);
            this.persistQueue();
        }
    }

    public void persistQueue() {
        Logger.log("Syncing queue to disk");
        this.persister.saveUploads(this.queue);
    }

    /**
     * Loads saved items into the given list, with this manager passed to the persister.
     */
    public void processQueue(LocalMediaList pendingQueue) {
        this.persister.load(pendingQueue, this);
    }

    public void removeUpload(LocalMedia file) {
        this.queue.remove(file);
        this.persistQueue();
        // The empty-queue event fires only after the save.
        if(this.queue.isEmpty()) {
            EventBus.fire("EVENT_QUEUE_IS_NOW_EMPTY");
        }

    }

    /**
     * The item leaves the queue before its status becomes 7; the controller is cancelled only if
     * this item is its current upload, and the runner is woken if one exists.
     */
    public void cancelUpload(LocalMedia file) {
        this.removeUpload(file);
        file.getStatus().setStatus(7);
        if(this.uploader.getCurrentUpload() == file) {
            this.uploader.cancelUpload();
        }

        this.wakeWorker();
    }

    /**
     * Only one runner exists at a time; a second start while one exists does nothing.
     */
    public void start() {
        if(this.worker == null) {
            this.worker = new UploadRunner(this);
            this.worker.start();
        }

    }

    /**
     * The queue is saved only when a runner was actually stopped.
     */
    public void stop() {
        if(this.worker != null) {
            this.worker.stop();
            this.worker = null;
            this.persistQueue();
        }

    }

    public void onUploadEvent(LocalMedia file, int event, Object data) {
        for(int i = 0; i < this.listeners.size(); ++i) {
            ((UploadListener)this.listeners.elementAt(i)).onUploadEvent(file, event, data);
        }

        // Every event ends in a full queue save after all listeners have run.
        this.persistQueue();
    }

    // True if at least one queued item has not failed for all of its destinations
    public boolean hasPendingUploads() {
        // An empty queue gives false; two items where one has failed for every destination still
        // give true.
        if(this.queue.size() > 0) {
            boolean pending = false;

            for(int i = 0; i < this.queue.size(); ++i) {
                if(!this.queue.get(i).getStatus().isAllFailed()) {
                    pending = true;
                    break;
                }
            }

            if(pending) {
                return true;
            }
        }

        return false;
    }

    public void addListener(UploadListener listener) {
        if(!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }

    }

    public int getQueueSize() {
        return this.queue.size();
    }

    public UploadHistory getHistory() {
        return this.history;
    }
}
