package com.ibm.speech.grammar.srgs;

/**
 * Finds the grammar and the rule a reference names. This one knows only the grammar it is given,
 * so a reference to another document does not resolve; the reason is kept for getException.
 */
public class RuleResolver
{
    private InvalidRuleException exception;

    public Grammar resolveGrammar(Grammar grammar, RuleRef ref)
    {
        exception = null;
        if (ref instanceof URIRuleRef) {
            setException(new InvalidRuleException("grammar '" + ref.getName() + "' cannot be resolved",
                                                  ref.getName()));
            return null;
        }
        return grammar;
    }

    public RuleExpansion resolveRule(Grammar grammar, RuleRef ref)
    {
        String name = (ref instanceof URIRuleRef) ? ((URIRuleRef) ref).getRuleName() : ref.getName();
        if (name == null)
            name = grammar.root;
        RuleExpansion rule = (name == null) ? null : grammar.getRuleExpansion(name);
        if (rule == null)
            setException(new InvalidRuleException("rule '" + (name == null ? ref.getName() : name)
                                                  + "' is not defined", ref.getName()));
        return rule;
    }

    protected void setException(InvalidRuleException e)
    {
        exception = e;
    }

    public InvalidRuleException getException()
    {
        return exception;
    }
}
