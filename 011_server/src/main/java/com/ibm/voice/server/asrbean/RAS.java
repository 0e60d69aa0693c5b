/*
 * Central logging and tracing helpers for the ASR bean package. Static methods send messages to
 * one shared logger and trace points to one shared tracer, and both are created when the class
 * loads. Message methods pass a fixed level number for each kind: 4 for error and cfgerr, 2 for
 * warn and 1 for info. Trace methods pass 2048, 4096 or 8192, and isL1 to isL3 test those same
 * numbers, so callers can skip building trace text that would not be written. A static block also
 * builds one tracer per ASR subcomponent, kept in parallel arrays that TrcSettings walks by index.
 */
package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogConstants;
import com.ibm.voice.server.common.log.LogFactory;

class RAS {
   static final String ASRPROVIDER = "IBM WVS ASR";
   static final String COMPONENT = "IBM WVS ASRBEAN";
   static final String WVSPREFIX = "IBM WVS ";
   static final String SHORTNAME = "ASRBEAN";
   /**
    * Every enter, exit, l1, l2, l3 and exception call below goes through this one tracer, created
    * once at class load.
    */
   static final ITracer trc =
      LogFactory.createTracer(ASRPROVIDER, COMPONENT);
   static final ILogger log =
      LogFactory.createLogger(ASRPROVIDER, COMPONENT, SHORTNAME);
   /**
    * Parallel to TRCsubnames and to LogConstants.ASRcomplist, so index i in each array refers to
    * the same subcomponent.
    */
   static final ITracer[] TRCsub;
   static final String[] TRCsubnames;
   static {
      TRCsub = new ITracer[LogConstants.ASRcomplist.length];
      TRCsubnames = new String[TRCsub.length];
      for (int i = 0; i < LogConstants.ASRcomplist.length; i++) {
         // Each subcomponent tracer is named by the prefix plus the list entry, so an entry X gets
         // a tracer for component "IBM WVS X".
         TRCsub[i] =
            LogFactory.createTracer(ASRPROVIDER, WVSPREFIX +
            LogConstants.ASRcomplist[i]);
         // All subcomponents reside in com.ibm.voice.server.asrengine
         // package except the asrctrl subcomponent.
         TRCsubnames[i] = LogConstants.ASRcomplist[i]
                                                   .equalsIgnoreCase("asrctrl") ? LogConstants.ASRcomplist[i]
                                                                                   : "asrengine" + '.' +
         LogConstants.ASRcomplist[i];
      }
   }

   static final void error(Object id, final String cn, 
         final String me, final String msgid, final String textsub) {
      log.msg(id, 4L, cn, me, msgid);
   }

   static final void error(Object id, final String cn, 
         final String me, final String msgid, final String textsub, 
         final Object parm) {
      log.msg(id, 4L, cn, me, msgid, parm);
   }

   static final void error(Object id, final String cn, 
         final String me, final String msgid, final String textsub, 
         final Object[] parm) {
      log.msg(id, 4L, cn, me, msgid, parm);
   }

   /**
    * Logs the message first, then hands the exception to the tracer rather than the logger, so the
    * two appear in different outputs.
    */
   static final void error(Object id, final String cn, 
         final String me,
      final String msgid, final String textsub, 
      final Object parm,
      final Exception t) {
      log.msg(id, 4L, cn, me, msgid, parm);
      trc.exception(id, cn, me, t);
   }

  static final void error(Object id, final String cn, 
      final String me,
      final String msgid, final String textsub, 
      final Object[] parm,
      final Exception t) {
      log.msg(id, 4L, cn, me, msgid, parm);
      trc.exception(id, cn, me, t);
   }

   static final void warn(Object id, final String cn, 
         final String me, final String msgid, final String sub, 
         final Object[] parms) {
      log.msg(id, 2L, cn, me, msgid, parms);
   }

   static final void info(Object id, final String cn, 
         final String me, final String msgid, final String sub) {
      log.msg(id, 1L, cn, me, msgid);
   }

   static final void info(Object id, final String cn, 
         final String me, final String msgid, final String sub, 
         final Object[] parms) {
      log.msg(id, 1L, cn, me, msgid, parms);
   }

   static final void enter(Object id, final String cn, 
         final String me) {
      trc.entry(id, cn, me);
   }

   static final void enter(Object id, final String cn, 
         final String me, final Object parm) {
      trc.entry(id, cn, me, parm);
   }

   static final void exit(Object id, final String cn, final String me) {
      trc.exit(id, cn, me);
   }

   static final void exit(Object id, final String cn, 
         final String me, final Object parm) {
      trc.exit(id, cn, me, parm);
   }

   /**
    * Each of l1, l2 and l3 uses its own level number, and isL1, isL2 and isL3 test the same
    * numbers, so wrap any costly message building in the matching check.
    */
   static final void l1(Object id, final String cn, final String me, 
         final String msg) {
      trc.trace(id, 2048L, cn, me, msg);
   }

   /**
    * Writes the text at this level, then passes the exception through a separate tracer call that
    * takes no level.
    */
   static final void l1(Object id, final String cn, final String me, 
         final String msg, final Exception e) {
      trc.trace(id, 2048L, cn, me, msg);
      trc.exception(id, cn, me, e);
   }

   static final void l2(Object id, final String cn, final String me, 
         final String msg) {
      trc.trace(id, 4096L, cn, me, msg);
   }

   static final void l2(Object id, final String cn, final String me, 
         final String msg, final Exception e) {
      trc.trace(id, 4096L, cn, me, msg);
      trc.exception(id, cn, me, e);
   }

   static final void l3(Object id, final String cn, final String me, 
         final String msg) {
      trc.trace(id, 8192L, cn, me, msg);
   }

   /**
    * Uses the same level number as error, so configuration problems are logged at the same level
    * as other errors.
    */
   static final void cfgerr(Object id, final String cn, 
         final String me, 
         final String msgid, final String textsub, 
         final Object[] parms) {
      log.msg(id, 4L, cn, me, msgid, parms);
   }
   static final boolean isL1() { return trc.isLoggable(2048L); }
   static final boolean isL2() { return trc.isLoggable(4096L); }
   static final boolean isL3() { return trc.isLoggable(8192L); }
}
