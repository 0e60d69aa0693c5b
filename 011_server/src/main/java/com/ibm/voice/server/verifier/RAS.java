package com.ibm.voice.server.verifier;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

/**
 * RAS for verifier module
 */

public class RAS {
    /**
     * Both the logger and the tracer are created from these names, and the logger also uses
     * SHORTNAME.
     */
    static final String
    GROUP = "IBM WVS SIV",
    SHORTNAME = "VERIFIER",
    COMPONENT = "IBM WVS VERIFIER"
    ;
    
    /**
     * The tracer and logger are created on first use, the tracer by trace calls and the logger by
     * log calls.
     */
    private static ITracer trc = null;
    private static ILogger log = null;
    
    // ------------------------------------------------------------
    //
    // -- L A Z Y   L O A D E R   F O R   T R A C E R   A N D   L O G G E R -
    //
    //
    private static void checkLogger () {
	// The logger is created only when the field is still null, so later calls reuse the first
	// instance.
	if (log == null) {
	    log = LogFactory.createLogger (RAS.GROUP, 
					   RAS.COMPONENT, 
					   RAS.SHORTNAME);
	}
    }

    private static void checkTracer () {
	// The tracer is created only when the field is still null, so later calls reuse the first
	// instance.
	if (trc == null) {
	    trc = LogFactory.createTracer (RAS.GROUP, 
					   RAS.COMPONENT);
	}
    }
    // ------------------------------------------------------------
    //
    // -- L O G G I N G   M E T H O D S
    //
    //
    /**
     * Log error message
     * @param id session context or null
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     */
    public static final void error (Object id, String cn, String me, String msgid) {
        checkLogger ();
	// Every error and cfgerr overload logs at severity 4, warnings at 2 and information at 1. A
	// change of level must be made in every overload of a group.
	log.msg (id, 4L, cn, me, msgid);
    }
    
    /**
     * Log error message
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     * @param parm dynamic value
     */
    public static final void error (Object id, String cn, String me, String msgid, Object parm) {
        checkLogger ();
	log.msg (id, 4L, cn, me, msgid, parm);
    }
    
    /**
     * Log error message
     * @param id context id
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     * @param parm array of dynamic values
     */
    public static final void error (Object id, String cn, String me, String msgid, Object[] parm) {
        checkLogger ();
	log.msg (id, 4L, cn, me, msgid, parm);
    }
    
    /**
     * Log error message
     * @param id context id
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     * @param parm dynamic value
     * @param t exception
     */
    public static final void error (Object id, String cn, String me, 
				    String msgid, Object parm, Exception t) {
        // Both objects are needed because the message goes to the log and the exception goes to
        // the trace.
        checkLogger ();
	checkTracer ();
	log.msg (id, 4L, cn, me, msgid, parm);
	// The stack trace goes only to the tracer, and the log entry carries just the message.
	trc.exception (id, cn, me, t);
    }
    
    /**
     * Log error message
     * @param id context id
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     * @param parm dynamic values
     * @param t exception
     */
    public static final void error (Object id, String cn, String me, 
				    String msgid, Object[] parm, Exception t) {
        checkLogger ();
	checkTracer ();
	log.msg (id, 4L, cn, me, msgid, parm);
	trc.exception (id, cn, me, t);
    }
    
    
    /**
     * Log exception
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param t exception to log
     */
    public static final void exc (Object id, String cn, String me, Exception t) {
        // Unlike trcExc, this writes the exception to the log, not to the trace.
        checkLogger ();
	log.exception (id, 4L, cn, me, t);
    }
    
    // ------------------------------------------------------------
    //
    // -- C O N F I G   E R R O R   M E T H O D S
    //
    //
    /**
     * Log a configuration error
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     * @param parm dynamic value
     */
    
    public static final void cfgerr (Object id, String cn, String me, 
				     String msgid, Object parm) {
        // Configuration errors use the same severity 4 as error, so they differ only in which
        // method the caller uses.
        checkLogger ();
	log.msg (id, 4L, cn, me, msgid, parm);
    }
    
