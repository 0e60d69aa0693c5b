package com.ibm.voice.server.gm;

import java.io.Serializable;

/**
 * The GrammarSyntaxException is thrown when a GR has a
 * problem with the grammatical syntax of a file containing
 * grammar. 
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
public class GrammarSyntaxException extends GrammarException implements Serializable
{
	/**
     * Constructs a GrammarSyntaxException with no detail message.
     */
    public GrammarSyntaxException() {
        // All message and cause handling is in GrammarException. This subclass adds no fields and
        // no behaviour.
        super();
    }

    /**
     * Constructs a GrammarSyntaxException with the specified detail message.
     *
     * @param message the detail message.
     */
    public GrammarSyntaxException(String message) {
        super(message);
    }

    /**
     * Constructs a GrammarSyntaxException with the specified detail message
     * and the Throwable detailing the error as carried by this exception.
     * 
     * @param message the detail message (which is saved for later retrieval by
     *        the {@link Throwable#getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the 
     *        Throwable.getCause method). (A null value is permitted, and 
     *        indicates that the cause is nonexistant or unknown.) 
     */
    public GrammarSyntaxException(String message, Throwable cause) {
        // The message and cause are passed on unchanged. The type alone marks a syntax problem in
        // the grammar file.
        super(message, cause);
    }
        
    /**
     * Constructs a GrammarSyntaxException with the semantics
     * discussed for the constructor GrammarSyntaxException(String, Throwable).
     * 
     * @param cause  the cause (which is saved for later retreival by the
     *        <code>getCause()</code> method). (A <code>null</code> valid value
     *        is permitted, and indicates that the cuase is nonexistent or
     *        unknown.)
     */
    public GrammarSyntaxException(Throwable cause) {
        // A cause-only constructor. Any message comes from whatever GrammarException derives from
        // the cause.
        super(cause);
    }
}
