package com.ibm.voice.server.rr;

import com.ibm.voice.server.resmgr.FetchInfo;

import java.io.Serializable;
import java.net.URI;

/**
 * Each cached resource carries one of the four FLAVOR values below.
 */
public interface ResEntry extends Serializable
{
	/**
	 * If the resource is serializable.
	 */
	public final static int FLAVOR_SERIALIZABLE = 0;  
	/**
	 * If the resource is in a byte array.
	 */
	public final static int FLAVOR_BYTES = 1;
	/**
	 * If the resource is a stream.
	 */
	public final static int FLAVOR_STREAM = 2;
	
	public final static int FLAVOR_UNKNOWN = 3;

	/**
	 * This is the same array object as FetchInfo's, so a change to its contents shows through both
	 * names.
	 */
	public final static byte [] CACHE_DIRECTIVES_ONLY   = FetchInfo.CACHE_DIRECTIVES_ONLY;

	 /**
	  * Standard HTTP header names, in their usual capitalization.
	  */
	 public final static String HTTP_CACHE_CONTROL = "Cache-Control";

	 public final static String HTTP_DATE = "Date";

	 public final static String HTTP_CONTENT_TYPE = "Content-Type";

	 public final static String HTTP_EXPIRES = "Expires";
	 
	 public final static String HTTP_LAST_MODIFIED = "Last-Modified";

	 /**
	  * @return The HTTP property associated with <code>name</code>
	  */
	 public Object getHttpProperty(String name);

	/**
	 * @return The object associated with this cache entry.
	 */
    public Object getResource();

    /**
     * Gets the flavor for the resource in this entry. 
     */
    public int getResourceFlavor();

    /**
	 * @return The URI associated with this cache entry.
	 */
    public URI getURI();

    /**
	 * @return The String representation of the URI associated with this cache entry.
	 */
    public String getURIasString();
 }
