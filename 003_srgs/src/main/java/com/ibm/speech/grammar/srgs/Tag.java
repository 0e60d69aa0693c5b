package com.ibm.speech.grammar.srgs;

/**
 * Semantic interpretation text attached to a point of an expansion.
 */
public class Tag extends RuleExpansion
{
    private final String text;

    public Tag(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }
}
