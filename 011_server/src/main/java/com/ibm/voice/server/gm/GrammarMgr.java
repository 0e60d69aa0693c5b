/*
 * Compiles speech grammars into files in an on-disk cache directory and keeps a serialized
 * descriptor next to each compiled file, reusing both when the same source is defined again.
 * define takes an external grammar through ResResolver, or wraps an inline grammar in
 * InlineResEntry, builds the cache file name, and then either loads the stored descriptor or
 * compiles through a CompilerService. undefine checks the resolver's cache and the descriptor's
 * timestamps before _undefine deletes both files and reports the freed bytes to GrammarCacheAgent.
 * The agent calls back through CacheUserAgentProxy, which asks the current GrammarCachePatron
 * whether a grammar may be unloaded. A single instance is built lazily by getGrammarMgr and
 * cleared by shutdown.
 */
package com.ibm.voice.server.gm;

import com.ibm.speech.grammar.CompilerService;
import com.ibm.speech.grammar.CompilerServiceCreationException;
import com.ibm.speech.grammar.CompilerServiceException;
import com.ibm.speech.grammar.CompilerServiceManager;
import com.ibm.speech.grammar.CompilerServiceNotSupportedException;
import com.ibm.speech.grammar.CompilerServiceUnsupportedLanguageException;
import com.ibm.speech.grammar.IBMCompilerService;
import com.ibm.speech.pkg.PkgSwapStreamFactory;
import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.rr.ResEntry;
import com.ibm.voice.server.rr.ResRequest;
import com.ibm.voice.server.rr.ResResolver;
import com.ibm.voice.server.rr.ResResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.Adler32;

/**
 * The GrammarMgr translates grammars as defined by {@link GrammarInfo} instances
 * into Compiled Grammar Files. <p>
 * GrammarMgr maintains an on-disk, L2 cache of <code>GrammarDescriptor</code>s. 
 * This object is used to encapsulate information needed to register a grammar 
 * with the recognition engine.  The grammar descriptors reference the compiled 
 * grammar files which reside in the cache directory.
 * <p>
 * Each cache entry consists of two files, one file for the compiled grammar and a shadow 
 * file for the descriptor.  The descriptor is a serialization of a GrammarDescriptor 
 * instance and is named after the compiled grammar file with a ".gd" extension.
 * <p>
 * The file name is built from the converted request URI, the converted fragment (if any),
 * the converted session id (only when caching is restricted by the Cache-Control header)
 * and the last modified time. If the file name exceeds the configured maximum length, 
 * the converted request URI is replaced by a shortened form carrying a checksum.
 */
public class GrammarMgr implements Serializable 
{ 
    /**
     * Names accepted after the "&IBMWVS&" marker in a fragment; checkWVSparm rejects any other
     * name, and the comparison is case-sensitive.
     */
    public static final String WVS_RULE="Rule";
    public static final String WVS_PARENT="Parent";
    public static final String WVS_PARM="Parm";
    public static final String WVS_MODE="Mode";

	/**
	 * Returned by define. shouldSaveGD is set only after a fresh compile, so a descriptor read
	 * back from the cache is reported as not needing a save; grammarDescriptorName is the ".gd"
	 * file that saveGDEntry can write.
	 */
	public class DefineResult{
		/**
		 * @return Returns the grammarDescriptor name.
		 */
		public File getGrammarDescriptorName() {
			return grammarDescriptorName;
		}

		/**
		 * @param grammarDescriptorName The grammarDescriptor name to set.
		 */
		public void setGrammarDescriptorName(File grammarDescriptorName) {
			this.grammarDescriptorName = grammarDescriptorName;
		}

		public GrammarDescriptor getGrammarDescriptor() {
			return grammarDescriptor;
		}

		public void setGrammarDescriptor(GrammarDescriptor grammarDescriptor) {
			this.grammarDescriptor = grammarDescriptor;
		}

		public boolean isShouldSaveGD() {
			return shouldSaveGD;
		}

		public void setShouldSaveGD(boolean shouldSaveGD) {
			this.shouldSaveGD = shouldSaveGD;
		}

		private boolean shouldSaveGD = false;
		private GrammarDescriptor grammarDescriptor = null;
		private File grammarDescriptorName = null;

	}
	/**
	 * Lets an inline grammar take the same naming and compile path as a fetched resource. The
	 * flavor is 0 when the resource is a decoded String (the content type names a charset) and 1
	 * when it is the raw byte array; _compile branches on these values. Every HTTP property is
	 * kept as a String, and all except Cache-Control are decimal milliseconds.
	 */
	private class InlineResEntry implements ResEntry 
	{
		private Object resource;
		private String uris;
		private URI uri;
		private int flavor;
		private String EXPIRES;
        private String LAST_MODIFIED;
        private String DATE;
        private String CACHE_CONTROL;

        InlineResEntry(ID sid, GrammarInfo g) throws GrammarRequestException
        {
            long now=System.currentTimeMillis();
        	String contType=g.getContentType();
        	String charset=null;
        	if (contType!=null) {
        	     // Adding 8 skips the length of "charset=" and keeps the rest of the header, so
        	     // "application/srgs+xml;charset=ISO-8859-1" yields "ISO-8859-1".
        	     int charsetPos=contType.indexOf("charset=");	
        	     if (charsetPos>-1) {
        	    	 charset=contType.substring(charsetPos+8);
        	     }
            }
            if (charset!=null) {
        	    try {
                    // An unknown charset name raises UnsupportedEncodingException, which is
                    // reported to the caller as a GrammarRequestException.
                    resource=new String(g.getInlineGrammar(),charset);
        			flavor=0;
        		} catch(UnsupportedEncodingException uee) {
        			throw new GrammarRequestException("Inline Grammar Request specifies an unsupported encoding",uee);
        		}
            }
            else {
        	    resource=g.getInlineGrammar();
        		flavor=1;
            }
    		// The content location is preferred as the entry URI; DATE is always the construction
    		// time.
    		uri=g.getContentLocation();
    		DATE=String.valueOf(now);

    		if (uri==null) {
    			uri=g.getContentID();
    			// when reqests specify inline grammar without content location,
    			// add a checksum based URI so grammar can still be cached.
    			if (uri==null) {
    				throw new GrammarRequestException("Inline Grammar defines neither content-location or content-id");
    			}
    			// Without a content location, the content ID only has to be present; the URI is
    			// then always replaced by a checksum URI built from the Adler32 of all bytes, the
    			// length, and four sample bytes at positions i*length/5. For 100 bytes the samples
    			// are bytes 20, 40, 60 and 80, printed as signed decimals:
    			// "chksum:<adler>!100!<b20>!<b40>!<b60>!<b80>". With 1 to 4 bytes the step is 0,
    			// so byte 0 is sampled four times.
    			Adler32 chkSumCalc=new Adler32();
    			StringBuffer uriBuf=new StringBuffer(64);
    			int CHECKDIGITS=5;
    			char SEP='!';
    			byte[] gramBytes=g.getInlineGrammar();
    			int checkDigitsPos=gramBytes.length/CHECKDIGITS;
    			// "private" makes getGDEntryName add the session to the file name, so checksum
    			// entries are kept per session. The "0" values keep Long.parseLong in _compile
    			// working.
    			CACHE_CONTROL="private";
    			EXPIRES="0";
    			LAST_MODIFIED="0";
    			chkSumCalc.update(gramBytes);
    			uriBuf.append("chksum:").append(chkSumCalc.getValue());
    			uriBuf.append(SEP).append(gramBytes.length);
    			for(int i=1; i<CHECKDIGITS; i++) {
    				uriBuf.append(SEP).append(gramBytes[i*checkDigitsPos]);
    			}
    			uri=URI.create(uriBuf.toString());
    		}
    		else {
    			// Only the headers are needed, so http and https connections use HEAD. A missing
    			// Date falls back to now, a missing Last-Modified to the date, and a missing
    			// Expires to date+defaultExpires. For example, a date of 1000 with the default
    			// 86400000 gives an expiry of 86401000.
    			try {
    	            URL url=new URL(uri.toString());
    	            URLConnection urlConn=url.openConnection();
    	            // Allow http HEAD Request method since we are just
    	            // fetching HTTP headers
    	            if (url.getProtocol().startsWith("http")) {
        				((HttpURLConnection)urlConn).setRequestMethod("HEAD");
    	            }
    	            urlConn.connect();
        	        long date=urlConn.getDate();
            		if (date==0L) date=now;
        	        long lastmodified=urlConn.getLastModified();
        			if (lastmodified==0L) lastmodified=date;
        			long expires=0L;
        	        String expireStr=urlConn.getHeaderField("Expires");
        	        if (expireStr==null) {
        	        	expires=date+defaultExpires;
        	        } 
        	        else {
            			expires=urlConn.getExpiration();
        	        }
        	        CACHE_CONTROL=urlConn.getHeaderField("Cache-Control");
        	        
        	        EXPIRES=String.valueOf(expires);
        			LAST_MODIFIED=String.valueOf(lastmodified);
        			
        			// drop the fragment identifier from the cached URI
        			if (uri.getFragment()!=null) {
        				StringBuffer fetchURI=new StringBuffer(uri.getScheme());
        				fetchURI.append(':').append(uri.getSchemeSpecificPart());
        				uri=URI.create(fetchURI.toString());
        			}
        			
        			urlConn=null;
    			} catch (Exception e) {
        			// Any failure, including a malformed URL or a failed connection, falls back to
        			// public caching with an expiry of now+defaultExpires and last-modified "0".
        			// If the failure comes before the fragment step, the URI keeps its fragment.
        			CACHE_CONTROL="public";
        	        EXPIRES=String.valueOf(now+defaultExpires);
        			LAST_MODIFIED="0";
        			logger.msg(sid,1L,
        					CLASS_NAME,"<init>",
        					"CWVGM1003I",uri);
        	        }
        		}
    		// The string form is fixed here, so getURIasString always matches the final URI.
    		uris=uri.toString();
        }
        
