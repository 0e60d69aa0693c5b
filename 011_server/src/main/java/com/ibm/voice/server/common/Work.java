package com.ibm.voice.server.common;

/**
 * A unit of work that a WorkManager runs on one of its threads.
 */
public interface Work extends Runnable
{
}
