/*
 * Signals that an MRCP request failed; extends MRCPException, and each constructor only passes
 * message and cause upward.
 */
package com.ibm.voice.server.dispatcher;

public class MRCPRequestException extends MRCPException
{

	public MRCPRequestException()
	{
		super();
	}
	
	public MRCPRequestException(String message)
	{
		super(message);
	}
	
	public MRCPRequestException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public MRCPRequestException(Throwable cause)
	{
		super(cause);
	}
}
