/*
 * Matches a growing sequence of DTMF keys against compiled grammars, and after each key or expired
 * timer decides whether to return a grammar, ask the caller to wait, or fail. processKey appends
 * the key, retests the grammars still in play, and hands the encoded summary to
 * returnCompiledGram. That method either returns a CompiledGram or throws DTMFProcException. A
 * TIMEOUT exception carries the wait and leaves internalTestState recording how to decide once it
 * expires, which processTimeout then applies. Keys and per-grammar match codes persist between
 * calls until clearKeysAndSetGrammars resets them.
 */
package com.ibm.voice.server.dtmfp;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.ip.CacheListener;
import com.ibm.voice.server.ip.Grammar;

class DTMFProcessor {

	// logging identification
	
	private static final String CNAME = "DTMFProcessor";
	private static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS DTMFBean");
	private static final ILogger logger = LogFactory.createTextLogger("IBM WVS", "IBM WVS DTMFBean", "DTMFBean");
	
	// private data items
	
	private DTMFProcException exception_TIMEOUT = new DTMFProcException(DTMFProcException.TIMEOUT);
	private DTMFProcException exception_NOMATCH = new DTMFProcException(DTMFProcException.NOMATCH);
	private ID sessionID = null;
	private CompiledGram[] compiledGrams = null;
	private String[] keysPressed = null;
	/**
	 * Only returnCompiledGram sets this. It holds a timeout state after throwing TIMEOUT and
	 * STATE_CLEARED after a no-match; a returned grammar leaves it unchanged. processTimeout
	 * refuses to run while it is STATE_CLEARED.
	 */
	private int internalTestState = STATE_CLEARED;
	/**
	 * The last summary from testCompiledGrams, kept so that processTimeout decides on the same
	 * results.
	 */
	private String matchStrResult = "";
	
	// timer values

	private long timeout_interDigit = 0;
	/**
	 * Used only when it is non-zero and termChar is set.
	 */
	private long timeout_term = 0;
	/**
	 * null disables the terminating-key rollback in processKey and every term-timeout wait.
	 */
	private String termChar = null;
	
	// processing states
	
	private static final int STATE_CLEARED = -1;
	private static final int STATE_TERM_CHAR = 0;
	private static final int STATE_TERM_TIMEOUT = 1;
	private static final int STATE_INTERDIGIT_TIMEOUT = 2;
	private static final int STATE_NORMAL_DTMF = 3;
	private static final int STATE_INTERDIGIT_UNIQUE_TIMEOUT = 4;
	
	// constructor
	
