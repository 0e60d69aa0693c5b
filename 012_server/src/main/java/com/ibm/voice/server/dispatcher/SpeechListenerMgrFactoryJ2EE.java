/*
 * Factory that supplies speech listener managers by creating them through a local EJB home found
 * in JNDI. _init looks the home up and caches it in a static field shared by all instances of this
 * factory. createInstance calls create on that cached home, and _destroy clears it so a later
 * _init looks it up again. createInstance therefore depends on _init having found the home first.
 */
package com.ibm.voice.server.dispatcher;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import javax.naming.InitialContext;

public class SpeechListenerMgrFactoryJ2EE extends SpeechListenerMgrFactory {

	public static final String COPYRIGHT = 
		"Licensed Materials - Property of Example Corp\n\n\"Restricted Materials of Example Corp\"\n\n%PRODUCT%ID\n\n(C) Copyright Example Corp. 2003, 2007u  All rights reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.";

	/**
	 * Log name.
	 */
	private static final String CNAME = "SpeechListenerMgrFactoryJ2EE";
	
    private static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS Dispatcher");
	private static final ILogger logger = LogFactory.createLogger("IBM WVS", "IBM WVS Dispatcher", "Dispatcher");

	private static final String EJB_REF_PREFIX =
		"java:comp/env/";

	private static final String EJB_REF_NAME =
		"ejb/SpeechListenerMgrEJB";

	/**
	 * Shared across instances and threads. It stays null when the lookup fails, which lets the
	 * next _init try again.
	 */
	private static SpeechListenerMgrEJBLocalHome home = null;
	
	/**
	 * @see com.ibm.voice.server.dispatcher.SpeechListenerMgrFactory#createInstance()
	 */
	protected SpeechListenerMgr createInstance() throws Exception {
		final String MN = "createInstance";
		if (tracer.isLevel2()) tracer.entry(null, CNAME, MN);
		SpeechListenerMgr ret = null;
		try {
			// If home is null because the lookup failed or _init has not run, this throws
			// NullPointerException. The catch below logs and rethrows it like any other creation
			// failure.
			ret = home.create();
		} catch (Exception e) {
			tracer.trace(null, 8L, CNAME, MN, "Failed to create EJB: " + EJB_REF_NAME);
			logger.msg(null, 4L, CNAME, MN, "CWVMD1001E", EJB_REF_NAME);
			throw e;
		}
		if (tracer.isLevel2()) tracer.exit(null, CNAME, MN, ret);
		return ret;
	}

	/**
	 * Implementation of destroy.
	 */
	protected void _destroy() {
		if (home != null) {
			synchronized (SpeechListenerMgrFactoryJ2EE.class) {
				home = null;
			}
		}
	}
	
	/**
	 * Implementation of init.
	 */
	protected void _init() {
		// The check is repeated inside the lock so that two threads which both saw null perform
		// only one lookup.
		if (home == null) {
			synchronized (SpeechListenerMgrFactoryJ2EE.class) {
				if (home == null) {
					home = getHome();
				}
			}
		}
	}
	
	/**
	 * Returns the SpeechListenerMgrEJBLocalHome interface.
	 * @return the SpeechListenerMgrEJBLocalHome interface, or null if none could be found.
	 */
	private static final SpeechListenerMgrEJBLocalHome getHome() {
		final String MN = "getHome";
		if (tracer.isLevel2()) tracer.entry(null, CNAME, MN);
		SpeechListenerMgrEJBLocalHome home = null;
		InitialContext initCtx = null;
		try {
			initCtx = new InitialContext();
			// The name joins the component environment prefix and the reference name into
			// java:comp/env/ejb/SpeechListenerMgrEJB. It therefore resolves the reference declared
			// for this component rather than a global name.
			home = 
				(SpeechListenerMgrEJBLocalHome)
					initCtx.lookup(EJB_REF_PREFIX + EJB_REF_NAME);
		} catch (Exception e) {
			// Lookup failures are traced, logged and swallowed, so the method then returns null.
			tracer.exception(null, CNAME, MN, e);
			logger.msg(null, 4L, CNAME, MN, "CWVMD1000E", EJB_REF_NAME);
		} finally {
			// The context is closed whether or not the lookup succeeded, and a failure to close is
			// only traced.
			if (initCtx != null) {
				try {
					initCtx.close();
				} catch (Exception e) {
					tracer.exception(null, CNAME, MN, e);
				}
			}
		}
		if (tracer.isLevel2()) tracer.exit(null, CNAME, MN, home);
		return home;
	}

}
