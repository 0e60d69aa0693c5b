/*
 * Stand-in for the app server's interface of a custom service that is also managed as an MBean
 * of its type.
 */
package com.ibm.websphere.management;

import java.util.Properties;

public interface JMXManageable
{
    public String getType();

    public Properties getMBeanProperties();
}
