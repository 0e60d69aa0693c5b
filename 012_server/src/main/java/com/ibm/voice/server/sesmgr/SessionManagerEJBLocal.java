/*
 * Local EJB view of the session manager, giving callers in the same JVM the SessionManager
 * operations plus the container's EJBLocalObject lifecycle methods.
 */
package com.ibm.voice.server.sesmgr;

public interface SessionManagerEJBLocal extends SessionManager, javax.ejb.EJBLocalObject {

    public static final String COPYRIGHT =
        "Licensed Materials - Property of ExampleCo\n\n" +
        "\"Restricted Materials of ExampleCo\"\n\n" +
        "%PRODUCT%ID\n\n" +
        "(C) Copyright ExampleCo Copr. 2003, 2004  All rights reserved.\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with\n" +
        "ExampleCo Corp.";


    /**
     * Declared to throw Exception, so callers must handle any checked failure the bean raises.
     */
    public void test() throws java.lang.Exception;

}
