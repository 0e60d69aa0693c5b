/*
 * Gives the system-management component one tracer and one logger, created once when this
 * interface is initialized and shared by every class that uses it, under the group "IBM WVS".
 */
package com.ibm.voice.server.common.sysmgmt;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogConstants;
import com.ibm.voice.server.common.log.LogFactory;

public interface RAS extends LogConstants
{
    public static final String COMP_SHORT_NAME = "SysMgmt";
    public static final String COMP_NAME = "IBM WVS " + COMP_SHORT_NAME;

    public static final ITracer tracer = LogFactory.createTracer ("IBM WVS", COMP_NAME);
    public static final ILogger logger = LogFactory.createLogger ("IBM WVS", COMP_NAME, COMP_SHORT_NAME);
}
