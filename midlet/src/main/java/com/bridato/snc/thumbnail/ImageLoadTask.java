/*
 * Builds a video-frame thumbnail for the cache. onStart creates the Picture with VideoThumbnail,
 * and onComplete stores it under the same path and size and requests a repaint. onError and
 * onCancel only drop the pending mark, so a later getOrLoad can enqueue the work again.
 */
package com.bridato.snc.thumbnail;

import com.bridato.snc.core.repaint.RepaintManager;
import com.bridato.snc.core.system.SystemUtil;
import com.bridato.snc.task.Task;
import com.bridato.snc.ui.image.Picture;

// creates a video thumbnail off the UI thread
public final class ImageLoadTask extends Task {
    private ThumbnailCache cache;
    private String path;
    private int width;
    private int height;
    private Picture image;

    public ImageLoadTask(ThumbnailCache thumbnailcache, String filePath, int thumbWidth, int thumbHeight) {
        cache = thumbnailcache;
        path = filePath;
        width = thumbWidth;
        height = thumbHeight;
    }

    public final void onStart() {
        SystemUtil.gcIfNeeded();
        image = Picture.fromImage(
                VideoThumbnail.createVideoThumbnail(path, width, height));
    }

    public final void onComplete() {
        // put also removes this key from the pending list.
        cache.put(path, width, height, image);
        RepaintManager.getInstance().scheduleRepaint(500);
    }

    public final void onError(Throwable throwable) {
        cache.clearPending(path, width, height);
    }

    public final void onCancel() {
        cache.clearPending(path, width, height);
    }
}
