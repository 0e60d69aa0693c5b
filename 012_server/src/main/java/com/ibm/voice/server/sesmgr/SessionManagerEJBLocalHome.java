/*
 * Local home through which same-JVM clients obtain the session manager's local interface; the
 * container implements create and returns a SessionManagerEJBLocal.
 */
package com.ibm.voice.server.sesmgr;

public interface SessionManagerEJBLocalHome extends javax.ejb.EJBLocalHome {

    public static final String COPYRIGHT =
        "Licensed Materials - Property of ExampleCo\n\n" +
        "\"Restricted Materials of ExampleCo\"\n\n" +
        "%PRODUCT%ID\n\n" +
        "(C) Copyright ExampleCo Copr. 2003, 2004  All rights reserved.\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with\n" +
        "ExampleCo Corp.";


    /**
     * Throws CreateException when the container cannot create or initialize the bean instance.
     */
    public SessionManagerEJBLocal create() throws javax.ejb.CreateException;

}
