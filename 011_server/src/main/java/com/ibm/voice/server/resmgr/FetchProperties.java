/*
 * Holds the settings for one fetch, such as URI, GET or POST method, timeout, cache freshness
 * limits, accepted media types, locale, submit data and session. It also holds the FetchEvent that
 * reports the outcome and a FetchTimerTask that can mark the fetch as timed out. Instance fields
 * start from static defaults, and the static setters change those defaults only for objects
 * created or reset afterwards. The FetchEvent's data, properties and cache flag can be read only
 * once its state is FETCH_FINISHED, and its error code only in FETCH_ERROR. If the timer task runs
 * while the fetch is still started and its session active, it switches the event to FETCH_TIMEOUT
 * and passes it to fetchListener; reset cancels that task and builds a fresh one so the object can
 * serve another fetch.
 */
package com.ibm.voice.server.resmgr;

import com.ibm.voice.server.common.ID;

import java.util.EventObject;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimerTask;

/**
 * These properties specifyies the attributes of a fetch. FetchProperties are used by the fetch() call of the FetchManager.
 * They describe attributes of a fetch such as the timeout, the method of fetching, the set of valid media types, the URI to fetch etc.
 */
public final class FetchProperties {


    public static final int POST = 1;
    public static final int GET = 2;
    public static final long DATE_TIME_UNKNOWN = -1L;
    private static final String CLASS = "FetchProperties";
    static final String DEFAULT_MEDIA_TYPE = "text/plain";

    /**
     * The listener and session start null; run reads fetchSession while the event is still
     * started, and fetchListener on a timeout, so both must be set before the task can fire.
     */
    public FetchProperties() {
        fetchEvent = new FetchEvent();
        fetchTimerTaskProxy = new FetchTimerTaskProxy(this);
    }

    public FetchProperties(String uri) {
        this();
        fetchURI = uri;
        fetchEvent.setURI(fetchURI);
    }

    /**
     * Both copies are updated so that the event handed to the listener reports the same URI.
     */
    public void setURI(String uri) {
        this.fetchURI = uri;
        fetchEvent.setURI(fetchURI);
    }

    /**
     * Shared by all instances; existing objects keep the value already copied into fetchTimeout
     * until they are reset.
     */
    public static void setDefaultFetchTimeout(long milliseconds) {
        DEFAULT_FETCH_TIMEOUT = milliseconds;
    }

    public static void setDefaultMaxAge(long milliseconds) {
        DEFAULT_MAXAGE = milliseconds;
    }

    public static void setDefaultMaxStale(long milliseconds) {
        DEFAULT_MAXSTALE = milliseconds;
    }

    public void setFetchTimeout(long milliseconds) {
        this.fetchTimeout = milliseconds;
    }

    public void setMaxAge(long milliseconds) {
        this.maxAge = milliseconds;
    }

    public void setMinFresh(long milliseconds) {
        this.minFresh = milliseconds;
    }

    public void setMaxStale(long milliseconds) {
        this.maxStale = milliseconds;
    }

    public void setRequestMethod(int method) {
        this.method = method;
    }

    public void setValidMediaTypes(String types) {
        this.validMediaTypes = types;
    }

    public void setCacheEnabled(boolean flag) {
        this.cacheEnabled = flag;
    }

    public void setSubmit(Submit submit) {
        this.submit = submit;
    }

    public void setLocale(Locale loc) {
        this.locale = loc;
    }

    public void setPriorityCode(int priority) {
        this.priorityCode = priority;
    }

    public void setRequestCacheData(boolean flag) {
        this.requestCacheData = flag;
    }

    public void setSessionID(ID sid) {
        this.sid = sid;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheEntryKey = cacheKey;
    }

    public void setCacheEnabledType(int cacheEnabledType) {
        this.cacheEnabledType = cacheEnabledType;
    }

	/** The existence of a non-null cache entry may cause the ResourceManager to
	 *  not perform the fetch, or use offline cache.
	 *  To always force a re-fetch for this fetch, set this to true.
	 *  The cache will be updated with the latest fetched data.<br>
	 *  By default this is set to false. */
	public void setCacheRefresh(boolean b) {
		this.cacheRefresh = b;
	}

   /**
    * Cancelling comes first because cancel clears fetchTimerTaskProxy, which reInitTimerTask then
    * replaces. A new FetchEvent is built so that a listener still holding the old one sees no
    * change. priorityCode and requestCacheData keep their current values.
    */
   public void reset() {
      reInitTimerTask();
      fetchEvent = new FetchEvent();
      sid = null;
      cacheEntryKey = null;
      locale = null;
      submit = null;
      fetchListener = null;
      fetchSession = null;
      cacheEnabled = true;
      method = GET;
      fetchURI = null;
      validMediaTypes = DEFAULT_MEDIA_TYPE;
      fetchTimeout = DEFAULT_FETCH_TIMEOUT;
      maxAge = DEFAULT_MAXAGE;
      maxStale = DEFAULT_MAXSTALE;
      minFresh = DEFAULT_MINFRESH;
      cacheRefresh = false;
      cacheEnabledType = CACHE_NORMAL;
    }


