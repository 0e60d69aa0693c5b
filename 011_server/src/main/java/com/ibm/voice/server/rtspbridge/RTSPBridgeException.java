package com.ibm.voice.server.rtspbridge;

/**
 * Exception thrown when request to <code>RTSPBridge</code> cannot be completed.
 */
public class RTSPBridgeException extends java.lang.Exception {
	
	/**
	 * Constructs an <code>RTSPBridgeException</code> with no specified detail message. 
	 */
	public RTSPBridgeException() {}
	
	/**
	 * Constructs an <code>RTSPBridgeException</code> with the specified detail message. 
	 * @param s The detail message. 
	 */
	public RTSPBridgeException(String s) {
        // The detail message is returned by getMessage().
        super(s);
    }
    
    /**
     * Constructs a new <code>RTSPBridgeException</code> with the specified 
     * detail message and cause. 
     * @param s The detail message.
     * @param cause The cause (which is saved for later retrieval by the getCause() method). 
     * A null value is permitted, and indicates that the cause is nonexistent or unknown.
     */
    public RTSPBridgeException(String s, Throwable cause) {
        // Keeps the underlying failure reachable through getCause().
        super(s, cause);
    }

    /**
     * Constructs a new <code>RTSPBridgeException</code> with the specified
     * cause and a detail message of (cause==null ? null : cause.toString()) 
     * (which typically contains the class and detail message of cause). 
     * @param cause
     */
    public RTSPBridgeException(Throwable cause) {
        // With a null cause, the detail message is null as well.
        super(cause);
    }

}
