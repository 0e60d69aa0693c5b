package com.ibm.voice.server.gm;

import java.io.Serializable;

/**
 * The GrammarFetchException is thrown when a fetching operation, 
 * either through the cache or through the protocol handlers, 
 * can be not be performed.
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
public class GrammarFetchException extends GrammarException implements Serializable
{
	/**
     * Constructs a GrammarFetchException with no detail message.
     */
    public GrammarFetchException() {
        // All message and cause handling is in GrammarException. This class adds no state of its
        // own.
        super();
    }

    /**
     * Constructs a GrammarFetchException with the specified detail message.
     *
     * @param message the detail message.
     */
    public GrammarFetchException(String message) {
        super(message);
    }

    /**
     * Constructs a GrammarFetchException with the specified detail message
     * and the Throwable detailing the error as carried by this exception.
     * 
     * @param message the detail message (which is saved for later retrieval by
     *        the {@link Throwable#getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the 
     *        Throwable.getCause method). (A null value is permitted, and 
     *        indicates that the cause is nonexistant or unknown.) 
     */
    public GrammarFetchException(String message, Throwable cause) {
        // GrammarDocumentServiceProvider.getDocument catches this type and rethrows only its
        // message as GrammarDocumentServiceException, so the cause passed here is lost there.
        super(message, cause);
    }
        
    /**
     * Constructs a GrammarFetchException with the semantics
     * discussed for the constructor GrammarFetchException(String, Throwable).
     * 
     * @param cause  the cause (which is saved for later retreival by the
     *        <code>getCause()</code> method). (A <code>null</code> valid value
     *        is permitted, and indicates that the cuase is nonexistent or
     *        unknown.)
     */
    public GrammarFetchException(Throwable cause) {
        // Whatever GrammarException does with a null cause applies here too. This constructor only
        // passes the value on.
        super(cause);
    }
}