        /**
         * Only these four names are answered, with the String values set in the constructor; any
         * other name returns null.
         */
        public Object getHttpProperty(String name) 
        {
            if (name.equals("Expires"))
            	return EXPIRES;
            if (name.equals("Last-Modified"))
            	return LAST_MODIFIED;
            if (name.equals("Date"))
            	return DATE;
            if (name.equals("Cache-Control"))
            	return CACHE_CONTROL;
            
            return null;
        }

        public Object getResource() 
        {
            return resource;
        }

        public int getResourceFlavor()
        {
            return flavor;
        }

        public URI getURI() 
        {
            return uri;
        }

        public String getURIasString() 
        {
            return uris;
        }
    }
	/////////////////////////////////////////////////////////////////////
	// CONFIGURABLE ATTRIBUTES
	private long l2CacheMaxSize;
	/**
	 * The longest cache file name allowed before getGDEntryName switches to the COMPRESS form; the
	 * constructor requires at least 255.
	 */
	private int maxFileEntryLength;
	private String l2CacheDirPath;
	// ONLY USED FOR INLINE GRAMMARS WHEN CACHE CONTROL
	// DIRECTIVES ARE NOT PROVIDED.
	private long defaultExpires;
	//
	private float l2CacheTholdPct; 
	/**
	 * 0 for CACHE_NORMAL and 1 for CACHE_DIRECTIVES. It is passed to every ResRequest, and a value
	 * of 1 makes verifyResource ask for a cache refresh.
	 */
	private int CACHE_TYPE;
	/////////////////////////////////////////////////////////////////////
	// OPERATIONAL ATTRIBUTES
	private transient CompilerServiceManager cm;
	/**
	 * Transient, like cm, so neither is serialized; shutdown releases cm and notifies gcAgent.
	 */
	private transient GrammarCacheAgent gcAgent;
	private transient GrammarCachePatron gcPatron;
	
	static final String[] WVS_PARMS = { WVS_RULE, WVS_PARENT, WVS_PARM, WVS_MODE };
	/**
	 * Marks where WVS parameters start inside a fragment or URI; stripWvsParms, processWVSparms
	 * and _compile all search for it.
	 */
	static final String WVSKEY="&IBMWVS&";
	static final int WVSKEYLEN=WVSKEY.length();
	
	static final String CLASS_NAME="GrammarMgr";
	static final ITracer tracer =LogFactory.createTracer("IBM WVS","IBM WVS GramMgr");
	static final ILogger logger=LogFactory.createLogger("IBM WVS",
			"IBM WVS GramMgr","GramMgr");

	/**
	 * A descriptor file name is the compiled file name plus ".gd"; makeFSGName removes GD_EXT_LEN
	 * characters to go back the other way.
	 */
	protected static final String GD_EXT=".gd";
	protected static final int GD_EXT_LEN=GD_EXT.length();

	/**
	 * Used as the accepted media types when the GrammarInfo gives no content type.
	 */
	static final String ACCEPT_GRAM = "application/srgs, application/srgs+xml, application/grammar+xml, application/grammar, application/x-ibmfsg, text/*, */*";

	/**
	 * unload always returns false, so CacheUserAgentProxy.isInUse reports every grammar as in use
	 * until another patron is set.
	 */
	private static final GrammarCachePatron DEFAULT_CACHE_PATRON= 
		new GrammarCachePatron() 
		{
			public boolean unload(GrammarDescriptor gd)
			{
				return false;
			}
		};

	private static final String GM_CACHEFILESIZE="com.ibm.voice.server.gm.cachefilesize";
	
	/**
	 * Vendor parameter checked by define. Only the value ALL, which includes its quote characters
	 * and is compared case-insensitively, turns on the full-package mode.
	 */
	private static final String SAVE_PKG="com.ibm.voice.server.Save-Grammar-PKG";
	private static final String PKG=".pkg";
	private static final String ALL="\"all\"";
		
	private static final String CACHE_NORMAL="CACHE_NORMAL";
	private static final String CACHE_DIRECTIVES="CACHE_DIRECTIVES";
	
	/**
	 * 1024^3 = 1073741824 bytes, the starting transfer limit in cachePrecompiled.
	 */
	private static final long MAX_READ_COUNT=(long)Math.pow(1024.0,3.0);
	

	/**
	 * Callback given to GrammarCacheAgent. It reads gcPatron at every call, so a later
	 * setGrammarCachePatron takes effect at once. undefine passes a null session to _undefine and
	 * returns the number of bytes deleted.
	 */
	private class CacheUserAgentProxy implements GrammarCacheAgent.GrammarCacheUser 
	{
		public boolean isInUse(GrammarDescriptor gd) 
		{
			return !(gcPatron.unload(gd));
		}
		
		public long undefine(GrammarDescriptor gd)
		{
			return _undefine(null,gd);
		}
	}

	/**
	 * volatile so the double-checked test in getGrammarMgr never sees a partly built instance.
	 */
	private static volatile GrammarMgr gm=null; // singleton instance

