package com.ibm.voice.server.rr;

import com.ibm.voice.server.cachemgr.CacheException;
import com.ibm.voice.server.cachemgr.CacheManager;
import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.SDP;
import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.config.ConfigValueUtils;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.resmgr.FetchInfo;
import com.ibm.voice.server.resmgr.FetchListener;
import com.ibm.voice.server.resmgr.FetchProperties;
import com.ibm.voice.server.resmgr.FetchSession;
import com.ibm.voice.server.resmgr.FetchStateException;
import com.ibm.voice.server.resmgr.ResmgrException;
import com.ibm.voice.server.resmgr.ResmgrStateException;
import com.ibm.voice.server.resmgr.ResourceManager;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Resource resolver for this Voice Server implementation.
 * <p>
 * Scheme handling:
 * <ul compact>
 * <li>file: redundant leading slashes are collapsed</li>
 * <li>http: redundant leading slashes are collapsed</li>
 * <li>builtin: converted to the configured builtin URL with the request locale added</li>
 * </ul>
 * @see com.ibm.voice.server.rr.ResRequest
 * @see com.ibm.voice.server.rr.ResResponse
 */
public class ResResolver implements Serializable {

//------------------------------------------------------------------------------
//                                     PRIVATE
//------------------------------------------------------------------------------

  /** Parent class name */
  private static final String CLASS_NAME = "ResResolver";

  /** Log and Trace */
  private static final ITracer tracer = LogFactory.createTracer(
                                         "IBM WVS",
                                         "IBM WVS RRbean");
  private static final ILogger logger = LogFactory.createLogger(
                                         "IBM WVS",
                                         "IBM WVS RRbean",
                                         "RRbean" );

  /** Configuration parameters */
  private static final String CACHE_FILE_THOLD  = "com.ibm.voice.server.rr.cachefilethold";
  private static final String CACHE_FILE_MAX_LEN = "com.ibm.voice.server.rr.cachefilemaxfselen";
  private static final String CACHE_MEM_SIZE    = "com.ibm.voice.server.rr.cachememsize";
  private static final String CACHE_FILE_SIZE   = "com.ibm.voice.server.rr.cachefilesize";
  private static final String CACHE_PATH        = "com.ibm.voice.server.rr.cachename";
  private static final String CACHING           = "com.ibm.voice.server.rr.caching";
  private static final String FETCH_BUILTIN_URL = "com.ibm.voice.server.rr.fetchbuiltinurl";
  private static final String FETCH_EXPIRES     = "com.ibm.voice.server.rr.fetchexpires";
  private static final String FETCH_THREADS     = "com.ibm.voice.server.rr.fetchthreads";
  private static final String STREAM_THOLD      = "com.ibm.voice.server.rr.streamthold";

  /** Limited scheme support */
  private static final String SCHEME_BUILTIN  = "builtin";
  private static final String SCHEME_FILE     = "file";
  private static final String SCHEME_HTTP     = "http";

  /** Stream thold minimum value */
  private static final int STREAMTHOLD_MIN = 100 * 1024;
  
  /** Underlying single Resource Manager instance */
  private static ResourceManager rm         = null;

  /** Resource Resolver singleton */
  private static volatile ResResolver rr    = null;

  /** Configuration (rr related) properties */
  private static HashMap         properties = null;

  private class FetchInfoImpl implements FetchInfo {
    private Object data      = null;
    private int    flavor    = -1;
    private Hashtable p      = null;
    private String uri       = null;
    /**
     * Only these five HTTP headers are carried into the cache entry. Absent ones are skipped
     * because Hashtable rejects null values.
     */
    public FetchInfoImpl(ResEntry re) {
      data = re.getResource();
      uri  = re.getURI().toString();
      flavor = re.getResourceFlavor();
      Object cc = re.getHttpProperty("Cache-Control");
      Object ct = re.getHttpProperty("Content-Type");
      Object dt = re.getHttpProperty("Date");
      Object ex = re.getHttpProperty("Expires");
      Object lm = re.getHttpProperty("Last-Modified");
      p = new Hashtable(5);
      if(cc != null) p.put("Cache-Control", cc);
      if(ct != null) p.put("Content-Type", ct);
      if(dt != null) p.put("Date", dt);
      if(ex != null) p.put("Expires", ex);
      if(lm != null) p.put("Last-Modified", lm);
    }
    public void setURI(String uri) {
      this.uri = uri;
    }
    public String getURI() {
      return uri;
    }
    public void setData(Object data, int flavor) {
      this.data = data;
      this.flavor = flavor;
    }
    public Object getData() throws FetchStateException {
      return data;
    }
    public int getDataFlavor() throws FetchStateException {
      return flavor;
    }
    public void setProperty(String name, String value) {
      p.put(name, value);
    }
    public Object getProperty(String name) throws FetchStateException {
      return p.get(name);
    }
    /**
     * The given table replaces the header table by reference, so later changes by either side are
     * shared.
     */
    public void setProperties(Hashtable properties) {
      p = properties;
    }
    public Hashtable getProperties() throws FetchStateException {
      return p;
    }
  }

