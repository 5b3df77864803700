package com.bridato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridato.file.FileLister;
import com.bridato.http.client.HttpConnector;
import com.bridato.snc.a.recordstore.RmsStorage;
import com.bridato.snc.download.DownloadItem;
import com.bridato.snc.download.DownloadListXml;
import com.bridato.snc.download.DownloadManager;
import com.bridato.snc.download.DownloadQueue;
import com.bridato.snc.ui.image.ImageUtils;
import com.bridato.snc.util.ConnectionUtils;
import java.io.File;
import java.nio.file.Files;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import se.pridatra.lp.Emulator;

// Upload job: a file handed over by the camera is uploaded, registered with the album and kept in the upload history.
public class UploadTest {

    @Test
    public void uploadsTheCameraFileToTheAlbum() throws Exception {
        Phone.start(null, null, Long.MAX_VALUE, "a.jpg");
        File photo = new File(Phone.files, "photos/a.jpg");
        File user = new File(Phone.stored, "u1");
        assertTrue(Emulator.waitFor(20000, () -> new File(user, "DL.txt").exists() && new File(user, "m2.jpg").exists()));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(user, "m2.jpg").toPath()));
        assertTrue(Emulator.waitFor(10000, () -> history().contains("name=\"file:///c/photos/a.jpg\"")));
    }

    // The upload list's thumbnail box: a picture wider than the box but lower, or narrower but taller, is shrunk inside it.
    @Test
    public void shrinksAPictureInsideTheThumbnailBox() throws Exception {
        Phone.start(null, null, Long.MAX_VALUE, null);
        Image wide = ImageUtils.shrinkToFit(Image.createImage(200, 50), 60, 60);
        assertEquals(60, wide.getWidth());
        assertEquals(15, wide.getHeight());
        Image tall = ImageUtils.shrinkToFit(Image.createImage(50, 200), 60, 60);
        assertEquals(15, tall.getWidth());
        assertEquals(60, tall.getHeight());
        // cropped to fill a box wider in shape than the picture, not left short of it
        Image cut = ImageUtils.scaleAndCrop(Image.createImage(100, 100), 200, 50);
        assertEquals(200, cut.getWidth());
        assertEquals(50, cut.getHeight());
    }

    // A download queued after its manager is made is fetched: one the server does not know is dropped from the queue.
    @Test
    public void fetchesADownloadQueuedAfterTheManagerIsMade() throws Exception {
        Phone.start(null, null, Long.MAX_VALUE, null);
        Phone.server = null; // a later start gets a server that stores in its own folder
        DownloadQueue queue = new DownloadQueue();
        new DownloadManager(new DownloadListXml(RmsStorage.getInstance()), queue, HttpConnector.getInstance(), new FileLister(""));
        DownloadItem item = new DownloadItem();
        item.setHref("http://sng.upload.example/sng/user/none/m1");
        queue.enqueue(item);
        assertTrue(Emulator.waitFor(10000, queue::isEmpty));
    }

    private static String history() {
        try {
            return ConnectionUtils.readString(RmsStorage.getInstance().openStream("uploadhistory.xml"));
        } catch (RuntimeException e) {
            return "";
        }
    }
}
