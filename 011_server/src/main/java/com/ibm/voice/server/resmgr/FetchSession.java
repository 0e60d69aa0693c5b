package com.ibm.voice.server.resmgr;

import com.ibm.voice.server.utils.DateConverter;

import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Is a simple API for enqueuing fetch requests.
 * A FetchSession encapsulates a shared context across fetch requests.
 * Besides forwarding cache access to the ResourceManager, it manages a set
 * of basic HTTP cookies, kept per host.
 *
 * @see com.ibm.voice.server.resmgr.FetchProperties
 * @see com.ibm.voice.server.resmgr.ResourceManager
 * @see com.ibm.voice.server.resmgr.FetchListener
 */
public final class FetchSession
{
	/**
	 * Label passed as the class name to every tracer and logger call in this file.
	 */
	private static final String             CLASS                       = "FetchSession.class";  
	/**
	 * Matched case-sensitively in setCookies, while EXPIRES below is matched ignoring case.
	 */
	static final String                     MAX_AGE                     = "Max-Age";
	static final String                     EXPIRES                     = "expires";
	
	static final String DEFAULT_CHARSET = "UTF8";
	/**
	 * Format for the Expires cookie attribute: day name, two-digit day, dash-separated month and
	 * year, time, then zone.
	 */
	private static final String EXPIRES_DATE_TIME_FORMAT = "EEE, dd-MMM-yyyy HH:mm:ss zzz";
	
	String           sessionName   = null;
	
	/**
	 * The host must not contain this character, because getCookies splits each key at its first
	 * occurrence. A cookie name may contain it, since the name is everything after the first one.
	 */
	private static final char keySeparator = '^';  // hopefully won't see it in a host or cookie name
	/**
	 * Created by the first setCookies call. While it is still null, getCookies returns null.
	 */
	private Hashtable cookies = null;
	
	ResourceManager rm = null;
	
	/**
	 * Default charset for fetches in this session. "UTF8" is the Java alias for UTF-8.
	 */
	String     sessionCharset = DEFAULT_CHARSET;
	boolean sessionIsActive = true;
	
	private static final String ERROR_NOLONGER_INITIALIZED = "The Resource Manager is not initialized.";
	private static final String ERROR_SESSION_NOT_ACTIVE = "The FetchSession is no longer active.";
	
	/**
	 * Package-private, so sessions are created only from within this package.
	 */
	FetchSession(String name, ResourceManager resourceManager)
	{
		if(resourceManager.tracer.isLevel2())
		{
			resourceManager.tracer.entry(null, CLASS, "<init>",
																	 new StringBuffer().append("[ResourceManager_").append(resourceManager.hashCode())
																	 .append("_FetchSession_").append(name).append("]")
																	 .toString());
		}
		
		this.sessionName = name;
		this.rm = resourceManager;
		
		if(resourceManager.tracer.isLevel2())
		{
			resourceManager.tracer.exit(null, CLASS, "<init>",
																		new StringBuffer().append("[ResourceManager_").append(rm.hashCode())
																		.append("_FetchSession_").append(sessionName)
																		.append("]").toString());
		}
	}
	
	/**
	 * Enqueues a FetchProperties object.  FetchProperties encapsulates the fetch 
	 * request which will be executed asynchronously by the ResourceManager.
	 *
	 * @param fp the FetchProperties object to be enqueued
	 * @param fl the application associated FetchListener that will receive FetchInfo objects for each FetchProperties object placed on the queue
	 * @exception ResmgrStateException is thrown when the Resource Manager is not initialized or the session is no longer active
	 * @see com.ibm.voice.server.resmgr.FetchProperties
	 * @see com.ibm.voice.server.resmgr.FetchListener
	 * @see com.ibm.voice.server.resmgr.ResourceManager
	 */
	public void queueFetch(FetchProperties fp, FetchListener fl) throws ResmgrStateException
	{
		if(rm.tracer.isLevel2())
		{
			rm.tracer.entry(null, CLASS, "queueFetch",
											new StringBuffer().append("[ResourceManager_").append(rm.hashCode())
											.append("_FetchSession_").append(sessionName).append("_FetchProperties_").append(fp.hashCode())
											.append("_").append(fp.getFetchURI()).append("]")
											.toString());
		}
		
		// Both state checks run before fp is changed, so a rejected request keeps its listener and
		// session fields.
		if (rm.isOpen() == false)
		{
			throw new ResmgrStateException(new StringBuffer().append("FetchSession::queueFetch - ").append(ERROR_NOLONGER_INITIALIZED).toString());
		}
		
		if(sessionIsActive == false)
		{
			throw new ResmgrStateException(new StringBuffer().append("FetchSession::queueFetch - ").append(ERROR_SESSION_NOT_ACTIVE).toString());
		}
		
		// Set before the timer starts and before the request is queued, so the timer task and
		// whoever takes fp off the queue both see them.
		fp.fetchListener = fl;
		fp.fetchSession = this;
		
		// a timeout of -1 schedules no timer
		if(fp.fetchTimeout != -1L)
		{
			// The timer starts before the request is queued, so the timeout also counts time spent
			// waiting in the queue.
			rm.timer.schedule(fp.fetchTimerTask(), fp.fetchTimeout);
		}
		
		if(rm.tracer.isLoggable(16384L))
		{
			rm.tracer.trace(null, 16384L, CLASS, "queueFetch", new StringBuffer().append(" - put on queue")
											.append(" - [ResourceManager_").append(rm.hashCode()).append("_FetchSession_").append(sessionName)
											.append("_FetchProperties_").append(fp.hashCode()).append("_").append(fp.getFetchURI()).append("]").toString());
		}
		
		// Queued last, after the listener, session and timer are in place.
		rm.blockingQueue.addElement(fp);
		
		if(rm.tracer.isLevel2())
		{
			rm.tracer.exit(null, CLASS, "queueFetch",
									       new StringBuffer().append("[ResourceManager_").append(rm.hashCode())
												 .append("_FetchSession_").append(sessionName).append("_FetchProperties_").append(fp.hashCode())
												 .append("_").append(fp.getFetchURI())
												 .append("]").toString());
		}
	}
	
