package com.bridato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.a.recordstore.RmsStorage;
import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;
import com.bridato.snc.localmedia.LocalMedia;
import com.bridato.snc.localmedia.LocalMediaList;
import com.bridato.snc.upload2.UploadManager2;
import com.bridato.snc.upload2.UploadStateParser;
import com.bridato.snc.util.ConnectionUtils;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import org.junit.Test;
import se.pridatra.lp.Emulator;

// Upload job: a camera file whose name holds an ampersand is saved in the upload queue and the history so that both
// read back; a stored upload whose file is gone leaves the destinations of the upload restored before it as they were.
public class UploadNameTest {

    @Test
    public void readsBackAFileNameWithAnAmpersand() throws Exception {
        Phone.start(null, null, Long.MAX_VALUE, "Fish&chips.jpg");
        String[] queue = {""};
        assertTrue(Emulator.waitFor(20000, () -> (queue[0] = stored("CurrentUploads.xml")).contains("chips")));
        assertEquals("file:///c/photos/Fish&chips.jpg", uploadName(queue[0], "fileId"));
        assertTrue(Emulator.waitFor(20000, () -> stored("uploadhistory.xml").contains("chips")));
        assertEquals("file:///c/photos/Fish&chips.jpg", uploadName(stored("uploadhistory.xml"), "name"));
    }

    @Test
    public void keepsARestoredUploadWhenTheNextFileIsGone() {
        String queue = "<currentUploads>"
                + "<upload fileId=\"file:///c/photos/a.jpg\" fileHref=\"/f/1\" ackHref=\"\" etag=\"0\" expectedSize=\"5000\">"
                + "<destination id=\"DL\" status=\"0\"><metadata><title></title></metadata></destination>"
                + "<bytesWritten>0</bytesWritten><groupId></groupId><invites></invites><startTimeStamp>1</startTimeStamp></upload>"
                + "<upload fileId=\"file:///c/photos/b.jpg\" fileHref=\"/f/2\" ackHref=\"\" etag=\"0\" expectedSize=\"6000\">"
                + "<destination id=\"DL\" status=\"0\"><batchId>77</batchId><metadata><title></title></metadata></destination>"
                + "<bytesWritten>6000</bytesWritten><groupId></groupId><invites></invites><startTimeStamp>2</startTimeStamp></upload>"
                + "</currentUploads>";
        RecordStorage storage = new RecordStorage() {
            public InputStream openStream(String key) {
                return new ByteArrayInputStream(queue.getBytes());
            }

            public void write(String key, byte[] data) {
            }

            public void delete(String key) {
            }

            public Vector list(String key) {
                return new Vector();
            }

            public boolean exists(String key) {
                return true;
            }

            public int getCount(String key) {
                return 0;
            }

            public long getTimestamp(String key) {
                return 0;
            }
        };
        LocalMediaList files = new LocalMediaList(storage);
        LocalMedia kept = new LocalMedia("file:///c/photos/a.jpg");
        kept.setTotal(5000);
        files.add(kept);
        new UploadStateParser(storage).load(files, new UploadManager2(null, null, null, null, null));
        assertFalse(kept.getStatus().getEntry("DL").hasBatchId());
        assertEquals(1, kept.getStatus().getStatus());
    }

    // A flag that the element lacks reads as the default the caller gives.
    @Test
    public void readsAMissingFlagAsTheCallersDefault() {
        boolean[] flag = {true};
        XmlUtils.parseString("<upload/>", new XmlHandler() {
            public void onStartElement(String element) {
                flag[0] = XmlUtils.getBoolean(this, "done", false);
            }

            public void onEndElement(String element) {
            }
        });
        assertFalse(flag[0]);
    }

    /** The upload element's attribute, read as the program's parsers read it. */
    private static String uploadName(String xml, String attribute) {
        String[] name = {""};
        XmlUtils.parseString(xml, new XmlHandler() {
            public void onStartElement(String element) {
                name[0] = element.equals("upload") ? XmlUtils.getString(this, attribute, "") : name[0];
            }

            public void onEndElement(String element) {
            }
        });
        return name[0];
    }

    private static String stored(String name) {
        try {
            return ConnectionUtils.readString(RmsStorage.getInstance().openStream(name));
        } catch (RuntimeException e) {
            return "";
        }
    }
}
