package com.ibm.voice.server.common;

/**
 * Runs Work on a thread of its own choosing.
 */
public interface WorkManager
{
    public void scheduleWork(Work work) throws WorkException;
}
