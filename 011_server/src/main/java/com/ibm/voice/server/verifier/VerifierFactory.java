package com.ibm.voice.server.verifier;

/**
 * The factory class that provides instances of Verifier.
 *
 * @see 	    com.ibm.voice.server.verifier.Verifier
 */
public abstract class VerifierFactory {
	/**
	 * init and destroy change these fields under the class lock.
	 */
	private static boolean initialized = false;
	private static VerifierFactory factory;
	
	/**
	 * Initialize the verifier resource. 
	 * @throws Exception
	 */
	public static void init() throws Exception {
		synchronized (VerifierFactory.class) {
			// init is idempotent: after one success, later calls do nothing until destroy resets
			// the flag.
			if (!initialized) {
				// if no factory exists, create one
				if (factory == null) {
					createFactory();
				}
				// let the factory do any specific initialization
				factory._init();
				// This is set only after _init succeeds. If _init throws, a later init call tries
				// again.
				initialized = true;
			}
		}
	}
	
	/**
	 * Destroy the verifier resource.
	 * @throws Exception
	 */
	public static void destroy() throws Exception {
		synchronized (VerifierFactory.class) {
			if (initialized && factory != null) {
				// let the factory do any specific destruction
				factory._destroy();
				// After destroy, getInstance throws until init creates a factory again.
				factory = null;
				initialized = false;
			}
		}
	}

	/**
	 * Get a typed instance of a Verifier.
	 * @throws VerifierException
	 */
    public static Verifier getInstance() throws VerifierException {
    	// This checks factory, not initialized, so a factory given to setInstance serves instances
    	// even before init.
    	VerifierFactory f = factory;
    	if (f == null) {
    		String emsg = "Verifier not initialized";
    		throw new VerifierException(emsg);
    	}
        return f.createInstance();
    }

    protected void _init() throws Exception {
    	VerifierBase.init();
    }
    
    protected void _destroy() throws Exception {
    	VerifierBase.destroy();
    }
    
    private static void createFactory() throws VerifierException {
	    final String MN = "createFactory";
	    Object id = null;
	    // The subclass is loaded by name for the runtime mode. Any load failure is wrapped in
	    // VerifierException, and only the J2EE path also logs it.
	    if (RuntimeMode.isJ2EE()) { // J2EE
   	   		try {
   	   		    factory = (VerifierFactory) Class.forName("com.ibm.voice.server.verifier.VerifierFactoryJ2EE").newInstance();
   	   		} catch (Exception e) {
	   		    RAS.exc(id, CN, MN, e);
	   			throw new VerifierException(e);
	   		}
	   	} else { // standalone server
   	   		try {
   	   			factory = (VerifierFactory) Class.forName("com.ibm.voice.server.verifier.VerifierFactoryJ2SE").newInstance();
   	   		} catch (Exception e) {
   	   			throw new VerifierException(e);
   	   		}
	   	}
    }
    
    protected Verifier createInstance() throws VerifierException {
        return new VerifierBase();
    }

    /**
     * Set the instance of the VerifierFactory.
     * 
     * @param factory
     */
    public static void setInstance(VerifierFactory factory) {
        VerifierFactory.factory = factory;
    }

    private static final String CN = "SpeakerVerifierFactory";
}
