/*
 * Local home interface that the container implements to hand out SynthesizerEJBLocal references; a
 * client looks up this home, then calls create.
 */
package com.ibm.voice.server.synth;

public interface SynthesizerEJBLocalHome extends javax.ejb.EJBLocalHome {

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

	/**
	 * The container matches this no-argument create to the bean's ejbCreate, and it throws
	 * CreateException if the instance cannot be made.
	 */
	public SynthesizerEJBLocal create() throws javax.ejb.CreateException ;

}
