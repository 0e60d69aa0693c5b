package com.ibm.voice.server.cachemgr;

/**
 * The cache could not store, find or read an entry.
 */
public class CacheException extends Exception
{
    public CacheException()
    {
        super();
    }

    public CacheException(String message)
    {
        super(message);
    }

    public CacheException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CacheException(Throwable cause)
    {
        super(cause);
    }
}