    public String toString() {
        StringBuffer s = new StringBuffer(200);
        s.append(super.toString());
        s.append("[");
        s.append("(uri=").append(fetchURI).append("),");
        s.append("(validmediatypes=").append(validMediaTypes).append("),");
        s.append("(fetchtimeout=").append(fetchTimeout).append("),");
        s.append("(maxage=").append(maxAge).append("),");
        s.append("(minfresh=").append(minFresh).append("),");
        s.append("(maxstale=").append(maxStale).append("),");
        s.append("(method=").append(method).append("),");
        s.append("(cacheenabled=").append(cacheEnabled).append("),");
        // cacheEnabledType indexes CACHE_TYPES, so CACHE_NORMAL prints normal and CACHE_DIRECTIVES
        // prints directives.
        s.append("(cacheEnabledType=").append(CACHE_TYPES[cacheEnabledType]).append("),");
        s.append("(submit=").append(submit).append("),");
        s.append("(locale=").append(locale).append("),");
        s.append("(requestdata=").append(requestCacheData).append("),");
        s.append("(sid=").append(sid).append("),");
        s.append("(cacheEntryKey=").append(cacheEntryKey).append("),");
        s.append("(cacheRefresh=").append(cacheRefresh).append(")");
        s.append("]");

        return s.toString();
    }

    /**
     * The current timer task is reached through this proxy; cancel sets it to null, so
     * fetchTimerTask() works only after a constructor or reInitTimerTask has put a new proxy in
     * place.
     */
    FetchTimerTaskProxy fetchTimerTaskProxy = null;

    FetchTimerTask fetchTimerTask() {
        return fetchTimerTaskProxy.ftt;
    }

    FetchEvent fetchEvent=null;
    Locale locale=null;
    Submit submit=null;
    FetchListener fetchListener=null;
    FetchSession fetchSession=null;
    //Perhaps use a class instead of a string to get the valid media types.
    String validMediaTypes=DEFAULT_MEDIA_TYPE;
    private String fetchURI = null;
    ID sid;
    String cacheEntryKey;

	/**
	 * This is used to determine whether the fetch should be 
	 * performed even if offline there is an entry in the cache.
	 * (If false the cache may be used).
	 */
   boolean cacheRefresh = false;

    //Request or don't request cache data in the fetch event
    boolean requestCacheData = true;

    int priorityCode = 4;
    boolean cacheEnabled=true;
    int method = GET;
    /**
     * Each starts from the static default current at construction time; those defaults are -1
     * until a setter changes them.
     */
    long fetchTimeout = DEFAULT_FETCH_TIMEOUT;
    long maxAge = DEFAULT_MAXAGE;
    long maxStale = DEFAULT_MAXSTALE;
    long minFresh = DEFAULT_MINFRESH;
    /**
     * Read by the instance field initializers above and by reset; statics are initialized before
     * any instance exists, so new objects see their current values.
     */
    private static long DEFAULT_FETCH_TIMEOUT = -1L;
    private static long DEFAULT_MAXAGE = -1L;
    private static long DEFAULT_MAXSTALE = -1L;
    private static long DEFAULT_MINFRESH = -1L;

    public static final int CACHE_NORMAL = 0;
    public static final int CACHE_DIRECTIVES= 1;
    /**
     * Labels for CACHE_NORMAL and CACHE_DIRECTIVES, in that index order.
     */
    static final String[] CACHE_TYPES={"normal", "directives"};

    //indicates to use full cache functionality, or just cache directives for the operation.
    int cacheEnabledType=CACHE_NORMAL;

    String getFetchURI() {
        return fetchURI;
    }

    // Cancels the current timer task and replaces it with a fresh one
    void reInitTimerTask() {
        // The old task is cancelled so that a pending run finds its fp reference cleared and does
        // nothing; a java.util.Timer will not schedule a cancelled task again, so a new one is
        // needed.
        fetchTimerTask().cancel();
        fetchTimerTaskProxy = new FetchTimerTaskProxy(this);
    }

    boolean isPost() {
        boolean flag = false;
        if (method == POST) {
            flag = true;
        }
        return flag;
    }
    boolean isGet() {
        boolean flag = false;
        if (method == GET) {
            flag = true;
        }
        return flag;
    }
    boolean isSubmit() {
        boolean flag = false;
        // True whenever a Submit object is set, independent of the GET or POST method.
        if (submit != null) {
            flag = true;
        }
        return flag;
    }

