package com.ibm.voice.server.resmgr;

import com.ibm.voice.server.cachemgr.CacheException;
import com.ibm.voice.server.cachemgr.CacheManagerSPI;
import com.ibm.voice.server.cachemgr.CacheObject;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.utils.BlockingQueue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

/**
 * The ResourceManager class is the main API for applications to fetch
 * resources.
 *
 */

public final class ResourceManager {


   /**
    * The ResourceManager constructor.
    */
	public ResourceManager( CacheManagerSPI cmSPI ) {
		this.cmSPI = cmSPI;
	}



   /**
    * Opens the ResourceManager.
    *
	* @exception com.ibm.voice.server.resmgr.ResmgrStateException Thrown if the
	* ResourceManager has already been opened.
	*/
	public void open() throws ResmgrStateException {

        // Entry and exit tracing is guarded by the same level check, so the message strings are
        // built only when that level is enabled.
        if (tracer.isLoggable(2048L)) {
            tracer.entry(null, CLASS, "open", "["+ CLASS + "_" + this.hashCode() + "]");
        }

		// The open-state check runs before the lock is taken. Only the setup inside the block is
		// serialized against close().
		if ( isOpen() ) 
			throw new ResmgrStateException("ResourceManager::open - "
										   + ResourceManager.ERROR_ALREADY_INITIALIZED);



        // Initialize the ResourceManager.

		synchronized(this) {
            // The queue starts at a fixed capacity of 7. Later capacity changes are reported to
            // the CapacityListener, which grows or shrinks the Fetcher pool.
            timer.cancel();
            timer = new Timer(false);
            blockingQueue = new BlockingQueue( blockingQueueSize );
            blockingQueue.setCapacityFactor(1);

			threadGroup = new ThreadGroup( THREAD_GROUP_NAME );
			// The group is not a daemon group, so the Fetcher threads can keep the JVM alive until
			// close() ends them.
			threadGroup.setDaemon(false);

			//Initialize the Fetcher Thread pool.
			for ( int i = 0; i < fetchPoolSize; i++ ) {
                        // The pre-increment runs before the id argument is read, so the name and
                        // the id always match. The first fetcher is "Rm_<hash>_Fetcher1" with id
                        // 1, and ids continue from there across pool growth.
                        Fetcher f = new Fetcher( this,
                                                 threadGroup, 
                                                 "Rm_" + hashCode() + "_" + "Fetcher" + ++fetchID,
                                                 fetchID );
                        f.start();
                }

            // The listener is attached only after the initial pool is running, so capacity changes
            // reach it only from this point on.
            blockingQueue.setCapacityListener( new CapacityListener() );
			isOpened = true;
		}

        if (tracer.isLoggable(16L)) {
        tracer.trace( null, 16L, CLASS, "open",
                        "["+ CLASS + "_" + this.hashCode() +
                         "(fetchPoolSize=" + fetchPoolSize + ")"  +
                         "(ifModifiedSinceEnabled=" + ifModifiedSinceEnabled + ")" +
                         "(defaultExpireTime=" + defaultExpireTime + ")"  +
                         "]"
            );
        }

        if (tracer.isLoggable(2048L)) {
            tracer.exit( null, CLASS, "open", "["+ CLASS + "_" + this.hashCode() + "]" );
        }
	}



