/*
 * Holds, as static strings, the names of HTTP header fields, header parameters and Cache-Control
 * directives; the first five are public and the rest are visible only within this package.
 */
package com.ibm.voice.server.resmgr;

/**
 * Names of the MIME-style HTTP header fields, header parameters and
 * Cache-Control directives used by the Resource Manager.
 */
public final class HttpHeaders
{
	/**
	 * These use the usual HTTP capitalization, but HTTP field names are case-insensitive, so a
	 * received header may differ in case.
	 */
	public static String CACHE_CONTROL     = "Cache-Control";
	public static String DATE              = "Date";
	public static String CONTENT_TYPE      = "Content-Type";
    public static String EXPIRES           = "Expires";	
	public static String LAST_MODIFIED     = "Last-Modified";
	
 
	static String ACCEPT                     = "Accept";
	
	static String COOKIE                     = "Cookie";
	
	static String IF_MODIFIED_SINCE          = "If-Modified-Since";
	static String REFERER                    = "Referer";
	static String USER_AGENT                 = "User-Agent";	
	static String LOCATION                    = "Location";
 
	static String SET_COOKIE                   = "Set-Cookie";
	static String CONTENT_LENGTH               = "Content-Length";
	/**
	 * These two are parameter names inside a header value, such as the charset of a Content-Type
	 * or the boundary of a multipart body, not header fields.
	 */
	static String CHARSET                      = "charset";
	static String BOUNDARY                     = "boundary";

	/**
	 * Directive tokens that appear inside a Cache-Control value; max-age is followed by an equals
	 * sign and a count of seconds.
	 */
	static String CC_PUBLIC                    = "public";

	static String CC_PRIVATE                   = "private";
	static String CC_NOCACHE                   = "no-cache";
	static String CC_MUSTREVALIDATE            = "must-revalidate";
	static String CC_MAXAGE                    = "max-age";

	static String CONTENT_DISPOSITION          = "Content-Disposition";
	
}
