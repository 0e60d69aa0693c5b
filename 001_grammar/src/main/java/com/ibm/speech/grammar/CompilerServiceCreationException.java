package com.ibm.speech.grammar;

/**
 * A compiler service could not be made.
 */
public class CompilerServiceCreationException extends CompilerServiceException
{
    public CompilerServiceCreationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
