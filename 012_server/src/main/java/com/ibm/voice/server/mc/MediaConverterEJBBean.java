/*
 * Wraps the conversion logic inherited from MediaConverterBase as an EJB session bean, keeping the
 * container-supplied SessionContext for later lookup; the lifecycle callbacks are empty.
 */
package com.ibm.voice.server.mc;

import com.ibm.voice.server.mc.impl.MediaConverterBase;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class MediaConverterEJBBean extends MediaConverterBase implements SessionBean {
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n\n\"Restricted Materials of Example Corp\"\n\n%PRODUCT%ID\n\n(C) Copyright Example Corp. 2003, 2004  All rights reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.";

	/**
	 * Null until the container calls setSessionContext.
	 */
	private SessionContext mySessionCtx;

	public SessionContext getSessionContext() {
		return mySessionCtx;
	}

	public void setSessionContext(SessionContext ctx) {
		mySessionCtx = ctx;
	}

	/**
	 * Pairs with the no-argument create() on the local home and does no setup.
	 */
	public void ejbCreate() throws javax.ejb.CreateException {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void ejbRemove() {
	}
}
