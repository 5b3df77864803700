package com.bridato;

import static org.junit.Assert.assertEquals;

import com.bridato.snc.batch.BatchParser;
import com.bridato.snc.batch.StatusParser;
import org.junit.Test;

// Upload job, destinations step: the batch id of a destinations reply and the batch status poll.
public class UploadBatchStatusTest {

    @Test
    public void readsBatchIdAndStatus() {
        assertEquals("42", new BatchParser().parseBatchId("<batch id=\"42\"/>"));
        assertEquals(1, new StatusParser().parse("<batchStatus><status>1</status></batchStatus>").getValue());
        assertEquals(-2, new StatusParser().parse("<status>-2</status>").getValue());
    }
}
