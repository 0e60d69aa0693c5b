package com.ibm.speech.grammar.srgs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A grammar document: its declarations and its rules, in document order. As a collection it holds
 * the rules' expansions, so that walking it walks every rule.
 */
public class Grammar extends SRGSObjectCollection
{
    public String mode;
    public String language;
    public String root;
    public String tagFormat;
    public String base;
    /** Each entry {uri, media type or null}. */
    public final List lexicons = new ArrayList();
    /** Each entry {"meta" or "http-equiv", name, content}. */
    public final List metas = new ArrayList();
    /** Grammar-level tags, in document order. */
    public final List tags = new ArrayList();
    private final LinkedHashMap rules = new LinkedHashMap();

    public void addRule(Rule rule)
    {
        rules.put(rule.getName(), rule);
        add(rule.getExpansion());
    }

    public Rule getRule(String name)
    {
        return (Rule) rules.get(name);
    }

    public RuleExpansion getRuleExpansion(String name)
    {
        Rule rule = getRule(name);
        return rule == null ? null : rule.getExpansion();
    }

    /** The names of all rules, in document order. */
    public List getRuleNames()
    {
        return new ArrayList(rules.keySet());
    }

    /** The public rules, in document order. */
    public List getPublicRules()
    {
        List names = new ArrayList();
        for (Iterator i = rules.values().iterator(); i.hasNext();) {
            Rule r = (Rule) i.next();
            if (r.isPublic())
                names.add(r.getName());
        }
        return names;
    }
}