	/**
	 * Places content in the Resource Manager cache for this session.
	 *
	 * @param fetchInfo a FetchInfo object with the relevant content and properties for insertion
	 * @return the result reported by the ResourceManager
	 * @exception ResmgrStateException is thrown when the Resource Manager is not initialized or the session is no longer active
	 * @see com.ibm.voice.server.resmgr.FetchInfo
	 * @see com.ibm.voice.server.resmgr.ResourceManager
	 */
	public boolean putInCache(FetchInfo fetchInfo) throws ResmgrStateException, ResmgrException
	{	
		// Every public method uses the same guards in the same order. A closed ResourceManager is
		// reported even when the session is also inactive.
		if (rm.isOpen() == false)
		{
			throw new ResmgrStateException(new StringBuffer().append("FetchSession::putInCache - ").append(ERROR_NOLONGER_INITIALIZED).toString());
		}
		
		if(sessionIsActive == false)
		{
			throw new ResmgrStateException(new StringBuffer().append("FetchSession::putInCache - ").append(ERROR_SESSION_NOT_ACTIVE).toString());
		}
		
		// The cache is reached through the session name together with the URI.
		return rm.putInCache(sessionName,fetchInfo);
	}
	
	/**
	 * Gets content from the Resource Manager cache for this session.
	 *
	 * @param uri a URI string to be used as a key to find this cached item
	 * @return FetchInfo as returned by the ResourceManager
	 * @exception ResmgrStateException is thrown when the Resource Manager is not initialized or the session is no longer active
	 * @see com.ibm.voice.server.resmgr.FetchInfo
	 * @see com.ibm.voice.server.resmgr.ResourceManager
	 */
	public FetchInfo getFromCache(String uri) throws ResmgrStateException, ResmgrException
	{	
		if (rm.isOpen() == false)
		{
			throw new ResmgrStateException(new StringBuffer().append("FetchSession::getFromCache - ").append(ERROR_NOLONGER_INITIALIZED).toString());
		}
		
		if(sessionIsActive == false)
		{
			throw new ResmgrStateException(new StringBuffer().append("FetchSession::getFromCache - ").append(ERROR_SESSION_NOT_ACTIVE).toString());
		}
		
		return rm.getFromCache(sessionName,uri);
	}
	
	/**
	 * Updates a single property of the cached item for a URI.
	 * 
	 * @param uri a String reference which will look up the cached entry for updating
	 * @param property a String reference which names the field of the cache entry to be updated 
	 * @param value a String reference providing the value for the property field
	 * @exception ResmgrStateException is thrown when the Resource Manager is not initialized or the session is no longer active
	 * @see com.ibm.voice.server.resmgr.FetchInfo
	 * @see com.ibm.voice.server.resmgr.ResourceManager
	 */
	public void update(String uri, String property, String value) throws ResmgrStateException, ResmgrException
	{
		if (rm.isOpen() == false)
		{
			throw new ResmgrStateException(new StringBuffer().append("FetchSession::update - ").append(ERROR_NOLONGER_INITIALIZED).toString());
		}
		
		if(sessionIsActive == false)
		{
			throw new ResmgrStateException(new StringBuffer().append("FetchSession::update - ").append(ERROR_SESSION_NOT_ACTIVE).toString());
		}
		rm.update(uri, property, value);
	}
	
