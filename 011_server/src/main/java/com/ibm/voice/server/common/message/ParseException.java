package com.ibm.voice.server.common.message;

/**
 * A message's bytes do not follow the message format. A message text may name the offending part
 * as {0}.
 */
public class ParseException extends MessageException
{
    public ParseException(String msg)
    {
        super(msg);
    }

    public ParseException(String msg, String param)
    {
        super(msg.replace("{0}", String.valueOf(param)));
    }

    public ParseException(Throwable cause)
    {
        super(cause);
    }
}
