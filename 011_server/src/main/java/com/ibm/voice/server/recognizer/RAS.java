/*
 * Static logging facade for the recognizer: one tracer and one message logger are created when the
 * class loads and shared by every caller. The error and cfgerr methods send a message id at level
 * 4L, warn at 2L and info at 1L, and the overloads that take an exception also hand it to the
 * tracer. The textsub and sub arguments never reach the logger. enter, exit and l1 to l3 write to
 * the tracer, and isL1 to isL3 let callers skip building trace text when that level is off.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

final class RAS {
	
	static final String GROUP = "IBM WVS ASR";
	static final String COMPONENT = "IBM WVS RECOGNIZER";
	static final String SHORTNAME = "RECOGNIZER";
	/**
	 * Shared by enter, exit, l1 to l3, the isL checks and every overload that takes an exception.
	 */
	static final ITracer trc = LogFactory.createTracer(GROUP,COMPONENT);
	/**
	 * Receives every error, cfgerr, warn and info message; RecognizerDataCollector also calls its
	 * exception method directly.
	 */
	static final ILogger log = LogFactory.createLogger(GROUP,COMPONENT,SHORTNAME);
	
	// Message parameters can be a single object or an object array.
	// textsub is not passed to the logger
	static final void error(Object id, String cn, String me, String msgid, String textsub) {
		// Only the message id reaches the logger; it is expected to resolve the id to text itself.
		log.msg(id, 4L, cn, me, msgid);
	}
	
	static final void error(Object id, String cn, String me, String msgid, String textsub, Object parm) {
		log.msg(id, 4L, cn, me, msgid, parm);	
	}
	
	static final void error(Object id, String cn, String me, String msgid, String textsub, Object[] parm) {
		log.msg(id, 4L, cn, me, msgid, parm);	
	}
	
	static final void error(Object id, String cn, String me, String msgid, String textsub, Object parm, Exception t) {
		// The message is logged first and the exception is traced afterwards, so both records
		// carry the same id, cn and me.
		log.msg(id, 4L, cn, me, msgid, parm);
    	trc.exception(id, cn, me, t);	
	}
	
	static final void error(Object id, String cn, String me, String msgid, String textsub, Object[] parm, Exception t) {
		log.msg(id, 4L, cn, me, msgid, parm);
    	trc.exception(id, cn, me, t);	
	}

	static void cfgerr(Object id, String cn, String me, String msgid, String textsub, Object parm) {
		// Uses the same level as error, so at the logger a configuration error looks the same as
		// any other error.
		log.msg(id, 4L,cn,me, msgid, parm);
    }
	
	static void cfgerr(Object id, String cn, String me, String msgid, String textsub, Object[] parms) {
		log.msg(id, 4L,cn,me, msgid, parms);
    }
	
	static final void cfgerr(Object id, String cn, String me, String msgid, String textsub, Object parm, Exception t) {
		log.msg(id, 4L, cn, me, msgid, parm);
    	trc.exception(id, cn, me, t);	
	}
	
	static final void cfgerr(Object id, String cn, String me, String msgid, String textsub, Object[] parms, Exception t) {
		log.msg(id, 4L,cn,me, msgid, parms);
    	trc.exception(id, cn, me, t);	
    }
	
	static final void cfgerr(Object id, String cn, String me, String msgid, String textsub, Exception t) {
		log.msg(id, 4L,cn,me, msgid);
    	trc.exception(id, cn, me, t);	
    }
	
	static void warn(Object id, String cn, String me, String msgid, String textsub) {
		// Warnings use level 2L, between info at 1L and error at 4L.
		log.msg(id, 2L,cn,me, msgid);
    }

	static void warn(Object id, String cn, String me, String msgid, String textsub, Object parm) {
		log.msg(id, 2L,cn,me, msgid, parm);
    }
	
	static void warn(Object id, String cn, String me, String msgid, String textsub, Object[] parms) {
		log.msg(id, 2L,cn,me, msgid, parms);
    }
	
	static final void info(Object id, String cn, String me, String msgid, String sub) {
		log.msg(id, 1L,cn,me, msgid);
    }

	
	static final void info(Object id, String cn, String me, String msgid, String sub, Object parm) {
		log.msg(id, 1L,cn,me, msgid, parm);
    }
	
	static void info(Object id, String cn, String me, String msgid, String sub, Object[] parms) {
		log.msg(id, 1L,cn,me, msgid, parms);
    }
	
	static final void enter(Object id, String cn, String me) {
		trc.entry(id, cn, me);
    }
	
	static final void enter(Object id, String cn, String me, Object parm) {
		trc.entry(id, cn, me, parm);
    }

	static final void exit(Object id, String cn, String me) {
		trc.exit(id, cn, me);
    }
	
	static final void exit(Object id, String cn, String me, Object parm) {
		trc.exit(id, cn, me, parm);
    }
	
	static final void l1(Object id, String cn, String me, String msg) {
		// l1, l2 and l3 trace at masks 2048L, 4096L and 8192L; isL1, isL2 and isL3 test those same
		// masks.
		trc.trace(id, 2048L, cn, me, msg);
    }
	
	static final void l2(Object id, String cn, String me, String msg) {
		trc.trace(id, 4096L, cn, me, msg);
    }
	
	static final void l3(Object id, String cn, String me, String msg) {
		trc.trace(id, 8192L, cn, me, msg);
    }
	
	static final boolean isL1() {
		// Callers check this before concatenating trace text, so no string is built when the level
		// is disabled.
		return trc.isLoggable(2048L);
	}
	
	static final boolean isL2() {
		return trc.isLoggable(4096L);
	}
	
	static final boolean isL3() {
		return trc.isLoggable(8192L);
	}
}
