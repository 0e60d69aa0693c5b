package com.ibm.voice.server.rr;

import java.io.Serializable;
import java.net.URI;
import java.util.Locale;

/**
 * Defines a Resource Request for the application
 */
public class ResRequest implements Serializable
{
	/**
	 * This will always be a -1 since time is never a negative value
	 */
	public final static long TIME_VALUE_UNKNOWN = -1;
	
	/**
	 * Two media types in one comma-separated string, the same form as an Accept list.
	 */
	public final static String MEDIA_GRAM = "application/srgs, application/srgs+xml";
	public final static String MEDIA_VXML = "application/voicexml+xml";
	public final static String MEDIA_AUDIO = "audio/*";
	public final static String MEDIA_SCRIPT = "text/js";
	public final static String MEDIA_LEXICON = "lexicon/*";
	public final static String MEDIA_SSML = "application/ssml+xml";

	/**
     * Normal cache behaviour defaults for resources -
	 * Use of directives is supported. 
	 */
	public final static int CACHE_NORMAL         = 0;   
 
	/**
	 * Use cache directives and use defaults for any remaining data as needed.
	 */
	public final static int CACHE_DIRECTIVES     = 1;   

	/**
	 * Times are in seconds; TIME_VALUE_UNKNOWN (-1) marks a value that was never set.
	 */
	protected long minFresh;
	protected long maxStale;
	protected long maxAge;
	protected URI baseURI;
	protected URI sourceURI;
	protected long fetchTimeout;
	protected boolean isCachingEnabled;
	protected int cacheEnabledType;
	protected boolean cacheRefresh;
	protected boolean returnCacheData;
	protected Locale locale;
	protected String validMediaTypes;
	protected boolean isJoinEnabled;
	
	/**
	 * Defaults: no URIs, all times unknown, default locale, no media type limit (null), caching
	 * on, cache data may be returned, joining allowed.
	 */
	public ResRequest()
	{
		// Goes through the eleven-argument constructor, so cacheEnabledType ends up CACHE_NORMAL.
		this(null, null, TIME_VALUE_UNKNOWN, TIME_VALUE_UNKNOWN, TIME_VALUE_UNKNOWN, TIME_VALUE_UNKNOWN, 
				Locale.getDefault(), null, true, true, true);
	}

	/**
	 * Construct a request for a given base URI and source URI with the specified constraints.
	 * @param baseURI Defines the base URI for <code>sourceURI</code>
	 * @param sourceURI Defines the URI that the resource is being requested for.
	 * @param minFresh Defines the minimum number of seconds before expiration that the resource must still be viable for.
	 * @param maxStale Defines the maximum number of seconds after expiration that the resource can still be viable for.
	 * @param maxAge Defines the maximum number of seconds after loading in the cache that the resource can still be viable for.
	 * @param fetchTimeout Defines the maximum number of seconds to take when fetching the resource before a timeout occurs.
	 * @param locale Defines the locale of the application. Used by the fetcher for setting the 'accept-language' http fields.
	 * @param validMediaTypes Defines allowed media types for fetch operation.
	 * @param isCachingEnabled Specifies if caching of this resource is desired.
	 * @param returnCacheData Specifies that the cache can return the resource directly if it matches its constraints.
	 * @param isJoinEnabled Defines if this reference can join an already existing fetch in progress.
	 */
	public ResRequest(URI baseURI, URI sourceURI, 
			         long minFresh, long maxStale, long maxAge, 
				     long fetchTimeout, Locale locale, String validMediaTypes,
				     boolean isCachingEnabled, boolean returnCacheData, boolean isJoinEnabled)
	{
		// Callers that do not give a cache type get CACHE_NORMAL.
		this(baseURI, sourceURI, minFresh, maxStale, maxAge, fetchTimeout, locale, validMediaTypes, 
				isCachingEnabled, CACHE_NORMAL, returnCacheData, isJoinEnabled);
	}
		