	////////////////////////////////////////////////////////////////////
	// Only permit instantiation via getter method (init)
    // Constructs the grammar manager and the associated grammar cache
    // directory. 
    //
    private GrammarMgr() throws GrammarMgrStateException
    {
    	// Each setting has a default: cache directory /tmp/gml2/, 9 MB, name length 255, expiry
    	// 86400000 ms (one day), CACHE_NORMAL and a threshold of 0.8. Any failure reading the
    	// configuration becomes an IllegalStateException.
    	ConfigComponentService config = ConfigFactory.getConfigComponent();
		String methodName="<init>";
		tracer.entry(null,CLASS_NAME,methodName);
		String l2CacheName=null;
		String l2CacheSize=null;
		String l2CacheThold=null;
		String maxFileLen=null;
		String _defaultExpires=null;
		String cachetype=null;
		try {
			l2CacheName=config.get("com.ibm.voice.server.gm.cachename");
			if (l2CacheName==null)l2CacheName="/tmp/gml2/";
			l2CacheSize=config.get(GM_CACHEFILESIZE);
			if (l2CacheSize==null)l2CacheSize="9";
			maxFileLen=config.get("com.ibm.voice.server.rr.cachefilemaxfselen");
			if (maxFileLen==null)maxFileLen="255";
			_defaultExpires=config.get("com.ibm.voice.server.rr.fetchexpires");
			if (_defaultExpires==null)_defaultExpires="86400000";
			cachetype=config.get("com.ibm.voice.server.gm.cacheenabletype");
			if (cachetype==null)cachetype=CACHE_NORMAL;
			l2CacheThold=config.get("com.ibm.voice.server.gm.cachefilethold");
			if (l2CacheThold==null)l2CacheThold="0.8";

		} catch (Exception e) {
			throw new IllegalStateException("Unable to read configuration:"+
					e.getMessage());
		}
				
		File l2CachePath=new File(l2CacheName);
		if (!l2CachePath.isDirectory()) {
			if (!l2CachePath.mkdirs()) {
				throw new IllegalStateException("GrammarMgr::"+methodName+":"+
				"Unable to create "+l2CachePath.getAbsolutePath());
			}
		}
		// Ends with a separator, so getGDEntryName can append file names directly.
		l2CacheDirPath=l2CachePath.getAbsolutePath()+File.separator;

		try {
			// The size is given in megabytes and multiplied in long arithmetic: "9" becomes
			// 9*1024*1024 = 9437184 bytes.
			l2CacheMaxSize=(long)Integer.parseInt(l2CacheSize)*1024L*1024L;
			l2CacheTholdPct=Float.parseFloat(l2CacheThold);
			maxFileEntryLength=Integer.parseInt(maxFileLen);
			defaultExpires=Long.valueOf(_defaultExpires).longValue();
		} catch (NumberFormatException nfe) {
			throw new IllegalStateException("Invalid property value:"+
					nfe.getMessage());
		}
		// Checks run after parsing: the size must be positive, the name length at least 255, and
		// the threshold between 0.0 and 1.0 inclusive.
		if (l2CacheMaxSize<=0L)
			throw new IllegalStateException("Invalid property value:"+
				GM_CACHEFILESIZE+":"+l2CacheSize);
		if (maxFileEntryLength<255)
			throw new IllegalStateException("Invalid property value:"+
				"com.ibm.voice.server.rr.cachefilemaxfselen"+":"+maxFileLen);
		if (l2CacheTholdPct<0.0f||l2CacheTholdPct>1.0f)
			throw new IllegalStateException("Invalid property value:"+
				"com.ibm.voice.server.gm.cachefilethold"+":"+l2CacheThold);
		
		if (cachetype.equals(CACHE_NORMAL))
			CACHE_TYPE=0;
		else if (cachetype.equals(CACHE_DIRECTIVES))
			CACHE_TYPE=1;
		else 
			throw new IllegalStateException("Invalid proeperty value:"+
			"com.ibm.voice.server.gm.cacheenabletype"+":"+cachetype);



		// The return value is not kept.
		ResResolver.getResResolver();
		
		try {
			// The manager class is taken from the system property of the same name, with
			// IBMCompilerServiceManager as the default; any failure becomes a
			// GrammarMgrStateException.
			String compilerName=System.getProperty(
					"com.ibm.speech.grammar.CompilerServiceManager",
					"com.ibm.speech.grammar.IBMCompilerServiceManager");
			cm=CompilerServiceManager.newInstance(compilerName);
		} catch (Exception e) {
			tracer.exception(null,CLASS_NAME,methodName,e);
			throw new GrammarMgrStateException("Error initialialing Compiler Service Manager",e);
		}
			
		gcAgent=new GrammarCacheAgent(l2CachePath,l2CacheMaxSize,
				l2CacheTholdPct,new CacheUserAgentProxy());
		gcAgent.notifyCacheStartup();
		gcPatron=DEFAULT_CACHE_PATRON;
		tracer.exit(null,CLASS_NAME,methodName,gcAgent);
    }

	/**
	 * Returns the singleton instance of the GrammarMgr.
	 * @return grammar manager
	 * @throws IllegalStateException
	 */	
	public static final GrammarMgr getGrammarMgr() throws IllegalStateException
	{
		// Double-checked locking. Exceptions thrown by the constructor pass straight to the
		// caller, and gm stays null, so the next call tries again.
		if (gm==null) {
			synchronized(GrammarMgr.class) {
				if (gm==null) {
					gm=new GrammarMgr();
 					if (tracer.isLoggable(32L)) {
 						tracer.trace(null,32L,
 								CLASS_NAME,
 								"getGrammarMgr",
 								gm.toString());
					}
				}
			}
		}
		return gm;
	}

	
	/**
	 * Sets the interface implementation used to determine if grammars are 
	 * in use (and no longer cacheable).  Passing a null value as the 
	 * <code>GrammarCachePatron</code> reference restores the default patron, 
	 * which never permits a grammar to be unloaded.
	 * @param sid
	 * @param gcp
	 */
	public void setGrammarCachePatron(ID sid,
			GrammarCachePatron gcp)
	{
		// A null argument restores DEFAULT_CACHE_PATRON, so gcPatron is never null after this
		// call.
		if (gcp!=null)
			gcPatron=gcp;
		else
			gcPatron=DEFAULT_CACHE_PATRON;
	}
	
	/**
	 * Defines a grammar based on the specified {@link GrammarInfo}. This must be
	 * done prior to its activation. It consists of compiling the grammar 
	 * into a binary form suitable for use by the ASR/Recognition Engine, 
	 * or loading the descriptor of an already compiled grammar from the cache.
	 * 
	 * @param sid	session id.
	 * @param grammar grammar source information which is used to create
	 *        the {@link GrammarDescriptor}.
	 * @return result holding the grammar descriptor and its cache entry name.
	 * @throws GrammarSyntaxException  on failure to compile the rule
     * @throws GrammarFetchException   on failure to fetch a grammar file 
     * @throws GrammarRequestException on invalid grammar reference schemes 
     * @throws GrammarLanguageException on invalid/unsupported language
     * @throws GrammarException on other grammar failures
	 */
    public DefineResult define(ID sid, GrammarInfo grammar)
	throws GrammarSyntaxException, 
	GrammarRequestException,
	GrammarLanguageException,
	GrammarException
	{
		ResResolver resResolver = ResResolver.getResResolver();
		GrammarDescriptor gd=null;
		File gdName=null;
    	// In full-package mode define skips any cached descriptor and compiles again, and the
    	// resolver is asked to return cached data.
    	String gPKG=getVendorValue(SAVE_PKG,grammar.getVendorSpecificValues());
    	boolean isFatPKG=(gPKG!=null) && gPKG.equalsIgnoreCase(ALL);
		String methodName="define";
		DefineResult defineResult=new DefineResult();
		tracer.entry(sid,CLASS_NAME,methodName,grammar,gPKG);
		if (grammar.getSourceURI()!=null) {
			ResRequest request = new ResRequest();
			request.setBaseURI(grammar.getBaseURI());
			request.setSourceURI(grammar.getSourceURI());
			request.setCachingEnabled(true);
			request.setFetchTimeout(grammar.getFetchTimeout());
			request.setJoinEnabled(true);
			request.setLocale(grammar.getSpeechLang());
			request.setMaxAge(grammar.getMaxAge());
			request.setMaxStale(grammar.getMaxStale());
			request.setMinFresh(grammar.getMinFresh());
			request.setReturnCacheData(isFatPKG);
			// getMediaType replaces a missing content type with ACCEPT_GRAM.
			request.setValidMediaTypes(getMediaType(grammar.getContentType()));
			request.setCacheEnabledType(CACHE_TYPE);
			try {
				ResResponse response=null;
				// Fetch errors (state -1) and timeouts (state 2) are thrown here, before any cache
				// lookup.
				checkResponse((response=resResolver.resolve(sid,request)));
				// The lock is the interned URI string, so concurrent defines of the same resource
				// run the exists-then-compile sequence one at a time; _undefine also locks on an
				// interned source URI string.
				synchronized(response.getURIasString().intern()) {
					String fragment = grammar.getSourceURI().getFragment();
					// The name uses the fragment without its WVS parameters and with upper-case
					// letters replaced by their codes, so "#Main" and "#main" map to different
					// files: "Main" becomes "77ain".
					gdName=getGDEntryName(sid,response,osNeut(stripWvsParms(fragment)));
					// A file that exists but cannot be read makes loadGDEntry return null, which
					// leads to a recompile below.
					if (gdName.exists() && !isFatPKG) {
						gd=loadGDEntry(sid,gdName);
					}
					if (gd!=null) {
			    		// On a cache hit, the content ID and WVS properties are taken from this
			    		// request, because the stored descriptor may come from a request with
			    		// different values. The unused response stream is then released.
			    		gd.contentID=grammar.getContentID();
			    		gd.ibmwvsProps=processWVSparms(sid,fragment);
			    		releaseResource(sid,response);
					}
					else {
						// verifyResource fetches again when the first response carries no data.
						// The compiled file takes the descriptor name without ".gd".
						gd=_compile(sid,makeFSGName(gdName),grammar,verifyResource(sid,response,request),isFatPKG);
						defineResult.setShouldSaveGD(true);
					}
				}
			}
			catch (IllegalArgumentException iae) {
				// IllegalArgumentException from the resolver or from verifyResource is reported as
				// a GrammarRequestException.
				throw new GrammarRequestException("Unable to resolve resource",iae);
			}
		}
		else if (grammar.getInlineGrammar() != null) {
			
			// Building the entry may send a HEAD request to the content location.
			ResEntry resEntry=new InlineResEntry(sid,grammar);
			URI cl = grammar.getContentLocation();
			String fragment=cl!=null?cl.getFragment():null;
			gdName=getGDEntryName(sid,resEntry,osNeut(stripWvsParms(fragment)));
		    // Inline entries are locked on the descriptor file path, not on a URI.
		    synchronized(gdName.getAbsolutePath().intern()) {
		    	if (gdName.exists() && !isFatPKG) {
					gd=loadGDEntry(sid,gdName);
		    		// An inline cache hit updates only the content ID; ibmwvsProps stay as stored.
		    		if (gd!=null) gd.contentID=grammar.getContentID();
		    	}
		    	if (gd==null) {					
					gd=_compile(sid,makeFSGName(gdName),grammar,resEntry,isFatPKG);
					defineResult.setShouldSaveGD(true);
			}
		    }
		}
		else {
			throw new GrammarRequestException(
					"GrammarInfo defines neither inline nor external grammar source");
		}
    		
  		tracer.exit(sid,CLASS_NAME,methodName,gd);
    	defineResult.setGrammarDescriptor(gd);
    	defineResult.setGrammarDescriptorName(gdName);
    	return defineResult;
	}

