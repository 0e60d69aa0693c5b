/*
 * Local component interface of the bridge bean: it joins the RTSPBridge methods with
 * EJBLocalObject, so callers in the same container reach the bean through it.
 */
package com.ibm.voice.server.rtspbridge;

import javax.ejb.EJBLocalObject;

public interface RTSPBridgeEJBLocal extends RTSPBridge, EJBLocalObject
{
	public static final String COPYRIGHT = 
		"Licensed Materials - Property of Example Corp\n\n\"Restricted Materials of Example Corp\"\n\n%PRODUCT%ID\n\n(C) Copyright Example Corp. 2003, 2004  All rights reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.";
}
