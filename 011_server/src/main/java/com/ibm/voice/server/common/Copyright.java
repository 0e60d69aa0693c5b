package com.ibm.voice.server.common;

/**
 * Interface holding common Copyright definition.
 */
public interface Copyright
{
    String IBM_FULL = 
      "Licensed Materials - Property of Example Corp\n\n" +
      "\"Restricted Materials of Example Corp\"\n\n" +
      "%PRODUCT%ID\n\n" +
      "(C) Copyright Example Corp 2003, 2007u  All rights reserved.\n" +
      "US Government Users Restricted Rights - Use, duplication or\n" +
      "disclosure restricted by GSA ADP Schedule Contract with\n" +
      "Example Corp.";
}
