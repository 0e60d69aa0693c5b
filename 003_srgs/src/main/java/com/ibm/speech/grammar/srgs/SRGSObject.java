package com.ibm.speech.grammar.srgs;

/**
 * An element of a grammar's rule expansions.
 */
public abstract class SRGSObject
{
}
