/*
 * Exposes the bridge behaviour inherited from RTSPBridgeImpl as a session bean. The container
 * hands it a SessionContext through setSessionContext, and getSessionContext later returns that
 * context. The create, activate, passivate and remove callbacks do nothing.
 */
package com.ibm.voice.server.rtspbridge;

import com.ibm.voice.server.rtspbridge.impl.RTSPBridgeImpl;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Enterprise Bean: RTSPBridgeEJB
 */
public class RTSPBridgeEJBBean extends RTSPBridgeImpl implements SessionBean {
	
	public static final String COPYRIGHT = 
		"Licensed Materials - Property of Example Corp\n\n\"Restricted Materials of Example Corp\"\n\n%PRODUCT%ID\n\n(C) Copyright Example Corp. 2003, 2004  All rights reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.";
	
	/**
	 * Holds the context the container supplied. It stays null until setSessionContext runs, so
	 * getSessionContext returns null before then.
	 */
	private SessionContext mySessionCtx;

	/**
	 * getSessionContext
	 */
	public SessionContext getSessionContext() {
		return mySessionCtx;
	}
	/**
	 * setSessionContext
	 */
	public void setSessionContext(SessionContext ctx) {
		mySessionCtx = ctx;
	}
	/**
	 * ejbCreate
	 */
	public void ejbCreate() throws javax.ejb.CreateException {
	}
	/**
	 * ejbActivate
	 */
	public void ejbActivate() {
	}
	/**
	 * ejbPassivate
	 */
	public void ejbPassivate() {
	}
	/**
	 * ejbRemove
	 */
	public void ejbRemove() {
	}
}
