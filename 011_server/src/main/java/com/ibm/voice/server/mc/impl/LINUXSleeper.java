package com.ibm.voice.server.mc.impl;

/**
 *  LINUX implementation of the Sleeper interface.
 */
final class LINUXSleeper extends RTCsleep {
	public LINUXSleeper() {
	}

	/**
	 * Uses wall-clock time, so system clock changes shift the result.
	 */
	@Override
	long _timeStampMillis() {
		return System.currentTimeMillis();
	}
}