  /** Internally used fetch listener/response */
  private class FetchNotifier implements FetchListener, ResResponse {
    private ID sid                  = null;
    private boolean isNotify        = false;
    private boolean done            = false;
    protected FetchProperties.FetchEvent fe = null;
    protected String proxyURI       = null;
    public FetchNotifier(ID sid, boolean isNotify) {
      this.isNotify = isNotify;
      this.sid      = sid;
      fe            = null;
      proxyURI      = null;
    }
    /**
     * Only states -1, 1 and 2 wake a waiting caller. Any other state is stored in fe but leaves
     * the caller blocked until a later event with one of those states arrives.
     */
    public void fetchPerformed(FetchProperties.FetchEvent fe) {
      this.fe  = fe;
      switch(fe.getState()) {
        /* fetch error */
        case -1:
          if(isNotify)
            wakeCaller();
          logger.msg(sid, 4L,
                          CLASS_NAME, "fetchPerformed",
                          "CWVRR5000E", fe);
          break;
        /* fetch completed */
        case 1:
          if(isNotify)
            wakeCaller();
          break;
        // State 2 wakes the caller like completion but is also logged as a warning with the event.
        case 2:
          if(isNotify)
            wakeCaller();
          logger.msg(sid, 2L,
                          CLASS_NAME, "fetchPerformed",
                          "CWVRR5001W", fe);
          break;
        default:
          break;
      }
     }
    private final void wakeCaller() {
      synchronized(this) {
        done = true;
        notify();
      }
    }
    /**
     * fe is set only by fetchPerformed, so these accessors may be used only after at least one
     * event has been delivered.
     */
    public int getResponseState() {
      return fe.getState();
    }
    public int getErrorCode() {
      int ec = -1;
      try {
        ec = fe.getErrorCode();
      } catch (FetchStateException fse) {}
      return ec;
    }
    public boolean isFromCache() {
      try {
        return fe.isFromCache();
      } catch (FetchStateException fse) {}
      return false;
    }
    public Object getHttpProperty(String name) {
      try {
        return fe.getProperty(name);
      } catch (FetchStateException fse) {}
      return null;
    }
    public Object getResource() {
      try {
        return fe.getData();
      } catch (FetchStateException fse) {}
      return null;
    }
    /**
     * When the event cannot supply a flavor, 3 is reported instead of an exception.
     */
    public int getResourceFlavor() {
      try {
        return fe.getDataFlavor();
      } catch (FetchStateException fse) {}
      return 3;
    }
    /**
     * Returns null when the reported string, such as a proxy URI, does not parse as a URI.
     */
    public URI getURI() {
      try {
        return new URI(getURIasString());
      } catch (URISyntaxException use) {}
      return null;
    }
    /**
     * proxyURI is set only by BUILTINS for builtin URIs with a query, so the caller sees the query
     * that was stripped from the fetched URI.
     */
    public String getURIasString() {
      return proxyURI == null?fe.getURI():proxyURI;
    }
    public String toString() {
      StringBuffer sb = new StringBuffer("[ResResponse ");
      sb.append("(responseState=").append(getResponseState()).append(") ");
      sb.append("(errorCode=").append(getErrorCode()).append(") ");
      sb.append("(isFromCache=").append(isFromCache()).append(") ");
      sb.append("(flavor=").append(getResourceFlavor()).append(") ");
      sb.append("(uri=").append(getURI()).append(") ");
      try {
        sb.append("(properties=").append(fe.getProperties()).append(") ");
      } catch (FetchStateException fse) {}
      sb.append(']');
      return sb.toString();
    }
  }

