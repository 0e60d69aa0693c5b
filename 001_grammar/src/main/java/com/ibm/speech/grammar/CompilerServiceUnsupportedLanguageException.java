package com.ibm.speech.grammar;

/**
 * The compiler service has no support for the language asked for.
 */
public class CompilerServiceUnsupportedLanguageException extends CompilerServiceNotSupportedException
{
    public CompilerServiceUnsupportedLanguageException(String msg)
    {
        super(msg);
    }
}