    /**
     * Attempts to remove the compiled grammar referenced by 
     * the specified {@link GrammarDescriptor} from the cache.  
     * <p>If the grammar source is not in the L1 cache, the entry is removed 
     * when it has expired or is transient. Otherwise it is removed when the 
     * L1 copy was modified later than the descriptor.</p>
     * @param sid	session id.
     * @param gmDesc GrammarDescriptor
     */			
    public void undefine(ID sid,GrammarDescriptor gmDesc)
    {
    	ResResolver resResolver=ResResolver.getResResolver();
    	URI source=gmDesc.getSourceURI();
    	ResEntry l1cacheEntry=null;
    	String methodName="undefine";
    	tracer.entry(sid,CLASS_NAME,methodName,gmDesc);
		tracer.trace(sid, 16L, CLASS_NAME,
				methodName,"Source URI:", source);

    	// Looks for the source in the resolver's first-level cache, accepting the SRGS media
    	// types.
    	l1cacheEntry=resResolver.get(sid,source,"application/srgs, application/srgs+xml");
    	if (l1cacheEntry==null) {
    		// Without a first-level entry, the files are removed only if the descriptor has
    		// expired or is transient.
    		if ((System.currentTimeMillis()>gmDesc.getExpires())) {
    			gcAgent.notifyCacheRemove(_undefine(sid,gmDesc));
    		}
    		else if (gmDesc.isTransient()) {
    			gcAgent.notifyCacheRemove(_undefine(sid,gmDesc));
    		}
    	}
    	else {
    		Object lastM=l1cacheEntry.getHttpProperty("Last-Modified");
    		// The Last-Modified property must be a decimal string. For example, a first-level
    		// value of 2000 against a descriptor value of 1000 removes the entry, while equal
    		// values keep it.
    		long l1LastMod=Long.parseLong((String)lastM);
    		long l2LastMod=gmDesc.getLastModified();
    		if (l1LastMod>l2LastMod) {
    			gcAgent.notifyCacheRemove(_undefine(sid,gmDesc));
    		}    		
            // The first-level entry is released whether or not the cache files were removed.
            releaseResource(sid,l1cacheEntry);
    	}
		tracer.exit(sid,CLASS_NAME,methodName);
    	
    }

    ///////////////////////////////////////////////////////////////////////
    // Used for debug & trace 
    ///////////////////////////////////////////////////////////////////////
    public String toString()
    {
    	StringBuffer sb=new StringBuffer(128);
    	sb.append("[GrammarMgr ");
    	sb.append("(cachePath=").append(l2CacheDirPath).append(") ");
    	sb.append("(cacheSize=").append(l2CacheMaxSize).append(") ");
    	sb.append("(maxFileEntryLength=").append(maxFileEntryLength).append(") ");
    	sb.append(']');
    	return sb.toString();
    }

	/**
	 *  Shuts down GrammarManager.
	 */ 
	public static final void shutdown()
	{
		final String methodName="shutdown";
		tracer.entry(null, CLASS_NAME, methodName);
		// Clears the instance under the same lock as getGrammarMgr, so the next call builds a new
		// manager with a new cache agent.
		if (gm != null) {
			synchronized (GrammarMgr.class) {
				if (gm != null) {
					gm.cm=null;
					gm.gcAgent.notifyCacheShutdown();
					gm = null;
				}
			}
		}
		tracer.exit(null, CLASS_NAME, methodName);
	}
	
    /**
	 *  Destroys the GrammarManager by shutting it down.
	 */ 
	public static final void destroy()
	{
		GrammarMgr.shutdown();
	}
	/**
	 *  Creates the GrammarManager singleton if needed.
	 */ 
    public static final void init()
	{
    	GrammarMgr.getGrammarMgr();
	}
    
    protected int getCacheType() {
    	return CACHE_TYPE;
    }
    ///////////////////////////////////////////////////////////////////////
    // private methods
    ///////////////////////////////////////////////////////////////////////
    
    private long _undefine(ID sid,GrammarDescriptor gd)
    {
    	// Returns only the bytes of files that were actually deleted. For example, a 300-byte
    	// descriptor and a 5000-byte compiled file, both deleted, return 5300. If an
    	// IllegalArgumentException is thrown, whatever was counted so far is returned.
    	long bytesRemoved=0;
    	String methodName="_undefine";
    	try {
        	// Block out other attempts to delete while removing this cache entry
        	synchronized(gd.getSourceURI().toString().intern()) {
            	// The lengths are read before deletion because File.length reports 0 once a file
            	// is gone.
            	File fsg=new File(gd.getCompiledGrammarRef());
        		File fgd=new File(fsg.getAbsolutePath()+GD_EXT);
        		long fgdFileLen=fgd.length();
        		long fsgFileLen=fsg.length();
        		if (fgd.delete()) {
        			bytesRemoved+=fgdFileLen;
        		}
        		if (fsg.delete()) {
        			bytesRemoved+=fsgFileLen;
        		}
        	}
    		if (bytesRemoved>0 && tracer.isLoggable(16L)) {
        		tracer.trace(sid,16L,CLASS_NAME,methodName,"deleted:", gd.getCompiledGrammarRef());
        	}
    	} catch (IllegalArgumentException iae) {}

    	return bytesRemoved;
    }
    
    // convert to the .fsg name
    private File makeFSGName(File gdName) 
    {
    	// "/tmp/gml2/x__1000.gd" becomes "/tmp/gml2/x__1000".
    	String l2FileName=gdName.getAbsolutePath();
    	return new File(l2FileName.substring(0,l2FileName.length()-GD_EXT_LEN));
    }
    
