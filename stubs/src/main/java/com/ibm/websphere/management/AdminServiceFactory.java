/*
 * Stand-in for the app server's admin service (the app server can't be had here): hands out the
 * MBean factory, which registers on the JVM's platform MBeanServer.
 */
package com.ibm.websphere.management;

public class AdminServiceFactory
{
    private static final MBeanFactory factory = new MBeanFactory();

    public static MBeanFactory getMBeanFactory()
    {
        return factory;
    }
}
