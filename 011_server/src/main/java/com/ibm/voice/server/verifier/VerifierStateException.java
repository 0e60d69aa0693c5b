package com.ibm.voice.server.verifier;

/**
 * This exception is thrown when a method is called on the speaker verifier in the wrong state.
 * 
 */
public class VerifierStateException extends VerifierException {

	/**
	 * All four constructors only pass their arguments on to VerifierException.
	 */
	public VerifierStateException() {
		super();
	}

	public VerifierStateException(String message) {
		super(message);
	}

	public VerifierStateException(String message, Throwable cause) {
		super(message, cause);
	}

	public VerifierStateException(Throwable cause) {
		super(cause);
	}
}
