package com.ibm.voice.server.common.log;

/**
 * Message logger: keyed messages looked up in the component's bundle, plain text messages and
 * exceptions, each with the type (LogConstants) that decides its level.
 */
public interface ILogger
{
    public void msg(Object id, long type, String className, String method, String key);

    public void msg(Object id, long type, String className, String method, String key, Object parm);

    public void msg(Object id, long type, String className, String method, String key,
                    Object parm1, Object parm2);

    public void msg(Object id, long type, String className, String method, String key, Object[] parms);

    public void textMessage(Object id, long type, String className, String method, String msg);

    public void textMessage(Object id, long type, String className, String method, String msg,
                            Object parm);

    public void textMessage(Object id, long type, String className, String method, String msg,
                            Object parm1, Object parm2);

    public void textMessage(Object id, long type, String className, String method, String msg,
                            Object[] parms);

    public void exception(Object id, long type, String className, String method, Exception e);
}
