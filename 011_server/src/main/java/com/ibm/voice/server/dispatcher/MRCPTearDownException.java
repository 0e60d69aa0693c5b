/*
 * Signals that closing an MRCP channel failed; extends MRCPException, and each constructor only
 * passes message and cause upward.
 */
package com.ibm.voice.server.dispatcher;

public class MRCPTearDownException extends MRCPException
{

	public MRCPTearDownException()
	{
		super();
	}
	
	public MRCPTearDownException(String message)
	{
		super(message);
	}
	
	public MRCPTearDownException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public MRCPTearDownException(Throwable cause)
	{
		super(cause);
	}
}
