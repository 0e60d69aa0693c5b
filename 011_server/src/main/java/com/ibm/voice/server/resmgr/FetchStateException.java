package com.ibm.voice.server.resmgr;

/**
* The FetchStateException is thrown when an invalid fetch method is attempted.
*
* @see com.ibm.voice.server.resmgr.FetchProperties
* @see com.ibm.voice.server.resmgr.FetchInfo
* @see com.ibm.voice.server.resmgr.FetchListener
* @see com.ibm.voice.server.resmgr.ResmgrStateException
* @see com.ibm.voice.server.resmgr.ResmgrException
* @see com.ibm.voice.server.resmgr.ResourceManager
*/
public final class FetchStateException
extends ResmgrException
{


	/**
	* Default constructor.
	*/
	public FetchStateException()
	{
		super();
	}


	/**
	* Constructor which creates an exception with the given detail message.
	*/
	public FetchStateException(final String s)
	{
		// Subclass of ResmgrException, so a catch of ResmgrException also receives this exception.
		super(s);
	}


}
