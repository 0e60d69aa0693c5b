package com.ibm.voice.server.recognizer.veg;

import java.io.Serializable;

/**
 * <code>PersonalGrammarIOException</code> signals an IO error while accessing a personal grammar,
 * optionally carrying an IO error code.
 */
public class PersonalGrammarIOException extends PersonalGrammarException implements Serializable {
	/**
	 * Creates a new <code>PersonalGrammarIOException</code> with null as its detail message.
	 */
	public PersonalGrammarIOException() {
		// Every constructor that takes no errCode leaves ioErrorCode at -1.
		super();
	}
	/**
	 * Creates a new <code>PersonalGrammarIOException</code> with the specified detail message.
	 *
	 * @param msg the detail message.
	 */
	public PersonalGrammarIOException(final String msg) {
		super(msg);
	}

	/**
	 * Constructs a <code>PersonalGrammarIOException</code> with the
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
	public PersonalGrammarIOException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a <code>PersonalGrammarIOException</code> with the specified cause and a detail 
	 * message of root exception.
	 *
	 * @param  cause the cause (which is saved for later retrieval by the
	 *         {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
	 *         and indicates that the cause is nonexistent or unknown.)
	 */
	public PersonalGrammarIOException(final Throwable cause) {
		super(cause);
	}

	/**
	 * Creates a new <code>PersonalGrammarIOException</code> with the specified detail message
	 * and error code.
	 *
	 * @param msg the detail message.
	 * @param errCode the error code of this exception.
	 */
	public PersonalGrammarIOException(final String msg, final int errCode) {
		super(msg);
		// The field initializer runs between super(msg) and this line, so the given code wins over
		// -1.
		ioErrorCode = errCode;
	}

	/**
	 * Creates a new <code>PersonalGrammarIOException</code> with the specified error code.
	 *
	 * @param errCode the error code of this exception.
	 */
	public PersonalGrammarIOException(final int errCode) {
		super();
		// The code is stored after the message-less super() call.
		ioErrorCode = errCode;
	}

	/**
	 * Get the IO error code for this PersonalGrammarIOException.
	 * @return the IO error code, or -1 if none was given.
	 */
	public int getIOErrorCode() {
		// An explicit -1 cannot be told apart from "no code given".
		return ioErrorCode;
	}

	/**
	 * IO error code for this PersonalGrammarIOException.
	 */
	private int ioErrorCode = -1;
}
