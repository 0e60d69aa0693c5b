/*
 * Stand-in for the app server's custom service: a class the server starts with its properties
 * and shuts down with the server.
 */
package com.ibm.websphere.runtime;

import java.util.Properties;

public interface CustomService
{
    public void initialize(Properties props) throws Exception;

    public void shutdown() throws Exception;
}
