package com.ibm.voice.server.rtspbridge;

/**
 * Describes the situation when there is no data specified on server side.
 */
public class RTSPNoDataException extends Exception {

	/**
	 * Constructs an <code>RTSPNoDataException</code> with no specified detail message. 
	 */
	public RTSPNoDataException() {}
	
	/**
	 * Constructs an <code>RTSPNoDataException</code> with the specified detail message. 
	 * @param s The detail message.
	 */
	public RTSPNoDataException(String s)
	{
        // This extends Exception directly, so a catch of RTSPBridgeException does not catch it.
        super(s);
    }
    
    /**
     * Constructs a new <code>RTSPNoDataException</code> with the specified 
     * detail message and cause. 
     * @param s The detail message. 
     * @param cause The cause (which is saved for later retrieval by the getCause() method).
     * A null value is permitted, and indicates that the cause is nonexistent or unknown.
     */
    public RTSPNoDataException(String s, Throwable cause)
    {
        // The cause is saved for getCause(), and null means unknown.
        super(s, cause);
    }

    /**
     * Constructs a new <code>RTSPNoDataException</code> with the specified 
     * cause and a detail message of (cause==null ? null : cause.toString()) 
     * (which typically contains the class and detail message of cause). 
     * @param cause
     */
    public RTSPNoDataException(Throwable cause) {
        // The detail message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }

}
