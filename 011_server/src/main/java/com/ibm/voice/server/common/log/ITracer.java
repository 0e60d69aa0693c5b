/*
 * Declares trace calls that each name the calling class and method and carry an id object; the
 * overloads of a call differ only in how many values, or what return type, they carry.
 */
package com.ibm.voice.server.common.log;

/**
 * Tracer: method entry and exit, debug lines of a given detail, and exceptions. isLoggable and
 * isLevel1..3 let callers skip building trace arguments that would be dropped.
 */
public interface ITracer
{
    public void entry(Object id, String className, String method);

    /**
     * One or two parameters are passed directly; more go in the Object[] form.
     */
    public void entry(Object id, String className, String method, Object parm);

    public void entry(Object id, String className, String method, Object parm1, Object parm2);

    public void entry(Object id, String className, String method, Object[] parms);

    public void exit(Object id, String className, String method);

    /**
     * One exit per primitive return type, plus Object, lets a caller pass its return value as is
     * without boxing it first.
     */
    public void exit(Object id, String className, String method, byte retValue);

    public void exit(Object id, String className, String method, short retValue);

    public void exit(Object id, String className, String method, int retValue);

    public void exit(Object id, String className, String method, long retValue);

    public void exit(Object id, String className, String method, float retValue);

    public void exit(Object id, String className, String method, double retValue);

    public void exit(Object id, String className, String method, char retValue);

    public void exit(Object id, String className, String method, boolean retValue);

    public void exit(Object id, String className, String method, Object retValue);

    public void trace(Object id, long type, String className, String method, String msg);

    public void trace(Object id, long type, String className, String method, String msg, Object parm);

    public void trace(Object id, long type, String className, String method, String msg,
                      Object parm1, Object parm2);

    public void trace(Object id, long type, String className, String method, String msg, Object[] parms);

    /**
     * Unlike ILogger.exception, this takes no long type argument.
     */
    public void exception(Object id, String className, String method, Exception e);

    /**
     * type is a long, the same form the trace calls take.
     */
    public boolean isLoggable(long type);

    public boolean isLevel1();

    public boolean isLevel2();

    public boolean isLevel3();
}
