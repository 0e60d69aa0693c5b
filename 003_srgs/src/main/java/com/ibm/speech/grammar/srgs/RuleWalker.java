package com.ibm.speech.grammar.srgs;

import com.ibm.speech.grammar.IBMCompilerSession;
import com.ibm.speech.grammar.IBMGrammar;
import com.ibm.speech.grammar.util.DocumentMedia;

import java.util.Enumeration;
import java.util.HashSet;

public class RuleWalker {
	private HashSet _rules = new HashSet();
	private RuleResolver _resolver;

	public RuleWalker(){
		super();
	}

	public void reset() {
		_rules = new HashSet();
	}

	public int walk(Grammar grammar, RuleResolver resolver) throws InvalidRuleException {
		_resolver = resolver;
		this.init();
		return this.step(grammar, grammar);
	}

	/** Walk a given rule for this grammar. */
	public int walk(Grammar grammar, String ruleName, RuleResolver resolver)
	throws InvalidRuleException {
		_resolver = resolver;
		this.init();
		// The rule is checked here, but it is walked through a new reference, which itself counts
		// as one step.
		if (null == grammar.getRuleExpansion(ruleName))
			throw new InvalidRuleException("rule '" + ruleName + "' cannot be resolved", ruleName);
		//
		// walk the resolved rule in this grammar
		return this.step(grammar, (RuleExpansion) new RuleRef(ruleName));
	}

	protected void init() {
		// Passing a null resolver to walk gives a fresh default resolver for that walk.
		if (null == _resolver)
			_resolver = new RuleResolver(); // default resolver
		// Each walk starts with an empty visited set.
		this.reset();
	}

	/** Step the walker through one rule. */
	protected int step(Grammar grammar, RuleRef ref) throws InvalidRuleException {
		//
		// first, if the reference is a special rule, do nothing
		if (ref instanceof SpecialRuleRef)
			return 1;
		//
		// If the resource was pre-compiled let's assume it is normalized
		// ie no further sub rules need to be walked.
		if (ref instanceof URIRuleRef)
			if (DocumentMedia.isPreCompiled(((URIRuleRef) ref).getMediaType()))
				return 1;
		//
		// if resolver cannot resolve the grammar, throw the pending exception
		Grammar gram = _resolver.resolveGrammar(grammar, ref);
		//
		// Check, the eventual pending exception
		String refName = ref.getName();
		if (null == gram) {
			// The resolver's pending exception is preferred because it says why resolution failed.
			InvalidRuleException ex = _resolver.getException();
			if (null == ex)
				ex = new InvalidRuleException("rule '" + refName + "' cannot be resolved", refName);
			throw ex;
		}
		//
		// Check imported grammars against preload grammars
		if (grammar instanceof IBMGrammar
				&& IBMCompilerSession.isPreloadURI(((IBMGrammar) grammar).getResolvedURI(refName)))
			return 1;
		//
		// Resolve the rule in the grammar
		RuleExpansion rule = _resolver.resolveRule(gram, ref);
		//
		// Step into the rule
		if (null != rule)
			return this.step(gram, rule);
		//
		// otherwise, rule does not exist
		InvalidRuleException ex = _resolver.getException();
		if (null == ex)
			ex = new InvalidRuleException("rule '" + refName + "' cannot be resolved in the grammar", refName);
		throw ex;
	}

	/** Step the walker in one expansion. */
	protected int step(Grammar grammar, RuleExpansion expansion) throws InvalidRuleException {
		// Expansions are marked before their children are walked, so a rule that refers back to
		// itself stops here and adds 0 instead of recursing forever.
		if (this.isVisited(expansion))
			return 0;
		_rules.add(expansion);
		if (expansion instanceof RuleRef)
			return 1 + this.step(grammar, (RuleRef) expansion);
		if (expansion instanceof SRGSObjectCollection)
			return 1 + this.step(grammar, (SRGSObjectCollection) expansion);
		return 1;
	}

	/** Step the walker in one rule collection (returns the maximum number of steps). */
	private int step(Grammar grammar, SRGSObjectCollection collection)
	throws InvalidRuleException {
		//
		// returns how much steps this collection can do (max is returned)
		int steps = 0;
		//
		// step one of its sub-rule expansion
		Enumeration en = collection.getSRGSObjects();
		while (en.hasMoreElements()) {
			SRGSObject object = (SRGSObject) en.nextElement();
			if (object instanceof RuleExpansion) {
				int sub = this.step(grammar, (RuleExpansion) object);
				// A collection's depth is the deepest child, not the sum: two plain tokens give 1
				// each, so the collection expansion counts 1 + 1 = 2.
				if (sub > steps)
					steps = sub;
			}
		}
		return steps;
	}

	/** Returns true if the specified expansion is already visited. */
	protected boolean isVisited(RuleExpansion expansion) {
		return _rules.contains(expansion);
	}
}