    /**
     * Log a configuration error
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     * @param parm dynamic values
     */
    
    public static final void cfgerr (Object id, String cn, String me, 
				     String msgid, Object[] parm) {
        checkLogger ();
	log.msg (id, 4L, cn, me, msgid, parm);
    }
    
    /**
     * Log a configuration error with exception
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     * @param parm dynamic value
     * @param t exception
     */
    public static final void cfgerr (Object id, String cn, String me,
				     String msgid, Object parm, Exception t) {
        checkLogger ();
	checkTracer ();
	log.msg (id, 4L, cn, me, msgid, parm);
	trc.exception (id, cn, me, t);
    }
    
    /**
     * Log a configuration error with exception
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     * @param parms dynamic values
     * @param t exception
     */
    public static final void cfgerr (Object id, String cn, String me,
				     String msgid, Object[] parms, Exception t) {
        checkLogger ();
	checkTracer ();
	log.msg (id, 4L, cn, me, msgid, parms);
	trc.exception (id, cn, me, t);
    }
    
    /**
     * Log a configuration error with exception
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     * @param t exception
     */
    public static final void cfgerr (Object id, String cn, String me,
				     String msgid, Exception t) {
        // The log message takes no parameters, and the exception is written to the trace.
        checkLogger ();
	checkTracer ();
	log.msg (id, 4L, cn, me, msgid);
	trc.exception (id, cn, me, t);
    }
    
    /**
     * Log warning with no parameters
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     */
    public static void warn (Object id, String cn, String me, String msgid) {
        checkLogger ();
	// Warnings use severity 2.
	log.msg (id, 2L, cn, me, msgid);
    }
    
    /**
     * Log warning with a dynamic value parameter
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     * @param parm dynamic value
     */
    public static void warn (Object id, String cn, String me, String msgid, Object parm) {
	checkLogger ();
	log.msg (id, 2L, cn, me, msgid, parm);
    }
    
    /**
     * Log warning with dynamic values
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     * @param parms dynamic values
     */
    public static void warn (Object id, String cn, String me, String msgid, Object[] parms) {
        checkLogger ();
	log.msg (id, 2L, cn, me, msgid, parms);
    }
    
    /**
     * Log information message
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     */
    public static final void info (Object id, String cn, String me, String msgid) {
        // Information messages use severity 1.
        checkLogger ();
	log.msg (id, 1L, cn, me, msgid);
    }
    
    /**
     * Log information message with dynamic value
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     * @param sub dynamic value
     */
    public static final void info (Object id, String cn, String me, String msgid, String sub) {
        checkLogger ();
	log.msg (id, 1L, cn, me, msgid, sub);
    }
    
    /**
     * Log information message with dynamic value
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     * @param parm dynamic value
     */
    public static final void info (Object id, String cn, String me, String msgid, Object parm) {
        checkLogger ();
	log.msg (id, 1L, cn, me, msgid, parm);
    }
    
    /**
     * Log information message with dynamic values
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msgid message ID
     * @param parms dynamic values
     */
    public static void info (Object id, String cn, String me, String msgid, Object[] parms) {
        checkLogger ();
	log.msg (id, 1L, cn, me, msgid, parms);
    }	
    
    /**
     * Log text information message with no parameters
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msg message to log
     */
    public static void txtMsg (Object id, String cn, String me, String msg) {
	// Text messages log the given text directly rather than looking up a message ID.
	checkLogger ();
	log.textMessage (id, 1L, cn, me, msg);
    }
    
    /**
     * Log text information message with dynamic value
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msg message to log
     * @param parm dynamic value
     */
    public static void txtMsg (Object id, String cn, String me, String msg, Object parm) {
        checkLogger ();
	log.textMessage (id, 1L, cn, me, msg, parm);
    }
    