   /**
    * Closes the ResourceManager.
    *
	* @exception com.ibm.voice.server.resmgr.ResmgrStateException Thrown if the
	* ResourceManager has not been opened.
	*/
	public void close() throws ResmgrStateException {
        
        if (tracer.isLoggable(2048L)) {
            tracer.entry(null, CLASS, "close", "["+ CLASS + "_" + this.hashCode() + "]");
        }

		if ( !isOpen() )
			throw new ResmgrStateException("ResourceManager::close - " 
										   + ResourceManager.ERROR_NOT_INITIALIZED);

        synchronized (this) {

            // The flag is cleared first, so createSession() rejects new sessions while shutdown
            // proceeds.
            isOpened = false;

            // Clear all waiting FetchEvents.
            blockingQueue.clear();

            // The listener is detached before the end markers are queued, so queue events raised
            // from here on cannot start or end Fetchers.
            blockingQueue.setCapacityListener( null );

            if (tracer.isLoggable(16L)) {
	        tracer.trace( null, 16L, CLASS, "close", 
                         " - total fetcher threads being stopped=" + fetchPoolSize + 
                         "["+ CLASS + "_" + this.hashCode() + "]"
                );
            }

		// Signal all the Fetcher threads to end.
		for (int i = 0; i < fetchPoolSize; i++ ) 
			blockingQueue.addElement( Fetcher.FETCHER_END );

			// Cancelling the timer drops every pending fetch timeout.
			timer.cancel();
		}

        if (tracer.isLoggable(2048L)) {
            tracer.exit(null, CLASS, "close", "["+ CLASS + "_" + this.hashCode() + "]");
        }
	}



    /**
     * Sets the fetch thread pool size.
     *
     * @param size The size of the thread pool.
     *
     * @exception com.ibm.voice.server.resmgr.ResmgrStateException Thrown if the
     * ResourceManager has already been opened.
     */
	public void setFetchPoolSize(int size)
		throws ResmgrStateException 
	{
		if ( isOpen() ) 
			throw new ResmgrStateException("ResourceManager::setFetchPoolSize - " 
										   + ResourceManager.ERROR_ALREADY_INITIALIZED);
		fetchPoolSize = size;
                // The minimum follows the configured size, so the pool never shrinks below the
                // size it was opened with.
                fetchPool_minSize = size;
	}



   /**
    * Sets the ifModifiedSinceEnabled flag; the flag controls 
	 * whether the HTTP fetch engine should use the "If-Modified-Since"
	 * directive.
	 *
    * @param ifModifiedSinceEnabled Flag controls whether the HTTP fetch
	 *                               engine should use the "If-Modified-Since"
	 *                               directive.
    *
    * @exception com.ibm.voice.server.resmgr.ResmgrStateException Thrown if the
    * ResourceManager has already been opened.
    */
	public void setIfModifiedSinceEnabled(boolean ifModifiedSinceEnabled)
		throws ResmgrStateException 
	{
		if ( isOpen() ) 
			throw new ResmgrStateException("ResourceManager::setIfModifiedSinceEnabled - " 
										   + ResourceManager.ERROR_ALREADY_INITIALIZED);

        this.ifModifiedSinceEnabled = ifModifiedSinceEnabled;
	}



   /**
    * Sets the default cache expiration time.
    *
    * @param millisecond The default cache item expiration time in milliseconds.
    *
    * @exception com.ibm.voice.server.resmgr.ResmgrStateException Thrown if the
    * ResourceManager has already been opened.
    */
	public void setDefaultExpirationTime(long millisecond)
		throws ResmgrStateException 
	{
		if ( isOpen() ) 
			throw new ResmgrStateException("ResourceManager::setDefaultExpirationTime - " 
										   + ResourceManager.ERROR_ALREADY_INITIALIZED);

        this.defaultExpireTime = millisecond;
	}



   /**
    * Sets the ResourceManager's builtinURL.
    *
    * @param builtinURL The URL used to to identify content
	 * that will be fetched locally.
    *
    * @exception com.ibm.voice.server.resmgr.ResmgrStateException Thrown if the
    * ResourceManager has already been opened.
    */
	public void setBuiltinURL(String builtinURL)
		throws ResmgrStateException 
	{
		if ( isOpen() ) 
			throw new ResmgrStateException("ResourceManager::setBuiltinURL - " 
										   + ResourceManager.ERROR_ALREADY_INITIALIZED);

        this.builtinURL = builtinURL;
	}



