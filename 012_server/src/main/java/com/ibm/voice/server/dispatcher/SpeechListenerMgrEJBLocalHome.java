package com.ibm.voice.server.dispatcher;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * A local home interface for the SpeechListenerMgrEJB
 */
public interface SpeechListenerMgrEJBLocalHome extends EJBLocalHome 
{
	/**
	 * Returns a local reference to the session bean and declares only CreateException.
	 */
	public SpeechListenerMgrEJBLocal create() throws CreateException;
}
