package com.ibm.voice.server.recognizer.veg;

import java.io.Serializable;

/**
 * <code>PersonalGrammarException</code> is the base class of the personal grammar exceptions.
 */
public class PersonalGrammarException extends Exception implements Serializable {
/**
 * Creates a new <code>PersonalGrammarException</code> with null as its detail message.
 */
public PersonalGrammarException() {
	// The message is null, and no cause is set.
	super();
}
/**
 * Creates a new <code>PersonalGrammarException</code> with the specified detail message.
 *
 * @param msg the detail message.
 */
public PersonalGrammarException(final String msg) {
	super(msg);
}
/**
 * Creates a new <code>PersonalGrammarException</code> with the specified detail message and a specific reason stamp
 *
 * @param msg the detail message.
 * @param reason the reason for throwing this exception
 */
public PersonalGrammarException(final String msg, final String reason) {
	// The reason is appended after the message. For example, ("Load failed", "timeout") gives
	// "Load failed Reason: timeout", and a null reason shows as "null".
	super(msg + " Reason: " + reason);
}
/**
 * Constructs a <code>PersonalGrammarException</code> with the
 * specified detail message and cause.
 *
 * <p>Note that the detail message associated with <code>cause</code> is
 * <i>not</i> automatically incorporated into this exception's detail
 * message.
 *
 * @param message the detail message (which is saved for later retrieval
 *        by the {@link #getMessage()} method).
 * @param cause the cause (which is saved for later retrieval by the
 *        {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
 *        and indicates that the cause is nonexistent or unknown.)
 */
public PersonalGrammarException(final String message, final Throwable cause) {
	super(message, cause);
}

	/**
	 * Constructs a <code>PersonalGrammarException</code> with the
	 * specified cause and a detail message of root exception.
	 *
	 * @param cause the cause (which is saved for later retrieval by the
	 * {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
	 * and indicates that the cause is nonexistent or unknown.)
	 */
	public PersonalGrammarException(final Throwable cause) {
		// With a non-null cause, Throwable uses cause.toString() as the detail message.
		super(cause);
	}
}