	/**
	 * Updates the cached item for a URI with a set of properties.
	 * 
	 * @param uri a String reference which will look up the cached entry for updating
	 * @param properties a Hashtable which encapsulates a set of name/value objects 
	 * @exception ResmgrStateException is thrown when the Resource Manager is not initialized or the session is no longer active
	 * @see com.ibm.voice.server.resmgr.FetchInfo
	 * @see com.ibm.voice.server.resmgr.ResourceManager
	 */
	public void update(String uri, Hashtable properties) throws ResmgrStateException, ResmgrException
	{	
		if (rm.isOpen() == false)
		{
			throw new ResmgrStateException(new StringBuffer().append("FetchSession::update - ").append(ERROR_NOLONGER_INITIALIZED).toString());
		}
		
		if(sessionIsActive == false)
		{
			throw new ResmgrStateException(new StringBuffer().append("FetchSession::update - ").append(ERROR_SESSION_NOT_ACTIVE).toString());
		}
		
		rm.update(uri, properties);
	}
	
	/**
	 * Set the charset to use by default for fetches performed under this Session.
	 *
	 * @param charset a String referencing a legal charset
	 * @exception ResmgrStateException is thrown when the Resource Manager is not initialized or the session is no longer active
	 * @see com.ibm.voice.server.resmgr.FetchProperties
	 * @see com.ibm.voice.server.resmgr.ResourceManager
	 */
	public void setCharset(String charset) throws ResmgrStateException
	{
		if (rm.isOpen() == false)
		{
			throw new ResmgrStateException(new StringBuffer().append("FetchSession::getFromCache - ").append(ERROR_NOLONGER_INITIALIZED).toString());
		}
		
		if(sessionIsActive == false)
		{
			throw new ResmgrStateException(new StringBuffer().append("FetchSession::getFromCache - ").append(ERROR_SESSION_NOT_ACTIVE).toString());
		}
		
		// Stored as given, with no check that the charset exists. Null is accepted.
		sessionCharset = charset;
	}
	
	/* 
	 * Standard Java Object finalization method. Is invoked when GC determines we are candidate for GC.
	 * Zaps references to facilitate GC.
	 * @exception Throwable thrown when the finalize fails to complete
	 */
	protected void finalize() throws Throwable
	{
		// Null check because the table is created lazily.
		if(cookies != null)
		{
			cookies.clear();
		}
		cookies = null;
		rm = null;
		sessionCharset = null;
		super.finalize();
	}
	
