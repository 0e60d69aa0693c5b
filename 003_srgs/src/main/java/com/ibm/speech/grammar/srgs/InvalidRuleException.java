package com.ibm.speech.grammar.srgs;

/**
 * A rule reference that cannot be resolved.
 */
public class InvalidRuleException extends Exception
{
    private final String ruleName;

    public InvalidRuleException(String msg, String ruleName)
    {
        super(msg);
        this.ruleName = ruleName;
    }

    public String getRuleName()
    {
        return ruleName;
    }
}
