package com.ibm.voice.server.common;

/**
 * A WorkManager could not take or run a Work.
 */
public class WorkException extends Exception
{
    public WorkException(String msg)
    {
        super(msg);
    }
}
