/*
 * Local home of the bridge bean: callers in the same container call create to get an
 * RTSPBridgeEJBLocal, and a failed creation surfaces as CreateException.
 */
package com.ibm.voice.server.rtspbridge;

public interface RTSPBridgeEJBLocalHome extends javax.ejb.EJBLocalHome
{
	public static final String COPYRIGHT = 
		"Licensed Materials - Property of Example Corp\n\n\"Restricted Materials of Example Corp\"\n\n%PRODUCT%ID\n\n(C) Copyright Example Corp. 2003, 2004  All rights reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.";
	
	/*
	 * Create
	 */
	public RTSPBridgeEJBLocal create()
		throws javax.ejb.CreateException;
}
