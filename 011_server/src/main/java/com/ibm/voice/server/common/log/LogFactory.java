package com.ibm.voice.server.common.log;

/**
 * LogFactory is a class to abstract the creation of
 * platform-specific loggers via ILogger.
 * <p>
 */
public class LogFactory
{
	/**
	 * Stays null when no factory class could be created, leaving the create methods nothing to
	 * delegate to.
	 */
	private static LogFactory instance;
	static
	{
		// A single System property can be used to control which logger to create.
		String factory_class = System.getProperty("com.ibm.voice.server.common.log-factory", 
		                          "com.ibm.voice.server.common.log.J2EELogFactory");
        try{
             // Any LogFactory subclass with a no-argument constructor reachable from this package
             // can be named by the property. A class that fails to load, instantiate or cast falls
             // back to J2EELogFactory, then to this base class.
             instance = (LogFactory) Class.forName(factory_class).newInstance();
        }
        catch(Exception e){
             try{
                 instance = (LogFactory) Class.forName("com.ibm.voice.server.common.log.J2EELogFactory").newInstance();
			 }
             catch(Exception e2){
			     try{
                      instance = (LogFactory) Class.forName("com.ibm.voice.server.common.log.LogFactory").newInstance();
				 }
                 catch(Exception e3){
                       //todo: log to some default file ONLY if no java.util.logger found?
                       System.out.println("J2EE/J2SE class not found");
	             }
	         }
		 }
	}
	
	////////////////////////////////////////////////////////////////////////////
	// The constructor for a LogFactory. 
	////////////////////////////////////////////////////////////////////////////
	protected LogFactory() {}
	
	////////////////////////////////////////////////////////////////////////////
	// Creates tracers and loggers through the configured factory instance.
	// The caller should store the returned instance in a static.
	////////////////////////////////////////////////////////////////////////////
	public final static ITracer createTracer(
	                    String group,
						String component)
	{
		return instance.getTracer(group, component);
	}

    public final static ILogger createLogger(String group,
		                                     String component,
		                                     String name)
	{
		return instance.getLogger(group, component, name);
	}

    /**
     * J2EELogFactory does not override getAuditLogger, so audit loggers are always
     * IAuditLoggerImpl.
     */
    public final static IAuditLogger createAuditLogger(String group,
		                                               String component)
	{
		return instance.getAuditLogger(group, component);
	}

	public final static ILogger createTextLogger(String group,
		                                         String component,
		                                         String name)
	{
		return instance.getTextLogger(group, component, name);
	}

	/**
	 * The base methods build Simple* loggers and return null instead of throwing when construction
	 * fails, so callers must check for null.
	 */
	protected ITracer getTracer(String group,
	                            String component)
	{
		try{
			SimpleTracer tracer = new SimpleTracer(group,
			                                       component);
			return tracer;
		}
		catch( LogException loge )
		{
			// Add trace of this occurance to some previously defined location.
			return null;
		}
	}
	

	protected ILogger getLogger(String group,
	                            String component,
	                            String shortname)
	{
		try{
			SimpleLogger logger = new SimpleLogger(group,
			                                       component,
			                                       shortname, true);
			return logger;
		}
		catch( LogException loge )
		{
			return null;
		}
	}

	protected IAuditLogger getAuditLogger(String group,
	                                      String component)
	{
		try{
			IAuditLogger logger = new IAuditLoggerImpl(group, component);
			return logger;
		}
		catch( LogException loge )
		{
			// Add trace of this occurance to some previously defined location.
			return null;
		}
	}
	
	// Creates a SimpleLogger for plain text messages, without a message bundle.
	protected ILogger getTextLogger(String group,
			                        String component,
			                        String shortname)
	{
		try{
			SimpleLogger logger = new SimpleLogger(group,
					                               component,
					                               shortname, false);
			return logger;
		}
		catch( LogException loge )
		{
			// Add trace of this occurance to some previously defined location.
			return null;
		}
	}

}
