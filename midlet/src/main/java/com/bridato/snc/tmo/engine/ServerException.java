/*
 * Unchecked exception wrapping a ServerError, whose data text becomes the message and whose own
 * text follows "Error code: " in toString.
 */
package com.bridato.snc.tmo.engine;

public final class ServerException extends RuntimeException
{
    private ServerError error;

    public ServerException(ServerError error)
    {
        super(error.getData());
        this.error = error;
    }
    
    public Object getError()
    {
        return error;
    }
    
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Error code: ").append(error);
        return buffer.toString();
    }
}
