/*
 * Signals a DTMF processing outcome other than a returned grammar: a timeout to wait for, with its
 * length, a failed match, or an internal error with a reason.
 */
package com.ibm.voice.server.dtmfp;

class DTMFProcException extends Exception {

	static final int TIMEOUT = 1;
	static final int NOMATCH = 2;
	static final int INTERNAL_ERROR = 3;
	
	private int typeOfException = 0;
	private long lengthOfTimeout = 0;
	private String reason = null;
	
	DTMFProcException(int type) {
		typeOfException = type;
	}
	
	DTMFProcException(int type, String string) {
		typeOfException = type;
		reason = string;
	}
	
	int getType() {
		return typeOfException;
	}
	
	long getTimeout() {
		return lengthOfTimeout;
	}
	
	DTMFProcException setTimeout(long length) {
		lengthOfTimeout = length;
		return this;
	}	
	
	String getReason() {
		return reason;
	}
}