    /**
     * Log text information message with dynamic values
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msg message to log
     * @param parms dynamic values
     */
    public static void txtMsg (Object id, String cn, String me, String msg, Object[] parms) {
	checkLogger ();
	log.textMessage (id, 1L, cn, me, msg, parms);
    }
    
    // ------------------------------------------------------------
    //
    // T R A C I N G   M E T H O D S
    //
    //
    /**
     * Entry tracing 
     * @param id context id or null
     * @param cn class name
     * @param me method name
     */
    public static final void enter (Object id, String cn, String me) {
	// The id may be null when no request context exists, as Config passes.
	checkTracer ();
	trc.entry (id, cn, me);
    }
    
    /**
     * Entry tracing
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param parm dynamic value
     */
    public static final void enter (Object id, String cn, String me, Object parm) {
        checkTracer ();
	trc.entry (id, cn, me, parm);
    }
    
    /**
     * Entry tracing
     * @param id context id
     * @param cn class name
     * @param me method name
     * @param parm1 dynamic value0
     * @param parm2 dynamic value1
     */
    public static final void enter (Object id, String cn, String me, Object parm1, Object parm2) {
	// Two values are packed into one array so the tracer receives them as a single argument.
	Object[] args = {parm1, parm2};
        checkTracer ();
	trc.entry (id, cn, me, args);
    }
    
    /**
     * Tracing an exit from a method
     * @param id context id or null
     * @param cn class name
     * @param me method name
     */
    
    public static final void exit (Object id, String cn, String me) {
        checkTracer ();
	trc.exit (id, cn, me);
    }
    
    /**
     * Tracing an exit from a method
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param parm return value
     */
    public static final void exit (Object id, String cn, String me, Object parm) {
	checkTracer ();
	trc.exit (id, cn, me, parm);
    }
    
    /**
     * Tracing an error
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msg message
     */
    public static final void trcErr (Object id, String cn, String me, String msg) {
        checkTracer ();
	// Trace errors use level 8, apart from the L1 to L3 levels.
	trc.trace (id, 8L, cn, me, msg);
    }
    
    /**
     * Tracing an exception
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param t exception
     */
    public static final void trcExc (Object id, String cn, String me, Exception t) {
        checkTracer ();
	trc.exception (id, cn, me, t);
    }
    
    /**
     * Level 1 (lowest level) trace with text message.
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msg text message
     */
    public static final void l1 (Object id, String cn, String me, String msg) {
        checkTracer ();
	// L1 to L3 use 2048, 4096 and 8192, and isL1 to isL3 test the same values. A change here must
	// be made in both places.
	trc.trace (id, 2048L, cn, me, msg);
    }
    
    /**
     * Level 2 (next most detailed level) trace with text message.
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msg text message
     */
    public static final void l2 (Object id, String cn, String me, String msg) {
        checkTracer ();
	trc.trace (id, 4096L, cn, me, msg);
    }
    
    /**
     * Level 3 (most detailed level) trace with text message.
     * @param id context id or null
     * @param cn class name
     * @param me method name
     * @param msg text message
     */
    public static final void l3 (Object id, String cn, String me, String msg) {
        checkTracer ();
	// Building the message costs time even when the level is off, so callers guard with isL3
	// first, as EventThread does.
	trc.trace (id, 8192L, cn, me, msg);
    }
    
    /**
     * Test whether L1 tracing is on
     */
    public static final boolean isL1 () {
        checkTracer ();
	return (trc.isLoggable (2048L));
    }
    
    /**
     * Test whether L2 tracing is on
     */
    public static final boolean isL2 () {
        checkTracer ();
	return (trc.isLoggable (4096L));
    }
    
    /**
     * Test whether L3 tracing is on
     */
    public static final boolean isL3 () {
        checkTracer ();
	// This uses the same level as l3, so the guard and the trace stay in step.
	return (trc.isLoggable (8192L));
    }	
}
