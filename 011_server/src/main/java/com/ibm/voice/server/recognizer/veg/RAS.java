/*
 * Routes recognizer logging and tracing through one shared logger and one shared tracer, both
 * created from fixed group and component names. Error, config-error, warning and info calls become
 * logger messages, each at a fixed level. The overloads that take an exception also hand that
 * exception to the tracer. Entry, exit and three detail-level trace calls go to the tracer, and
 * isL1 to isL3 let callers skip building a message when that level is off.
 */
package com.ibm.voice.server.recognizer.veg;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

/**
An {@code RAS} provides logging and tracing methods. A wrapper for the
 logging and tracing functions. 
 */

final class RAS {
  /** The Group for trace. */
  static final String GROUP = "IBM WVS ASR";
  /** The default Component name for log and trace. */
  static final String COMPONENT="IBM WVS RECOGNIZER";
  /** The default short name for logging and tracing. */
  static final String SHORTNAME = "RECOGNIZER";

  /**
   * Created once when the class loads and shared by every method below; every trace call carries
   * GROUP and COMPONENT.
   */
  static final ITracer trc=LogFactory.createTracer(GROUP,COMPONENT);
  /**
   * Logger shared by error, cfgerr, warn and info; SHORTNAME is supplied only here.
   */
  static final ILogger log=LogFactory.createLogger(GROUP,COMPONENT,SHORTNAME);

  /**
   * Error messages are logged at level 4, the same value cfgerr uses, so the two families differ
   * only in which overloads they offer.
   */
  static final void error(Object id, String cn, String me, String msgid, String textsub) {
    log.msg(id, 4L, cn, me, msgid);
  }
  static final void error(Object id, String cn, String me, String msgid, String textsub, Object parm) {
    log.msg(id, 4L, cn, me, msgid, parm);
  }
  static final void error(Object id, String cn, String me, String msgid, String textsub, Object[] parm) {
    log.msg(id, 4L, cn, me, msgid, parm);
  }
  /**
   * The message is logged first, and then the exception is passed to the tracer rather than to the
   * logger.
   */
  static final void error(Object id, String cn, String me, String msgid, String textsub, Object parm, Exception t) {
    log.msg(id, 4L, cn, me, msgid, parm);
    trc.exception(id,cn,me,t);
  }
  static final void error(Object id, String cn, String me, String msgid, String textsub, Object[] parm, Exception t) {
    log.msg(id, 4L, cn, me, msgid, parm);
    trc.exception(id,cn,me,t);
  }
  
  static void cfgerr(Object id, String cn, String me, String msgid, String textsub, Object parm) {
    log.msg(id, 4L, cn, me, msgid, parm);
  }
  static void cfgerr(Object id, String cn, String me, String msgid, String textsub, Object[] parm) {
    log.msg(id, 4L, cn, me, msgid, parm);
  }
  static final void cfgerr(Object id, String cn, String me, String msgid, String textsub, Object parm, Exception t) {
    log.msg(id, 4L, cn, me, msgid, parm);
    trc.exception(id,cn,me,t);
  }
  static final void cfgerr(Object id, String cn, String me, String msgid, String textsub, Object[] parms, Exception t) {
    log.msg(id, 4L, cn, me, msgid, parms);
    trc.exception(id,cn,me,t);
  }
  /**
   * Unlike the error overloads, this one takes an exception without any message parameter.
   */
  static final void cfgerr(Object id, String cn, String me, String msgid, String textsub, Exception t) {
    log.msg(id, 4L, cn, me, msgid);
    trc.exception(id,cn,me,t);
  }
  
  /**
   * Warnings are logged at level 2, and info messages at level 1.
   */
  static void warn(Object id, String cn, String me, String msgid, String textsub) {
    log.msg(id, 2L, cn, me, msgid);
  }
  static void warn(Object id, String cn, String me, String msgid, String textsub, Object parm) {
    log.msg(id, 2L, cn, me, msgid, parm);
  }
  static void warn(Object id, String cn, String me, String msgid, String textsub, Object[] parm) {
    log.msg(id, 2L, cn, me, msgid, parm);
  }
  static final void info(Object id, String cn, String me, String msgid, String sub) {
    log.msg(id, 1L, cn, me, msgid);
  }
  static final void info(Object id, String cn, String me, String msgid, String sub, Object parm) {
    log.msg(id, 1L, cn, me, msgid, parm);
  }
  static void info(Object id, String cn, String me, String msgid, String sub, Object[] parm) {
    log.msg(id, 1L, cn, me, msgid, parm);
  }
  /**
   * enter and exit are meant to be called in pairs with the same cn and me, as URIProcessor does
   * around each method body, so that trace entries line up.
   */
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
  /**
   * l1, l2 and l3 pass 2048, 4096 and 8192, and each isL check asks for the same value its trace
   * method writes, so a guard such as isL3 before l3 matches exactly.
   */
  static final void l1(Object id, String cn, String me, String msg) {
    trc.trace(id, 2048L, cn, me, msg);
  }
  static final void l2(Object id, String cn, String me, String msg) {
    trc.trace(id, 4096L, cn, me, msg);
  }
  static final void l3(Object id, String cn, String me, String msg) {
    trc.trace(id, 8192L, cn, me, msg);
  }
  /**
   * Lets a caller test the level before concatenating a costly message; for example, URIProcessor
   * checks isL3 before building its PUT status text.
   */
  static final boolean isL1() {
    return trc.isLoggable(2048L);
  }
  static final boolean isL2() {
    return trc.isLoggable(4096L);
  }
  static final boolean isL3() {
    return trc.isLoggable(8192L);
  }
}
