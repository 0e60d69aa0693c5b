package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.IAuditLogger;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.sysmgmt.DataCollector;

/**
 * RecognizerFactory is a singleton that creates Recognizer instances.
 * The implementation class is chosen by the wvs.runtime.mode system property.
 */
public class RecognizerFactory {
	
	/**
	 * Must be called once
	 */
	public static void init() {
		if ( !initialized ) {
			synchronized(RecognizerFactory.class) {
				// Checked again under the class lock so concurrent callers initialize at most
				// once; a failed initialize leaves the flag false, so a later call tries again.
				if ( !initialized ) {
					initialized = initialize();
				}
			}
		}
	}
	
	// get and configure an instance of the implementation class

	private static boolean initialize() {
		// The mode defaults to j2ee: j2ee picks the J2EE subclass, j2se picks this class and any
		// other value picks the Test subclass, each named by a suffix on the fully qualified CN.
		String mode = System.getProperty("wvs.runtime.mode", "j2ee");
		String factoryClass;
		if ( mode.equalsIgnoreCase("j2ee") ) {
			factoryClass = CN + "J2EE";
		} else if ( mode.equalsIgnoreCase("j2se") ) {
			factoryClass = CN;
		} else {
			factoryClass = CN + "Test";
		}
		try {
			RAS.l1(null, CN, "initialize", "Using factory: " + factoryClass);
			// Created by reflection, so the chosen class needs a public no-argument constructor.
			theFactory = (RecognizerFactory)Class.forName(factoryClass).newInstance();
			theFactory._init();
			return true;
		} catch ( Exception e ){
	    	RAS.error(null, CN, "initialize",
			           "CWVRB0027E", 
	    	           "Factory error: wvs.runtime.mode={0} J2EE={1} Exception={2}",
	    	           new Object[]{mode, factoryClass, e.getMessage()},
					   e);
	    	return false;
		}
	}

	/**
	 * Must be called once
	 */
	public static void destroy() {
		if ( initialized ) {
			synchronized(RecognizerFactory.class) {
				if ( initialized ) {
					if ( theFactory != null ) {
						try {
							theFactory._destroy();
						} finally {
							// The flag is cleared even if _destroy throws, and the exception still
							// propagates.
							initialized = false;
						}
					}
				}
			}
		}
	}
	
	// Release the pools and the audit logger
	protected void _destroy() {
		ID id = new ID("Recognizer.destroy");
		Pools.destroy(id);
		logger = null;
	}
	
	// Initialize configuration, pools and the audit logger
	protected void _init() {
		ID id = new ID("Recognizer.init");
		// Configuration is initialized before the pools.
		Config.init(id);
		Pools.init(id);
		logger = LogFactory.createAuditLogger("com.ibm.voice.server.audit", "com.ibm.voice.server.audit.reco");
	}
 
	/**
	 * Return a new Recognizer to establish resources and perform a recognition
	 * @return a new Recognizer instance
	 */
	public static Recognizer getInstance() throws Exception {
		if ( ! initialized ) {
			throw new Exception("RecognizerFactory.init() must be run first.");
		}
		return theFactory.createInstance();
	}
	
	/**
	 * Return a new Recognizer; the session is not used.
	 * @param session ID of the session
	 * @return a new Recognizer instance
	 */
	public static Recognizer getInstance(ID session) throws Exception {
		// The session argument is ignored.
		return getInstance();
	}

	// single factory instance
	private static boolean initialized = false;
	private static RecognizerFactory theFactory = null;
	private static String CN = RecognizerFactory.class.getName();
	private static IAuditLogger logger = null;
	
	/**
	 * Default implementation returns a new instance of Recognizer
	 * @return a new Recognizer instance
	 */
	protected Recognizer createInstance() throws Exception {
		return new StatelessRecognizerImpl();
	}
	
	/**
	 * Return the data collector for this recognizer.
	 * @return an <code>DataCollector</code> object for this recognizer.
	 */
	public static final DataCollector getDataCollector()
		throws Exception {
		if (!initialized) {
			throw new Exception(
				"Synthesizer has not been initialized.");
		}
		// The same collector instance, created when the class loads, is returned on every call.
		return collector;
	}
	
	private final static DataCollector collector =
		new RecognizerDataCollector();
	
	/**
	 * Returns null before _init and after _destroy.
	 */
	public static IAuditLogger getLogger() {
		return logger;
	}
}
