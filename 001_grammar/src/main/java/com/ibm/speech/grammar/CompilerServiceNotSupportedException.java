package com.ibm.speech.grammar;

/**
 * What was asked of the compiler service is not supported: a media type or a language.
 */
public class CompilerServiceNotSupportedException extends CompilerServiceException
{
    public CompilerServiceNotSupportedException(String msg)
    {
        super(msg);
    }
}
