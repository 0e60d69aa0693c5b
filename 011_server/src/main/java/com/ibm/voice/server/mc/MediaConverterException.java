package com.ibm.voice.server.mc;

/**
 * The media converter could not set up or run a session's audio.
 */
public class MediaConverterException extends Exception
{
    public MediaConverterException()
    {
        super();
    }

    public MediaConverterException(String message)
    {
        super(message);
    }

    public MediaConverterException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MediaConverterException(Throwable cause)
    {
        super(cause);
    }
}
