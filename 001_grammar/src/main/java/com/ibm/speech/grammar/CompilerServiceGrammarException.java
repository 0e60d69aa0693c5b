package com.ibm.speech.grammar;

/**
 * A grammar could not be read or compiled; the service's messages tell why.
 */
public class CompilerServiceGrammarException extends CompilerServiceException
{
    public CompilerServiceGrammarException(String msg)
    {
        super(msg);
    }

    public CompilerServiceGrammarException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
