/*
 * Exposes the configuration store for administration by forwarding each call to the config admin
 * obtained from ConfigFactory. Loading the class first loads that store and logs a start and a
 * completion message, or an error message if the load throws. Reads pass straight through. Before
 * delegating, put, putProperties, backup and restore each ask isOperationAllowed and throw an
 * access-denied Exception when it returns false. That permission depends on the caller's roles as
 * reported by the role-based authorizer.
 */
package com.ibm.voice.server.sysmgmt;

import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.sysmgmt.RAS;
import com.ibm.ws.security.role.RoleBasedAuthorizer;
import com.ibm.ws.security.role.RoleBasedConfiguratorFactory;

import java.util.Map;
import java.util.Properties;

public class WVSAdminConfig implements ConfigComponentService {
    private static final String CNAME = "WVSAdminConfig";

    private static final ITracer tracer = RAS.tracer;
    private static final ILogger logger = RAS.logger;
    
    static {
        try {
            logger.msg(null, 0x01, CNAME, "static", "CWVSY2009I");
            ConfigFactory.getConfigAdmin().load();
            logger.msg(null, 0x01, CNAME, "static", "CWVSY2010I");
        }
        catch (Exception e) {
            // The failure is only logged, so the class still loads and later calls still go to the
            // config admin.
            logger.msg(null, 0x01, CNAME, "init", "CWVSY2011E");
        }
    }
    
    /**
     * put, backup and restore, in any case, need the caller in the administrator or configurator
     * role, and get is allowed for anyone. Any other name, a null name, or an exception while
     * asking the authorizer yields false. For example, "Backup" from a configurator gives true,
     * and "delete" gives false.
     */
    private boolean isOperationAllowed(String operation) {
        tracer.entry(null, CNAME, "isOperationAllowed", operation);
        boolean allowed = false;
        try {
            RoleBasedAuthorizer rba =
                RoleBasedConfiguratorFactory.getConfigurator().getRoleBasedAuthorizer("admin-authz", "scope");

            if (operation.equalsIgnoreCase("put") ||
                operation.equalsIgnoreCase("backup") ||
                operation.equalsIgnoreCase("restore")) {
                    if (rba.isCallerInRole("administrator") || rba.isCallerInRole("configurator")) {
                        allowed = true;
                    }
                }
                else if (operation.equalsIgnoreCase("get")) {
                    allowed = true;
                }
        }
        catch (Exception e) {
            tracer.exception(null, CNAME, "init", e);
        }
        tracer.exit(null, CNAME, "isOperationAllowed", allowed);
        return allowed;
    }
    
    /**
     * Reads never call isOperationAllowed, so any caller can list or get values.
     */
    public Map getList(String name) throws Exception {
        return ConfigFactory.getConfigAdmin().getList(name, 0);
    }

    public String get(String name) throws Exception {
        return ConfigFactory.getConfigAdmin().get(name, 0x01); 
    }

    /**
     * The check comes before the write, so a denied caller changes nothing in the store.
     */
    public void put(String name, String value) throws Exception {
        if (!isOperationAllowed("put"))
            throw new Exception("ADMN0022E: Access denied for the put operation on WVSAdminConfig MBean due to insufficient or empty credentials.");
        ConfigFactory.getConfigAdmin().put(name, value, 0x01);
    }

    public void put(String name, String value, boolean store) throws Exception {
        if (!isOperationAllowed("put"))
            throw new Exception("ADMN0022E: Access denied for the put operation on WVSAdminConfig MBean due to insufficient or empty credentials.");
        ConfigFactory.getConfigAdmin().put(name, value, store, 0x01);
    }

    public void put(Properties props, boolean store) throws Exception {
        if (!isOperationAllowed("put"))
            throw new Exception("ADMN0022E: Access denied for the put operation on WVSAdminConfig MBean due to insufficient or empty credentials.");
        ConfigFactory.getConfigAdmin().put(props, store, 0x01);
    }

    /**
     * This checks permission and then calls put(props, store), which checks again, so the
     * authorizer is asked twice per call.
     */
    public void putProperties(Properties props, boolean store) throws Exception {
        if (!isOperationAllowed("put"))
            throw new Exception("ADMN0022E: Access denied for the putProperties operation on WVSAdminConfig MBean due to insufficient or empty credentials.");
        put(props, store);
    }

    /**
     * The file name is handed to the config admin unchanged.
     */
    public void backup(String filename) throws Exception {
        if (!isOperationAllowed("backup"))
            throw new Exception("ADMN0022E: Access denied for the backup operation on WVSAdminConfig MBean due to insufficient or empty credentials.");
        ConfigFactory.getConfigAdmin().backup(filename);           
    }

    /**
     * Needs the same roles as put and backup.
     */
    public void restore(String filename) throws Exception {
            if (!isOperationAllowed("restore"))
                throw new Exception("ADMN0022E: Access denied for the restore operation on WVSAdminConfig MBean due to insufficient or empty credentials.");
            ConfigFactory.getConfigAdmin().restore(filename);           
    }
}