  /**
   * Initialize the Resource Resolver and underlying Resource Manager.
   * The initialization is done lazily when the first request is made.
   * The <code>init</code> method allows explicit initialization.
   */
  private ResResolver(HashMap settings) throws IllegalStateException {

    /** Init cache and resource manager properties  */
    String cachePath          = null;
    int    cacheFileSize      = 0;
    int    cacheMemSize       = 0;
    int    cacheFileMaxLen    = 0;
    int    cacheFileTHold     = 0;
    int    fetchThreads       = 0;
    long   expires            = 0;
    long   streamTHold        = 0;
    boolean cachingOn          = false;
    String  builtinURL         = null;

    String methodName = "<init>";
    tracer.entry(null, CLASS_NAME, methodName);

    // settings are required
    if(settings == null) {
      tracer.exception(null, CLASS_NAME, methodName, null);
      throw new IllegalStateException(
       CLASS_NAME + "::" + methodName + ":missing settings");
    }

    /*
     * Minimal bounds checking.
     */

    /** Cache and resource manager properties */
    cachingOn   = ((Boolean)settings.get(CACHING)).booleanValue();
    // These casts expect Boolean, String, Integer and Long values under the keys. A missing key or
    // another type fails with NullPointerException or ClassCastException rather than
    // IllegalStateException.
    cachePath   = (String)settings.get(CACHE_PATH);
    cacheFileSize   = ((Integer)settings.get(CACHE_FILE_SIZE)).intValue();
    cacheMemSize    = ((Integer)settings.get(CACHE_MEM_SIZE)).intValue();
    cacheFileMaxLen = ((Integer)settings.get(CACHE_FILE_MAX_LEN)).intValue();
    cacheFileTHold  = ((Integer)settings.get(CACHE_FILE_THOLD)).intValue();

    fetchThreads      = ((Integer)settings.get(FETCH_THREADS)).intValue();
    expires           = ((Long)settings.get(FETCH_EXPIRES)).longValue();
    // negative values fall back to the default
    if(expires < 0) {
      logger.msg(null, 2L,
                       CLASS_NAME, methodName,
                       "CWVRR5005W", FETCH_EXPIRES,  // Bad config value
                       settings.get(FETCH_EXPIRES));
      // 24 * 3600 * 1000 = 86,400,000 ms, which still fits in an int.
      expires = 24 * 3600 * 1000; /* 24 hours - in millisecs */
      // Corrected values are written back into settings, which may be the map given to
      // setConfiguration. That map and the startup message at 353 then show the values actually
      // used.
      settings.put(FETCH_EXPIRES, new Long(expires));
    }

    // negative values are reset to zero
    if(cacheMemSize < 0) {
      logger.msg(null, 2L,
                       CLASS_NAME, methodName,
                       "CWVRR5005W", CACHE_MEM_SIZE,  // Bad config value
                       settings.get(CACHE_MEM_SIZE));
      cacheMemSize = 0;
      settings.put(CACHE_MEM_SIZE, new Integer(cacheMemSize));
    }

    // negative values are reset to zero
    if(cacheFileSize < 0) {
      logger.msg(null, 2L,
                       CLASS_NAME, methodName,
                       "CWVRR5005W", CACHE_FILE_SIZE,  // Bad config value
                       settings.get(CACHE_FILE_SIZE));
      cacheFileSize = 0;
      settings.put(CACHE_FILE_SIZE, new Integer(cacheFileSize));
    }

    builtinURL        = (String)settings.get(FETCH_BUILTIN_URL);

    streamTHold       = ((Long)settings.get(STREAM_THOLD)).longValue();
    // should be at least 100 K
    if(streamTHold < STREAMTHOLD_MIN) {
      logger.msg(null, 2L,
                       CLASS_NAME, methodName,
                       "CWVRR5005W", STREAM_THOLD,  // Bad config value
                       String.valueOf(streamTHold));
      // The floor is 100 * 1024 = 102,400. Smaller values, including zero and negatives, are
      // raised to it.
      streamTHold = STREAMTHOLD_MIN;
      settings.put(STREAM_THOLD, new Long(streamTHold));
    }

    try {
      CacheManager cm = new CacheManager();
      rm = new ResourceManager(cm);

      // local disk cache behaviors
      if(cachingOn) {
        cm.setFileCachePath(cachePath);
        // Sizes are configured in KB, e.g. 2048 becomes 2,097,152 bytes. Values above 2,097,151
        // exceed int range after the multiplication.
        cm.setFileCacheSize(cacheFileSize * 1024);        // file system space to allocate
        cm.setMemoryCacheSize(cacheMemSize * 1024);       // RAM cache space to allocate
        cm.setMaxFileEntryLength(cacheFileMaxLen);        // maximum file size to be cached
        cm.setThreshold(cacheFileTHold);
     } else {
        // With caching off, only the two sizes are set. The path, maximum entry length and
        // threshold settings are read but not applied.
        cm.setFileCacheSize(0);             // disable local disk cache
        cm.setMemoryCacheSize(0);           // turn off local memory cache
      }

      // fetch behaviors
      rm.setIfModifiedSinceEnabled(true);
      rm.setFetchPoolSize(fetchThreads);
      rm.setDefaultExpirationTime(expires);
      rm.setBuiltinURL(builtinURL);
      rm.setStreamThreshold(streamTHold);

      // Both managers are opened only after all setters have run.
      cm.open();
      boolean opened = false;
      try {
        rm.open();
        opened = true;
      } finally {
        if(!opened) {
          try {
            cm.close();
          } catch (Exception e) {
            tracer.exception(null, CLASS_NAME, methodName, e);
          }
        }
      }

      logger.msg(null, 1L,
                       CLASS_NAME, "<init>",
                       "CWVRR5002I", settings);  // Request resolver started
    } catch (CacheException ce) {
      tracer.exception(null, CLASS_NAME, methodName, ce);
      throw new IllegalStateException(
       CLASS_NAME + "::" + methodName + ":unable to initialize:" + ce.getMessage());
    } catch (ResmgrStateException re) {
      tracer.exception(null, CLASS_NAME, methodName, re);
      throw new IllegalStateException(
       CLASS_NAME + "::" + methodName + ":unable to initialize:" + re.getMessage());
    }

    tracer.exit(null, CLASS_NAME, methodName);
  }

//------------------------------------------------------------------------------
//                                     PUBLIC
//------------------------------------------------------------------------------

