package com.ibm.voice.server.verifier;

/**
 * The verifier factory of the j2se runtime: hands out plain VerifierBase instances.
 */
public class VerifierFactoryJ2SE extends VerifierFactory
{
}
