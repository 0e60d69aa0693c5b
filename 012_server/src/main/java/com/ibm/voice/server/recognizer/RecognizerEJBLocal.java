/*
 * Offers the local view of the recognizer, combining the Recognizer operations with
 * EJBLocalObject.
 */
package com.ibm.voice.server.recognizer;

import javax.ejb.EJBLocalObject;

public interface RecognizerEJBLocal
    extends Recognizer, EJBLocalObject
{

    /**
     * Holds a fixed legal notice string and adds no behavior.
     */
    public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n\n\"Restricted Materials of IBM\"\n\n%PRODUCT%ID\n\n(C) Copyright IBM Copr. 2003, 2007u  All rights reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.";
}