  /**
   * Initialize the Resource Resolver and underlying Resource Manager.
   * The initialization is done lazily when the first request is made,
   * So this <code>init</code> method is optional.
   * 
   * @see #getResResolver()
   */
  public static final void init() {
    getResResolver();
  }

  /**
   * Access to the sole instantiation of the Resource Resolver class.
   *
   * @return reference to <code>ResResolver</code> singleton instance.
   *
   * @exception IllegalStateException the initialization failed.
   * @see #setConfiguration(HashMap)
   */
  public static final ResResolver getResResolver() throws IllegalStateException {
    // A failed constructor throws and leaves rr null, so the next call retries construction and
    // rereads the settings.
    if(rr == null) {
      synchronized(ResResolver.class) {
        if(rr == null) {
          rr = new ResResolver(getSettings());
        }
      }
    }
    return rr;
  }

  /**
   * Shutdown the internal Resource Manager and its cache, and discard the
   * singleton instance of the Resource Resolver.
   */
  public static final void shutdown() {
    String methodName = "shutdown";
    tracer.entry(null, CLASS_NAME, methodName);

    if(rr != null) {
      synchronized(ResResolver.class) {
        if(rr != null) {
          try {
            // The finally block clears rm and rr even when closing fails, so the next
            // getResResolver builds a new manager.
            try {
              rm.getCacheManager().close();
            } finally {
              rm.close();
            }
          } catch (ResmgrException rme) {
            tracer.exception(null, CLASS_NAME, methodName, rme);
          } catch (CacheException ce) {
            tracer.exception(null, CLASS_NAME, methodName, ce);
          } finally {
            rm = null;
            rr = null;  // reconstruct settings and rm later
          }
        }
      }
    }

    tracer.exit(null, CLASS_NAME, methodName);
  }
  
  /**
   * Clean up the resources used.
   * Same as shutdown
   */
  
  public static final void destroy() {
	  shutdown();
  }

