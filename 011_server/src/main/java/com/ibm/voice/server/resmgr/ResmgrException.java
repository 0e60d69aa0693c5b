package com.ibm.voice.server.resmgr;

/**
* The ResmgrException allows an application to retrieve an exception error
* message from the Resource Manager.
*
* @see com.ibm.voice.server.resmgr.FetchProperties
* @see com.ibm.voice.server.resmgr.FetchInfo
* @see com.ibm.voice.server.resmgr.FetchListener
* @see com.ibm.voice.server.resmgr.ResmgrStateException
* @see com.ibm.voice.server.resmgr.ResmgrException
* @see com.ibm.voice.server.resmgr.ResourceManager
*/
public class ResmgrException
extends Exception
{
	public ResmgrException()
	{
		super();
	}
	
	public ResmgrException(String p_message)
	{
		super(p_message);
	}
	
	/**
	 * Keeps the cause, so getCause returns the underlying exception.
	 */
	public ResmgrException(String p_message, Throwable p_cause)
	{
		super(p_message, p_cause);
	}
    
	/**
	 * Message is taken from the cause, as in Exception.
	 */
	public ResmgrException(Throwable p_cause)
	{
		super(p_cause);
	}
}
