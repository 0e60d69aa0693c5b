/*
 * Declares the local home that in-process clients use to get a RecognizerEJBLocal; the container
 * implements create, and a failed creation surfaces as CreateException.
 */
package com.ibm.voice.server.recognizer;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface RecognizerEJBLocalHome extends EJBLocalHome {
	static final String COPYRIGHT = "Licensed Materials - Property of IBM\n\n"
			+ "\"Restricted Materials of IBM\"\n\n"
			+ "%PRODUCT%ID\n\n"
			+ "(C) Copyright IBM Copr. 2003, 2004  All rights reserved.\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with\n"
			+ "IBM Corp.";

	public RecognizerEJBLocal create() throws CreateException;
}
