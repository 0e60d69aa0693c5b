/*
 * Checked exception of the verifier, which VerifierArgumentException extends; each constructor
 * hands its message and cause unchanged to Exception.
 */
package com.ibm.voice.server.verifier;

/**
 * The verifier could not carry out a request.
 */
public class VerifierException extends Exception
{
    public VerifierException()
    {
        super();
    }

    public VerifierException(String message)
    {
        super(message);
    }

    public VerifierException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public VerifierException(Throwable cause)
    {
        super(cause);
    }
}
