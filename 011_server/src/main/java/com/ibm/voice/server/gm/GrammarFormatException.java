package com.ibm.voice.server.gm;

import java.io.Serializable;

/**
 * The GrammarFormatException is thrown when a grammar has a format
 * that cannot be handled.
 * <p/>
 * The default constructor requires no arguments. A detailed 
 * message String may optionally supplied which will be prepended
 * to the exceptions message. A Throwable may be carried by this
 * exception to get access to the original exception's stack
 * trace. 
 * <p/>
 * [GrammarException].getMessage() -> This method returns the detail 
 * message string of the GrammarException. If nothing passed in the
 * constructor, this method will return null. 
 */  
public class GrammarFormatException extends GrammarException implements Serializable
{
	/**
     * Constructs a GrammarFormatException with no detail message.
     */
    public GrammarFormatException() {
        // All message and cause handling is in GrammarException. This subclass adds no fields and
        // no behaviour.
        super();
    }

    /**
     * Constructs a GrammarFormatException with the specified detail message.
     *
     * @param message the detail message.
     */
    public GrammarFormatException(String message) {
        super(message);
    }

    /**
     * Constructs a GrammarFormatException with the specified detail message
     * and the Throwable detailing the error as carried by this exception.
     * 
     * @param message the detail message (which is saved for later retrieval by
     *        the {@link Throwable#getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the 
     *        Throwable.getCause method). (A null value is permitted, and 
     *        indicates that the cause is nonexistant or unknown.) 
     */
    public GrammarFormatException(String message, Throwable cause) {
        // The message and cause are passed on unchanged. Callers can tell format failures from
        // other grammar failures by type alone.
        super(message, cause);
    }
        
    /**
     * Constructs a GrammarFormatException with the semantics
     * discussed for the constructor GrammarFormatException(String, Throwable).
     * 
     * @param cause  the cause (which is saved for later retreival by the
     *        <code>getCause()</code> method). (A <code>null</code> valid value
     *        is permitted, and indicates that the cuase is nonexistent or
     *        unknown.)
     */
    public GrammarFormatException(Throwable cause) {
        // A cause-only constructor, for code that has a Throwable but no message of its own to
        // add.
        super(cause);
    }
}
