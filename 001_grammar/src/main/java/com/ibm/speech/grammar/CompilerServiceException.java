package com.ibm.speech.grammar;

/**
 * A compiler service could not do what it was asked.
 */
public class CompilerServiceException extends Exception
{
    public CompilerServiceException(String msg)
    {
        super(msg);
    }

    public CompilerServiceException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
