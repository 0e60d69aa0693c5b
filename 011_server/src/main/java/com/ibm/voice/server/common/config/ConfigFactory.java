package com.ibm.voice.server.common.config;

/**
 * Every get or put throws until load() has been called once.
 */
public class ConfigFactory {
    private static final String copyright = " Licensed Materials - Property of IBM\n" +
                                            "     (C) Copyright IBM Corp. 2004, 2005  All Rights Reserved.\n" +
                                            "     US Government Users Restricted Rights - Use, duplication or\n" +
                                            "     disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";

    /** the config component */
    private static Config cfg = new Config();

    /**
     * Returns the single instance of Config as a ConfigComponentService.
     */
    public final static ConfigComponentService getConfigComponent() {
        // Both getters return the same Config, so loading through the admin view also serves
        // component callers.
        return cfg;
    }

    /**
     * Returns the single instance of Config as a ConfigAdminService.
     */
    public final static ConfigAdminService getConfigAdmin() {
        return cfg;
    }
}