    /**
     * Creates the output file and then configures a compiler service for the language. It strips
     * WVS parameters and handles builtin modes, loads the source according to the entry flavor (1
     * bytes, 2 stream, otherwise String), and settles the language, mode and task ID. It then
     * compiles the first rule into the file, or copies a precompiled package, and builds the
     * descriptor. The finally block always releases the service and the streams, and it deletes
     * the file when no descriptor was produced.
     */
    private GrammarDescriptor _compile(ID sid, File fsgName, 
			GrammarInfo grammarI, ResEntry resEntry, boolean isFatPKG) throws 
			GrammarSyntaxException, GrammarRequestException, GrammarLanguageException, GrammarException
	{
			
		ConfigComponentService config = ConfigFactory.getConfigComponent();
 		GrammarDescriptor gd=null;
		CompilerService cs = null;
		FileOutputStream fsgO = null;
		InputStream grammarIstream=null;
		String methodName="_compile";
		tracer.entry(sid,CLASS_NAME,methodName,resEntry.getURIasString());
		try {
 			Locale lang = grammarI.getSpeechLang();
 			grammarI.getBaseURI();
			URI src=grammarI.getSourceURI();
			String srcURIasString=(src!=null)?src.toString():null;
			String mediaType=grammarI.getContentType();
			String[] rules=null;

	        String mode=null;
			String wvsParms=null;
			
			GrammarDocumentServiceProvider gds= 
				new GrammarDocumentServiceProvider(sid,grammarI,resEntry.getURI());

			// The file is created before compiling; if compilation fails, the finally block
			// deletes it because gd is still null.
			fsgName.createNewFile();
			fsgO = new FileOutputStream(fsgName);
				//////////////////////////////		
	            /// compile grammar
				//////////////////////////////		
			cs = cm.createService(lang);
			cs.setObjProperty("IBMCompilerService.Object.ClientSession", sid);
			cs.setProperty("IBMCompilerService.languageDeclarationOptional", "true");
			try {
				// A failure reading this setting becomes a GrammarException.
				String garabageSupport = config.get("com.ibm.voice.server.gc.garbageSupport");
				cs.setProperty("IBMCompilerService.GARBAGE_SUPPORT", garabageSupport);
			} catch(Exception e) {
				throw new GrammarException(e.getLocalizedMessage(), e);
			}						

			if (lang!=null)
				cs.setProperty("IBMCompilerService.Speech-Language",lang.toString());

			if (srcURIasString!=null) {
				int ibmwvsPos=srcURIasString.indexOf(WVSKEY);
				if (ibmwvsPos>-1) {
					wvsParms=srcURIasString.substring(ibmwvsPos);
					srcURIasString=srcURIasString.substring(0,ibmwvsPos);
					if (srcURIasString.endsWith("#")) {
						srcURIasString=srcURIasString.substring(0,ibmwvsPos-1);
					}
				}
				if (srcURIasString.startsWith("builtin")) {
					// builtin grammars are loaded without a media type
					mediaType=null;
					// getMode returns string literals, so the identity test below matches its
					// "voice" result.
					mode=getMode(src);
					cs.setProperty("IBMCompilerService.Default-Mode",mode);
					if (lang==null && mode=="voice") {
						throw new GrammarException( "Speech-Language required for builtin grammar:"+src);
					}
				}
			}
	            
			if (isFatPKG) {
				// ask the compiler to save the full grammar package
				cs.setProperty("IBMCompilerService.Save-Grammar-PKG","\"all\"");
			}

			// Flavor 1 is raw bytes. An external source gets the base URI (up to the last '/'); an
			// inline one uses its content location or entry URI as the source URI and has no base.
			if (resEntry.getResourceFlavor()==1) {
				byte[] resource=(byte[])(byte[])resEntry.getResource();
				grammarIstream=new ByteArrayInputStream(resource);
				String srcURI=null;
				String baseURI=null;
				gds.setSourceSize(resource.length);
				if (src!=null) {
					// external grammar
					srcURI=srcURIasString;
					baseURI=getBaseURIFromSrcURI(srcURIasString);
					tracer.trace(sid,16L,CLASS_NAME,methodName,
							"parsing external grammar:",src);
				}
				else {
					// inline grammar: the content location (or the entry URI)
					// is the source URI, there is no base URI
					URI cl = grammarI.getContentLocation();
					srcURI=(cl==null)?resEntry.getURIasString():cl.toString();
					baseURI=null;
					tracer.trace(sid,16L,CLASS_NAME,methodName,
							"parsing inline grammar:",srcURI);
				}
		
				if (mediaType==null) {
					rules=cs.loadGrammar(baseURI,srcURI,grammarIstream,gds);
				}
				else {
					rules=cs.loadGrammar(baseURI,srcURI,grammarIstream,mediaType,gds);
				}
			}
			else if (resEntry.getResourceFlavor()==2) {
		    	// All streams are cached external grammars 
				String baseURI=getBaseURIFromSrcURI(srcURIasString);
				tracer.trace(sid,16L,CLASS_NAME,methodName,
						"parsing streamed external grammar:",srcURIasString);
							
				grammarIstream=new CacheTeeInputStream((InputStream)resEntry.getResource(),fsgO);
		    	if (mediaType==null)
					rules=cs.loadGrammar(baseURI,srcURIasString,grammarIstream,gds);
				else
					rules=cs.loadGrammar(baseURI,srcURIasString,grammarIstream,mediaType,gds);
			}
			else { // INLINE_STRING
				// Any other flavor is the decoded inline String from InlineResEntry, read through
				// a StringReader with no base URI.
				String inline=(String)resEntry.getResource();
				StringReader inlineR = new StringReader(inline);
				URI cl = grammarI.getContentLocation();
				String contentL=(cl==null)?resEntry.getURIasString():cl.toString();
				if (tracer.isLoggable(16L))
					tracer.trace(sid,16L,CLASS_NAME,
						methodName,"parsing inline grammar:",
						resEntry.getURIasString(),inline);
		    	if (mediaType==null)
					rules=cs.loadGrammar(null,
					contentL,inlineR,gds);
				else
					rules=cs.loadGrammar(null,
							contentL,inlineR,mediaType,gds);
				inlineR.close();
				inlineR=null;
			}
	
	        // A language declared in the grammar replaces the requested speech language.
	        String language = cs.getGrammarProperty("language");
	        String spchRoot=null;
	        String taskId=null;

			try {
				spchRoot=config.get("com.ibm.voice.server.asrengine.SPCH_ROOT");
			} catch(Exception e) {
				throw new GrammarException(e.getMessage(), e);
			}
			cs.setProperty("IBMCompilerService.SPCH_ROOT", spchRoot);
			
			if (language != null) {
			     lang = getLocale(language);
	        }
			// A mode from getMode is kept. Otherwise the grammar must declare one, and a voice
			// grammar must have a language.
			if (mode==null)
				mode=cs.getGrammarProperty("mode");
			if (mode==null) {
				throw new GrammarRequestException( "Grammar must specify a mode");			
			}
			if (mode.equals("voice") && lang==null) {
				throw new GrammarRequestException( "Speech grammar must specify language");							
			}

	        if (lang!=null) {
	        	// For the Locale en_US the key is
	        	// "com.ibm.voice.server.recognizer.asr.en_US.taskid". If the lookup throws, the
	        	// key text itself is passed as the task ID.
	        	StringBuffer tid = new StringBuffer("com.ibm.voice.server.recognizer.asr.");
	        	tid.append(lang);
	        	tid.append(".taskid");
				try {
	        		taskId=config.get(tid.toString());
	        		tid=null;
	        		cs.setProperty("IBMCompilerService.TaskId",taskId);
	        	} catch(Exception e){
	        		cs.setProperty("IBMCompilerService.TaskId",tid.toString());
	        		tid=null;	
	        	} 
	        }	       
			if (tracer.isLoggable(16L))
				tracer.trace(sid,16L,CLASS_NAME,methodName,
						"parsed grammar for {lang,mode,task,spchroot,rule} ",
						new Object[] {lang,mode,taskId,spchRoot,(rules!=null)?rules[0]:null});

			// The rule array is compared by identity with the PRECOMPILED_GRAMMAR value, and only
			// the first rule returned is compiled.
			if (rules!=IBMCompilerService.PRECOMPILED_GRAMMAR) {
				if (resEntry.getResourceFlavor()!=2) {
					cs.compileRule(rules[0],fsgO);
				}
				else {
					fsgO.close();
					fsgO = new FileOutputStream(fsgName);
					cs.compileRule(rules[0],fsgO);
				}
			}
			else {
				// precompiled grammar: copy the package into the cache file
				cachePrecompiled(sid,resEntry,grammarIstream,fsgO);
			}
			// The stream is closed before fsgName.length() is read, so the descriptor records the
			// final size.
			fsgO.close();
			fsgO=null;
			
	        // "dtmf" maps to 2 and any other mode to 1. Last-Modified and Expires must parse as
	        // decimal longs.
	        int modeValue=mode.equals("dtmf")?2:1;
	        String lm=(String)resEntry.getHttpProperty("Last-Modified");
	        String exp=(String)resEntry.getHttpProperty("Expires");
			gd=new GrammarDescriptor(
					modeValue,
					lang,
					resEntry.getURI(),
					grammarI.getContentID(),
					fsgName.toURI(),
					fsgName.length(),
					Long.parseLong(lm),
					Long.parseLong(exp),
					processWVSparms(sid,wvsParms),
					(gds.externs.size()>0));

		} catch (IOException e) {		
			// Compiler exceptions are mapped by kind: unsupported language, service creation
			// failure, unsupported compiler, and other compile errors each become a different
			// grammar exception. The language case is caught before the general
			// CompilerServiceException.
			throw new GrammarException("Unable to create grammar file:"+e.getMessage(),e);
			
		} catch (CompilerServiceUnsupportedLanguageException csule) {
			throw new GrammarLanguageException("Unsupported Language",csule);
			
		} catch (CompilerServiceCreationException e) {
			throw new GrammarException("Unable to create compiler service:"+e.getMessage(),e);

		} catch (CompilerServiceNotSupportedException e) {
			throw new GrammarRequestException("Unable to create compiler:"+e.getMessage(),e);
			
		} catch (CompilerServiceException e) {
			throw new GrammarSyntaxException("Unable to compile:"+grammarI.getContentID()+":"+e.getMessage(),e);
		} finally {
			// Hosting runs on success and failure alike, so a failed compile still publishes the
			// compiler messages.
			if (isFatPKG) {
				hostPKG(sid,config,gd!=null,fsgName,cs);
			}
			if (cs != null)
				cm.releaseService(cs);
			if (fsgO!=null)
				try {fsgO.close();}catch(IOException e){}
			// Only the String flavor leaves grammarIstream null, so the resource is released here;
			// for the byte and stream flavors, closing grammarIstream takes its place.
			if (grammarIstream==null)
				releaseResource(sid,resEntry);
			if (grammarIstream!=null)
				try {grammarIstream.close();}catch(IOException e){}
			cs = null;
			fsgO=null;
			grammarIstream=null;
			if (gd==null) fsgName.delete();

		}
		   
		tracer.exit(sid,CLASS_NAME,methodName,fsgName);
		   	   
		return gd;
	}

