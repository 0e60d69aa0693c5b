package com.ibm.voice.server.mc.impl;

/**
 * <p>Title: Sleeper</p>
 * <p>Description: Abstract class for performing sleep</p>
 */
abstract class Sleeper {
	/**
	 * Implementations sleep for ms milliseconds; JRESleeper returns ms unchanged.
	 */
	abstract long _sleep(long ms);

	/**
	 * The current time in milliseconds.
	 */
	abstract long _timeStampMillis();
}
