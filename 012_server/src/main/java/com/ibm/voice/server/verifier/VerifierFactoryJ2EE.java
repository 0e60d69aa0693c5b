/*
 * Supplies Verifier objects backed by a local EJB. _init looks up the local home once through JNDI
 * at java:comp/env/ejb/VerifierEJB and caches it in a static field shared by all factory
 * instances. createInstance calls create on that cached home, and _destroy clears it, so _init
 * must run first.
 */
package com.ibm.voice.server.verifier;

import javax.naming.InitialContext;

public class VerifierFactoryJ2EE extends VerifierFactory {

	public static final String COPYRIGHT =
		"Licensed Materials - Property of Acme\n\n"
			+ "\"Restricted Materials of Acme\"\n\n"
			+ "%PRODUCT%"
			+ "ID\n\n"
			+ "(C) Copyright Acme Copr. 2003, 2007"
			+ "u  All rights reserved.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "Acme Corp.";

	private static final String CN = "VerifierFactoryJ2EE";

	private static VerifierEJBLocalHome home;

	private static final String EJB_REF_PREFIX = "java:comp/env/";

	private static final String EJB_REF_NAME = "ejb/VerifierEJB";

	protected Verifier createInstance() throws VerifierException {
		String MN = "createInstance";
		Object id = null;
		Verifier verifier = null;
		RAS.enter(id, CN, MN);

		try {
			// A null home, from a failed lookup or after _destroy, throws here and is reported as
			// CWVVE1001E inside a VerifierException.
			verifier = home.create();
		}
		catch (Exception e) {
			String tmsg = "Failed to create EJB: " + EJB_REF_NAME;
			RAS.trcErr(id, CN, MN, tmsg);
			RAS.error(id, CN, MN, "CWVVE1001E", EJB_REF_NAME);
			throw new VerifierException(e);
		}

		RAS.exit(id, CN, MN, verifier);
		return verifier;
	}

	private final static VerifierEJBLocalHome getHome() {
		String MN = "getHome";
		Object id = null;
		VerifierEJBLocalHome home = null;
		try {
			InitialContext initCtx = new InitialContext();
			home =
				(VerifierEJBLocalHome) initCtx.lookup(
					EJB_REF_PREFIX + EJB_REF_NAME);
		}
		catch (Exception e) {
			// A lookup failure is only logged, so getHome returns null and _init still completes.
			RAS.trcExc(id, CN, MN, e);
			RAS.error(id, CN, MN, "CWVVE1000E", EJB_REF_NAME);
		}
		return home;
	}

	@Override
	protected void _init() throws Exception {
		if (home == null)
			synchronized (VerifierFactoryJ2EE.class) {
				// Checked again under the lock so concurrent first calls do only one lookup.
				if (home == null)
					home = getHome();
			}
		super._init();
	}

	@Override
	protected void _destroy() throws Exception {
		try {
			super._destroy();
		}
		finally {
			// Runs even if the superclass teardown throws, so a later _init always repeats the
			// lookup.
			if (home != null) {
				synchronized (VerifierFactoryJ2EE.class) {
					home = null;
				}
			}
		}
	}
}
