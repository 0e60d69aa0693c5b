package com.ibm.speech.grammar.srgs;

/**
 * A word (or a quoted phrase) to be spoken, or a DTMF key.
 */
public class Token extends RuleExpansion
{
    private final String text;

    public Token(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    public String toString()
    {
        return text;
    }
}
