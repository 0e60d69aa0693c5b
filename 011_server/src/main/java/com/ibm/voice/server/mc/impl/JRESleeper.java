/*
 * Sleeps and reads the clock through the standard Java library.
 */
package com.ibm.voice.server.mc.impl;

/**
 * JRE-based implementation of the Sleeper interface.
 */
final class JRESleeper extends RTCsleep {
	public JRESleeper() {
	}

	/**
	 * An interrupt ends the sleep early, but the requested ms is still returned.
	 */
	@Override
	long _sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ie) {
		}
		return ms;
	}

	@Override
	long _timeStampMillis() {
		return System.currentTimeMillis();
	}
}
