package com.ibm.voice.server.common.comm;

/**
 * A control channel message could not be built from, or written to, its bytes.
 */
public class MessageException extends CommException
{
    public MessageException(String msg) {
        super(msg);
    }
    public MessageException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
    public MessageException(Throwable throwable) {
        super(throwable);
    }
}
