package com.ibm.speech.grammar;

import com.ibm.speech.grammar.srgs.Grammar;
import com.ibm.speech.grammar.srgs.RuleRef;
import com.ibm.speech.grammar.srgs.RuleResolver;
import com.ibm.speech.grammar.srgs.URIRuleRef;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What one load of a compiler service gathered: the grammar loaded, the documents its rules refer
 * to (by absolute URI), the lexicon entries, and the messages. It resolves references between
 * these grammars.
 */
public class IBMCompilerSession extends RuleResolver
{
    /** Grammars preloaded by the engine (setting com.ibm.speech.grammar.preload, space separated). */
    private static final Set preloaded = new HashSet(Arrays.asList(
        System.getProperty("com.ibm.speech.grammar.preload", "").trim().split("\\s+")));

    IBMGrammar grammar;
    byte[] precompiled;
    final Map externals = new HashMap();
    /** Each entry {spelling, pronunciation}. */
    final List lexemes = new ArrayList();
    String alphabet;
    final List messages = new ArrayList();

    public static boolean isPreloadURI(String uri)
    {
        return uri != null && uri.length() > 0 && preloaded.contains(uri);
    }

    public Grammar resolveGrammar(Grammar from, RuleRef ref)
    {
        if (!(ref instanceof URIRuleRef))
            return super.resolveGrammar(from, ref);
        Grammar g = (Grammar) externals.get(((IBMGrammar) from).getResolvedURI(ref.getName()));
        if (g == null)
            return super.resolveGrammar(from, ref);
        return g;
    }
}
