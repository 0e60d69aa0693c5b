package com.ibm.voice.server.dispatcher;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.sysmgmt.DataCollector;

/**
 * Managed Object Factory for creating specific implementations of 
 * the SpeechListenerMgr.
 * 
 */
public class SpeechListenerMgrFactory
{
	/**
	 * Null until init runs and again after destroy. getInstance depends on it being set.
	 */
	private static SpeechListenerMgrFactory factory = null;

    public static void init() throws Exception
    {
        if (factory == null)
        {
            synchronized (SpeechListenerMgrFactory.class) 
            {
            	if(factory == null)
            	{
            		// When the property is absent it defaults to "j2ee". Only "j2se", in any
            		// letter case, selects this base class. Any other value loads the J2EE
            		// subclass by name.
            		final String mode = System.getProperty("wvs.runtime.mode", "j2ee");
            		if(mode != null && mode.equalsIgnoreCase("j2se"))
            			factory = new SpeechListenerMgrFactory();
            		else
            			factory = (SpeechListenerMgrFactory)Class.forName("com.ibm.voice.server.dispatcher.SpeechListenerMgrFactoryJ2EE").newInstance();
            	}
                // _init runs under the class lock, so a subclass hook never runs at the same time
                // as another init or destroy.
                factory._init();
            }
        }
    }
    
    public static void destroy() throws Exception
    {
        if (factory != null)
        {
            synchronized (SpeechListenerMgrFactory.class) 
            {
            	if(factory != null)
            		factory._destroy();
                // The factory is cleared after _destroy, so a later init builds and initializes a
                // new factory.
                factory = null;
            }
        }
    }
    
    /**
     * Precondition: init must have been called. Otherwise factory is null and this throws
     * NullPointerException.
     */
    public static SpeechListenerMgr getInstance() throws Exception
    {
        return factory.createInstance();
    }
    
    public static SpeechListenerMgr getInstance(ID session) throws Exception
    {
        return getInstance();
    }   

    /**
     * Instantiates a specific implementation of a SpeechListenerMgr.
     * This method is called from <code>getInstance</code>().
     * 
     * @return a specific implementation of the SpeechListenerMgr.
     *             
     * @exception Exception
     *            implementation dependent exceptions.
     */
    protected SpeechListenerMgr createInstance() throws Exception
    {
        // Each call creates a new no-op manager by reflection, so callers never share an instance.
        return (SpeechListenerMgr) Class.forName("com.ibm.voice.server.dispatcher.impl.SpeechListenerMgrImplNoop".intern()).newInstance();
    }
  
    /**
     * Subclass hooks, called from destroy and init under the class lock. The base class does
     * nothing.
     */
    protected void _destroy()
    {
    	
    }
    
    protected void _init()
    {
    	
    }
    
    /**
     * @return the data collector or null for default data collection.
     */
    public static final DataCollector getDataCollector() throws Exception
    {
    	return null;
    }    
}
