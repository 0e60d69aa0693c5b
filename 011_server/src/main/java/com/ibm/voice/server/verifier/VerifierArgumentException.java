package com.ibm.voice.server.verifier;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A verifier request's headers are missing or bad. It carries the status code the request is
 * answered with and the offending headers with their values (null for a missing one).
 */
public class VerifierArgumentException extends VerifierException
{
    private final int statusCode;
    private final LinkedHashMap headers = new LinkedHashMap();

    public VerifierArgumentException(int statusCode)
    {
        super("bad or missing header, status " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void putHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public Map getHeaders()
    {
        return headers;
    }
}
