package com.bridato;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.Test;
import se.pridatra.lp.Emulator;
import stub.upload.DelayingServer;

// Retry job, server delay: an upload the server answers with 503 and a reply-after of 8 seconds is tried again no sooner.
public class RetryDelayTest {

    @Test
    public void waitsForTheServersDelay() throws Exception {
        DelayingServer server = new DelayingServer(Files.createTempDirectory("server").toFile());
        Phone.server = server;
        Phone.start(null, null, Long.MAX_VALUE, "c.jpg");
        assertTrue(Emulator.waitFor(30000, () -> server.nextAt != 0));
        assertTrue(server.nextAt - server.delayedAt + " ms", server.nextAt - server.delayedAt >= 8000);
    }
}
