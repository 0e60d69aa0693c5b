/*
 * Local home of the verifier bean, which callers in the same container use to obtain a
 * VerifierEJBLocal.
 */
package com.ibm.voice.server.verifier;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface VerifierEJBLocalHome extends EJBLocalHome {

    public static final String COPYRIGHT =
        "Licensed Materials - Property of Acme\n\n\"Restricted Materials of Acme\"\n\n%PRODUCT%ID\n\n(C) Copyright Acme Copr. 2003, 2005  All rights reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.";

    /**
     * The container runs the bean's ejbCreate for each call, so any CreateException from it
     * reaches the caller.
     */
    public VerifierEJBLocal create() throws CreateException;
}
