package com.ibm.voice.server.recognizer.veg;

import java.io.Serializable;

/**
 * <code>PersonalGrammarFetchException</code> signals a fetch error for a personal grammar resource,
 * optionally carrying a fetch error code.
 */
public class PersonalGrammarFetchException extends PersonalGrammarException implements Serializable {

/**
 * Creates a new <code>PersonalGrammarFetchException</code> with null as its detail message.
 */
public PersonalGrammarFetchException() {
	// Every constructor that takes no errCode leaves fetchErrorCode at -1.
	super();
}

/**
 * Creates a new <code>PersonalGrammarFetchException</code> with the specified detail message.
 * @param msg the detail message.
 */
public PersonalGrammarFetchException(final String msg) {
	super(msg);
}

	/**
	 * Creates a new <code>PersonalGrammarFetchException</code> with the specified error code.
	 * @param errCode the error code of this exception.
	 */
	public PersonalGrammarFetchException(final int errCode) {
		super();
		// Field initializers run after super() and before this body, so the given code replaces
		// the default -1.
		fetchErrorCode = errCode;
	}

/**
 * Constructs a <code>PersonalGrammarFetchException</code> with the specified cause and a detail 
 * message of root exception.
 * @param cause the cause of the exception.
 */
public PersonalGrammarFetchException(final Throwable cause) {
		super(cause);
}

	/**
	 * Creates a new <code>PersonalGrammarFetchException</code> with the specified detail message
	 * and error code.
	 * @param msg the detail message.
	 * @param errCode the error code of this exception.
	 */
	public PersonalGrammarFetchException(final String msg, final int errCode) {
		super(msg);
		// The code is stored after super(msg) returns, so it overrides the initializer's -1.
		fetchErrorCode = errCode;
	}

/**
 * Constructs a <code>PersonalGrammarFetchException</code> with the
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
public PersonalGrammarFetchException(final String message, final Throwable cause) {
	super(message, cause);
}

	/**
	 * Constructs a <code>PersonalGrammarFetchException</code> with the
	 * specified detail message, cause and error code.
	 *
	 * @param message the detail message (which is saved for later retrieval
	 *        by the {@link #getMessage()} method).
	 * @param cause the cause (which is saved for later retrieval by the
	 *        {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
	 *        and indicates that the cause is nonexistent or unknown.)
	 * @param errCode the error code of this exception.
	 */
	public PersonalGrammarFetchException(final String message, final Throwable cause, final int errCode) {
		super(message, cause);
		// The code is stored after the message and cause are set.
		fetchErrorCode = errCode;
	}

/**
 * Get the fetch error code of this <code>PersonalGrammarFetchException</code>.
 * @return the fetch error code, or -1 if none was given.
 */
public int getFetchErrorCode() {
	// -1 means no code was given. A caller that passes -1 explicitly cannot be told apart from
	// that case.
	return fetchErrorCode;
}
	
/**
 * Fetch error code of this PersonalGrammarFetchException.
 */
private int fetchErrorCode = -1;
}
