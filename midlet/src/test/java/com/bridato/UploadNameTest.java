package com.bridato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridato.snc.a.recordstore.RmsStorage;
import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;
import com.bridato.snc.util.ConnectionUtils;
import org.junit.Test;
import se.pridatra.lp.Emulator;

// Upload job: a camera file whose name holds an ampersand is saved in the upload queue and the history so that both
// read back.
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
