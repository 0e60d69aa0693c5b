package com.ibm.speech.grammar.srgs;

/**
 * A choice between alternatives, each an Item.
 */
public class OneOf extends SRGSObjectCollection
{
}
