/*
 * Wraps the recognizer logic inherited from StatelessRecognizerImpl as an EJB session bean. The
 * container hands it a SessionContext, which the bean only stores and returns, and its create,
 * activate, passivate and remove callbacks do nothing.
 */
package com.ibm.voice.server.recognizer;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RecognizerEJBBean extends StatelessRecognizerImpl implements
		SessionBean {
	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n\n"
			+ "\"Restricted Materials of IBM\"\n\n"
			+ "%PRODUCT%ID\n\n"
			+ "(C) Copyright IBM Copr. 2003, 2004  All rights reserved.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "IBM Corp.";
	private static final String CNAME = "RecognizerEJBBean";
	/**
	 * Null until the container calls setSessionContext, which the EJB lifecycle does before
	 * ejbCreate.
	 */
	private SessionContext mySessionCtx;

	public SessionContext getSessionContext() {
		return mySessionCtx;
	}

	public void setSessionContext(SessionContext ctx) {
		mySessionCtx = ctx;
	}

	public void ejbCreate() throws CreateException {

	}

	public void ejbActivate() {

	}

	public void ejbPassivate() {

	}

	public void ejbRemove() {

	}
}
