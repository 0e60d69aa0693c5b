/*
 * Sleeps with Thread.sleep and reads milliseconds from System.nanoTime.
 */
package com.ibm.voice.server.mc.impl;

/* Sleeper based on Thread.sleep and System.nanoTime */
final class WIN32Sleeper extends RTCsleep
{
    long _sleep(long timer) {
    	// Interruption is swallowed; the requested time is returned, not the time actually slept.
    	try {Thread.sleep(timer);} catch (java.lang.InterruptedException ie) {}
    	return timer;
    }
    long _timeStampMillis() { return System.nanoTime()/1000000; }
}
