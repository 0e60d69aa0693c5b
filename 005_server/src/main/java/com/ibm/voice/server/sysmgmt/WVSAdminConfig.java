/*
 * Serves configuration reads and writes by forwarding them to the config admin from ConfigFactory,
 * with role checks in front of changes. The configuration is loaded once, in the static
 * initializer, when the class is first loaded. put, putProperties, backup and restore first call
 * isOperationAllowed, which consults the server's role-based authorizer; get and getList forward
 * without any check. A denied call throws a plain Exception with message id ADMN0022E and never
 * reaches the config admin.
 */
package com.ibm.voice.server.sysmgmt;

import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.sysmgmt.RAS;
import com.ibm.ws.security.role.RoleBasedAuthorizer;
import com.ibm.ws.security.role.RoleBasedConfiguratorFactory;

import java.util.Properties;

/**
 * Implementation for the WVSAdminConfig MBean interface
 */
public class WVSAdminConfig implements ConfigComponentService {
    private static final String CNAME = "WVSAdminConfig";
    private static final ITracer tracer = RAS.tracer;
    private static final ILogger logger = RAS.logger;
    
    static {
    	try {
            logger.msg(null, 1L, CNAME, "static", "CWVSY2009I");
            // A failed load is logged as CWVSY2011E and swallowed, so the class still initializes
            // and later calls go to the config admin regardless.
            ConfigFactory.getConfigAdmin().load();
        	logger.msg(null, 1L, CNAME, "static", "CWVSY2010I");
		} catch (Exception x) {
    		logger.msg(null, 1L, CNAME, "init", "CWVSY2011E");
		}
    }

    /**
     * Returns true for put, backup or restore only when the caller is in the administrator or
     * configurator role, true for get in every case, and false for any other name. Names compare
     * case-insensitively, so "Restore" by a configurator yields true. Any exception, including a
     * null operation or a failure to obtain the authorizer, leaves permission false.
     */
    private boolean isOperationAllowed(String operation) {
        tracer.entry(null, CNAME, "isOperationAllowed", operation);
    	boolean permission = false;
        try {
   			RoleBasedAuthorizer roleAuth = RoleBasedConfiguratorFactory.getConfigurator().getRoleBasedAuthorizer("admin-authz","scope");
            if ((operation.equalsIgnoreCase("put")) ||
            	(operation.equalsIgnoreCase("backup")) ||
            	(operation.equalsIgnoreCase("restore"))) {
    	   		if (roleAuth.isCallerInRole("administrator") || 
    	   			roleAuth.isCallerInRole("configurator")) {
    	   			permission = true;
    	   		 }
    		} else if (operation.equalsIgnoreCase("get")) {
    			permission = true;
             }
		} catch (Exception e) {
			tracer.exception(null, CNAME, "init", e);
		}
        tracer.exit(null, CNAME, "isOperationAllowed", permission);
	    return permission;
    }

    public Properties getList(String keyPrefix) throws Exception {
        return ConfigFactory.getConfigAdmin().getList(keyPrefix, 0);
    }

    public String get(String key) throws Exception {
        return ConfigFactory.getConfigAdmin().get(key, 1);
    }

    public void put(String key, String value) throws Exception {
        if (!isOperationAllowed("put")) {
            throw new Exception("ADMN0022E: Access denied for the put operation on WVSAdminConfig MBean due to insufficient or empty credentials.");
   		}
        ConfigFactory.getConfigAdmin().put(key, value, 1);
    }

    public void put(String key, String value, boolean store) throws Exception {
        if (!isOperationAllowed("put")) {
            throw new Exception("ADMN0022E: Access denied for the put operation on WVSAdminConfig MBean due to insufficient or empty credentials.");
   		}
        ConfigFactory.getConfigAdmin().put(key, value, store, 1);
    }

    public void put(Properties props, boolean store) throws Exception {
        if (!isOperationAllowed("put")) {
            throw new Exception("ADMN0022E: Access denied for the put operation on WVSAdminConfig MBean due to insufficient or empty credentials.");
   		}
        ConfigFactory.getConfigAdmin().put(props, store, 1);
    }

    /**
     * This check and the one inside put(props, store) both run, so the role lookup happens twice;
     * the only difference is that a denial here names putProperties in its message.
     */
    public void putProperties(Properties props, boolean store) throws Exception {
       if (!isOperationAllowed("put")) {
            throw new Exception("ADMN0022E: Access denied for the putProperties operation on WVSAdminConfig MBean due to insufficient or empty credentials.");
        }
        put(props, store);
    }

    public void backup(String filename) throws Exception {
        if (!isOperationAllowed("backup")) {
            throw new Exception("ADMN0022E: Access denied for the backup operation on WVSAdminConfig MBean due to insufficient or empty credentials.");
   		}
        ConfigFactory.getConfigAdmin().backup(filename);
    }

    public void restore(String filename) throws Exception {
        if (!isOperationAllowed("restore")) {
            throw new Exception("ADMN0022E: Access denied for the restore operation on WVSAdminConfig MBean due to insufficient or empty credentials.");
   		}
        ConfigFactory.getConfigAdmin().restore(filename);
    }
}
