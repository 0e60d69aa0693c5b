/*
 * A SynthesizerException subtype, so a catch of SynthesizerException also catches it; its four
 * constructors only pass their message and cause through to the superclass.
 */
package com.ibm.voice.server.synth;

/**
 * The synthesizer's configuration is missing or wrong.
 */
public class ConfigurationException extends SynthesizerException
{
    public ConfigurationException()
    {
        super();
    }

    public ConfigurationException(String message)
    {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ConfigurationException(Throwable cause)
    {
        super(cause);
    }
}
