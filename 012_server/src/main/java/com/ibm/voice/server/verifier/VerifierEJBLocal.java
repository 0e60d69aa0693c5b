/*
 * Local client view of the verifier bean. Callers in the same container invoke Verifier's methods
 * through it, and the container passes each call to a bean instance.
 */
package com.ibm.voice.server.verifier;

import javax.ejb.EJBLocalObject;

public interface VerifierEJBLocal extends Verifier, EJBLocalObject {

    public static final String COPYRIGHT =
        "Licensed Materials - Property of Acme\n\n\"Restricted Materials of Acme\"\n\n%PRODUCT%ID\n\n(C) Copyright Acme Copr. 2003, 2005  All rights reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.";
}
