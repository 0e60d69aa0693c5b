/*
 * Sends the audit component's messages and traces through one logger and one tracer from
 * LogFactory. Callers use error, warn, info and cfgerr for logged messages, and enter, exit and l1
 * to l3 for trace. The isL1 to isL3 checks let callers skip building trace strings when that level
 * is off.
 */
package com.ibm.voice.server.audit;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

class RAS {

    static final String COMPONENT = "IBM WVS Audit";
    static final String SHORTNAME = "Audit";
    
    static final ITracer trc = LogFactory.createTracer("IBM WVS", COMPONENT);
    static final ILogger log = LogFactory.createLogger("IBM WVS", COMPONENT, SHORTNAME);
    
    /**
     * Every error overload and cfgerr logs at level 4L; the overloads that take an Exception also
     * pass it to the tracer.
     */
    static final void error(Object id, String cn, String me, String msgid, String textsub)
    {
        log.msg(id, 4L, cn, me, msgid);
    }
    
    static final void error(Object id, String cn, String me, String msgid, String textsub, Object parm)
    {
        log.msg(id, 4L, cn, me, msgid, parm);
    }
    
    static final void error(Object id, String cn, String me, String msgid, String textsub, Object[] parm)
    {
        log.msg(id, 4L, cn, me, msgid, parm);
    }
    
    static final void error(Object id, String cn, String me, String msgid, String textsub, Object parm, Exception t)
    {
        log.msg(id, 4L, cn, me, msgid, parm);
        trc.exception(id, cn, me, t);
    }
    
    static final void error(Object id, String cn, String me, String msgid, String textsub, Object parm[], Exception t)
    {
        log.msg(id, 4L, cn, me, msgid, parm);
        trc.exception(id, cn, me, t);
    }
    
    /**
     * warn logs at 2L and info at 1L, the same levels the other classes here pass to log.msg
     * directly.
     */
    static final void warn(Object id, String cn, String me, String msgid, String sub, Object []parms)
    {
        log.msg(id, 2L, cn, me, msgid,parms);
    }
    
    static final void info(Object id, String cn, String me, String msgid, String sub)
    {
        log.msg(id, 1L, cn, me, msgid);
    }

    static final void enter(Object id, String cn, String me)
    {
        trc.entry(id, cn, me);
    }
    
    static final void enter(Object id, String cn, String me, Object parm)
    {
        trc.entry(id, cn, me, parm);
    }
    
    static final void exit(Object id, String cn, String me)
    {
        trc.exit(id, cn, me);
    }
    
    static final void exit(Object id, String cn, String me, Object parm)
    {
        trc.exit(id, cn, me, parm);
    }
    
    /**
     * l1, l2 and l3 trace at 2048L, 4096L and 8192L, the same values that isL1, isL2 and isL3
     * test.
     */
    static final void l1(Object id, String cn, String me, String msg)
    {
        trc.trace(id, 2048L, cn, me, msg);
    }
    
    static final void l1(Object id, String cn, String me, String msg, Exception e)
    {
        trc.trace(id, 2048L, cn, me, msg);
        trc.exception(id, cn, me, e);
    }
    
    static final void l2(Object id, String cn, String me, String msg)
    {
        trc.trace(id, 4096L, cn, me, msg);
    }
        
    static final void l2(Object id, String cn, String me, String msg, Exception e)
    {
        trc.trace(id, 4096L, cn, me, msg);
        trc.exception(id, cn, me, e);
    }
    
    
    static final void l3(Object id, String cn, String me, String msg)
    {
        trc.trace(id, 8192L, cn, me, msg);
    }
    
    static final void cfgerr(Object id, String cn, String me, String msgid, String textsub, Object []parms)
    {
        log.msg(id, 4L, cn, me, msgid, parms);
    }

    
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