	DTMFProcessor(ID sid, Grammar[] contents, CacheListener client) throws VVGPException {
		if (tracer.isLevel2()) tracer.entry(sid, CNAME, "constructor", contents);

		sessionID = sid;
		compiledGrams = new CompiledGram[contents.length];
		for (int i=0; i<contents.length; i++) {
			compiledGrams[i] = new CompiledGram(sessionID, contents[i]);
			client.grammarAdded(sessionID, contents[i]);
			compiledGrams[i].addVerifier();
		}
		
		if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "constructor");
	}
	
	// local methods
	

	CompiledGram processKey(String key) throws DTMFProcException, VVGPException {
		if (tracer.isLevel2()) tracer.entry(sessionID, CNAME, "processKey", key);

		CompiledGram resultGrammar = null;
		// addKey builds a new array, so this reference still holds the previous keys for the
		// rollback below. The grammar codes are saved for the same reason.
		String[] saveKeysPressed = keysPressed;
		savePreviousResults(compiledGrams);
		
		keysPressed = addKey(key, keysPressed);
		matchStrResult = testCompiledGrams(compiledGrams, keysPressed);
		// An empty summary is exactly "&", so this branch runs only when the terminating key left
		// no grammar with any match.
		if (termChar != null && key.equals(termChar) && matchStrResult.equals("&")) {
			if (tracer.isLevel2()) tracer.trace(sessionID, 16L, CNAME, "processKey", "dtmf-term-char detected", key);
			keysPressed = saveKeysPressed;
			restorePreviousResults(compiledGrams);
			// Must retest, because matchStrResult was overwritten by the test that included the
			// terminating key.
			matchStrResult = testCompiledGrams(compiledGrams, keysPressed);
			if (tracer.isLevel3()) tracer.trace(sessionID, 16L, CNAME, "processKey - STATE_TERM_CHAR", getKeysPressed(), matchStrResult);
			resultGrammar = returnCompiledGram(STATE_TERM_CHAR, matchStrResult, compiledGrams);
		} else 	{
			if (tracer.isLevel3()) tracer.trace(sessionID, 16L, CNAME, "processKey - STATE_NORMAL_DTMF", getKeysPressed(), matchStrResult);
			resultGrammar = returnCompiledGram(STATE_NORMAL_DTMF, matchStrResult, compiledGrams);
		}
		if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "processKey");
		return resultGrammar;
	}

	
	/**
	 * Runs after a TIMEOUT wait expires. It repeats the decision for the stored state on the last
	 * summary, with no new key.
	 */
	CompiledGram processTimeout() throws DTMFProcException {
		if (tracer.isLevel2()) tracer.entry(sessionID, CNAME, "processTimeout");

		if (internalTestState == STATE_CLEARED) throw new DTMFProcException(DTMFProcException.INTERNAL_ERROR, "Invalid internal state");
		if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "processTimeout");
		return returnCompiledGram(internalTestState, matchStrResult, compiledGrams);
	}

	
	/**
	 * Returns a copy one element longer with aKey last; a null keys array gives a one-element
	 * array. The input array is not modified.
	 */
	private String[] addKey(String aKey, String[] keys) {
		if (tracer.isLevel2()) tracer.entry(sessionID, CNAME, "addKey");
		String[] tmp = null;
		if (keys == null) {
			tmp = new String[1];
		} else {
			tmp = new String[keys.length+1];
			for (int i=0; i < keys.length; i++) {
				tmp[i] = keys[i];
			}
		}
		tmp[tmp.length-1] = aKey;
		if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "addKey");
		return tmp;
	}

	
	// Builds a string of "result=index" pairs joined by '&', always ending in '&'
	private String testCompiledGrams(CompiledGram[] grammars, String[] keys) throws VVGPException {
		// Grammars whose stored code is 0 are skipped, so a failed grammar stays out until
		// clearKeysAndSetGrammars or a restore. Each tested grammar's code is stored, and null
		// keys set it to 0. Example: grammar 0 returning 1 and grammar 2 returning 2 give
		// "1=0&2=2&".
		if (tracer.isLevel2()) tracer.entry(sessionID, CNAME, "testCompiledGrams");
		int result = 0;
		String str = "";
		for (int i=0; i < grammars.length; i++) {
			if (grammars[i].getMatchedResult() != 0) {
				result = 0;
				if (keys != null) result = grammars[i].test(keys);
				grammars[i].setMatchedResult(result);
				if (result != 0) {
					// The reference comparison holds because str keeps the "" literal until the
					// first pair is appended.
					if (str == "") str = "" + result + "=" + i; else str = str + "&" + result + "=" + i;
				}
			}
		}
		if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "testCompiledGrams");
		return str + "&";
	}

	
	/**
	 * Reads the codes 3, 2 and 1 as ambigu, unique and prefix, each located by its first "code="
	 * in the summary. The grammar index is the text between the following '=' and '&'. Example: in
	 * "1=0&2=2&" unique is at 4, the '=' at 5 and the '&' at 7 give "2", so grammar 2. Pairs are
	 * appended in grammar order, so the first occurrence of a code belongs to the lowest-indexed
	 * grammar with that code.
	 */
	private CompiledGram returnCompiledGram(int state, String strResult, CompiledGram[] grammars) throws DTMFProcException {
		if (tracer.isLevel2()) tracer.entry(sessionID, CNAME, "returnCompiledGram");

		CompiledGram matchedGram = null;
		int ambigu, unique, prefix;
		String arrayPosition = null;
		
		ambigu = strResult.indexOf("3=");
		unique = strResult.indexOf("2=");
		prefix = strResult.indexOf("1=");

		switch (state) {
		
			// The term-timeout wait ended without the terminating key, so only a unique result is
			// accepted.
			case STATE_TERM_TIMEOUT :
				if (unique != -1) {
					arrayPosition = strResult.substring(strResult.indexOf("=", unique)+1, strResult.indexOf("&", unique));
					matchedGram = compiledGrams[Integer.parseInt(arrayPosition)];					
					if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "returnCompiledGram");
					return matchedGram;
				}

				internalTestState = STATE_CLEARED;
				if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "returnCompiledGram");
				throw exception_NOMATCH;

			// Chooses between the unique and ambiguous results by position, so the lower grammar
			// index wins. Prefix-only results count as no match.
			case STATE_TERM_CHAR :

				if (unique == -1 && ambigu == -1) {
					internalTestState = STATE_CLEARED;
					if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "returnCompiledGram");
					throw exception_NOMATCH;
				}
				
				if (unique == -1) {
					arrayPosition = strResult.substring(strResult.indexOf("=", ambigu)+1, strResult.indexOf("&", ambigu));
				} else if (ambigu == -1) {
					arrayPosition = strResult.substring(strResult.indexOf("=", unique)+1, strResult.indexOf("&", unique));
				} else if (unique < ambigu) {
					arrayPosition = strResult.substring(strResult.indexOf("=", unique)+1, strResult.indexOf("&", unique));
				} else {
					arrayPosition = strResult.substring(strResult.indexOf("=", ambigu)+1, strResult.indexOf("&", ambigu));
				}					

				matchedGram = grammars[Integer.parseInt(arrayPosition)];
				if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "returnCompiledGram");
				return matchedGram;
				
			// When the inter-digit wait expires, only an ambiguous result is accepted; prefix-only
			// or empty summaries end in NOMATCH.
			case STATE_INTERDIGIT_TIMEOUT :
				if (ambigu != -1) {
					arrayPosition = strResult.substring(strResult.indexOf("=", ambigu)+1, strResult.indexOf("&", ambigu));
					matchedGram = compiledGrams[Integer.parseInt(arrayPosition)];					
					if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "returnCompiledGram");
					return matchedGram;
				}
				
				internalTestState = STATE_CLEARED;
				if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "returnCompiledGram");
				throw exception_NOMATCH;
			
			// Each of the eight presence combinations of unique, prefix and ambigu has its own
			// branch below, so every path returns or throws.
			case STATE_NORMAL_DTMF :
				if (unique == -1 && prefix == -1 && ambigu == -1) {
					// Nothing matches. With a terminating key set, this waits the inter-digit time
					// instead of failing at once, and processTimeout on the unchanged summary then
					// throws NOMATCH.
					if (termChar != null) {
						internalTestState = STATE_INTERDIGIT_TIMEOUT;
						throw exception_TIMEOUT.setTimeout(timeout_interDigit);
					}
					internalTestState = STATE_CLEARED;
					if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "returnCompiledGram");
					throw exception_NOMATCH;
				} 

				// Only a unique result. With a terminating key and a term timeout, this waits for
				// either; otherwise the grammar is returned at once.
				if (unique != -1 && prefix == -1 && ambigu == -1) { //case #1
					if (termChar != null && timeout_term != 0) {
						internalTestState = STATE_TERM_TIMEOUT;
						throw exception_TIMEOUT.setTimeout(timeout_term);
					}
					arrayPosition = strResult.substring(strResult.indexOf("=", unique)+1, strResult.indexOf("&", unique));
					matchedGram = compiledGrams[Integer.parseInt(arrayPosition)];					
					if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "returnCompiledGram");
					return matchedGram;
				}
				
				// Cases 2 to 4 share one rule: a unique result that more input could still change
				// is held for the inter-digit time when that is positive, otherwise for the term
				// timeout when configured, otherwise returned at once.
				if (unique != -1 && prefix == -1 && ambigu != -1) { //case #2
					if (timeout_interDigit > 0) {
						internalTestState = STATE_INTERDIGIT_UNIQUE_TIMEOUT;
						throw exception_TIMEOUT.setTimeout(timeout_interDigit);
					}
					if (termChar != null && timeout_term != 0) {
						internalTestState = STATE_TERM_TIMEOUT;
						throw exception_TIMEOUT.setTimeout(timeout_term);
					}
					arrayPosition = strResult.substring(strResult.indexOf("=", unique)+1, strResult.indexOf("&", unique));
					matchedGram = compiledGrams[Integer.parseInt(arrayPosition)];					
					if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "returnCompiledGram");
					return matchedGram;
				}
				
				if (unique != -1 && prefix != -1 && ambigu == -1) { //case #3
					if (timeout_interDigit > 0) {
						internalTestState = STATE_INTERDIGIT_UNIQUE_TIMEOUT;
						throw exception_TIMEOUT.setTimeout(timeout_interDigit);
					}
					if (termChar != null && timeout_term != 0) {
						internalTestState = STATE_TERM_TIMEOUT;
						throw exception_TIMEOUT.setTimeout(timeout_term);
					}
					arrayPosition = strResult.substring(strResult.indexOf("=", unique)+1, strResult.indexOf("&", unique));
					matchedGram = compiledGrams[Integer.parseInt(arrayPosition)];					
					if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "returnCompiledGram");
					return matchedGram;
				}

				if (unique != -1 && prefix != -1 && ambigu != -1) { //case #4
					if (timeout_interDigit > 0) {
						internalTestState = STATE_INTERDIGIT_UNIQUE_TIMEOUT;
						throw exception_TIMEOUT.setTimeout(timeout_interDigit);
					}
					if (termChar != null && timeout_term != 0) {
						internalTestState = STATE_TERM_TIMEOUT;
						throw exception_TIMEOUT.setTimeout(timeout_term);
					}
					arrayPosition = strResult.substring(strResult.indexOf("=", unique)+1, strResult.indexOf("&", unique));
					matchedGram = compiledGrams[Integer.parseInt(arrayPosition)];					
					if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "returnCompiledGram");
					return matchedGram;
				}

				// Cases 5 to 7 have no unique result yet, so they wait the inter-digit time for
				// more keys.
				if (unique == -1 && prefix == -1 && ambigu != -1) { //case #5
					internalTestState = STATE_INTERDIGIT_TIMEOUT;
					throw exception_TIMEOUT.setTimeout(timeout_interDigit);
				}

				if (unique == -1 && prefix != -1 && ambigu != -1) { //case #6
					internalTestState = STATE_INTERDIGIT_TIMEOUT;
					throw exception_TIMEOUT.setTimeout(timeout_interDigit);
				} 

				if (unique == -1 && prefix != -1 && ambigu == -1) { //case #7
					internalTestState = STATE_INTERDIGIT_TIMEOUT;
					throw exception_TIMEOUT.setTimeout(timeout_interDigit);
				}

				break; // shouldn't come here			
				
			// An inter-digit wait on a unique match expired. If the summary holds no unique
			// result, this is reported as INTERNAL_ERROR rather than NOMATCH.
			case STATE_INTERDIGIT_UNIQUE_TIMEOUT :
				if (unique != -1) {
					arrayPosition = strResult.substring(strResult.indexOf("=", unique)+1, strResult.indexOf("&", unique));
					matchedGram = compiledGrams[Integer.parseInt(arrayPosition)];
					if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "returnCompiledGram");
					return matchedGram;
				}
				internalTestState = STATE_CLEARED;
				throw new DTMFProcException(DTMFProcException.INTERNAL_ERROR, "No unique match in STATE_INTERDIGIT_UNIQUE_TIMEOUT status - invalid.");
		}
		if (tracer.isLevel2()) tracer.exit(sessionID, CNAME, "returnCompiledGram");
		return matchedGram;
	}

	
	void setInterdigitTimeout(long duration) {
		timeout_interDigit = duration;
	}
	
	
	void setTermTimeout(long duration) {
		timeout_term = duration;
	}

	
	void setTermChar(String character) {
		termChar = character;
	}
	
	
	/**
	 * Joins the keys with single spaces, so ["1","2","#"] gives "1 2 #". Returns an empty string
	 * when no key has been pressed.
	 */
	String getKeysPressed() {
		String keys = "";
		if (keysPressed != null) {
			for (int i=0; i<keysPressed.length; i++) {
				keys = keys + keysPressed[i] + " ";
			}
			keys = keys.trim();
		}
		return keys;
	}
	
	
	/**
	 * -1 is non-zero, so every grammar is tested again on the next key. Without this call,
	 * processKey keeps appending to the old keys and skips grammars that already failed.
	 */
	void clearKeysAndSetGrammars() {
		keysPressed = null;
		for (int i=0; i < compiledGrams.length; i++) {	
			compiledGrams[i].setMatchedResult(-1);
		}
	}

	
	/**
	 * Undoes the constructor's work for each grammar by removing its verifier and reporting the
	 * removal to the client.
	 */
	void removeAll(CacheListener client) throws VVGPException {
		for (int i=0; i < compiledGrams.length; i++) {
			compiledGrams[i].removeVerifier();
			client.grammarRemoved(sessionID, compiledGrams[i].getGrammarInfo());
		}
	}
	
	
	/**
	 * processKey calls this before every key so that a terminating key can be undone with
	 * restorePreviousResults.
	 */
	void savePreviousResults(CompiledGram[] aGrammars) {
		for (int i=0; i<aGrammars.length; i++) {
			aGrammars[i].saveMatchResult();
		}
	}
	
	void restorePreviousResults(CompiledGram[] aGrammars) {
		for (int i=0; i<aGrammars.length; i++) {
			aGrammars[i].restoreMatchResult();
		}
	}


}
