/*
 * Invalid-state failure of the recognizer: every constructor passes ERR_INVALID_STATE to the
 * parent, so getReason returns 1.
 */
package com.ibm.voice.server.ip;

public class ProcessorStateException extends ProcessorException {
	public ProcessorStateException() {
		super(null, null,ERR_INVALID_STATE);
	}
	public ProcessorStateException(String message) {
		super(message, null,ERR_INVALID_STATE);
	}
	public ProcessorStateException(String message, Throwable cause) {
		super(message, cause,ERR_INVALID_STATE);
	}
	public ProcessorStateException(Throwable cause) {
		super(cause,ERR_INVALID_STATE);
	}
}
