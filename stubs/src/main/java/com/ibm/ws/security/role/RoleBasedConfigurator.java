/*
 * Stand-in for the app server's role configurator: hands out the authorizer of
 * RoleBasedConfiguratorFactory's setting.
 */
package com.ibm.ws.security.role;

public class RoleBasedConfigurator
{
    public RoleBasedAuthorizer getRoleBasedAuthorizer(String authzName, String scope)
    {
        return new RoleBasedAuthorizer(System.getProperty("wvs.admin.roles", ""));
    }
}
