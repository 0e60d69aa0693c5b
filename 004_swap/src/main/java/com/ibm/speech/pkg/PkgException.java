package com.ibm.speech.pkg;

/**
 * A stream is not a grammar package, or a package is damaged.
 */
public class PkgException extends java.io.IOException
{
    public PkgException(String msg)
    {
        super(msg);
    }
}
