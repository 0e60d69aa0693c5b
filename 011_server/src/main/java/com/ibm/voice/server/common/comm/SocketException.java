package com.ibm.voice.server.common.comm;

/**
 * A control channel is not connected, timed out or failed on its socket.
 */
public class SocketException extends CommException
{
    public SocketException(String msg) {
        super(msg);
    }
    public SocketException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