    /**
     * Outcome of one fetch, whose event source is the owning FetchProperties. The state starts at
     * FETCH_STARTED and moves through setState to FETCH_FINISHED, FETCH_TIMEOUT or FETCH_ERROR.
     * The setters have no state check, so the fetcher can fill in data and properties before it
     * marks the event finished.
     */
    public final class FetchEvent extends EventObject implements FetchInfo {

    // *************FetchInfo methods*************

    //Current state just indicates started/finished/error/timeout?
    public static final int FETCH_STARTED = 0;
    public static final int FETCH_FINISHED = 1;
    public static final int FETCH_TIMEOUT = 2;
    public static final int FETCH_ERROR = -1;

    public Object getSource() {
        return ((Object)source);
    }
    public int getState() {
        return eventState;
    }

    /**
     * Takes the Content-Type property, cuts it after HttpHeaders.CHARSET and then after the next
     * '=', trims it, turns double quotes into spaces and trims again, so a quoted UTF-8 value
     * gives UTF-8. The result is cached; if nothing is found, the field stays null and parsing is
     * repeated on the next call.
     */
    public String getCharset() throws FetchStateException {
        if (eventState != FETCH_FINISHED){
            throw new FetchStateException("FetchProperties.FetchEvent::getCharset - The state of the Fetch Event must be FETCH_FINISHED.");
        }
        String content_type = null;
        if( this.charset == null ){
            Object o = fetchInfoProperties.get(HttpHeaders.CONTENT_TYPE);
            if(o != null ){
                content_type = (String) o;
                StringBuffer ct_Buff = new StringBuffer(content_type);
                int charsetIndex = ct_Buff.indexOf(HttpHeaders.CHARSET);
                if( charsetIndex !=  -1){
                    int subStrIndex = charsetIndex + HttpHeaders.CHARSET.length();
                    ct_Buff = new StringBuffer (ct_Buff.substring(subStrIndex));
                    int equalIndex = ct_Buff.indexOf("=");
                    if( equalIndex != -1 ){
                        subStrIndex = equalIndex + 1;
                        ct_Buff = new StringBuffer (ct_Buff.substring(subStrIndex));
                        charset = ct_Buff.toString().trim().replace('"', ' ').trim();
                    }
                }
            }
        }
        return charset;
    }
    /**
     * Only valid after a failure; -1 is returned if the fetcher set no code.
     */
    public int getErrorCode() throws FetchStateException {
        if (eventState != FETCH_ERROR){
            throw new FetchStateException("FetchProperties.FetchEvent::getErrorCode - The state of the Fetch Event must be FETCH_ERROR.");
        }
        return errorCode;
    }

    public boolean isFromCache() throws FetchStateException {
        if (eventState != FETCH_FINISHED){
            throw new FetchStateException("FetchProperties.FetchEvent::isFromCache - The state of the Fetch Event must be FETCH_FINISHED.");
        }
        return this.isFromCache;
    }

    //Place a URI on the fetch event ...
    public void setURI(String uri) {
        this.eventURI = uri;
    }
    public String getURI() {
        return eventURI;
    }

    //Place the data from the fetched uri on the fetch event ...
    public void setData(Object data, int dataFlavor) {
        // dataFlavor is expected to be one of the FLAVOR constants, because toString names only
        // those four.
        this.data = data;
        this.dataFlavor = dataFlavor;
    }
    public Object getData() throws FetchStateException {
        if (eventState != FETCH_FINISHED){
            throw new FetchStateException("FetchProperties.FetchEvent::getCacheData - The state of the Fetch Event must be FETCH_FINISHED.");
        }
        return this.data;
    }
    public int getDataFlavor() throws FetchStateException {
        if (eventState != FETCH_FINISHED){
            throw new FetchStateException("FetchProperties.FetchEvent::getDataFlavor - The state of the Fetch Event must be FETCH_FINISHED.");
        }
        return this.dataFlavor;
    }

      //Place a specific property on the fetch event ...
    public void setProperty(String propertyName, String propertyObj) {
        // The table is created only when the first single property is added.
        if (fetchInfoProperties == null){
            fetchInfoProperties = new Hashtable(3);
        }
        fetchInfoProperties.put(propertyName,propertyObj);
    }
    public Object getProperty(String propertyName) throws FetchStateException {
        if (eventState != FETCH_FINISHED){
            throw new FetchStateException("FetchProperties.FetchEvent::getProperty - The state of the Fetch Event must be FETCH_FINISHED.");
        }
        return fetchInfoProperties.get(propertyName);
    }

    /**
     * Stores the given table itself and replaces any properties set before.
     */
    public void setProperties(Hashtable properties) {
        fetchInfoProperties = properties;
    }
    public Hashtable getProperties()  throws FetchStateException {
        if (eventState != FETCH_FINISHED){
            throw new FetchStateException("FetchProperties.FetchEvent::getProperties - The state of the Fetch Event must be FETCH_FINISHED.");
        }
        return fetchInfoProperties;
    }