   /*
    * Sets the ResourceManager's streaming threshold.
    *
    * @param streamTHold The threshold limit is in bytes.
    *
    * @exception com.ibm.voice.server.resmgr.ResmgrStateException Thrown if the
    * ResourceManager has already been opened.
    */
	public void setStreamThreshold(long streamTHold)
		throws ResmgrStateException 
	{
		if ( !isOpen() )
                   this.streamTHold = streamTHold;
                else
		  throw new ResmgrStateException("ResourceManager::setStreamThreshold: " 
				                  + ResourceManager.ERROR_ALREADY_INITIALIZED);
	}



   /**
    * Returns the ResourceManager's open/close state.
    */
	public boolean isOpen() {
        return isOpened;
    
    }


	public CacheManagerSPI getCacheManager(){
		return cmSPI;
	}	


   /**
    * Creates a Fetch Session.
	 *
	 * <p>A Fetch Session manages group of Fetch Events.
    *
    * @param sessionName A name for this Fetch Session.
	 *
    * @exception com.ibm.voice.server.resmgr.ResmgrStateException Thrown if the
    * ResourceManager is not initialized.
    */
   public FetchSession createSession(String sessionName)
		throws ResmgrStateException 
	{
		if ( !isOpen() )
			throw new ResmgrStateException("ResourceManager::createSession - " 
										   + ResourceManager.ERROR_NOT_INITIALIZED); 

		return new FetchSession( sessionName, this ); 
	}



   /**
	 * Releases a specified Fetch Session.
	 *
    * @param fetchSession The Fetch Session to release.
    */
	public void releaseSession( FetchSession fetchSession ) {

		// Only the session's flag is cleared; nothing is removed from the queue. A null session
		// throws NullPointerException.
		fetchSession.sessionIsActive = false;

        if (tracer.isLoggable(16384L)) {
        tracer.trace( null, 16384L, CLASS, "releaseSession", 
                         "ResourceManager_"+ this.hashCode() +  "::releaseSession - " + "FetchSession_" + fetchSession.sessionName + " has been released.");
        }

	}



	//---------------------------------------
	//	Package access methods
	//---------------------------------------


   // Stores the fetched data in the cache.

   // The data is stored under the fetch event's cache key, or under the URI
   // if there is no cache key. It is not stored if the Cache-Control header
   // contains private, no-cache or no-store, or if the expiration is not
   // positive.
   //
   // return: Returns true if the data was store in the cache.
   //
	boolean putInCache( String sessionName, FetchInfo fetchInfo ) throws ResmgrException {

		if (tracer.isLoggable(2048L)) {
            tracer.entry(null, CLASS, "putInCache", "["+ CLASS + "_" + this.hashCode() + "_" + sessionName +  "]");
        }

		boolean put = false;
		Hashtable fetchInfoProperties = null;
		Object cacheKey = null;
		Object property = null;
		String cache_control = null;
		long expire = 0;

		fetchInfoProperties = fetchInfo.getProperties();

		// Create look up key
		if( fetchInfo instanceof FetchProperties.FetchEvent )
			cacheKey = ((FetchProperties.FetchEvent) fetchInfo).cacheKey;

		// With no cache key, or with a plain FetchInfo, the entry is keyed by the URI.
		if( cacheKey == null )
			cacheKey = fetchInfo.getURI();

		//check the Cache-Control
		property = fetchInfoProperties.get( HttpHeaders.CACHE_CONTROL );

		// A missing Cache-Control header is treated as empty, so it never blocks caching.
		if( property != null )
			cache_control = (String)property;
		else
			cache_control = "";


		// The Expires property must be present as a numeric String. A missing or non-numeric value
		// throws NumberFormatException instead of skipping the cache.
		expire = Long.parseLong( (String)fetchInfoProperties.get( HttpHeaders.EXPIRES ) );

		// check if item is cachable
		if ( hasPrivateOrNoCache(cache_control) || expire<=0 ) {
			put = false;

			if (tracer.isLoggable(16L)) {
			    tracer.trace( null, 16L, CLASS, "putInCache", "ResourceManager_" + hashCode() + "_FetchSession_" + sessionName + "::putInCache -" + "Fetch Info object not put in cache");
            }
		} else {

			// Store data in Cache
			CacheObject co = null;

			try {
			    co = this.cmSPI.makeCacheObject();
            } catch (CacheException ce ) {
                throw new ResmgrException(ce.getMessage(), ce );
            } 
		
			// The key must be a String. A non-String cacheKey throws ClassCastException here.
			co.setKey( (String) cacheKey );
			co.setData( fetchInfo.getData(), fetchInfo.getDataFlavor() );
			co.setExpiration( expire );
			co.setProperties( fetchInfoProperties );

			try {
                            this.cmSPI.put( co );
                            put = true;
                        } catch (CacheException ce) {
                            throw new ResmgrException(ce.getMessage(), ce );
                        }
		}

        if (tracer.isLoggable(2048L)) {
            tracer.exit(null, CLASS, "putInCache", "["+ CLASS + "_" + this.hashCode() + "_" + sessionName +  "]");
        }
    
		return put;
	}




