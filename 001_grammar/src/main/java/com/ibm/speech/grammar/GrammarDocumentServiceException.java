package com.ibm.speech.grammar;

/**
 * A grammar document could not be found or fetched.
 */
public class GrammarDocumentServiceException extends Exception
{
    public GrammarDocumentServiceException(String msg)
    {
        super(msg);
    }
}
