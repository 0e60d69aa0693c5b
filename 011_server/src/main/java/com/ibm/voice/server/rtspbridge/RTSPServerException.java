package com.ibm.voice.server.rtspbridge;

import java.io.Serializable;

/**
 * Exception thrown when no server is available for the request.
 */
public class RTSPServerException extends Exception implements Serializable {	
	
	/**
	 * Constructs an <code>RTSPServerException</code> with no specified detail message. 
	 */
	public RTSPServerException() {}
	
	/**
	 * Constructs an <code>RTSPServerException</code> with the specified detail message. 
	 * @param s The detail message.
	 */
	public RTSPServerException(String s)
	{
        // This extends Exception directly, so a catch of RTSPBridgeException does not catch it.
        super(s);
    }
    
    /**
     * Constructs a new <code>RTSPServerException</code> with the specified 
     * detail message and cause. 
     * @param s The detail message.
     * @param cause The cause (which is saved for later retrieval by the getCause() method).
     * A null value is permitted, and indicates that the cause is 
     * nonexistent or unknown.
     */
    public RTSPServerException(String s, Throwable cause)
    {
        // The cause is saved for getCause(), and null means unknown.
        super(s, cause);
    }

    /**
     * Constructs a new <code>RTSPServerException</code> with the specified
     * cause and a detail message of (cause==null ? null : cause.toString()) 
     * (which typically contains the class and detail message of cause). 
     * (the original exception).
     */
    public RTSPServerException(Throwable cause)
    {
        // The detail message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }

}
