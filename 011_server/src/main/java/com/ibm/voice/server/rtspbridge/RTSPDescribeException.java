package com.ibm.voice.server.rtspbridge;

/**
 * Exception thrown when request to describe cannot be completed.
 */
public class RTSPDescribeException extends RTSPBridgeException {
	
	/**
	 * Constructs an <code>RTSPDescribeException</code> with no specified detail message. 
	 */
	public RTSPDescribeException() {}
	
	/**
	 * Constructs an <code>RTSPDescribeException</code> with the specified detail message. 
	 * @param s The detail message. 
	 */
	public RTSPDescribeException(String s)
	{
        // Catching RTSPBridgeException also catches this describe failure.
        super(s);
    }
    
    /**
     * Constructs a new <code>RTSPDescribeException</code> with the specified 
     * detail message and cause. 
     * @param s The detail message.
     * @param cause The cause (which is saved for later retrieval by the getCause() method). 
     * A null value is permitted, and indicates that the cause is nonexistent or unknown.
     */
    public RTSPDescribeException(String s, Throwable cause)
    {
        // The cause is saved for getCause(), and null means unknown.
        super(s, cause);
    }

    /**
     * Constructs a new <code>RTSPDescribeException</code> with the specified
     * cause and a detail message of (cause==null ? null : cause.toString()) 
     * (which typically contains the class and detail message of cause). 
     * @param cause
     */
    public RTSPDescribeException(Throwable cause)
    {
        // The detail message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }

}
