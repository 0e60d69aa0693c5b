/*
 * Local home that clients use to get converter instances; the container implements create(), which
 * leads to the bean's ejbCreate and returns a MediaConverterEJBLocal, or throws CreateException.
 */
package com.ibm.voice.server.mc;

public interface MediaConverterEJBLocalHome extends javax.ejb.EJBLocalHome {
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n\n\"Restricted Materials of Example Corp\"\n\n%PRODUCT%ID\n\n(C) Copyright Example Corp. 2003, 2004  All rights reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.";

	MediaConverterEJBLocal create() throws javax.ejb.CreateException;
}
