package com.ibm.voice.server.resmgr;

/**
* The ResmgrStateException allows an application to retrieve an exception error
* message from the Resource Manager if any invalid method is used.
*
* @see com.ibm.voice.server.resmgr.FetchProperties
* @see com.ibm.voice.server.resmgr.FetchInfo
* @see com.ibm.voice.server.resmgr.FetchListener
* @see com.ibm.voice.server.resmgr.FetchStateException
* @see com.ibm.voice.server.resmgr.ResmgrException
* @see com.ibm.voice.server.resmgr.ResourceManager
*/
public final class ResmgrStateException
extends ResmgrException
{


	/**
	* Default constructor.
	*/
	public ResmgrStateException()
	{
		super();
	}


	/**
	* Constructor which creates an exception with the given detail message.
	*/
	public ResmgrStateException(final String s)
	{
		// Thrown by the FetchSession public methods when the ResourceManager is not open or the
		// session is inactive.
		super(s);
	}


}
