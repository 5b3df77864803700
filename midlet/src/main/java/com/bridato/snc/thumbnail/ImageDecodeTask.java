package com.bridato.snc.thumbnail;

import com.bridato.file.FileStoreImpl;
import com.bridato.snc.core.system.SystemUtil;
import com.bridato.snc.core.registry.Registry;
import com.bridato.snc.localmedia.MediaTypeResolver;
import com.bridato.snc.task.Task;
import com.bridato.snc.ui.image.BlankImage;
import com.bridato.snc.ui.image.ImageUtils;
import com.bridato.snc.ui.image.Picture;
import com.bridato.snc.core.repaint.RepaintManager;
import com.bridato.snc.util.StringUtils;

/**
 * Loads an image thumbnail off the UI thread and hands the result to the cache.
 */
public final class ImageDecodeTask extends Task {
    private ThumbnailCache cache;
    private String path;
    private int width;
    private int height;
    private boolean keepAspect;
    private boolean cacheResult;
    private Picture image;

    public ImageDecodeTask(ThumbnailCache thumbnailcache, String filePath, int thumbWidth, int thumbHeight, boolean keepAspectRatio, boolean cacheFile) {
        cache = thumbnailcache;
        path = filePath;
        width = thumbWidth;
        height = thumbHeight;
        keepAspect = keepAspectRatio;
        cacheResult = cacheFile;
    }

    public final void onStart() {
        SystemUtil.gcIfNeeded();
        if (path.startsWith("res://")) {
            // With both sizes positive, the resource is fitted inside width by height; otherwise
            // it is loaded as a Picture with no scaling here.
            image = width > 0 && height > 0 ? Picture.fromImage(ImageUtils.fitInside(ImageUtils.loadCached(path.substring("res://".length())), width, height)) : Picture.loadPicture(path.substring("res://".length()));
        } else if (path.startsWith("file://")) {
            String s = MediaTypeResolver.getInstance().getContentType(StringUtils.getExtension(path));
            // ThumbnailLoader already falls back to the whole file at 100x100 or a blank image, so
            // with both sizes positive that result then goes through scaleAndCrop to the requested
            // size.
            image = width > 0 && height > 0 ? Picture.fromImage(ImageUtils.scaleAndCrop((new ThumbnailLoader(new FileStoreImpl())).getImage(path, width, height), width, height)) : Picture.fromImage(new ThumbnailLoader(new FileStoreImpl()).getImage(path, width, height));
        } else {
            Registry settings = cache.settings;
            image = BlankImage.getInstance();
        }
    }


    /**
     * Stored under the requested width and height, matching the pending key, so the pending entry
     * is cleared.
     */
    public final void onComplete() {
        cache.put(path, width, height, image);
        // The repaint makes callers ask getThumbnail again and pick up the stored picture instead
        // of the loading one.
        RepaintManager.getInstance().scheduleRepaint(500);
    }

    /**
     * Clearing the pending key lets a later lookup queue the load again.
     */
    public final void onError(Throwable throwable) {
        cache.clearPending(path, width, height);
    }

    public final void onCancel() {
        cache.clearPending(path, width, height);
    }
}
