package com.ibm.voice.server.gm;

/**
 * A GrammarNotFoundException can be thrown if no grammar 
 * could be retrieved at the given URI. It may not always be
 * possible to tell it apart from a GrammarFetchException, so be
 * careful when processing the getMessage() String.
 */  
public class GrammarNotFoundException extends GrammarFetchException {
	/**
     * Constructs a GrammarNotFoundException with no detail message.
     */
    public GrammarNotFoundException() {
        // Extends GrammarFetchException, so any catch of GrammarFetchException also catches this.
        // getDocument reports both only by message.
        super();
    }

    /**
     * Constructs a GrammarNotFoundException with the specified detail message.
     *
     * @param message the detail message.
     */
    public GrammarNotFoundException(String message) {
        // The message is passed on unchanged through GrammarFetchException.
        super(message);
    }

    /**
     * Constructs a GrammarNotFoundException with the specified detail message
     * and the Throwable detailing the error as carried by this exception.
     * 
     * @param message the detail message (which is saved for later retrieval by
     *        the {@link Throwable#getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the 
     *        Throwable.getCause method). (A null value is permitted, and 
     *        indicates that the cause is nonexistant or unknown.) 
     */
    public GrammarNotFoundException(String message, Throwable cause) {
        // Both values are passed on unchanged through GrammarFetchException.
        super(message, cause);
    }
        
    /**
     * Constructs a GrammarNotFoundException with the semantics
     * discussed for the constructor GrammarNotFoundException(String, Throwable).
     * 
     * @param cause  the cause (which is saved for later retreival by the
     *        <code>getCause()</code> method). (A <code>null</code> valid value
     *        is permitted, and indicates that the cuase is nonexistent or
     *        unknown.)
     */
    public GrammarNotFoundException(Throwable cause) {
        // A cause-only constructor, passed on through GrammarFetchException.
        super(cause);
    }
}