	/**
	 * Construct a request for a given base URI and source URI with the specified constraints.
	 * @param baseURI Defines the base URI for <code>sourceURI</code>
	 * @param sourceURI Defines the URI that the resource is being requested for.
	 * @param minFresh Defines the minimum number of seconds before expiration that the resource must still be viable for.
	 * @param maxStale Defines the maximum number of seconds after expiration that the resource is still be viable for.
	 * @param maxAge Defines the maximum number of seconds after loading in the cache that the resource is still be viable for.
	 * @param fetchTimeout Defines the maximum number of seconds to take when fetching the resource before a timeout occurs.
	 * @param locale Defines the locale of the application. Used by the fetcher for setting the 'accept-language' http fields.
	 * @param validMediaTypes Defines allowed media types for fetch operation.
	 * @param isCachingEnabled Specifies if caching of this resource is desired.
	 * @param cacheEnabledType Specifies which behaviour/rules to use in cached.
	 * @param returnCacheData Specifies that the cache can return the resource directly if it matches its constraints.
	 * @param isJoinEnabled Defines if this reference can join an already existing fetch in progress.
	 */
	public ResRequest(URI baseURI, URI sourceURI, 
			         long minFresh, long maxStale, long maxAge, 
				     long fetchTimeout, Locale locale, String validMediaTypes, boolean isCachingEnabled, int cacheEnabledType, 
				     boolean returnCacheData, boolean isJoinEnabled)
	{
		this.baseURI = baseURI;
		this.sourceURI = sourceURI;
		this.minFresh = minFresh;
		this.maxStale = maxStale;
		this.maxAge = maxAge;
		this.fetchTimeout = fetchTimeout;
		this.locale = locale;
		this.validMediaTypes = validMediaTypes;
		this.isCachingEnabled = isCachingEnabled;
		this.cacheEnabledType = cacheEnabledType;
		// A new request never asks for a refresh; only setCacheRefresh turns it on.
		this.cacheRefresh = false; 
		this.returnCacheData = returnCacheData;
		this.isJoinEnabled = isJoinEnabled;
	}
	
	/**
	 * Sets the URI that the resource is being requested for.
	 */
	public void setSourceURI(URI sourceURI) {
		this.sourceURI = sourceURI;
	}
	
	/**
	 * Sets the base URI for the source URI.
	 */
	public void setBaseURI(URI baseURI) {
		this.baseURI = baseURI;
	}

	/**
	 * The setters below do no range checks, so negative values other than -1 pass through
	 * unchanged.
	 */
	public void setMaxAge(long maxAge)
	{
		this.maxAge = maxAge;
	}

	public void setMaxStale(long maxStale)
	{
		this.maxStale = maxStale;
	}

	public void setMinFresh(long minFresh)
	{
		this.minFresh = minFresh;
	}
	
	/**
	 * Seconds, like the constructor argument; -1 means unknown.
	 */
	public void setFetchTimeout(long fetchtimeout)
	{
		this.fetchTimeout = fetchtimeout;
	}
	
	public void setCachingEnabled(boolean isCachingEnabled)
	{
		this.isCachingEnabled = isCachingEnabled;
	}
	
	public void setCacheEnabledType(int type)
	{
		this.cacheEnabledType = type;
	}
	
	public void setCacheRefresh(boolean cacheRefresh)
	{
		this.cacheRefresh = cacheRefresh;
	}
	
	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}
	
	public void setValidMediaTypes(String validMediaTypes)
	{
		this.validMediaTypes = validMediaTypes;
	}
	
	public void setReturnCacheData(boolean returnCacheData)
	{
		this.returnCacheData = returnCacheData;
	}
	
	public void setJoinEnabled(boolean isJoinEnabled)
	{
		this.isJoinEnabled = isJoinEnabled;
	}

	/**
	 * cacheRefresh is not printed.
	 */
	public String toString()
	{
		// The 200 characters are only a starting size; the buffer grows for long URIs.
		StringBuffer buff = new StringBuffer(200);
		buff.append("[ResRequest ");

		buff.append("(minFresh=").append(this.minFresh).append(") ");
		buff.append("(maxStale=").append(this.maxStale).append(") ");
		buff.append("(maxAge=").append(this.maxAge).append(") ");
		buff.append("(baseURI=").append(this.baseURI).append(") ");
		buff.append("(sourceURI=").append(this.sourceURI).append(") ");
		buff.append("(fetchTimeout=").append(this.fetchTimeout).append(") ");
		buff.append("(isCachingEnabled=").append(this.isCachingEnabled).append(") ");
		buff.append("(cacheEnabledType=").append(this.cacheEnabledType).append(") ");
		buff.append("(returnCacheData=").append(this.returnCacheData).append(") ");
		buff.append("(locale=").append(this.locale).append(") ");
		buff.append("(validMediaTypes=").append(this.validMediaTypes).append(") ");
		buff.append("(isJoinEnabled=").append(this.isJoinEnabled).append(") ");

		buff.append(']');
		return buff.toString();
	}
}