  /**
   * Resolve relative and absolute URIs.
   *
   * @param sid            <code>session</code> ID used for the fetch session and logging.
   * @param request        the <code>ResRequest</code> instance describing the
   *                       resources to be obtained.
   *
   * @return The <code>ResResponse</code> instance created for this
   *         <code>ResRequest</code>, or null for asynchronous requests
   *         and on internal error.
   *
   * @exception IllegalArgumentException if one or more of the supplied arguments
   *            contains illegal data.
   */
  public ResResponse resolve(ID sid, ResRequest request)
                   throws IllegalArgumentException {

    FetchSession fs = null;
    ResResponse response = null;
    URI  normURI = request.sourceURI;
    String normURIAsString = null;
    // The notifier wakes a caller only for join-enabled requests. Otherwise it only records and
    // logs events.
    FetchNotifier fn = new FetchNotifier(sid, request.isJoinEnabled);

    String methodName = "resolve";
    tracer.entry(sid, CLASS_NAME, methodName);

    try {

      // acquire fetch session
      fs = rm.createSession(sid.toString());

      // if URI is not absolute, resolve it then to normURI,
      // otherwise normURI remains the same.
      if ( !request.sourceURI.isAbsolute() ) {
        /*
         * Compute  absolute normURI:
         *
         * -- the caller is responsible for providing an absolute baseURI
         *    for all relative sourceURIs.
         * -- if baseURI is not provided, no relative to absolute conversion
         *    is attempted for relative sourceURIs.
         */
        if(request.baseURI != null) {
          // java.net.URI.resolve returns the relative URI unchanged for an opaque base. So opaque
          // bases are joined by plain concatenation instead, e.g. base "builtin:grammar/" and
          // source "digits" give "builtin:grammar/digits".
          if ( !request.baseURI.isOpaque() ) {
            normURI = request.baseURI.resolve(request.sourceURI);
         } else {
           //Try alternative resolving scheme (URI isn't "absolute")
           try {
             normURI = new URI(request.baseURI.toString()+normURI.toString());
           } catch (URISyntaxException use) {
             throw new IllegalArgumentException("Unable to compute URI:" + use.getMessage());
           }
         }
        }
      }

      // schemes must be present for this resolver
      if(normURI.getScheme() == null) {
        // A relative source with no baseURI stays relative, has no scheme and is rejected here.
        // The session is still released in finally.
        throw new IllegalArgumentException("Missing URI scheme:" + normURI);
      }

      // collapse redundant leading slashes
      normURI = TRUNCATE(normURI);

      /*
       * Dispatch and decorate normURI.
       */
      normURI = BUILTINS(normURI, request, fn);

      // ResourceManager wants a string
      normURIAsString = normURI.toString().intern();

      FetchProperties fp = new FetchProperties();

      // required fetch property
      fp.setURI(normURIAsString);

      // optional fetch properties
      fp.setValidMediaTypes(request.validMediaTypes);
      fp.setCacheEnabled(request.isCachingEnabled);
      fp.setCacheEnabledType(request.cacheEnabledType);
      fp.setCacheRefresh(request.cacheRefresh);
      fp.setFetchTimeout(request.fetchTimeout);
      fp.setSubmit(null);
      fp.setRequestMethod(2);
      fp.setRequestCacheData(request.returnCacheData);
      // Request ages are in seconds and are converted to milliseconds as long before multiplying,
      // e.g. maxAge 30 becomes 30000 without int overflow.
      fp.setMaxAge(request.maxAge * 1000L);
      fp.setMaxStale(request.maxStale * 1000L);
      fp.setMinFresh(request.minFresh * 1000L);
      fp.setLocale(request.locale);

      /* Additions to fetch info */
      fp.setSessionID(sid);
      // For audio requests the cache key differs from the fetch URI by a codec suffix (see
      // getCacheKey).
      fp.setCacheKey(getCacheKey(sid, normURIAsString, request));

      if(request.isJoinEnabled) {
        // The monitor is taken before queueFetch, so a fetch that finishes on another thread
        // blocks in wakeCaller until wait releases the lock. This way the notify cannot fire
        // before the caller is waiting.
        synchronized(fn) {
          tracer.trace(sid, 16L, CLASS_NAME, methodName,
                   "Queueing Fetch Request:", fp);

          fs.queueFetch(fp, fn);
          // sid and request are lost beyond this point
          // == acquire lock, call queueFetch and wait ==
          while(!fn.done)
            fn.wait();
          // == on wake we are ready to consume Fetch results ==
          response = fn;
        }
      } else {
          // Asynchronous requests never assign response, so null is returned; results reach only
          // the notifier.
          tracer.trace(sid, 16L, CLASS_NAME, methodName,
                   "Queueing Fetch Request (async):", fp);
          fs.queueFetch(fp, fn);
      }

    } catch (ResmgrException re) {
      tracer.exception(sid, CLASS_NAME, methodName, re);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      tracer.exception(sid, CLASS_NAME, methodName, ie);
    } finally {
      // The session is released on every path, including after the synchronous wait and after an
      // IllegalArgumentException.
      if(fs != null)
        rm.releaseSession(fs);
    }

    tracer.exit(sid, CLASS_NAME, methodName);

    // will return null on internal error
    return response;
  }

//------------------------------------------------------------------------------
//                                CACHE OPERATIONS
//------------------------------------------------------------------------------
  public ResEntry get(ID sid, URI cacheKey, String mediaType) {

    FetchSession fs = null;
    CacheResEntry cre = null;
    String methodName = "get";
    tracer.entry(sid, CLASS_NAME, methodName, cacheKey);

    try {
      fs = rm.createSession(sid.toString());
      // A miss or any fetch error returns null, so callers cannot tell the two apart.
      FetchInfo fi = fs.getFromCache(cacheKey.toString());
      if(fi != null) {
        cre = new CacheResEntry(
                  /* may differ from requested cache key */ new URI(fi.getURI()),
                  fi.getData(),
                  fi.getDataFlavor(),
                  fi.getProperties()
         );
      }
    } catch (ResmgrStateException rse) {
      tracer.exception(sid, CLASS_NAME, methodName, rse);
    } catch (ResmgrException re) {
      tracer.exception(sid, CLASS_NAME, methodName, re);
    } catch (URISyntaxException use) {
      tracer.exception(sid, CLASS_NAME, methodName, use);
    } finally {
      if(fs != null)
        rm.releaseSession(fs);
    }

    tracer.exit(sid, CLASS_NAME, methodName);
    return cre;
  }

