/*
 * Holds a rule's name, whether it is public, and its expansion. The object is fixed at
 * construction, and the grammar keys and lists its rules by that name.
 */
package com.ibm.speech.grammar.srgs;

/**
 * A named rule of a grammar.
 */
public class Rule
{
    private final String name;
    private final boolean isPublic;
    private final Item expansion;

    public Rule(String name, boolean isPublic, Item expansion)
    {
        this.name = name;
        this.isPublic = isPublic;
        this.expansion = expansion;
    }

    public String getName()
    {
        return name;
    }

    public boolean isPublic()
    {
        return isPublic;
    }

    public Item getExpansion()
    {
        return expansion;
    }
}
