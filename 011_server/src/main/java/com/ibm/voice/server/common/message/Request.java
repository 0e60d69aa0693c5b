package com.ibm.voice.server.common.message;

/**
 * A request message: its method is an index into the protocol's method names.
 */
public interface Request extends Message
{
    public int getMethod();

    public void setMethod(int method);
}