  public boolean put(ID sid, URI cacheKey, String mediaType, ResEntry resEntry) {
    FetchSession fs = null;
    boolean cached = false;
    String methodName = "put";
    tracer.entry(sid, CLASS_NAME, methodName, cacheKey);
    try {
      fs = rm.createSession(sid.toString());
      // Returns false on error as well as when the cache declines the entry.
      cached = fs.putInCache(new FetchInfoImpl(resEntry));
    } catch (ResmgrStateException rse) {
      tracer.exception(sid, CLASS_NAME, methodName, rse);
    } catch (ResmgrException re) {
      tracer.exception(sid, CLASS_NAME, methodName, re);
    } finally {
      if(fs != null)
        rm.releaseSession(fs);
    }
    tracer.exit(sid, CLASS_NAME, methodName);
    return cached;
  }

  public void update(ID sid, URI cacheKey, String mediaType, HashMap metaData) {
    FetchSession fs = null;
    String methodName = "update";
    tracer.entry(sid, CLASS_NAME, methodName);
    try {
      fs = rm.createSession(sid.toString());
      // metaData is copied into a Hashtable, so it must hold no null keys or values. A null value
      // throws NullPointerException, which is not caught here.
      fs.update(cacheKey.toString(), new Hashtable(metaData));
    } catch (ResmgrException re) {
      tracer.exception(sid, CLASS_NAME, methodName, re);
    } finally {
      if(fs != null)
        rm.releaseSession(fs);
    }
    tracer.exit(sid, CLASS_NAME, methodName);
  }

//------------------------------------------------------------------------------
//                                     UTILITIES
//------------------------------------------------------------------------------

