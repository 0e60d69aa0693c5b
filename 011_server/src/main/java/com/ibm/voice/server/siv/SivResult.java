package com.ibm.voice.server.siv;

import java.io.Serializable;
import java.util.Map;

/**
 * What a verification turn gave: the request it answers, its completion cause (an index into
 * MRCP.VER_CCAUSES), the headers to return and the result document.
 */
public class SivResult implements Serializable
{
    private final Object id;
    private final int completionCause;
    private final Map headers;
    private final byte[] data;

    public SivResult(Object id, int completionCause, Map headers, byte[] data)
    {
        this.id = id;
        this.completionCause = completionCause;
        this.headers = headers;
        this.data = data;
    }

    public Object getID()
    {
        return id;
    }

    public int getCompletionCause()
    {
        return completionCause;
    }

    public Map getHeaders()
    {
        return headers;
    }

    public byte[] getData()
    {
        return data;
    }
}
