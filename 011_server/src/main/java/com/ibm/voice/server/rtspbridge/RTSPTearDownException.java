package com.ibm.voice.server.rtspbridge;

/**
 * Exception thrown when tearDown gets an exception that cannot be processed.
 */
public class RTSPTearDownException extends RTSPBridgeException {
	
	/**
	 * Constructs an <code>RTSPTearDownException</code> with no specified detail message. 
	 */
	public RTSPTearDownException() {}
	
	/**
	 * Constructs an <code>RTSPTearDownException</code> with the specified detail message. 
	 * @param s The detail message. 
	 */
	public RTSPTearDownException(String s) {
        // This is a subclass of RTSPBridgeException, so handlers for that type catch tear-down
        // failures too.
        super(s);
    }
    
    /**
     * Constructs a new <code>RTSPTearDownException</code> with the specified 
     * detail message and cause. 
     * @param s The detail message.
     * @param cause The cause (which is saved for later retrieval by the getCause() method). 
     * A null value is permitted, and indicates that the cause is nonexistent or unknown.
     */
    public RTSPTearDownException(String s, Throwable cause) {
        // The cause is saved for getCause(), and null means unknown.
        super(s, cause);
    }

    /**
     * Constructs a new <code>RTSPTearDownException</code> with the specified
     * cause and a detail message of (cause==null ? null : cause.toString()) 
     * (which typically contains the class and detail message of cause). 
     * @param cause
     */
    public RTSPTearDownException(Throwable cause) {
        // The detail message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }

}
