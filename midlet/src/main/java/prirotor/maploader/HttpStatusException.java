/*
 * IOException that carries the HTTP status code next to the server's message, for non-OK
 * responses.
 */
package prirotor.maploader;

import java.io.IOException;

public final class HttpStatusException extends IOException
{
    public final int statusCode;
    
    public HttpStatusException(int statusCode, String msg) {
    	super(msg);
    	this.statusCode = statusCode;
    }
}
