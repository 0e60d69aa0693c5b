package com.ibm.voice.server.rr;

/**
 * A response is also a cache entry, so it carries URI, resource and flavor.
 */
public interface ResResponse extends ResEntry 
{

	/**
	 * Fetch states; the error state is negative, so it cannot clash with finished or timeout.
	 */
	public final static int   FETCH_FINISHED = 1;

	/**
	 * The fetch timed out.
	 */
	public final static int   FETCH_TIMEOUT = 2;          // fetch timed out

	public final static int   FETCH_ERROR = -1;           // error on fetch


    public int getResponseState();

    public int getErrorCode();

    /**
     * @return Whether this response was retrieved from the cache.
     */
    public boolean isFromCache();

    public String toString();
 }