	// The base URI is the source URI up to and including its last '/'
	private String getBaseURIFromSrcURI(String srcURI)
	{
		int lastIndexOf=srcURI.lastIndexOf("/");
		if (lastIndexOf<srcURI.length()&&lastIndexOf>=0) {
			return srcURI.substring(0,lastIndexOf+1);
		}
		return srcURI;
	}
	

	/**
	 * Serializes the descriptor to the ".gd" file and notifies the cache agent only after the
	 * write has finished. Exceptions and Errors are logged and not thrown, so a failed save leaves
	 * no cache entry.
	 */
	public void saveGDEntry(ID sid, File cacheEntry, GrammarDescriptor gd)
	{

    	ObjectOutputStream oos=null;
    	try {
    		cacheEntry.createNewFile();
        	oos=new ObjectOutputStream(
           			new FileOutputStream(cacheEntry));
        	oos.writeObject(gd);
    		oos.close();
    		oos=null;
    		// GrammarDescriptor file saved, notify cache
    		gcAgent.notifyCacheAdd(cacheEntry,gd);
        } catch (Exception e) {
			logger.exception(sid,4L,
					CLASS_NAME,"saveCacheEntry",e);
		} catch (Error er) {
			logger.textMessage(sid,4L,
					CLASS_NAME,"saveCacheEntry",er.getMessage());
		} finally {
			if (oos!=null) {
				try {
					oos.close();
				    oos=null;	
				} catch (Exception x) {}
			}
		}

	}
	
	/**
	 * Returns null on any failure, such as a missing, corrupt or incompatible file, which makes
	 * define recompile. If the ObjectInputStream cannot be built, the finally block closes the
	 * FileInputStream directly.
	 */
	static GrammarDescriptor loadGDEntry(ID sid, File gdName)
	{
    	GrammarDescriptor gd = null;
    	ObjectInputStream ois=null;
    	FileInputStream fis=null;
    	try {
    		fis=new FileInputStream(gdName);
    		ois=new ObjectInputStream(fis);
        	gd = (GrammarDescriptor)ois.readObject();
        	ois.close();
        	ois=null;
    	} catch (Exception e) {
			logger.exception(sid,4L,
					CLASS_NAME,"loadCacheEntry",e);
		} catch (Error er) {
			logger.textMessage(sid,4L,
					CLASS_NAME,"loadCacheEntry",er.getMessage());
		} finally {
			if (ois==null && fis!=null) {
				try {
					fis.close();
				} catch (Exception x) {}
			}
		  	if (ois!=null) {
				try {
					ois.close();
					ois=null;	
				} catch (Exception x) {}
			}
		}
		return gd;
	}
	
	/**
	 * Returns null when the marker is absent. "x&IBMWVS&Rule=main&Parm=a&Mode=dtmf" gives
	 * {Rule=main, Parm=a, Mode=dtmf}. A repeated name keeps only the last value, a token without
	 * '=' maps to null, and an unknown name throws.
	 */
	private HashMap processWVSparms(ID sid, String uri) throws GrammarRequestException
	{
		int wvsPos=-1;
		HashMap parms=null;
		String methodName="processWVSparms";
		tracer.entry(sid,CLASS_NAME,methodName,uri);
		if (uri!=null&&(wvsPos=uri.indexOf(WVSKEY))>-1) {
			// possible any number of parms:
			// IBMWVS&Rule=Name&Parent=Parent&Parm=Parm&Parm=Parm&Mode=Mode
			String wvsparms=uri.substring(wvsPos+WVSKEYLEN);
			StringTokenizer st = new StringTokenizer(wvsparms,"&");
			String name=null;
			String value=null;
			parms=new HashMap(st.countTokens());
			while (st.hasMoreTokens()) {
				name=st.nextToken();
				value=null;
				wvsPos=name.indexOf('=');
				if (wvsPos>-1) {
					value=name.substring(wvsPos+1);
					name=name.substring(0,wvsPos);
				}
				checkWVSparm(name,value);
				parms.put(name,value);
			}
		}
		tracer.exit(sid,CLASS_NAME,methodName,parms);
		return parms;
	}
	
	/**
	 * Compared case-sensitively, so "rule" is rejected.
	 */
	private static final void checkWVSparm(String name, String value) throws GrammarRequestException
	{
		for (int i=0; i<WVS_PARMS.length; i++) {
			if (name.equals(WVS_PARMS[i]))
				return;
		}
		throw new GrammarRequestException("Unknown WVS parameter name:"+name);
	}
	
