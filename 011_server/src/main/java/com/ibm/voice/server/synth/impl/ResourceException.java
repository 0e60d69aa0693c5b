/*
 * Subtype of SynthesizerException in the implementation package, so callers catching
 * SynthesizerException also see it; each constructor just forwards its message and cause to the
 * superclass.
 */
package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.synth.SynthesizerException;

/**
 * No synthesizer resource (engine) could be had for a session.
 */
public class ResourceException extends SynthesizerException
{
    public ResourceException()
    {
        super();
    }

    public ResourceException(String message)
    {
        super(message);
    }

    public ResourceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ResourceException(Throwable cause)
    {
        super(cause);
    }
}
