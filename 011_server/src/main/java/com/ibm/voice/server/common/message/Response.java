package com.ibm.voice.server.common.message;

/**
 * A response message: the status code and the state of the request it answers.
 */
public interface Response extends Message
{
    public int getStatusCode();

    public void setStatusCode(int code);

    public int getRequestState();

    public void setRequestState(int state);
}
