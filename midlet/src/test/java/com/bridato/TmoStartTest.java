package com.bridato;

import org.junit.Test;

// Start job: the client registers, loads its networks and signs its phone account in, then shows the upload list.
public class TmoStartTest {

    @Test
    public void startsOnTheUploadList() throws Exception {
        Phone.start(null, null, Long.MAX_VALUE, null);
        Phone.waitForScreen("UPLOAD_ACTIVITY");
    }
}
