/*
 * Builds and owns the upload pipeline: one low-level queue is shared by an update bootstrap, the
 * UploadManager3 engine and an UploadManager2 uploader that also gets persisted state, file
 * access, history and the HTTP connector. Screens reach the engine through getEngine and
 * getListModel, runUpload prepares and starts the uploader, and startPendingUploads turns the
 * current selection into uploads.
 */
package com.bridato.snc.tmo.engine;

import com.bridato.file.FileStoreImpl;
import com.bridato.http.client.HttpConnector;
import com.bridato.snc.core.list.ItemStore;
import com.bridato.snc.log.Logger;
import com.bridato.snc.a.recordstore.RmsStorage;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.localmedia.MediaSelection;
import com.bridato.snc.sync.state.RetryState;
import com.bridato.snc.task.TaskQueue;
import com.bridato.snc.upload.UploadItem;
import com.bridato.snc.download.ServiceInitializer;
import com.bridato.snc.app.update.UpdateBootstrap;
import com.bridato.snc.upload2.UploadManager3;
import com.bridato.snc.upload2.UploadHistory;
import com.bridato.snc.upload2.UploadListener;
import com.bridato.snc.upload2.UploadStateParser;
import com.bridato.snc.upload2.UploadManager2;

public final class UploadManager implements UploadListener
{
    private com.bridato.snc.upload.UploadManager queue;
    final UploadManager3    engine;
    private boolean                  started = false;

    public UploadManager()
    {
        queue = new com.bridato.snc.upload.UploadManager();
        new UpdateBootstrap(queue);
        engine = new UploadManager3(queue);
        new ServiceInitializer();
        UploadManager2 uploader = new UploadManager2(
                this.queue,
                new UploadStateParser(RmsStorage.getInstance()),
                new FileStoreImpl(),
                new UploadHistory(RmsStorage.getInstance(), engine.getUploadStore()),
                HttpConnector.getInstance());
        // The uploader is seeded and given this listener before it is attached to the engine, so
        // engine.getQueue() returns it fully set up.
        uploader.addInitialItems();
        uploader.addListener(this);
        this.engine.setQueue(uploader);
    }
    
    public ItemStore getListModel()
    {
        return new UploadListModel(this);
    }
    
    public com.bridato.snc.upload.UploadManager getQueue()
    {
        return queue;
    }

    public UploadManager3 getEngine()
    {
        return engine;
    }
    
    public void setParams(String[] paths)
    {
        engine.getUploadStore().setFilter(paths);
    }
    
    /**
     * Processes the queue against the store, loads history, requeues deleted entries and syncs
     * history with the queue, all before the uploader starts.
     */
    public void runUpload()
    {
        UploadManager2 uploader = engine.getQueue();
        uploader.processQueue(engine.getUploadStore());
        uploader.getHistory().loadHistory();
        engine.getHistory().requeueDeleted();
        uploader.getHistory().syncQueue();
        uploader.start();
    }
    
    public boolean hasPendingUploads()
    {
        boolean result = engine.getQueue().getQueueSize() > 0;
        return result;
    }
    
    public void scheduleCallback()
    {
        TaskQueue.getInstance().runWithProgress(new UploadCallback(this));
    }

    /**
     * Upload events are received but ignored here.
     */
    public void onUploadEvent(LocalMedia item, int event, Object data)
    {
    }
    
    public boolean isStarted()
    {
        return started;
    }

    public void markStarted(boolean started)
    {
        this.started = started;
    }
    
    /**
     * Static helper taking the manager explicitly, called from UploadCallback.onStart.
     */
    static void startPendingUploads(UploadManager _this)
    {
        // Nothing is started once the selection is done (empty).
        if (!_this.engine.getUploadSummary().isDone())
        {
            _this.engine.getQueue().start();
            // The summary is cast to MediaSelection, so the engine's summary must be of that type
            // or a ClassCastException is thrown.
            MediaSelection selection = (MediaSelection)_this.engine.getUploadSummary();
        
            for (int i=0; i < selection.size(); i++)
            {
                // Placeholders are skipped; every other item gets the queue's "DL" item applied to
                // the summary, its status entry for that item's key marked loaded and selected,
                // and is then added to the engine.
                if (selection.getItem(i).isPlaceholder())
                {
                    continue;
                }
                LocalMedia item    = selection.getItem(i);
                RetryState status  = item.getStatus();
                UploadItem uploadItem = _this.queue.getItem("DL");
                _this.engine.getUploadSummary().apply(uploadItem);
                status.getEntry(uploadItem.getKey()).markLoaded(true);
                status.getEntry(uploadItem.getKey()).setSelected(true);
                _this.engine.addUpload(item);
                Logger.log("started upload");
            }
        }   
    }
    
}
