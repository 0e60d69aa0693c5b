package com.ibm.voice.server.common.message;

/**
 * A message field was given a value it cannot hold.
 */
public class InvalidValueException extends ParseException
{
    public InvalidValueException(String msg)
    {
        super(msg);
    }

    public InvalidValueException(String msg, String param)
    {
        super(msg, param);
    }
}
