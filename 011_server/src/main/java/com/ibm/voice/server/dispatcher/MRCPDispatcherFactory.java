package com.ibm.voice.server.dispatcher;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.sysmgmt.DataCollector;

/**
 * Hands out the dispatcher. The implementation class is chosen by name at run time.
 */
public class MRCPDispatcherFactory
{
	private static volatile MRCPDispatcher instance = null;

	// this method is needed as part of the resource management discipline
    // on J2EE
    public static void init() throws Exception
    {
    }
    
    // this method is needed as part of the resource management discipline
    // on J2EE
    public static void destroy() throws Exception
    {
    }

	public static MRCPDispatcher getInstance() throws Exception
	{
		// for now single instance and single implementation
		if (instance == null)
		{
			// A second null check inside the lock makes a thread that lost the race reuse the
			// instance instead of creating another.
			synchronized (MRCPDispatcherFactory.class)
			{
				if (instance == null)
				{
					// A missing class or failed construction surfaces here as an Exception thrown
					// from getInstance.
					instance = (MRCPDispatcher) Class.forName("com.ibm.voice.server.dispatcher.impl.MRCPDispatcherImpl").newInstance();
				}
			}
		}
		return instance;
	}
	
    /**
     * The session is not used, so every session shares the single dispatcher.
     */
    public static MRCPDispatcher getInstance(ID session) throws Exception
    {
        return getInstance();
    }
	
	/**
	 * Instantiates the actual MRCPDispatcher. The default implementation 
	 * returns null.
	 * 
	 * @return MRCPDispatcher
	 *          instance of MRCPDispatcher
	 *
	 * @exception Exception
	 *            any exceptions during initialization
	 */
	protected MRCPDispatcher createInstance() throws Exception
    {
        return null;
    }
    
    /**
     * @return the data collector or null for default data collection.
     */
    public static final DataCollector getDataCollector() throws Exception
    {
    	// Null means the default data collection is used.
    	return null;
    }


}