  public String toString() {
    StringBuffer sb = new StringBuffer("[ResResolver ");
    sb.append("(config=").append(properties).append(") ");
    sb.append("(rm=").append(rm).append(") ");
    sb.append(']');
    return sb.toString();
  }

//------------------------------------------------------------------------------
//                                     UTILITIES
//------------------------------------------------------------------------------
  private static final HashMap getSettings()  throws IllegalStateException {

    HashMap settings = properties;

    // A map given to setConfiguration is returned as is, without the missing-value checks below.
    // Otherwise settings are rebuilt from configuration on every call, including each builtin
    // resolution.
    if(settings == null) {
      ConfigComponentService config = ConfigFactory.getConfigComponent();
      String name = null, value = null;
      settings = new HashMap(11);
      try {
        // name always holds the key being read, so a parse failure is reported against that key.
        name = CACHING;
        value = config.get(CACHING);
        settings.put(CACHING, Boolean_valueOf(CACHING, value));

        settings.put(CACHE_PATH, (value = config.get((name = CACHE_PATH))));

        // integer values
        settings.put(CACHE_FILE_SIZE, Integer.valueOf((value = config.get((name=CACHE_FILE_SIZE)))));
        settings.put(CACHE_MEM_SIZE, Integer.valueOf((value = config.get((name=CACHE_MEM_SIZE)))));
        settings.put(CACHE_FILE_MAX_LEN, Integer.valueOf((value = config.get((name=CACHE_FILE_MAX_LEN)))));
        settings.put(CACHE_FILE_THOLD, Integer.valueOf((value = config.get((name=CACHE_FILE_THOLD)))));
        settings.put(FETCH_THREADS, Integer.valueOf((value = config.get((name=FETCH_THREADS)))));

        // long values
        settings.put(FETCH_EXPIRES, Long.valueOf((value = config.get((name=FETCH_EXPIRES)))));

        settings.put(FETCH_BUILTIN_URL, (value = config.get((name=FETCH_BUILTIN_URL))));

        /**
         * Obtain stream threshold value
         */
        value = config.get((name=STREAM_THOLD)).trim();
        settings.put(STREAM_THOLD, new Long(ConfigValueUtils.parseValueAsLong(value,1024)));
      } catch (IllegalArgumentException iae) {
        // NumberFormatException is an IllegalArgumentException, so a non-numeric value ends up
        // here. A null value passed to Integer.valueOf or Long.valueOf does too.
        throw new IllegalStateException(name + ": " + iae.getMessage());
      } catch (Exception e) {}

      // additional validation
      if (settings.get(CACHING)==null) {
           throw new IllegalStateException(
                 "Missing Property Value:" + CACHING);
      }

	  if (settings.get(CACHE_PATH)==null) {
       throw new IllegalStateException(
             "Missing Property Value:" + CACHE_PATH);
      }

	  if (settings.get(CACHE_FILE_SIZE)==null) {
       throw new IllegalStateException(
             "Missing Property Value:" + CACHE_FILE_SIZE);
      }

	  if (settings.get(CACHE_MEM_SIZE)==null) {
       throw new IllegalStateException(
             "Missing Property Value:" + CACHE_MEM_SIZE);
       }
 	  if (settings.get(CACHE_FILE_MAX_LEN)==null) {
       throw new IllegalStateException(
             "Missing Property Value:" + CACHE_FILE_MAX_LEN);
      }

	  if (settings.get(CACHE_FILE_THOLD)==null) {
       throw new IllegalStateException(
             "Missing Property Value:" + CACHE_FILE_THOLD);
      }

	  if (settings.get(FETCH_THREADS)==null) {
       throw new IllegalStateException(
             "Missing Property Value:" + FETCH_THREADS);
      }

	  if (settings.get(FETCH_EXPIRES)==null) {
       throw new IllegalStateException(
             "Missing Property Value:" + FETCH_EXPIRES);
      }

      if (settings.get(FETCH_BUILTIN_URL)==null) {
       throw new IllegalStateException(
             "Missing Property Value:" + FETCH_BUILTIN_URL);
      }

      if (settings.get(STREAM_THOLD)==null) {
       throw new IllegalStateException(
             "Missing Property Value:" + STREAM_THOLD);
      }
    }
    return settings;
  }
  
  /**
  * Sets properties
  * A new HashMap is not created
  * @param properties The HashMap of properties to take from
  */
  
  public static final void setConfiguration(HashMap properties) {
	  tracer.entry(null, CLASS_NAME, "setConfiguration");
	  // The map is kept by reference and used only when the singleton is next constructed. An
	  // existing instance is unaffected until shutdown.
	  ResResolver.properties = properties;
	  tracer.exit(null, CLASS_NAME, "setConfiguration");
  }
  
