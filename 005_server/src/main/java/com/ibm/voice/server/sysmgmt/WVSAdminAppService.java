/*
 * Exposes WVSAdminApp's install queries as a JMX-manageable WebSphere custom service that reports
 * its MBean type and properties to the runtime. One static Properties object is shared by all
 * instances: initialize merges the properties it receives into it, and getMBeanProperties returns
 * that same object.
 */
package com.ibm.voice.server.sysmgmt;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.sysmgmt.RAS;
import com.ibm.websphere.management.JMXManageable;

/**
 * Implementation of JMX service for WVSAdminApp MBean
 */
public class WVSAdminAppService extends WVSAdminApp implements JMXManageable, com.ibm.websphere.runtime.CustomService {
	private static java.util.Properties props = new java.util.Properties();
	private static String type = "WVSAdminApp";
	private static final String CNAME = "WVSAdminApp";
	private static final ITracer tracer = RAS.tracer;
    private static final ILogger logger = RAS.logger;
	
	static {
		// Runs once, when the class is loaded.
		tracer.trace(null, 2048L, CNAME, "init", "Loading WVSAdminApp Service...");
	}
	
	public String getType() {
		return type;
	}
	
	public java.util.Properties getMBeanProperties() {
		return props;
	}
	
	/**
	 * @see com.ibm.websphere.runtime.CustomService#initialize(Properties)
	 */
	public void initialize(java.util.Properties props) throws Exception {
		// The parameter shadows the static field, so the class name is needed to reach the shared
		// map; putAll adds and overwrites keys but never removes earlier ones.
		WVSAdminAppService.props.putAll(props);
	}
 
	/** 
	 * @see com.ibm.websphere.runtime.CustomService#shutdown()
	 */
	public void shutdown() throws Exception {
	}
}
