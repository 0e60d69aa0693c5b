package com.ibm.speech.grammar.srgs;

/**
 * A reference to a rule of the same grammar, by name.
 */
public class RuleRef extends RuleExpansion
{
    private final String name;

    public RuleRef(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return "$" + name;
    }
}
