package com.ibm.voice.server.common;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.sysmgmt.RAS;

import java.util.HashMap;

/**
 * This is a replacement for the J2EE WorkManager/Executor functionality
 * in a non-J2EE environment
 */
public class WorkManagerFactory implements WorkManager
{
	/**
	 * Default WorkManager for j2se mode. Every Work gets its own thread, and the pool-size and
	 * priority hooks do nothing.
	 */
	public static final String COPYRIGHT = Copyright.IBM_FULL;
	
    protected static final ITracer tracer = RAS.tracer;
    protected static final ILogger logger = RAS.logger;
    private static final String CNAME = "WorkManagerFactory";
    
    protected static WorkManagerFactory factory; 
    static
    {
    	// The mode is read once at class load. "j2se" in any letter case selects this class;
    	// anything else selects the class named as this class plus "WAS".
    	String mode = System.getProperty("wvs.runtime.mode", "j2ee");
    	String J2EE_FACTORY = WorkManagerFactory.class.getName() + "WAS";
        if (tracer.isLevel2())
        {
        	tracer.entry(null, CNAME, "static", "wvs.runtime.mode=" + mode + 
         		                                " J2EE factory=" + J2EE_FACTORY);
        }
    	try
    	{
    	  if (mode.equalsIgnoreCase("j2se"))
    	  {
    	    factory = new WorkManagerFactory();
    	  }
    	  else
    	  {
            // Loaded by reflection, so that class needs a public no-arg constructor and must
            // extend this class.
            factory = (WorkManagerFactory)Class.forName(J2EE_FACTORY).newInstance();
    	  }
    	} 
    	catch(Exception e)
	    {
        	// On failure, factory stays null. getInstance then returns null and the static helpers
        	// throw NullPointerException.
        	tracer.trace(null, 8L, CNAME, "static", 
		        	         "Unable to construct WorkFactory. wvs.runtime.mode=" +
		        		 	 mode + " exception=" + e.getMessage());
        	logger.exception(null, 4L, CNAME, "static", e);	        		 	  
    	}
        if (tracer.isLevel2())
        {
		  tracer.exit(null, CNAME, "static", factory); 
        }
    }

    /**
     * Get the factory to use
     */
    public static WorkManager getInstance() throws WorkException
	{
    	// Declares WorkException but never throws it here.
    	return factory;
	}

    /**
     * Schedule Work
     */
	public void scheduleWork(Work work) throws WorkException
	{
        if (tracer.isLevel2())
        {
        	tracer.entry(null, CNAME, "scheduleWork", work);
        }
        // There is no pooling or limit; each call starts a new thread.
        new Thread(work).start();
        if (tracer.isLevel2())
        {
        	tracer.exit(null, CNAME, "scheduleWork");
        }
	}
	
    /**
     * Get runtime data for the given filter
     */
    public static HashMap getData(int filter)
    {
    	return factory._getData(filter);
    }

    /**
     * Set maximum pool size
     */
    public static void setMaximumPoolSize(int num) throws WorkException
    {
    	factory._setMaximumPoolSize(num);
    }

    /**
     * Get maximum pool size
     * @throws WorkException
     */
    public static int getMaximumPoolSize() throws WorkException
    {
    	return factory._getMaximumPoolSize();
    }

    /**
     * Get minimum pool size
     * @throws WorkException
     */
    public static int getMinimumPoolSize() throws WorkException
    {
    	return factory._getMinimumPoolSize();
    }

    /**
     * Set minimum pool size
     * @throws WorkException
     */
    public static void setMinimumPoolSize(int num) throws WorkException
    {
    	factory._setMinimumPoolSize(num);
    }
    
    /**
     * Get thread priority
     * @throws Exception
     */
    public static int getThreadPriority() throws Exception
    {
    	return factory._getThreadPriority();
    }

    /**
     * Set thread priority
     * @throws Exception
     */
    public static void setThreadPriority(int priority) throws Exception
    {
    	factory._setThreadPriority(priority);
    }
	
	/**
     * Get runtime data for the given filter
     */
    protected HashMap _getData(int filter)
    {
    	// Hooks for the subclass. Here they return null or 0 and ignore any settings.
    	return null;
    }

    /**
     * Set maximum pool size
     * @throws WorkException
     */
    protected void _setMaximumPoolSize(int num) throws WorkException
    {		
    	return;
    }
    
    /**
     * Get maximum pool size
     * @throws WorkException
     */
    protected int _getMaximumPoolSize() throws WorkException
    {
    	return 0;
    }
    
    /**
     * Get minimum pool size
     * @throws WorkException
     */
    protected int _getMinimumPoolSize() throws WorkException
    {
    	return 0;
    }
    
    /**
     * Set minimum pool size
     * @throws WorkException
     */
    protected void _setMinimumPoolSize(int num) throws WorkException
    {		
    	return;
    }
    
    /**
     * Get thread priority
     * @throws Exception
     */
    protected int _getThreadPriority() throws Exception
    {
    	return 0;
    }
    
    /**
     * Set thread priority
     * @throws Exception
     */
    protected void _setThreadPriority(int priority) throws Exception
    {
    	return;
    }
}
