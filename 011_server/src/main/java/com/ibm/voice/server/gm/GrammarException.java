package com.ibm.voice.server.gm;

/**
 * A grammar could not be fetched, compiled or used.
 */
public class GrammarException extends Exception
{
    public GrammarException()
    {
        super();
    }

    public GrammarException(String message)
    {
        super(message);
    }

    public GrammarException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public GrammarException(Throwable cause)
    {
        super(cause);
    }
}