   // Gets the data out of the cache.

   // uri: The cache key to look up.
   // return: If the cache contains the data, it is returned as a FetchInfo
   //         marked as coming from the cache.
   //         If the cache does not containg the data, null is returned.
   //
   FetchInfo getFromCache( String sessionName, String uri) throws ResmgrException {

		if (tracer.isLoggable(2048L)) {
            tracer.entry(null, CLASS, "getFromCache", "["+ CLASS + "_" + this.hashCode() + "_" + sessionName +  "]");
        }

    CacheObject co = null;
		FetchInfo fetchInfo = null;

        try {
	    // The cache errors are wrapped, so callers see only ResmgrException.
	    co = this.cmSPI.get( uri );
        } catch ( CacheException ce  ) {
	   throw new ResmgrException( ce.getMessage(), ce );
        }

    if ( co != null )
    {
       // Each cache hit builds a fresh FetchProperties, so the returned event is not shared
       // between callers.
       FetchProperties fp = new FetchProperties();
       FetchProperties.FetchEvent fe = fp.fetchEvent;
       fe.setURI( co.getKey() );
       fe.setData( co.getData(), co.getDataFlavor() );
       fe.setProperties( co.getProperties() );
       fe.isFromCache = true;
       fe.setState( 1 );
       
       fetchInfo = fe;
    }
		else {
			 fetchInfo = null;
             if (tracer.isLoggable(16L)) {
			     tracer.trace(null, 16L, CLASS, "getFromCache", "ResourceManager_" + hashCode() + "_FetchSession_" + sessionName + "::getFromCache - " + "(" + uri + ") cache entry is null");
             }
		}

	
        if (tracer.isLoggable(2048L)) {
            tracer.exit(null, CLASS, "getFromCache", "["+ CLASS + "_" + this.hashCode() + "_" + sessionName +  "]");
        }
    
		return fetchInfo;
	}


	void update( String key, String property, String value ) throws ResmgrException
	{
	   try {
               this.cmSPI.update( key, property, value );
           } catch (CacheException ce ) {
	       throw new ResmgrException( ce.getMessage(), ce );
	   }
	}

	void update( String key, Hashtable properties ) throws ResmgrException
	{
	   try {
               this.cmSPI.update( key, properties );
           } catch (CacheException ce ) {
	       throw new ResmgrException( ce.getMessage(), ce );
	   }
	}




   //
   // Check for a query in a URI String.
   //
   // uri: The Uniform Resource Identifier to check; null is treated as empty.
   // return: true if the URI contains a '?', false otherwise.
   //
	static boolean hasQuery( String uri )
	{
		boolean hasQuery = false;

		if( uri == null )
			uri = "";

		if( uri.indexOf("?") != -1 )
			hasQuery = true;

		return hasQuery;
	}
	
