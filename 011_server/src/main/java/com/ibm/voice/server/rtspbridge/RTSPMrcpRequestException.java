package com.ibm.voice.server.rtspbridge;

/**
 * Exception thrown when request to do an mrcp request cannot be completed.
 */
public class RTSPMrcpRequestException extends RTSPBridgeException {
	
	/**
	 * Constructs an <code>RTSPMrcpRequestException</code> with no specified detail message. 
	 */
	public RTSPMrcpRequestException() {}
	
	/**
	 * Constructs an <code>RTSPMrcpRequestException</code> with the specified detail message. 
	 * @param s The detail message. 
	 */
	public RTSPMrcpRequestException(String s) {
        // This is a subclass of RTSPBridgeException, so handlers for that type catch MRCP request
        // failures too.
        super(s);
    }
    
    /**
     * Constructs a new <code>RTSPMrcpRequestException</code> with the specified 
     * detail message and cause. 
     * @param s The detail message.
     * @param cause The cause (which is saved for later retrieval by the getCause() method). 
     * A null value is permitted, and indicates that the cause is nonexistent or unknown.
     */
    public RTSPMrcpRequestException(String s, Throwable cause) {
        // The cause is saved for getCause(), and null means unknown.
        super(s, cause);
    }

    /**
     * Constructs a new <code>RTSPMrcpRequestException</code> with the specified
     * cause and a detail message of (cause==null ? null : cause.toString()) 
     * (which typically contains the class and detail message of cause). 
     * @param cause
     */
    public RTSPMrcpRequestException(Throwable cause) {
        // The detail message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }

}
