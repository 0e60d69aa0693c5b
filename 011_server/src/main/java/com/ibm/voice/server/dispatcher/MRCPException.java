/*
 * Base checked exception for the dispatcher's MRCP failures; each constructor only forwards
 * message and cause upward.
 */
package com.ibm.voice.server.dispatcher;

public class MRCPException extends Exception
{

	public MRCPException()
	{
		super();
	}
	
	public MRCPException(String message)
	{
		super(message);
	}
	
	public MRCPException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public MRCPException(Throwable cause)
	{
		super(cause);
	}
}
