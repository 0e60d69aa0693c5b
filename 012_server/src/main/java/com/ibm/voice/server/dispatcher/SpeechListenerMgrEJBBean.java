/*
 * Session bean that takes its speech listener manager behaviour from its superclass and supplies
 * the MRCP listener by asking the RTSP bridge factory for its instance; the container callbacks
 * only store the session context.
 */
package com.ibm.voice.server.dispatcher;

import com.ibm.voice.server.dispatcher.impl.SpeechListenerMgrImpl;
import com.ibm.voice.server.rtspbridge.RTSPBridgeFactory;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class SpeechListenerMgrEJBBean extends SpeechListenerMgrImpl implements SessionBean {

	public static final String COPYRIGHT = 
	        "Licensed Materials - Property of IBM\n\n"
	      + "\"Restricted Materials of IBM\"\n\n"
	      + "%PRODUCT%ID\n\n"
		  + "(C) Copyright IBM Copr. 2003, 2004  All rights reserved.\n"
	      + "US Government Users Restricted Rights - Use, duplication or\n"
	      + "disclosure restricted by GSA ADP Schedule Contract with\n"
	      + "IBM Corp.";

	/**
	 * Held only so getSessionContext can return what the container passed in.
	 */
	private SessionContext mySessionCtx; 

	public SessionContext getSessionContext() {
		return mySessionCtx;
	}

	public void setSessionContext(SessionContext sessionContext) {
		mySessionCtx = sessionContext;
	}

	/**
	 * No setup is done at creation, so this never throws CreateException.
	 */
	public void ejbCreate() throws CreateException {
	}

    public void ejbActivate() {
		// Empty implementation
    }

    public void ejbPassivate() {
		// Empty implementation
	}

	public void ejbRemove() {
		// Empty implementation
	}

	/**
	 * Asks the factory on each call, so any exception from getInstance reaches the caller.
	 */
	public MRCPListener getMRCPListener() throws Exception {
		return RTSPBridgeFactory.getInstance();
	}
}
