package com.ibm.speech.grammar.srgs;

/**
 * One of the special rules NULL, VOID and GARBAGE.
 */
public class SpecialRuleRef extends RuleRef
{
    public SpecialRuleRef(String name)
    {
        super(name);
    }

    public static boolean isSpecial(String name)
    {
        return "NULL".equals(name) || "VOID".equals(name) || "GARBAGE".equals(name);
    }
}
