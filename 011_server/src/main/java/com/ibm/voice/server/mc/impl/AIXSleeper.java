package com.ibm.voice.server.mc.impl;

/**
 *  AIX implementation of the Sleeper interface.
 */
final class AIXSleeper extends RTCsleep {
	public AIXSleeper() {
	}

	/**
	 * Uses wall-clock time, so resetting the system clock shifts the value.
	 */
	@Override
	long _timeStampMillis() {
		return System.currentTimeMillis();
	}
}
