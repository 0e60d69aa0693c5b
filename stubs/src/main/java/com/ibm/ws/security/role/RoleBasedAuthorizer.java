/*
 * Stand-in for the app server's role check: the caller is in a role only when the setting
 * wvs.admin.roles names it.
 */
package com.ibm.ws.security.role;

import java.util.Arrays;
import java.util.List;

public class RoleBasedAuthorizer
{
    private final List roles;

    RoleBasedAuthorizer(String setting)
    {
        roles = Arrays.asList(setting.trim().split("\\s*,\\s*"));
    }

    public boolean isCallerInRole(String role)
    {
        return role != null && role.length() > 0 && roles.contains(role);
    }
}
