/*
 * Stand-in for the app server's role configuration (the app server can't be had here).
 * The roles the caller holds are named by the setting wvs.admin.roles (a comma-separated list);
 * with no setting the caller holds none.
 */
package com.ibm.ws.security.role;

public class RoleBasedConfiguratorFactory
{
    public static RoleBasedConfigurator getConfigurator()
    {
        return new RoleBasedConfigurator();
    }
}