	private File getGDEntryName(ID sid, ResEntry response, String fragment)
	{
		File file=null;
		StringBuffer filenameBuf=new StringBuffer(maxFileEntryLength);
		String filename=null;
		String cnvrt_sid=null;
		String cnvrt_frag=null;
		String methodName="getGDEntryName";
		tracer.entry(sid,CLASS_NAME,methodName,response);
		///////////////////////////////////////////////////////////////
		// <= max: <CONVERT(URI)>[<CONVERT(#FRAG)>]_[<SESSION>]_<LAST_MOD>.gd
		// >  max: <COMPRESS(URI)>[<CONVERT(#FRAG)>]_[<SESSION>]_<LAST_MOD>.gd
		// The session is only added when Cache-Control contains
		// no-cache, private or no-store.
		///////////////////////////////////////////////////////////////
			filenameBuf.append(CONVERT(response.getURI().toString()));
			if (fragment!=null) {
				filenameBuf.append(cnvrt_frag=CONVERT('#'+fragment));
			}
			filenameBuf.append('_');
			String cache_ctrl=(String)response.getHttpProperty("Cache-Control");
			if (cache_ctrl!=null && (cache_ctrl.indexOf("no-cache")>-1 || 
					cache_ctrl.indexOf("private")>-1 || cache_ctrl.indexOf("no-store")>-1)) {
				filenameBuf.append(cnvrt_sid=CONVERT(sid.getSession()));
			}
			filenameBuf.append('_');
			filenameBuf.append(response.getHttpProperty("Last-Modified"));
			filenameBuf.append(GD_EXT);
			filename=filenameBuf.toString();
			int len=filename.length();
			// Only the URI part is shortened; the fragment, session and time parts already
			// computed are reused unchanged.
			if (len>maxFileEntryLength) {
				filenameBuf.setLength(0);
				filenameBuf.append(COMPRESS(response.getURI().toString()));
				if (cnvrt_frag!=null) filenameBuf.append(cnvrt_frag);
				filenameBuf.append('_');
				if (cnvrt_sid!=null) filenameBuf.append(cnvrt_sid);
				filenameBuf.append('_');
				filenameBuf.append(response.getHttpProperty("Last-Modified"));
				filenameBuf.append(GD_EXT);
				filename=filenameBuf.toString();
				file = new File(l2CacheDirPath+filename);
			}
			else {
				file = new File(l2CacheDirPath+filename);
			}
		tracer.exit(sid,CLASS_NAME,methodName,file);
	    return file;
	}

    /**
     * "builtin:grammar/digits" contains "grammar" and gives "voice"; "builtin:dtmf/digits" gives
     * "dtmf".
     */
    private String getMode(URI builtin)
    {
    	String mode="grammar";
    	if (builtin.getSchemeSpecificPart().indexOf(mode)==-1) mode="dtmf";
    	else mode="voice";
    	return mode;
    }


	/**
	 * A response with no data, or with only cache directives, leads to a second resolve that asks
	 * for cached data, and a refresh when CACHE_TYPE is 1. The new response is checked by
	 * checkResponse and returned in place of the first.
	 */
	private ResEntry verifyResource(ID sid, ResResponse response, ResRequest rqst) 
		throws GrammarFetchException, IllegalArgumentException
	{
		Object data=response.getResource();
		if (data==null||data==ResEntry.CACHE_DIRECTIVES_ONLY) {
			tracer.trace(sid,16L,CLASS_NAME,"verifyResource","missed cache entry, refetching resource",rqst);
			rqst.setReturnCacheData(true);
			rqst.setCacheRefresh(CACHE_TYPE==1);
			checkResponse((response=ResResolver.getResResolver().resolve(sid,rqst)));
		}
		return response;
	}
	
	// Released any streams or other held resources
	private void releaseResource(ID sid, ResEntry rsp)
	{
		// Only flavor 2 holds an open stream, so only that flavor is closed; close errors are
		// ignored.
		Object data=rsp.getResource();
		if (data!=null&&data!=ResEntry.CACHE_DIRECTIVES_ONLY 
				&& rsp.getResourceFlavor()==2) {
			try { 
				((InputStream)data).close();
			} catch (IOException ioe) {}
		}
	}

	/**
	 * "main&IBMWVS&Rule=x" gives "main", and a fragment starting with the marker gives null. When
	 * a '#' appears after the first position, one more character before the marker is dropped:
	 * "a#b#&IBMWVS&x" gives "a#b".
	 */
	private static String stripWvsParms(String fragment)
	{
		int wvsPos=-1;
		if (fragment==null)
			return null;
		else if ((wvsPos=fragment.indexOf("&IBMWVS&"))==-1)
			return fragment;
		else if (fragment.startsWith("&IBMWVS&"))
			return null;
		else if (fragment.indexOf('#')>0)
			return fragment.substring(0,wvsPos-1);
		else 
			return fragment.substring(0,wvsPos);
	}
	
	// Replaces each upper-case character of the fragment with its
	// decimal character code
	private static String osNeut(String fragment)	
	{
		// Returns the same String when there are no upper-case letters; "MainRule" becomes
		// "77ain82ule".
		String newFragment=fragment;
		int fragLen=0;
	
		if (fragment!=null) {
			int pos=-1;				
			fragLen=fragment.length();
			for(int i=0; i<fragLen; i++) {
				if (Character.isUpperCase(fragment.charAt(i))) {
					pos=i;
					break;
				}
			}
			if (pos>-1) {
				StringBuffer sb = new StringBuffer(fragLen*2);
				char c='\0';
				for(int i=0; i<pos; i++) {
					sb.append(fragment.charAt(i));
				}
				sb.append((int)fragment.charAt(pos));
				for(int i=pos+1; i<fragLen; i++) {
					c=fragment.charAt(i);
					if (Character.isUpperCase(c)) {
						sb.append((int)c);
					}
					else {
						sb.append(c);
					}
				}
				newFragment=sb.toString();
			}
			return newFragment;
		}
		return newFragment;
	}
	
