package com.ibm.voice.server.common.config;

import java.util.Map;
import java.util.Properties;

/**
 * Interface for ConfigAdminService, No added functionality. Classes which
 * require access to any config vars which are possibly property-protected,
 * should use this inteface to config.
 */
public interface ConfigAdminService {

    // Initial load (at startup time)
    void load() throws Exception;

    // This method no longer implemented!!
    void store() throws Exception;

    /**
     * Searches levels 0 to level, and throws if not loaded or the name is not found there.
     */
    String get(String name, int level) throws Exception;

    Map getList(String prefix, int level) throws Exception;

    void put(String name, String value, int level) throws Exception;

    /**
     * Only names already loaded at or below level can be set.
     */
    void put(String name, String value, boolean persistent, int level)
            throws Exception;

    void put(Properties p, boolean persistent, int level) throws Exception;

    void backup(String fileName) throws Exception;

    void restore(String fileName) throws Exception;

}
