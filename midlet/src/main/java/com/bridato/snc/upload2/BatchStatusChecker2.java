package com.bridato.snc.upload2;

import com.bridato.http.client.HttpConnector;
import com.bridato.snc.sync.state.Counter;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.batch.StatusParser;

/**
 * Batch checker, to confirm the state of a batch.
 * 
 */
public final class BatchStatusChecker2 {
	/** The client used to query the batch status. */
	private final ServiceHttpClient batchRequest;
	
    /**
     * Construct a BatchStatusChecker2 which can query the status of a batch.
     * 
     * @param context the http connector
     */
	public BatchStatusChecker2(HttpConnector context) {
        // Every status request goes through this one client, created with the "checkBatch" name.
        this.batchRequest = new ServiceHttpClient(context, "checkBatch");
    }

	/**
	 * Retrieves the batch status from the href provided and parses the returned XML.
	 * 
	 * @param monitorUrl the url of the batch status
	 * @return the batch status
	 */
    public int getBatchStatus(String monitorUrl) {
        // The raw response from the monitor url is parsed with StatusParser, and the counter value
        // is returned as the status.
        String xml = batchRequest.getText(monitorUrl);
        
        Counter status = new StatusParser().parse(xml);

        return status.getValue();
    }
}
