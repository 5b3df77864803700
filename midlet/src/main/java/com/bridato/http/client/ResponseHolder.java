package com.bridato.http.client;

import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.util.EmptyInputStream;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Holds data from a response.
 */
public final class ResponseHolder {

    private int status;
    /**
     * Body and headers start as empty values, so getters never return null before a setter runs.
     */
    private InputStream body = new EmptyInputStream();
    private Hashtable headers = new Hashtable();
    private long timestamp;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Reads the body and closes its stream.
     * 
     * @return String the response body. 
     */
    public String readBody() {
        // The finally closes the body even when reading fails, so the body can be read only once.
        try {
            return ConnectionUtils.readString(body);
        } finally {
            ConnectionUtils.closeInputStream(body);
        }
    }

    public InputStream getBody() {
        return body;
    }

    public void setBody(InputStream body) {
        this.body = body;
    }

    public Hashtable getHeaders() {
        return headers;
    }

    public void setHeaders(Hashtable headers) {
        this.headers = headers;
    }

    /**
     * Get header as an int, and return the default value if not present.
     * 
     * @return int
     */
    public int getIntHeader(String header, int defaultValue) {
        // A header that is present but not numeric throws NumberFormatException instead of
        // returning the default.
        if (this.headers.containsKey(header)) {
            return Integer.parseInt(this.headers.get(header).toString());
        } else {
            return defaultValue;
        }
    }

    /**
     * Get header as a string, or an empty string if not present.
     * 
     * @return String
     */
    public String getHeader(String header) {
    	// Keys are matched exactly as given, with no case folding.
    	if( hasHeader( header ) ){
    		return this.headers.get(header).toString();
    	}
    	return "";
    }
    
    public boolean hasHeader(String header){
    	return this.headers.containsKey(header);
    	
    }

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

}
