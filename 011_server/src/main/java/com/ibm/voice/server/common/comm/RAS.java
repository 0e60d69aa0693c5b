/*
 * Routes logging and tracing for this package through one tracer and one logger, each created once
 * from LogFactory. The error, warn and info helpers write a message-id entry to the log and a text
 * entry to the trace, so one call records both. The enter, exit and l1 to l3 helpers write to the
 * trace only. The isL1 to isL3 checks test the same masks the matching l helpers write at.
 */
package com.ibm.voice.server.common.comm;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

 /**
  *  A static class for the Reliability Availability and Serviceable parts. Note that there are
  *  two instances, resp for trace and for log.
  */
class RAS 
{
    /**
     * These three values are passed to LogFactory as group, component and short name, and both trc
     * and log are built from them.
     */
    static final String GROUP      = "IBM WVS";
    static final String COMPONENT  = "Common";
    static final String SHORTNAME  = "Common";

    /** The RAS trace instance of this class */
    static final ITracer trc = LogFactory.createTracer(GROUP, COMPONENT);
    /** The RAS log instance of this class */
    static final ILogger log = LogFactory.createLogger(GROUP, COMPONENT, SHORTNAME);

    static final void error(Object sessionID, String className, String method, 
                            String msgid, String textsub)
    {
        log.msg(sessionID, 4L, className, method, msgid);
        trc.trace(sessionID, 8L, className, method, textsub);
    }

    static final void error(Object sessionID, String className, String method, 
                            String msgid, String textsub, Object parm1)
    {
        log.msg(sessionID, 4L, className, method, msgid, parm1);
        trc.trace(sessionID, 8L, className, method, textsub, parm1);
    }

    /**
     * ControlChannel passes its caught exception here as both parm1 and ex, so the exception's
     * text fills the placeholder and its stack is also traced.
     */
    static final void error(Object sessionID, String className, String method, 
                            String msgid, String textsub, Object parm1, Exception ex) {
        log.msg(sessionID, 4L, className, method, msgid, parm1);
        trc.trace(sessionID, 8L, className, method, textsub, parm1);
        trc.exception(sessionID, className, method, ex);
    }
    /**
     * Unlike error, warn writes its trace entry at the 2048L mask, the same one l1 writes at and
     * isL1 tests.
     */
    static final void warn(Object sessionID, String className, String method, 
                           String msgid, String textsub,
                           Object[] parms)
    {
        log.msg(sessionID, 2L, className, method, msgid, parms);
        trc.trace(sessionID, 2048L, className, method, textsub, parms);
    }
    static final void info(Object sessionID, String className, String method, 
                           String msgid, String textsub)
    {
        log.msg(sessionID, 1L, className, method, msgid);
        trc.trace(sessionID, 8L, className, method, textsub);
    }

    static final void enter(Object sessionID, String className, String method) 
    {    
        trc.entry(sessionID, className, method);
    }
    static final void exit(Object sessionID, String className, String method) 
    {
        trc.exit(sessionID, className, method);
    }
     
    /**
     * l1, l2 and l3 trace at 2048L, 4096L and 8192L; the Exception overloads also trace the
     * exception after the text.
     */
    static final void l1(Object id, String cn, String mn, String msg) 
    {
        trc.trace(id, 2048L, cn, mn, msg);
    }
    static final void l1(Object id, String cn, String me, String msg, Exception e) 
    {
        trc.trace(id, 2048L, cn, me, msg);
        trc.exception(id, cn, me, e);
    }
    static final void l2(Object id, String cn, String mn, String msg) 
    {
        trc.trace(id, 4096L, cn, mn, msg);
    }
    static final void l2(Object id, String cn, String me, String msg, Exception e) 
    {
        trc.trace(id, 4096L, cn, me, msg);
        trc.exception(id, cn, me, e);
    }
    static final void l3(Object id, String cn, String mn, String msg) 
    {
        trc.trace(id, 8192L, cn, mn, msg);
    }
    /**
     * ControlChannel wraps l1 and l3 calls in these checks, so the string concatenation is skipped
     * when the mask is not loggable.
     */
    static final boolean isL1() 
    {
        return trc.isLoggable(2048L);
    }
    static final boolean isL2() 
    {
        return trc.isLoggable(4096L);
    }
    static final boolean isL3() 
    {
        return trc.isLoggable(8192L);
    }

}