    /**
     * Package-private, so only resource-manager code can move the state; the timer task uses it to
     * mark a timeout.
     */
    void setState(int state) {
        this.eventState = state;
    }

    /**
     * A flavor value outside the four constants prints as null.
     */
    public String toString() {
        String flavor = null;
        if (dataFlavor == FLAVOR_BYTES) {
            flavor = STR_BYTES;
        } else if (dataFlavor == FLAVOR_STREAM) {
            flavor = STR_STREAM;
        } else if (dataFlavor == FLAVOR_SERIALIZABLE) {
            flavor = STR_SERIALIZABLE;
        } else if (dataFlavor == FLAVOR_UNKNOWN) {
            flavor = STR_UNKNOWN;
        }
        StringBuffer s = new StringBuffer();
        s.append(super.toString());
        s.append('[');
        s.append("(state="+eventState+"),");
        s.append("(isfromcache="+isFromCache+"),");
        s.append("(httperrorcode="+errorCode+"),");
        s.append("(uri="+eventURI+"),");
        s.append("(cacheKey="+cacheKey+"),");
        s.append("(dataflavor="+flavor+"),");
        s.append("(properties="+fetchInfoProperties+")");
        s.append(']');
        return s.toString();
    }

    // *************Attributes on the class*************
    Hashtable fetchInfoProperties = null;

    String cacheKey  = null;

    private String charset = null;

    Object data = null;

    private String eventURI  = null;

    private int eventState = FETCH_STARTED;
    
    int dataFlavor  = FLAVOR_UNKNOWN;

    /** The HTTP error code of a failed fetch. */
    int errorCode = -1;


    /** True if the fetch data was retrieved from the cache, without going to
     * the network.
     */
  	boolean isFromCache=false;
    
   // TODO call this private ...
   FetchEvent(){
      // The enclosing FetchProperties becomes the event source, which getSource returns.
      super(FetchProperties.this);
   };
   private static final String ERROR_MUST_BE_FETCH_FINISHED="The state of the Fetch Event must be FETCH_FINISHED.";
   private static final String ERROR_MUST_BE_FETCH_ERROR="The state of the Fetch Event must be FETCH_ERROR.";
   private static final String STR_BYTES="Bytes";
   private static final String STR_STREAM="Stream";
   private static final String STR_SERIALIZABLE="Serializable";
   private static final String STR_UNKNOWN="Unknown";
  }

  /**
   * Each proxy creates exactly one task, so a new proxy always means a new task.
   */
  static class FetchTimerTaskProxy {
    FetchTimerTaskProxy(FetchProperties fp) {
        ftt = new FetchTimerTask(fp);
    }
    FetchTimerTask ftt;
  }

  /**
   * stateLock orders run against cancel and finalize, so fp cannot become null while run is using
   * it.
   */
  static final class FetchTimerTask extends TimerTask {
    FetchTimerTask(FetchProperties fp) {
        this.fp = fp;
        this.stateLock = new Object();
    }

    public void run() {
      synchronized (stateLock) {
        if (fp != null) {
            synchronized (fp) {
                // The test and the change happen under the FetchProperties lock, so they are one
                // step for any code that also synchronizes on it. A fetch that has already
                // finished or failed, or whose session is inactive, is left alone.
                if ((fp.fetchEvent.getState() == (FetchEvent.FETCH_STARTED)) && (fp.fetchSession.sessionIsActive)) {
                    fp.fetchEvent.setState(FetchEvent.FETCH_TIMEOUT);
                }
            }

            //notify the app ....
            if (fp.fetchEvent.getState() == FetchEvent.FETCH_TIMEOUT) {
                // Reached for any FETCH_TIMEOUT state, including one set before this run; the
                // listener is called while only stateLock is held.
                fp.fetchListener.fetchPerformed(fp.fetchEvent);
                if (ResourceManager.tracer.isLoggable(16L)) {
                    ResourceManager.tracer.trace(null, 16L, CLASS, "run", "resource timed out - " + fp.getFetchURI());
                }
            }
        }
      }
    }

    /**
     * Cutting both links under stateLock means that a run starting afterwards finds fp null and
     * returns at once; after that, the TimerTask itself is cancelled.
     */
    public boolean cancel() {
        synchronized (stateLock) {
            fp.fetchTimerTaskProxy = null;
            fp = null;
        }
        return super.cancel();
    }

    /**
     * Clears the same links when the task is collected.
     */
    protected void finalize() throws Throwable {
        synchronized (stateLock) {
            fp.fetchTimerTaskProxy = null;
            fp = null;
        }
        super.finalize();
    }

    private FetchProperties fp;
    private Object stateLock;
  }

}
