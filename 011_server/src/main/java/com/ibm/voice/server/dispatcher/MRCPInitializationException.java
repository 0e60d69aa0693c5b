/*
 * Raised when an MRCP channel cannot be set up; extends MRCPException so callers can catch the
 * base type.
 */
package com.ibm.voice.server.dispatcher;

public class MRCPInitializationException extends MRCPException
{

	public MRCPInitializationException()
	{
		super();
	}
	
	public MRCPInitializationException(String message)
	{
		super(message);
	}
	
	public MRCPInitializationException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public MRCPInitializationException(Throwable cause)
	{
		super(cause);
	}
}
