package com.ibm.voice.server.common.message;

/**
 * A message could not be built from, or written to, its bytes.
 */
public class MessageException extends Exception
{
    public MessageException(String msg)
    {
        super(msg);
    }

    public MessageException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public MessageException(Throwable cause)
    {
        super(cause);
    }
}
