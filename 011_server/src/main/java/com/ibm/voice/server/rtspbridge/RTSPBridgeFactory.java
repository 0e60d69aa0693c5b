package com.ibm.voice.server.rtspbridge;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.sysmgmt.DataCollector;
import com.ibm.voice.server.rtspbridge.impl.RTSPBridgeDataCollector;
import com.ibm.voice.server.rtspbridge.impl.RTSPBridgeImpl;

/**
 * Factory implementation for creating and managing instances of the RTSPBridge
 * bean.  
 */
public class RTSPBridgeFactory 
{
	private static final String CNAME = "RTSPBridgeFactory";
	private static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS RTSPBridge");
	private static final ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS RTSPBridge", "RTSPBridge");
	/**
	 * Set by initialize(); destroy() clears only the flag, not this reference.
	 */
	static RTSPBridgeFactory factory = null;
	private static boolean initialized = false;
    
	// Create the data collector
	private static final DataCollector collector =  new RTSPBridgeDataCollector();

	protected RTSPBridge createInstance() throws RTSPBridgeException
	{

		RTSPBridge rtsp = null;

		try
		{
			// A constructor failure is logged and rethrown as an RTSPBridgeException.
			rtsp = new RTSPBridgeImpl();
		}
		catch(Exception e)
		{
			logger.textMessage(null, 4L, CNAME, "createInstance", "Failed to instantiate RTSPBridgeImpl");
			logger.exception(null, 4L, CNAME, "createInstance", e);
			throw new RTSPBridgeException("Failed to instantiate RTSPBridgeImpl: " + e);
		}

		return rtsp;

	}
	
	/**
	 * Destroys the only instance of this factory class.
	 */
	public static void destroy() {
		
		// Runs only after a successful init; clearing the flag lets a later init() build a fresh
		// factory.
		synchronized(RTSPBridgeFactory.class)
		{
			if (initialized && (factory != null)) 
			{
				factory._destroy();
				initialized = false;
			}
		}
	}
	
	protected void _init() throws Exception
	{
		RTSPBridgeImpl.init();
	}
	
	/**
	 * Destroys the RTSPBridge implementation, logging any failure.
	 */
	protected void _destroy()
	{ 
		try
		{ 
			RTSPBridgeImpl.destroy(1);
		}
		catch(Exception e)
		{
			logger.textMessage(null, 4L, CNAME, "destroy", "Failed to destroy RTSPBridge");
			logger.exception(null, 4L, CNAME, "destroy", e);
		}
	}

	/**
	 * Get the data collector
	 * @return the data collector for getting the current remote rtsp servers.
	 */
	public static final DataCollector getDataCollector() throws RTSPBridgeException
	{ 
		synchronized(RTSPBridgeFactory.class)
		{ 
			if(!initialized)
			{
				throw new RTSPBridgeException("RTSPBridge has not been initialized.");
			}
		}

		return collector;
	}
	
	/**
	 * Returns a calling instance of <code>Bridge</code>.
	 */
	public static RTSPBridge getInstance() throws RTSPBridgeException { 
		
		synchronized(RTSPBridgeFactory.class) {
			if (!initialized) {
				throw new RTSPBridgeException("RTSPBridge has not been initialized.");
			}
		}
		// Every call creates a new bridge; a construction failure is thrown to the caller.
		return factory.createInstance();
	}
	
	/**
	 * Initializes the only instance of this factory class.
	 * Logs an severe error on an unsuccessful call to this method.
	 */
	public static void init() {
		// If initialize() fails, the flag stays false, so the next init() tries again.
		if (!initialized) {
			synchronized (RTSPBridgeFactory.class) {
				if (!initialized) {
					initialized = initialize();
				}
			}
		}
	}
	
	private static boolean initialize() {
        
		// Any mode other than "j2se" (case ignored) loads RTSPBridgeFactoryJ2EE by name.
		String mode = System.getProperty("wvs.runtime.mode", "j2ee");
		String J2EE_FACTORY = RTSPBridgeFactory.class.getName()+"J2EE";

		if (tracer.isLevel2()) 
		{
			tracer.entry(null, CNAME, "initialize", "mode=" + mode);
		}
		
		try {
			if (mode.equalsIgnoreCase("j2se")) {
				factory = new RTSPBridgeFactory();
			}
			else 	
			{
				// That class needs a public no-argument constructor and must extend this factory;
				// otherwise the exception is logged and false is returned.
				factory = (RTSPBridgeFactory) Class.forName(J2EE_FACTORY).newInstance();
			}
			factory._init();

			if (tracer.isLevel2()) 
			{
				tracer.exit(null, CNAME, "initialize", factory);
			}

			return true;
		}
		catch (Exception e) 
		{
			// The J2EE class name is logged even when the failure happened in j2se mode.
			logger.textMessage(null, 4L, CNAME, "initialize", "Failed to create RTSPBridge and/or factory: " + J2EE_FACTORY);
			logger.exception(null, 4L, CNAME, "initialize", e);
		}
		return false;
	}
}