	// This will return true if cache-control contains a no-cache, private or
	// no-store directive.
	// If none exists, or the header is null - then return false.
	static boolean hasPrivateOrNoCache( String strHeader )
	{
		boolean isPrivate = false;
	
		if( strHeader == null )
			return isPrivate;

		// This is a plain substring test, case-sensitive, so a directive name that appears
		// anywhere in the header counts as a match.
		if ( strHeader.indexOf( HttpHeaders.CC_PRIVATE ) > -1 ||
			 strHeader.indexOf( HttpHeaders.CC_NOCACHE ) > -1 ||
		     strHeader.indexOf( "no-store" ) > -1 )
			isPrivate = true;

		return isPrivate;
	}


	// This will return true if cache-control contains a must-revalidate directive.
	// and false otherwise.
	// don't look to see if "no-store" or "private" are also included
	// that is left up to the caller to verify
	static boolean hasMustReValidate( String strHeader )
	{
		boolean isMustRevalidate = false;
	
		if( strHeader == null )
			strHeader = "";

		StringBuffer strBuff = new StringBuffer( strHeader );

		// The header is checked for must-revalidate only. A header that is also private or
		// no-store still returns true here.
		if ( strBuff.indexOf( HttpHeaders.CC_MUSTREVALIDATE ) != -1 )
			isMustRevalidate= true;

		return isMustRevalidate;
	}
	
	

	// This method checks the passed in cachecontrol information if it 
	// contains a max-age directive.
	// It returns the total milliseconds for the directive
	// if it does not exist it just returns -1 
	static long getMaxAge( String strHeader )
	{
		long maxage=-1;
		int equalIdx = -1;
	
		if( strHeader != null && (equalIdx = strHeader.indexOf( HttpHeaders.CC_MAXAGE )) != -1 ) {
			// If the directive has no '=' after it, the result stays -1, as if max-age were
			// absent.
			if ((equalIdx = strHeader.indexOf( "=", equalIdx )) != -1 ) {
				strHeader = strHeader.substring( equalIdx+1 ); 
				// stop at the next directive
				int commaIdx = strHeader.indexOf( ',' );
				if ( commaIdx != -1 )
					strHeader = strHeader.substring( 0, commaIdx );
				// Quotes become spaces and are trimmed off. A value of "60" or 60 gives 60, so the
				// result is 60 * 1000 = 60000 ms. A non-numeric value throws
				// NumberFormatException.
				String strMaxAge = strHeader.replace('"', ' ').trim();
				maxage = (long)Long.parseLong( strMaxAge ) * 1000L;
			}
		}

		return maxage;
	}


   /**
	* Returns a date formatted String. The input date is the number
	* of milliseconds past the epoch. The returned String will be RFC
	* 1123 compliant.
	*
	* @param millisecond Defines how many milliseconds have past sense the
	*							 epoch in GMT standard.
	*
	* @return returns a String that is RFC 1123 compliant.
	*
	*/
	static synchronized String getDateTimeString( long millisecond ) {

		// The method is synchronized because the shared Date and SimpleDateFormat are not
		// thread-safe and are mutated on every call.
		date.setTime( millisecond );
		simpleDateFormat.setTimeZone( GMT_TIMEZONE );

		return simpleDateFormat.format( date );
	}



	//---------------------------------------
	//	Variables
	//---------------------------------------


    // Tracing. use tracing for debugging/error information
    static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS RRbean");
    static final ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS RRbean", "RRbean");

 	private static final String CLASS = "ResourceManager";
	private static final String THREAD_GROUP_NAME = "Resource Manager Thread Group";

    // http:user-agent  The is used for the HTTP user-agent header.  The default is "IBM VoiceXML Browser 2.0.1"
    static final String CLIENT_NAME = "IBM VoiceXML Browser 2.0.1";

	// GMT time zone for HTTP date strings
	static final TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT");

	//for getDateTimeString()
	static final String DATE_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
	static final Date date = new Date();
	/**
	 * Locale.US keeps day and month names in English, whatever the JVM default locale is.
	 */
	static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat( DATE_TIME_FORMAT, Locale.US );

