package com.ibm.voice.server.sesmgr;

/**
 * The session manager could not open, find or close a session.
 */
public class SessionManagerException extends Exception
{
    public SessionManagerException()
    {
        super();
    }

    public SessionManagerException(String message)
    {
        super(message);
    }

    public SessionManagerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SessionManagerException(Throwable cause)
    {
        super(cause);
    }
}
