package com.ibm.voice.server.rtspbridge;

/**
 * Exception thrown when a request fails validation.
 */
public class RTSPRequestValidationException extends RTSPBridgeException
{
	/**
	 * The code stays -1 unless a constructor that takes an error code sets it.
	 */
	public int errorCode = -1;

	/**
	 * Constructs an <code>RTSPRequestValidationException</code> with no specified detail message.
	 */
	public RTSPRequestValidationException() {
		super();
	}

	/**
	 * Constructs an <code>RTSPRequestValidationException</code> with the specified detail message.
	 * @param s The detail message.
	 * @param errorCode The error code.
	 */
	public RTSPRequestValidationException(String s, int errorCode) 
	{
		// Only this constructor and the code-only one set errorCode.
		super(s);
		this.errorCode = errorCode;
	}

	/**
	 * Constructs a new <code>RTSPRequestValidationException</code> with the specified
	 * detail message and cause.
	 * @param s The detail message.
	 * @param cause The cause (which is saved for later retrieval by the getCause() method).
	 * A null value is permitted, and indicates that the cause is nonexistent or unknown.
	 */
	public RTSPRequestValidationException(String s, Throwable cause) 
	{
		// errorCode stays -1 here.
		super(s, cause);
	}

	/**
	 * Constructs a new <code>RTSPRequestValidationException</code> with the specified
	 * cause and a detail message of (cause==null ? null : cause.toString())
	 * (which typically contains the class and detail message of cause).
	 * (the original exception).
	 */
	public RTSPRequestValidationException(Throwable cause) 
	{
		super(cause);
	}
	
	/**
	 * This carries an error code with no detail message, so getMessage() returns null.
	 */
	public RTSPRequestValidationException(int errorCode)	
	{
		this.errorCode = errorCode;
	}


}
