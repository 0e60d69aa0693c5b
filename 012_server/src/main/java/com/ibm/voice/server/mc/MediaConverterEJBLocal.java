/*
 * Local client view of the converter, combining the MediaConverter operations with EJBLocalObject
 * so callers in the same JVM can invoke conversions without remote calls.
 */
package com.ibm.voice.server.mc;

public interface MediaConverterEJBLocal extends MediaConverter, javax.ejb.EJBLocalObject {
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n\n\"Restricted Materials of Example Corp\"\n\n%PRODUCT%ID\n\n(C) Copyright Example Corp. 2003, 2004  All rights reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.";
}
