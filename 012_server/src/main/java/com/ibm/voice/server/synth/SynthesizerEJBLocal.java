/*
 * Local EJB view of the synthesizer, which joins the Synthesizer operations with EJBLocalObject so
 * that clients in the same JVM call the bean through the container.
 */
package com.ibm.voice.server.synth;

public interface SynthesizerEJBLocal extends Synthesizer,
        javax.ejb.EJBLocalObject {

    public final static String COPYRIGHT =
        "Licensed Materials - Property of IBM\n" +
        "\n" +
        "\"Restricted Materials of IBM\"\n" +
        "\n" +
        "%PRODUCT%ID\n" + 
        "\n" +
        "(C) Copyright IBM Copr. 2003, 2004  All rights reserved.\n" + 
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with\n" +
        "IBM Corp.";

}