  /**
   * The URI is rebuilt from scheme and scheme-specific part only, so any fragment is not carried
   * over. getSchemeSpecificPart is decoded, e.g. "%20" becomes a space, which can make the rebuilt
   * string unparsable. In that case the original URI is kept.
   */
  private static final URI TRUNCATE(URI source) {
    String  scheme = source.getScheme();
    StringBuffer fetchURI = new StringBuffer (scheme).append(':');
    fetchURI.append( NORMALIZE(scheme, source.getSchemeSpecificPart()) );
    try {
      source = new URI(fetchURI.toString());
    } catch(URISyntaxException e) {
      // keep the original URI
    }
    return source;
  }

  private static String NORMALIZE (String scheme, String schemePart)
  {
    String normalized = schemePart;
    // Any URI with a scheme has a non-empty scheme-specific part, so charAt(0) is in range.
    if (scheme != null && schemePart.charAt (0) == '/') {
      for (int i = 1; i < schemePart.length(); i++) {
        if (schemePart.charAt (i) != '/') {
          // If there is more then one slash in the first position,
          // then we need to delete one of them. However if there are
          // only two slashes, then we could be looking at the scheme
          // specific part for http (without the protocol server part)
          if (scheme.startsWith (SCHEME_HTTP)) {
            normalized = "//" + schemePart.substring (i);
          } else if (scheme.equalsIgnoreCase(SCHEME_FILE)) {
            normalized = "/" + schemePart.substring (i);
          }

          // All other schema types are just copied over.
          break;
        }
      }
    }
    return normalized;
  }

  private static final URI BUILTINS(URI source, ResRequest request, FetchNotifier fn) {
    String methodName = "BUILTINS";
    // The scheme comparison is case-sensitive, so only lowercase "builtin" is mapped.
    if(source.getScheme().equals(SCHEME_BUILTIN)) {
      /**
       * Builtin URIs map to <builtinURL>/<locale>/<ssp>; a query part is
       * kept only in the proxy URI reported back to the caller.
       */
      HashMap settings = getSettings();
      StringBuffer sb = new StringBuffer((String)settings.get(FETCH_BUILTIN_URL));
      String ssp = source.getSchemeSpecificPart();
      int pos = ssp.indexOf('?');
      if(sb.charAt(sb.length()-1) != '/')
        sb.append('/');
      sb.append(request.locale); /* <locale> portion of relative builtinURL */
      sb.append('/');
      if(pos == -1) {
        sb.append(ssp);
      } else {
        fn.proxyURI = sb.toString() + ssp;
        sb.append(ssp.substring(0, pos));
      }
      try {
        // If the mapped string does not parse, the builtin URI is returned unchanged after
        // tracing.
        source = new URI(sb.toString());
      } catch (URISyntaxException use) {
        tracer.exception(null, CLASS_NAME, methodName, use);
      }
    }
    return source;
  }

  /**
   * Stricter than Boolean.valueOf, which maps any text other than "true" to false. Here anything
   * except true or false in any case is rejected, and a null value throws NullPointerException.
   */
  private static final Boolean Boolean_valueOf(String name, String bool)
    throws IllegalArgumentException {
    Boolean result = null;
    if (bool.equalsIgnoreCase("true")) {
      result = Boolean.TRUE;
    } else if(bool.equalsIgnoreCase("false")) {
      result = Boolean.FALSE;
    } else {
      throw new IllegalArgumentException("Invalid property value:" + name + ":" + bool);
    }
    return result;
  }

/**
 * Overide cacheKey to include symbolic name for codec in audio flows rather
 * than media type value only.
 */
private String getCacheKey(ID sid, String uri, ResRequest request) {

  String TYPE_AUDIO = "audio/";
  String CODEC_DEF  = "G711ulaw";

  String mediaType = request.validMediaTypes;

  if((mediaType != null) && (mediaType.indexOf(TYPE_AUDIO) > -1)) {
    Hashtable sdp = SDP.get(sid.getSession());
    String codec = sdp != null?(String)sdp.get("output-codec"):CODEC_DEF;
    StringBuffer sb = new StringBuffer(uri).append('_');
    sb.append((codec != null)?codec:CODEC_DEF);
    uri = sb.toString();
  }
  return uri;
}

}
