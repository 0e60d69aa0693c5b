package com.ibm.voice.server.synth.impl;

/**
 * The synthesizer of the j2se runtime: the plain implementation, with no EJB around it.
 */
public class SynthesizerImpl extends SynthesizerBase
{
}
