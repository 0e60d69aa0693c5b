package com.ibm.voice.server.synth;

import com.ibm.voice.server.synth.impl.SynthesizerBase;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean implementation of the synthesizer EJB.
 */

public class SynthesizerEJBBean extends SynthesizerBase implements SessionBean {

	public final static String COPYRIGHT =
		"Licensed Materials - Property of IBM\n" +
		"\n" +
		"\"Restricted Materials of IBM\"\n" +
		"\n" +
		"%PRODUCT%ID\n" + 
		"\n" +
		"(C) Copyright IBM Copr. 2003, 2004  All rights reserved.\n" + 
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with\n" +
		"IBM Corp.";

	/**
	 * The container sets this through setSessionContext; it stays null until then.
	 */
	private SessionContext mySessionCtx;

	/**
	 * Gets the sessionContext attribute of the SynthesizerEJBBean object
	 * 
	 * @return The sessionContext value
	 */
	public SessionContext getSessionContext() {
		return mySessionCtx;
	}

	/**
	 * Sets the sessionContext attribute of the SynthesizerEJBBean object
	 * 
	 * @param ctx
	 *            The new sessionContext value
	 */
	public void setSessionContext(SessionContext ctx) {
		mySessionCtx = ctx;
	}

	/**
	 * The synthesizer operations the wrapper calls are inherited from SynthesizerBase; these
	 * lifecycle callbacks do nothing.
	 */
	public void ejbCreate() throws CreateException {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void ejbRemove() {
	}
}