	/**
	 * Saves the cookie of a set-cookie header in the FetchSession.
	 * Expired cookies are removed instead.
	 * Handles Expires and Max-Age attributes.
	 *
	 * @return true if the cookie was stored
	 */
	boolean setCookies(String host, String header)
	{
		// This flag is the return value and also decides whether the header is parsed.
		boolean setCookie = true;
		boolean cookieHasExpired = false;
		
		// Created even when the header then turns out to be invalid.
		if(cookies == null)
		{
			cookies = new Hashtable();
		}
		
		// A null or whitespace-only header is logged and returns false without touching stored
		// cookies.
		if((header == null) || header.trim().equals(""))
		{
			setCookie = false;
			rm.logger.textMessage(null, 2L, CLASS, "setCookies", new StringBuffer().append("ResourceManager_").append(rm.hashCode())
																															.append("_FetchSession_").append(sessionName)
																															.append("::setCookies - set-cookie header is null").toString());
		}
		
		if(setCookie == true)
		{
			StringTokenizer tokenizer = new StringTokenizer(header, ";");
			// The first segment is name=value, split at its first '='. "a=b=c" gives name "a" and
			// value "b=c". The name is not trimmed.
			String nameAndValue = tokenizer.nextToken();
			int equalIndex = nameAndValue.indexOf("=");
			if(equalIndex != -1)
			{
				String name = nameAndValue.substring(0, equalIndex);
				String value = nameAndValue.substring(equalIndex+1);
				
				// Key is host, separator, name. Host "a.test" and name "id" give "a.test^id".
				StringBuffer key = new StringBuffer();
				key.append(host); // assume no divider in hostname
				key.append(keySeparator);
				key.append(name);
										
				while(tokenizer.hasMoreElements())
				{
					nameAndValue = tokenizer.nextToken();
					equalIndex = nameAndValue.indexOf("=");
					
					if(equalIndex != -1)
					{
						// Attribute names are trimmed because segments after ';' begin with a
						// space. Attribute values are not trimmed.
						String attrName = nameAndValue.substring(0, equalIndex).trim();
						String attrValue = nameAndValue.substring(equalIndex+1);
						
						if(attrName.equalsIgnoreCase(EXPIRES) == true)
						{
							try
							{
								// If the date does not parse, the error is logged and the cookie
								// stays live.
								long expires = DateConverter.getDateTimeLong(attrValue, EXPIRES_DATE_TIME_FORMAT);
							
								long currentTime = System.currentTimeMillis();
								// Expired only when the Expires time is strictly in the past.
								if(currentTime > expires)
								{
									cookieHasExpired = true;
								}
							}
							catch (ParseException pe)
							{
								rm.logger.exception(null, 2L, CLASS, new StringBuffer().append("setCookies")
																																	.append("ResourceManager_").append(rm.hashCode())
																																	.append("_FetchSession_").append(sessionName)
																																	.append("::setCookies - set-cookie header is null")
																																	.toString(), pe);
							}
						}
						else if(attrName.equals(MAX_AGE) == true)
						{
							// Only the exact text "0" expires the cookie. Any other value,
							// including " 0" or "00", lets it be stored.
							if(attrValue.equals("0"))
							{
								cookieHasExpired = true;
							}
						}
					}
				}
				
				// Expiry from either attribute removes any stored cookie with this host and name.
				// The method returns false even if nothing was there to remove.
				if(cookieHasExpired == true)
				{
					setCookie = false;
					
					String oldValue = (String) cookies.remove(key.toString());
					
					if(rm.tracer.isLoggable(16L) == true)
					{
						rm.tracer.trace(null, 16L, CLASS, "setCookies",new StringBuffer().append("ResourceManager_")
														.append(rm.hashCode()).append("_FetchSession_").append(sessionName)
														.append("::setCookies - set-cookie is expired - ")
														.append(header).toString());
					
						if(oldValue != null)
						{
							rm.tracer.trace(null, 16L, CLASS, "setCookies",new StringBuffer().append("ResourceManager_")
														.append(rm.hashCode()).append("_FetchSession_").append(sessionName)
														.append("::setCookies - cookie removed from hashtable - ")
														.append(name).append("=").append(oldValue).toString());
						}
						else
						{
							rm.tracer.trace(null, 16L, CLASS, "setCookies",new StringBuffer().append("ResourceManager_")
														.append(rm.hashCode()).append("_FetchSession_").append(sessionName)
														.append("::setCookies - no cookie was removed from hashtable")
														.toString());
						}	
					}
				}
				else
				{
					// A later header with the same host and name replaces the value. All
					// attributes other than the name and value are discarded.
					cookies.put(key.toString(), value);
					if(rm.tracer.isLoggable(16L) == true)
					{
						rm.tracer.trace(null, 16L, CLASS, "setCookies",new StringBuffer().append("ResourceManager_").append(rm.hashCode())
																															.append("_FetchSession_").append(sessionName)
																															.append("::setCookies - set-cookie header received - ")
																															.append(header).toString());
					}
				}
			}
			else
			{
				// A first segment without '=' is rejected and logged, and the method returns
				// false.
				setCookie = false;
				rm.logger.textMessage(null, 2L, CLASS, "setCookies", new StringBuffer().append("ResourceManager_").append(rm.hashCode())
																															.append("_FetchSession_").append(sessionName)
																															.append("::setCookies - set-cookie header not valid, missing '=' - ")
																															.append(header).toString());
			}
		} // End if(setCookie == true)
		
		return setCookie;
	}
	
	/**
	 * Builds the Cookie header value for a host from the stored cookies. Returns null when none
	 * match.
	 */
	String getCookies(String host)
	{
		if(cookies == null)
		{
			return null;
		}
		
		StringBuffer cookieHeader = new StringBuffer();
		
		Enumeration enumKeys = cookies.keys();
		while(enumKeys.hasMoreElements())
		{
			String key = (String) enumKeys.nextElement();
			// The host part is the text before the first separator.
			String keyHost = key.substring(0,key.indexOf(keySeparator));
			
			// Hosts are compared ignoring case.
			if(keyHost.equalsIgnoreCase(host) == true)
			{
				// The name part is everything after the first separator.
				String name = key.substring(key.indexOf(keySeparator)+1);
				String value = (String) cookies.get(key);
			
				// separate only cookies actually added for this host
				if(cookieHeader.length() > 0)
				{
					cookieHeader.append("; ");
				}
				// Cookies appear in Hashtable enumeration order, not the order they were set.
				cookieHeader.append(name);
				cookieHeader.append('=');
				cookieHeader.append(value);
			}
		}
		
		// Two matching cookies give, for example, "id=42; lang=en".
		String finalCookieHeader = cookieHeader.toString().trim();
		
		if(finalCookieHeader.equals("") == false)
		{
			if(rm.tracer.isLoggable(16L) == true)
			{
				rm.tracer.trace(null, 16L, CLASS, "setCookies", new StringBuffer().append("ResourceManager_")
																															.append(rm.hashCode()).append("_FetchSession_")
																															.append(sessionName).append("::getCookies - cookie header sent - ")
																															.append(cookieHeader).toString());
			}			
		}
		else
		{
			// Null rather than an empty string when no cookie matched.
			finalCookieHeader = null;
		}
		
		return finalCookieHeader;
	}

}
