/*
 * Checked exception that only carries a message and an optional cause.
 */
package com.ibm.voice.server.recognizer;

@SuppressWarnings("serial")
class PoolException extends Exception {

	public PoolException(String arg0) {
		super(arg0);
	}

	public PoolException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

}
