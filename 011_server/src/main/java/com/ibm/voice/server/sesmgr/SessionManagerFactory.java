/*
 * Holds one process-wide factory that hands out SessionManager objects, and init must run first.
 * It picks the factory class from the wvs.runtime.mode system property, runs its _init hook and
 * then SessionManagerBase.init, and records success in a static flag. getInstance asks that
 * factory for a manager, and destroy runs the _destroy hook and clears the flag so init can run
 * again.
 */
package com.ibm.voice.server.sesmgr;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.sysmgmt.DataCollector;
import com.ibm.voice.server.sesmgr.impl.SessionManagerBase;

public class SessionManagerFactory {
    private static final String CNAME = "SessionManagerFactory";
    private static final ITracer tracer = SessionManagerBase.tracer;
    private static final ILogger logger = SessionManagerBase.logger;
    private static SessionManagerFactory factory = null;
    private static boolean initialized = false;
    /**
     * Returns null rather than throwing when SessionManagerBase construction fails; the failure is
     * only logged at level 4.
     */
    protected SessionManager createInstance() throws SessionManagerException {
        SessionManager sm = null;
        try {
            sm = new SessionManagerBase();
        } catch (Exception e) {
            logger.textMessage(null, 4L, CNAME, "createInstance", "Failed to instantiate SessionManagerBase");
            logger.exception(null, 4L, CNAME, "createInstance", e);
        }
        return sm;
    }
    
    public static void destroy() {
        synchronized (SessionManagerFactory.class) {
            if(initialized && factory != null) {
                factory._destroy();
                initialized = false;
            }
        }
    }
    public final static DataCollector getDataCollector() throws SessionManagerException {
        return null;
    }
    protected void _destroy() {}
    protected void _init() {}
    /**
     * Checks the flag under the class lock but calls createInstance outside it, so each call
     * builds a new manager.
     */
    public static SessionManager getInstance() throws SessionManagerException {
        synchronized (SessionManagerFactory.class) {
            if(!initialized) {
                throw new SessionManagerException("SessionManager has not been initialized.");
            }
        }

        return factory.createInstance();
    }

    public static void init() {
        if(!initialized) {
            synchronized (SessionManagerFactory.class) {
                // Checked again inside the lock so that two concurrent init calls run initialize
                // only once.
                if(!initialized) {
                    initialized = initialize();
                }
            }
        }
    }

    private static boolean initialize() {
        final String mode = System.getProperty("wvs.runtime.mode", "j2ee");
        final String J2EE_FACTORY = SessionManagerFactory.class.getName() + "J2EE";
        if (tracer.isLevel2()) tracer.entry(null, CNAME, "initialize", "mode=" + mode);
        try {
            // Any mode other than j2se, including the default j2ee, loads the class named by
            // appending J2EE to this class's full name, and that class must be a
            // SessionManagerFactory subclass.
            if(mode.equalsIgnoreCase("j2se")) {
                factory = new SessionManagerFactory();
            }
            else {
                factory = (SessionManagerFactory)Class.forName(J2EE_FACTORY).newInstance();
            }
            factory._init();
            SessionManagerBase.init();
            if (tracer.isLevel2()) tracer.exit(null, CNAME, "initialize", factory);
            return true;
        }
        catch (Exception e) {
            logger.textMessage(null, 4L, CNAME, "initialize", "Failed to create SessionManager factory: " + J2EE_FACTORY);
            logger.exception(null, 4L, CNAME, "initialize", e);
        }
        // A false result leaves initialized unset, so a later init call tries again.
        return false;
    }
}
