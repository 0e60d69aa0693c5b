/*
 * Registers WVSAdminConfig as a JMX-manageable WebSphere custom service with MBean type
 * WVSAdminConfig. initialize merges runtime-supplied properties into one static Properties object
 * shared by all instances, which getMBeanProperties returns as is; shutdown does nothing.
 */
package com.ibm.voice.server.sysmgmt;

import com.ibm.websphere.management.JMXManageable;

/**
 * Implementation of JMX service for WVSAdminConfig MBean
 */
public class WVSAdminConfigService extends WVSAdminConfig implements JMXManageable, com.ibm.websphere.runtime.CustomService {
	private static java.util.Properties props = new java.util.Properties();
	private static String type = "WVSAdminConfig";
	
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
		WVSAdminConfigService.props.putAll(props);
	}
 
	/** 
	 * @see com.ibm.websphere.runtime.CustomService#shutdown()
	 */
	public void shutdown() throws Exception {
	}
}
