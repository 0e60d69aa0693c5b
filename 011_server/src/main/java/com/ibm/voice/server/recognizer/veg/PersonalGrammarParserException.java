package com.ibm.voice.server.recognizer.veg;

/**
 * <code>PersonalGrammarParserException</code> is thrown when creating a parser or parsing a
 * <code>PersonalGrammar</code> fails.
 */
public class PersonalGrammarParserException extends Exception {
	/**
	 * Wrapped <code>Exception</code> that initiated this exception.
	 */
	private Exception wrapped;

	/**
	 * Constructs a brand new <code>PersonalGrammarParserException</code> with a wrapped exception and detail message
	 * @param message detail message
	 * @param e the object initiating the throw of this <code>PersonalGrammarParserException</code>.
	 */
	public PersonalGrammarParserException(final String message, final Exception e) {
		// The wrapped exception is kept in a field, not passed as the cause, so getCause() stays
		// null. It appears only through toString.
		super(message);
		wrapped = e;
	}

	/**
	 * Constructs a brand new <code>PersonalGrammarParserException</code> with detail message
	  * @param message detail message
	 */
	public PersonalGrammarParserException(final String message) {
		super(message);
		wrapped = null;
	}

	/**
	 * Constructs a brand new <code>PersonalGrammarParserException</code> wrapping the given exception
	 * @param e the object initiating the throw of this <code>PersonalGrammarParserException</code>.
	 */
	public PersonalGrammarParserException(final Exception e) {
		// The implicit super() leaves the detail message null.
		wrapped = e;
	}

	/**
	* Produces a <code>String</code> representation of this <code>java.lang.Exception</code>
	* @return the <code>String</code> representation of this exception followed by that of the wrapped exception, if any.
	*/
	public String toString() {
		// The wrapped text is appended with no separator. For example, a wrapped IOException "x"
		// follows directly after this exception's own text.
		return	super.toString() + (wrapped == null ? "" : wrapped.toString());
	}
}
