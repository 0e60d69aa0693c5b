/*
 * Makes the verifier logic inherited from VerifierBase available as an EJB session bean. It keeps
 * only the session context the container supplies, and every lifecycle callback is empty.
 */
package com.ibm.voice.server.verifier;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class VerifierEJBBean extends VerifierBase implements SessionBean {

    public static final String COPYRIGHT =
        "Licensed Materials - Property of Acme\n\n\"Restricted Materials of Acme\"\n\n%PRODUCT%ID\n\n(C) Copyright Acme Copr. 2003, 2005  All rights reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.";

    private SessionContext mySessionCtx;

    public SessionContext getSessionContext() {
        return mySessionCtx;
    }

    /**
     * The EJB container calls this before ejbCreate, so getSessionContext returns null only before
     * that point.
     */
    public void setSessionContext(SessionContext ctx) {
        mySessionCtx = ctx;
    }

    /**
     * Creation has no setup and throws nothing, so a create call on the local home succeeds as far
     * as this bean is concerned.
     */
    public void ejbCreate() throws CreateException {
    }

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public void ejbRemove() {
    }
}
