package com.ibm.voice.server.ip;

/**
 * Processor Event Error specifies the error processed by the recognizer
 */
public class IPEventError extends IPEvent {
	/**
	 * Creates an instance of this event
	 * @param evType the event type
	 * @param exc the error
	 */
	public IPEventError(int evType, Exception exc) {
		super(evType);
		exception = exc;
	}

	/**
	 * Gets the error
	 */
	public final Exception getException() {
		return exception;
	}

	/**
	 * Gets a String representation of this event
	 */
	@Override
	public String toString() {
		StringBuffer sb;
		// The exception may be null. A non-null exception with no message prints as "null".
		if (exception == null)
			sb = new StringBuffer(super.toString())
			.append(" [Exception=null]");
		else
			sb = new StringBuffer(super.toString())
			.append(" [Exception=")
			.append(exception.getMessage())
			.append(']');
		return sb.toString();
	}

	private Exception exception;
}
