package com.bridato.snc.upload3;

import com.bridato.http.client.HttpConnector;
import com.bridato.http.client.ProtocolException;
import com.bridato.http.client.ResponseHolder;
import com.bridato.snc.sync.model.ItemList;
import com.bridato.snc.upload.UploadManager;
import com.bridato.snc.protocol.ServiceHttpClient;
import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.log.Logger;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

/** Creates a new media upload on the server */
public final class MediaUploader {
    private ServiceHttpClient requester;

    public MediaUploader(HttpConnector connector) {
        requester = new ServiceHttpClient(connector, "uploadMediaProtocolStepOneCreateNewUpload");
    }

    /**
     * Opens the upload with an empty POST and returns the parsed response, with the etag and the
     * content location stored. A missing etag, location or content-location
     * header throws ProtocolException.
     */
    public final ItemList createUpload(UploadManager uploadManager, int length,
            String contentType) {
        // Example: a user id of 7 gives siteRoot + "/sng/user/7/media".
        String location = new StringBuffer().append(requester.siteRoot()).append("/sng/user/").append(uploadManager.getTag()).append("/media").toString();

        ResponseHolder response = null;
        try {
			// The body is empty; the file size goes only in the Content-Range header.
			response = requester.post(location, "", new ByteArrayInputStream(new byte[0]),
			        0, createPostHeaders(contentType, length));
			
	        ItemList result = new UploadResponseParser().parse(response.getBody());
	        result.setEtag(requireIntHeader(response, "etag"));
	        
	        // the location header has to be present, only the content location is kept
	        requireHeader(response, "location");
	        result.setAckHref(requireHeader(response, "content-location"));
	
	        Logger.log(new StringBuffer().append("FileUpload created: eTag=").append(result.getEtag()).append(", location: ").append(
	                result.getEditMediaHref()).toString());
	        Logger.log(new StringBuffer().append("Location:").append(result.getAckHref()).toString());
	        return result;
		} finally {
			// response stays null when post throws, so the body is closed only when a response
			// arrived, on success and failure alike.
			if (response != null) {
				ConnectionUtils.closeInputStream(response.getBody());
			}
		}
    	
    }

    /**
     * Builds the headers of the empty request that creates the upload
     */
    private static Hashtable createPostHeaders(String contentType, int length) {
        Hashtable headers = new Hashtable();
        headers.put("Content-Type", contentType);
        // Example: a length of 5000 gives "bytes 0-0/5000".
        headers.put("Content-Range", new StringBuffer().append("bytes 0-0/").append(String.valueOf(length)).toString());
        headers.put("Content-Length", "0");
        return headers;
    }

    /**
     * Returns the given header as an integer, failing if it is missing
     */
    private static int requireIntHeader(ResponseHolder response, String headerName) {
        if (response.hasHeader(headerName)) {
            return response.getIntHeader(headerName, 0);
        } else {
            throw new ProtocolException(ProtocolException.TYPE_SERVER_DELAY, new StringBuffer().append(headerName).append(
                    " missing from response").toString());
        }
    }
    
    private static String requireHeader(ResponseHolder response, String headerName) {
        if (response.hasHeader(headerName)) {
            return response.getHeader(headerName);
        } else {
            throw new ProtocolException(ProtocolException.TYPE_SERVER_DELAY, new StringBuffer().append(headerName).append(
                    " missing from response").toString());
        }
  	
}
}
