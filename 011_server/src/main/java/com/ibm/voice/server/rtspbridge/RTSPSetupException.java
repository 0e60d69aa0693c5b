package com.ibm.voice.server.rtspbridge;

/**
 * Exception thrown when request to setup a media resource on a remote server cannot be completed.
 */
public class RTSPSetupException extends RTSPBridgeException {
	
	/**
	 * Constructs an <code>RTSPSetupException</code> with no specified detail message. 
	 */
	public RTSPSetupException() {}
	
	/**
	 * Constructs an <code>RTSPSetupException</code> with the specified detail message. 
	 * @param s The detail message. 
	 */
	public RTSPSetupException(String s) {
        // This is a subclass of RTSPBridgeException, so the setup methods may throw it under
        // either type.
        super(s);
    }
    
    /**
     * Constructs a new <code>RTSPSetupException</code> with the specified 
     * detail message and cause. 
     * @param s The detail message.
     * @param cause The cause (which is saved for later retrieval by the getCause() method). 
     * A null value is permitted, and indicates that the cause is nonexistent or unknown.
     */
    public RTSPSetupException(String s, Throwable cause) {
        // The cause is saved for getCause(), and null means unknown.
        super(s, cause);
    }

    /**
     * Constructs a new <code>RTSPSetupException</code> with the specified
     * cause and a detail message of (cause==null ? null : cause.toString()) 
     * (which typically contains the class and detail message of cause). 
     * @param cause
     */
    public RTSPSetupException(Throwable cause) {
        // The detail message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }

}
