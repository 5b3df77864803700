package com.bridato.snc.upload2;

import com.bridato.snc.log.Logger;
import com.bridato.snc.localmedia.EmptyLocalMedia;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.localmedia.LocalMediaList;

import java.util.Vector;

/**
 * Finds files that match failed uploads.
 * 
 */

public final class UploadFileFinder {

    /**
     * Filled on the first search and never refreshed after that.
     */
    private Vector fileList = null;
    
    /**
     * Given a filename and its size, this method will attempt to locate a file
     * that was 'selected' in the past, which callers can then upload again.
     * 
     * @param uploadStore The store containing the 'selected' files.
     * @param fileName Filename, or simply a fragment of one.
     * @param size The expected 'size' in bytes.
     * 
     * @return The LocalMedia instance, which will either be empty or upload
     * data.
     */
    final LocalMedia findFile(LocalMediaList uploadStore, String fileName, int size) {

        // An exact match is returned directly. Only a placeholder triggers the name search.
        LocalMedia upload = uploadStore.getMedia(fileName);
        if (upload.isPlaceholder()) {
            if (fileList == null) {
                fileList = uploadStore.getSupportedMediaTypes();
            }
            // Keeps the text after the last slash, so "a/b/c.jpg" gives "c.jpg". With no slash, -1
            // + 1 = 0 keeps the whole name.
            int lastSlash = fileName.lastIndexOf('/') + 1;
            String justFileName = fileName.substring(lastSlash);
            int i = 0;
            while (i < fileList.size()) {
                String storedPath = (String) fileList.elementAt(i);
                // This is a suffix match, so "c.jpg" also matches "abc.jpg".
                if (storedPath.endsWith(justFileName)) {
                    // Checked before loadMedia, so on a size mismatch only entries that were
                    // absent beforehand are removed.
                    boolean exists = uploadStore.contains(storedPath);
                    LocalMedia lm = uploadStore.loadMedia(storedPath);
                    // The first file whose total equals size wins.
                    if (lm.getTotal() == size) {
                        upload = lm;
                        Logger.log("Adding correct size file - "
                                + upload.getText());
                        break;
                    } else {
                        Logger.log("Removing wrong Size file - "
                                + lm.getText());
                        if (!exists) {
                            uploadStore.remove(lm);
                        }
                        // A mismatch resets the result, so the search can end with an empty
                        // result.
                        upload = EmptyLocalMedia.getInstance();
                    }
                }
                i++;
            }
        }
        return upload;
    }
}
