/*
 * Keeps decoded thumbnails in memory under keys built from size and path. recentKeys holds
 * least-recently-used order and pendingKeys marks loads already queued. getThumbnail creates the
 * shared instance on first use and asks getOrLoad for 60x60 pictures. getOrLoad answers from
 * memory, else decodes a copy held by HttpCache, else queues an ImageLoadTask or ImageDecodeTask
 * and returns the loading placeholder. The tasks report back through put or clearPending, which
 * lock the same instance as getOrLoad.
 */
package com.bridato.snc.thumbnail;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.core.repaint.RepaintManager;
import com.bridato.snc.core.registry.Registry;
import com.bridato.snc.cache.HttpCache;
import com.bridato.snc.task.TaskQueue;
import com.bridato.snc.ui.image.BlankImage;
import com.bridato.snc.ui.image.ImageUtils;
import com.bridato.snc.ui.image.LoadingImage;
import com.bridato.snc.ui.image.Picture;

public final class ThumbnailCache {
    private static ThumbnailCache instance=null;
    Registry settings = Registry.getInstance();
    private Hashtable imageMap;
    private Vector recentKeys;
    private Vector pendingKeys;

    /**
     * A memory hit moves its key to the end of recentKeys, so the key at index 0 is the one put
     * evicts. The pending check keeps repeated calls during one load from queuing duplicate tasks.
     */
    private synchronized Picture getOrLoad(String filePath, boolean video, int width, int height, boolean crop, boolean cacheFile) {
        String key = cacheKey(filePath, width, height);
        // return from memory
        if (imageMap.containsKey(key)) {
            recentKeys.removeElement(key);
            recentKeys.addElement(key);

            return (Picture) imageMap.get(key);
        }
        // return from disk
        else if (HttpCache.getInstance().contains(filePath)) {
            // A disk hit is decoded on the calling thread, and even a blank result from decode is
            // stored in memory.
            Picture item = decode(filePath, width, height, crop);
            put(filePath, width, height, item);
            return item;
        }
        // load off thread
        else {
            if (!pendingKeys.contains(key)) {
                pendingKeys.addElement(key);
                if (video) {
                    // don't use crop in this case
                    ImageLoadTask task = new ImageLoadTask(this, filePath, width, height);
                    TaskQueue.getInstance().enqueue(task);
                } else {
                    ImageDecodeTask task = new ImageDecodeTask(this, filePath, width, height, crop, false);
                    TaskQueue.getInstance().enqueue(task);
                }
            }
            return LoadingImage.getInstance();
        }
    }

    // decode a cached image
    private Picture decode(String filePath, int width, int height, boolean crop) {
        // A missing entry or any decode or scale failure yields the blank picture. On failure the
        // HttpCache entry is also removed.
        if (HttpCache.getInstance().contains(filePath)) {
            InputStream is = HttpCache.getInstance().openStream(filePath);
            try {
                Image image = Image.createImage(is);
                if (crop) {
                    image = ImageUtils.scaleAndCrop(image, width, height);
                } else {
                    image = ImageUtils.shrinkToFit(image, width, height);
                }

                return Picture.fromImage(image);
            } catch (Throwable e) {
                // drop the cache entry that can't be decoded
                HttpCache.getInstance().remove(filePath);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception closeError) {
                    }
                }
            }
        }
        return BlankImage.getInstance();
    }

    /**
     * Width 60, height 60 and path /a.jpg give (60,60)/a.jpg, so one file cached at two sizes
     * takes two entries.
     */
    private static String cacheKey(String filePath, int width, int height) {
        return new StringBuffer().append("(").append(String.valueOf(width)).append(",").append(String.valueOf(height)).append(")").append(filePath).toString();
    }

    public final synchronized void put(String filePath, int width, int height,  Picture image) {
        String key = cacheKey(filePath, width, height);
        imageMap.put(key, image);
        recentKeys.addElement(key);
        pendingKeys.removeElement(key);
        // At most one key is evicted per call: with a limit of 20, the 21st stored key drops the
        // entry at index 0.
        if ((recentKeys.size()) > (AppProperties.getInt("imagecache.maxsize"))) {
            String removed = recentKeys.elementAt(0).toString();
            imageMap.remove(removed);
            recentKeys.removeElementAt(0);
        }
    }

    public final synchronized void clearPending(String filePath, int width, int height) {
        String key = cacheKey(filePath, width, height);
        pendingKeys.removeElement(key);
    }

    public static Picture getThumbnail(String filePath, boolean isVideo, int maxWidth, int maxHeight) {
        // When video snapshots are turned off, videos get the static play icon and the cache is
        // not touched.
        if (isVideo && !AppProperties.getBoolean("usevideosnapshot")) {
            return Picture.loadPicture("/big_play_button.png");
        } else {
            // This is passed as crop, so disk hits go through scaleAndCrop rather than
            // shrinkToFit.
            boolean keepAspect = true;
            if (instance==null) { instance=new ThumbnailCache(); }   

            // thumbnails are always loaded at 60x60
            Picture image = instance.getOrLoad(filePath, isVideo, 60,  60, keepAspect, false);
            // The scheduled repaint gives the screen another chance to ask once a task has stored
            // the finished picture.
            if (image.isLoading()) {
                RepaintManager.getInstance().scheduleRepaint(50);
            }

            return image;
        }
    }

    public ThumbnailCache() {
        this.imageMap=new Hashtable();
        this.recentKeys=new Vector();
        this.pendingKeys=new Vector();
    }
}
