/*
 * Returns an image for a stored file. It prefers the thumbnail embedded in the JPEG via
 * ExifThumbnailReader, then a full decode scaled to 100x100, then a cached blank image. The width
 * and height given to getImage are not passed on.
 */
package com.bridato.snc.thumbnail;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.log.Logger;
import com.bridato.snc.ui.image.ImageUtils;

public final class ThumbnailLoader {
    /**
     * Static, so every instance reads from the storage given to the most recent constructor.
     */
    private static RecordStorage source;

    public ThumbnailLoader(RecordStorage recordstorage) {
        source = recordstorage;
    }

    public final Image getImage(String path, int width, int height) {
        Image image;
        if ((image = ExifThumbnailReader.loadThumbnail(source, path)) == null) {
            image = loadAndResize(path, 100, 100);
        }
        return image != null ? image : ImageUtils.loadCached("/blank.png");
    }

    private static Image loadAndResize(String path, int width, int height) {
        InputStream in = null;
        try {
            in = Connector.openInputStream(path);
            // The whole file is decoded before scaling. Any Throwable, including OutOfMemoryError,
            // is logged and gives null, so getImage falls back to the blank image.
            return ImageUtils.scaleImage(Image.createImage(in), width, height);
        } catch (Throwable throwable) {
            Logger.logError(new StringBuffer().append("Cannot resize image: ").append(path).toString(), throwable);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