	// Copies a precompiled grammar package into the cache file,
	// swapping its byte order if it differs from the native one
	private void cachePrecompiled(ID sid,ResEntry resEntry, InputStream grammarIstream, FileOutputStream fs)
	{
		// Only flavor 1 is copied; for other flavors nothing is written, but the stream is still
		// closed in the finally block.
		String methodName="cachePrecompiled";
		InputStream pkgI=grammarIstream;
		long xFerCount=MAX_READ_COUNT;
		long xFerTotal=0L;
		long xFer=-1L;
		tracer.entry(sid,CLASS_NAME,methodName,resEntry);
		try {
			if (resEntry.getResourceFlavor()==1) {
				byte[] bGram=(byte[])(byte[])resEntry.getResource();
				xFerCount=bGram.length;
				// reposition the stream before copying it
				pkgI.reset();
				// reset goes back to the start of the ByteArrayInputStream, because loadGrammar
				// has already read it.
				if (PkgSwapStreamFactory.detectByteOrder(bGram)!=
						ByteOrder.nativeOrder()) {
					tracer.trace(sid,16L,CLASS_NAME,methodName,
							"swapping compiled pkg endianess");
					pkgI=PkgSwapStreamFactory.makeStream(pkgI,ByteOrder.nativeOrder());
				}
				ReadableByteChannel rbc = Channels.newChannel(pkgI);
				FileChannel wbc = fs.getChannel();
				// Repeats until the whole array length has been transferred or a transfer moves 0
				// bytes; each call writes at the running offset xFerTotal.
				do {
					xFer=wbc.transferFrom(rbc,xFerTotal,xFerCount);
					xFerTotal+=xFer;
					xFerCount-=xFer;
				} while (xFerCount>0&&xFer>0);
				if (tracer.isLoggable(16L))
				tracer.trace(sid,16L,CLASS_NAME,
						methodName,"xfer compiled pkg to cache:"+Long.toString(xFerTotal));
			}
		} catch (FileNotFoundException fnfe) {
			// IO failures become an unchecked IllegalStateException, which _compile's catch
			// clauses do not handle. Any other exception is only logged.
			logger.exception(sid,2L,
					CLASS_NAME,methodName,fnfe);
			throw new IllegalStateException("Unable to cache precompiled grammar:"+fnfe.getMessage());
		} catch (IOException ioe) {
			logger.exception(sid,2L,
					CLASS_NAME,methodName,ioe);
			throw new IllegalStateException("Unable to cache precompiled grammar:"+ioe.getMessage());
		} catch (Exception e) {
			logger.exception(sid,2L,
					CLASS_NAME,methodName,e);
		} finally {
			if (pkgI!=null)
				try{pkgI.close();} catch(IOException ioe) {}
			pkgI=null;
		}
		tracer.exit(sid,CLASS_NAME,methodName);
	}

	
	/**
	 * Writes "<session>.pkg" into the configured HTTP server directory after deleting any old
	 * copy. A compiled file is copied there whole; otherwise the compiler messages are written.
	 * All exceptions are logged, so this step never makes _compile fail.
	 */
	private void hostPKG(ID sid, ConfigComponentService config, boolean isCompiled, File fsgName, CompilerService cs) {
		String methodName="hostPKG";
		File savePKG=null;
		FileInputStream pkgI=null;
		FileOutputStream pkgO=null;
		tracer.entry(sid,CLASS_NAME,methodName,Boolean.valueOf(isCompiled));
		try {
			savePKG=new File(config.get("com.ibm.voice.server.common.httpserver"),sid.getSession()+PKG);
			tracer.trace(sid,16L,CLASS_NAME,methodName,
					"pkg server location:",savePKG.getAbsolutePath());
			savePKG.delete();
			if (isCompiled) {
				pkgI=new FileInputStream(fsgName);
				pkgO=new FileOutputStream(savePKG);
				FileChannel rbc = pkgI.getChannel();
				WritableByteChannel wbc = Channels.newChannel(pkgO);
				long numbytes=rbc.size();
				rbc.transferTo(0,numbytes,wbc);
				tracer.trace(sid,16L,CLASS_NAME,methodName,
						"copied fat pkg to http server");
				rbc.close();
				rbc=null;
				wbc.close();
				wbc=null;
				
			}
			else {
				pkgO=new FileOutputStream(savePKG);
				tracer.trace(sid,16L,CLASS_NAME,methodName,
				"writing compiler messasge fat pkg to http server");

				cs.writeMessages(pkgO);
			}
		} catch (FileNotFoundException fnfe) {
			logger.exception(sid,2L,
					CLASS_NAME,methodName,fnfe);
		} catch (IOException ioe) {
			logger.exception(sid,2L,
					CLASS_NAME,methodName,ioe);
		} catch (Exception e) {
			logger.exception(sid,2L,
					CLASS_NAME,methodName,e);
		} finally {
			if (pkgI!=null)
				try{pkgI.close();} catch(IOException ioe) {}
			if (pkgO!=null)
				try{pkgO.close();} catch(IOException ioe) {}
			pkgI=null;
			pkgO=null;
		}
		tracer.exit(sid,CLASS_NAME,methodName,savePKG);
	}
	
	/**
	 * Splits on both ';' and '=' and returns the token after the first name that matches
	 * case-insensitively, trimmed. For example, "com.ibm.voice.server.Save-Grammar-PKG=\"all\""
	 * yields "\"all\"".
	 */
	private String getVendorValue(String name, String vendorParameters)
	{
		String value=null;
		if (vendorParameters!=null) {
			StringTokenizer st=new StringTokenizer(vendorParameters,";=");
			String vendorName=null;
			while (st.hasMoreTokens()) {
				vendorName=st.nextToken().trim();
				if (vendorName.equalsIgnoreCase(name)) {
					value=st.nextToken().trim();
					break;
				}
			}
		}
		return value;
	}

	// Converts a value into a form usable in a file name: characters
	// outside 0..9, A..Z and a..z are replaced by their hexadecimal code
	private static final String CONVERT(String value)
	{
		// The hex codes are lower case with no padding: "a/b" becomes "a2fb", '_' becomes "5f" and
		// 'é' becomes "e9".
		StringBuffer buf=new StringBuffer(value.length()*2);
		char[] chars = value.toCharArray();
		char c='\0';
		for (int i = 0; i < chars.length; i++) {
			c=chars[i];
			// 0 -> z 0x30	-> 0x7A
			if (c>=0x30&&c<=0x7A) {
				if (c>0x39&&c<0x41)
					buf.append(Integer.toHexString((int)c)); // : ; < = > ? @
				else if (c>0x5A&&c<0x61)
					buf.append(Integer.toHexString((int)c)); // [ \ ] ^ _ `
				else
					buf.append(c);
			}
			else {
				// other special and multibyte chars
				buf.append(Integer.toHexString((int)c));
			}
		}
		return buf.toString();
	}
	
	/**
	 * Keeps at most the first 100 characters, encoded as in CONVERT, and appends "chksum", the
	 * Adler32 of the full value's default-charset bytes, the byte length and four sample bytes at
	 * i*length/5.
	 */
	private static final String COMPRESS(String value) 
	{
		// first we convert it, then we reduce it
		StringBuffer buf=new StringBuffer(value.length()/2);
		char[] chars = value.toCharArray();
		char c='\0';
		for (int i = 0; i < 100 && i < chars.length; i++) {
			c=chars[i];
			// 0 -> z 0x30	-> 0x7A
			if (c>=0x30&&c<=0x7A) {
				if (c>0x39&&c<0x41)
					buf.append(Integer.toHexString((int)c)); // : ; < = > ? @
				else if (c>0x5A&&c<0x61)
					buf.append(Integer.toHexString((int)c)); // [ \ ] ^ _ `
				else
					buf.append(c);
			}
			else {
				// other special and multibyte chars
				buf.append(Integer.toHexString((int)c));
			}
		}
	    Adler32 chkSumCalc=new Adler32();
		StringBuffer uriBuf=new StringBuffer(64);
		final int CHECKDIGITS=5;
		// SEP is an int, so append writes "33" instead of '!'. For 300 bytes the suffix is
		// "chksum<adler>33300" followed by "33<b60>", "33<b120>", "33<b180>" and "33<b240>".
		final int SEP='!';
		byte[] uriBytes=value.getBytes();
		int checkDigitsPos=uriBytes.length/CHECKDIGITS;
		chkSumCalc.update(uriBytes);
		uriBuf.append("chksum").append(chkSumCalc.getValue());
		uriBuf.append(SEP).append(uriBytes.length);
		for(int i=1; i<CHECKDIGITS; i++) {
			uriBuf.append(SEP).append(uriBytes[i*checkDigitsPos]);
		}
		buf.append(uriBuf);
		return buf.toString();

	}
	
	
	/**
	 * A null media type becomes ACCEPT_GRAM; any other value is passed through unchanged.
	 */
	private static final String getMediaType(String mediaType)
	{
		if (mediaType==null)
			mediaType=ACCEPT_GRAM;
        return mediaType;
	}

    /**
     * Only the error state -1 and the timeout state 2 throw; any other state passes through.
     */
    static final void checkResponse(ResResponse response) throws GrammarFetchException
    {
		if (response.getResponseState()==-1) {                			
             	StringBuffer sb= new StringBuffer("Fetch Error");
             	sb.append(":Code=").append(response.getErrorCode());
            	sb.append(":URI=").append(response.getURI());
            	throw new GrammarFetchException(sb.toString());
		}
		else if (response.getResponseState()==2) {
            	StringBuffer sb= new StringBuffer("Fetch Timeout");
            	sb.append(":URI=").append(response.getURI());
    			throw new GrammarFetchException(sb.toString());
		}
    }


	static Locale getLocale(String lang) 
	{
    	Locale xmlLang=null;
        if (lang!=null) {
        	// "en-US" and "en_US" both give language "en" and country "US", and only the first two
        	// parts are used. "en" gives a Locale with no country, and null gives null.
        	if (lang.indexOf('-')>-1) {
            	StringTokenizer st=new StringTokenizer(lang,"-");
            	String lan=st.nextToken();
            	String cty=st.nextToken();
            	xmlLang=new Locale(lan,cty);        		        	
        	}
        	else if (lang.indexOf('_')>-1) {
            	StringTokenizer st=new StringTokenizer(lang,"_");
            	String lan=st.nextToken();
            	String cty=st.nextToken();
            	xmlLang=new Locale(lan,cty);        		
        	}
        	else {
        		xmlLang=new Locale(lang);
        	}
        }
        return xmlLang;
	}

}