	// Used for fetch item timeouts
	Timer timer = new Timer(false);

	// Defines the size of the Blocking Fetch Queue.
	private static final int blockingQueueSize =  7;
	private static final int blockingQueueFactor =  1;

	// The URL used to point to the built in content.
	String builtinURL = null;

	CacheManagerSPI cmSPI = null;

	// The FetchEvent BlockingQueue.
	BlockingQueue	blockingQueue = null;


	// The thread group in which the Fetcher threads are contained.
	private ThreadGroup	threadGroup  = null;


	// Flag that indicates whether the ResourceManager has been initialized.
	private boolean isOpened = false;

	// size of the Fetcher thread pool.
	// The size of the Fetcher thread pool defines the idea size of the
	// pool. This means that the actual number of running Fetcher threads can
	// int the pool can vary from this value.
	private int fetchPoolSize = 11;
	/**
	 * This is the upper bound for growth driven by CapacityListener.
	 */
	private int fetchPool_maxSize =  500;
	private int fetchPool_minSize =  fetchPoolSize;
	private int fetchID = 0;

	// The use If-Modified-Since flag for HTTP fetch items.
	boolean ifModifiedSinceEnabled = false;

	// The default Cache expire time.
	long defaultExpireTime = 86400000;   // sets for 24 hrs.

	/**
	 * The default is the largest long value, so no byte count can exceed it.
	 */
	private static long STREAMTHOLD=Long.MAX_VALUE;
	//Amount to make stream threshold
	//SetStreamingThreshold( long )
	long streamTHold = STREAMTHOLD;


	private static final String ERROR_ALREADY_INITIALIZED = "The Resource Manager has already been "
		+ "initialized.";
	private static final String ERROR_NOT_INITIALIZED = "The Resource Manager is not initialized.";

	/**
	 * This class keeps the Fetcher pool size between fetchPool_minSize and fetchPool_maxSize as
	 * the queue capacity changes. A growth refused at the maximum is cancelled out by the next
	 * shrink, and a shrink refused at the minimum by the next growth.
	 */
	class CapacityListener implements BlockingQueue.CapacityListener {
		
	   public void capacityChanged( BlockingQueue.CapacityEvent ce ) {
		switch ( ce.getId() ) {

		case 1: // capacity increased
			capIncreased( ce.getOldCapacity(), ce.getNewCapacity() );
			break;

		case 2: // capacity decreased
			capDecreased( ce.getOldCapacity(), ce.getNewCapacity() );
			break;
		}
	    }

	    private void capIncreased( int o, int n )
	    {
		// This locks the ResourceManager, so pool changes are serialized with open() and close().
		synchronized ( ResourceManager.this ) {		
			if ( !isOpened )
				return;
			// Example: at the minimum of 11, two decreases make underLimits 2. The next two
			// increases only pay that back, and the third grows the pool to 12.
			if ( underLimits > 0 ) {
				underLimits--;
				return;
			}
			if ( fetchPoolSize >= fetchPool_maxSize ) { 
				overLimits++;
				return;
			}

			fetchPoolSize++;
			Fetcher f = new Fetcher( ResourceManager.this,
										 threadGroup, 
                                                                                 "Rm_" + ResourceManager.this.hashCode() + "_" + "Fetcher" + ++fetchID, 
										 fetchID );
                	f.start();
		}
	    }

	    private void capDecreased( int o, int n )
	    {
		synchronized ( ResourceManager.this ) {		
			if ( overLimits > 0 ) {
				overLimits--;
				return;
			}
			if ( fetchPool_minSize < fetchPoolSize ) {
				fetchPoolSize--;
				// A single end marker stops one Fetcher, whichever one takes it from the queue.
				blockingQueue.addElement( Fetcher.FETCHER_END );
			} else {
				underLimits++;
			}
		}
	    }

	    private int overLimits = 0;
	    private int underLimits = 0;
	}
}
