package com.ibm.speech.grammar.srgs;

/**
 * What a rule, or a part of it, expands to.
 */
public abstract class RuleExpansion extends SRGSObject
{
}
