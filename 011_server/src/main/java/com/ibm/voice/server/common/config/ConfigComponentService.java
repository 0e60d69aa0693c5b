/*
 * Declares the component-facing config calls, which Config serves at every access level up to
 * private; ConfigFactory hands out its single Config instance through this type.
 */
package com.ibm.voice.server.common.config;

import java.util.Map;
import java.util.Properties;

public interface ConfigComponentService {
    Map getList(String prefix) throws Exception;

    String get(String name) throws Exception;

    void put(String name, String value) throws Exception;

    /**
     * In Config, persistent true also rewrites the property file of the level where the name
     * already exists.
     */
    void put(String name, String value, boolean persistent) throws Exception;

    void put(Properties p, boolean persistent) throws Exception;
}
