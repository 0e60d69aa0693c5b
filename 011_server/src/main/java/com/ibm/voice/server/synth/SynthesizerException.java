/*
 * Checked exception at the base of the synthesizer's exceptions; the constructors pass message and
 * cause unchanged to Exception, so getCause gives the wrapped failure.
 */
package com.ibm.voice.server.synth;

/**
 * The synthesizer could not carry out a request.
 */
public class SynthesizerException extends Exception
{
    public SynthesizerException()
    {
        super();
    }

    public SynthesizerException(String message)
    {
        super(message);
    }

    public SynthesizerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SynthesizerException(Throwable cause)
    {
        super(cause);
    }
}
