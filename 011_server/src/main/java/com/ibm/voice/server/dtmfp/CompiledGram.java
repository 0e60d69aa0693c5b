/*
 * Wraps one compiled DTMF grammar for a session around a native matcher handle. addVerifier opens
 * the handle from the grammar's compiled file. test, getSIScript and getParseString then pass that
 * handle to native calls, and removeVerifier closes it and clears it to zero. The last match code
 * is kept apart from the matcher in matchedResult, with a one-level backup that saveMatchResult
 * and restoreMatchResult copy to and from.
 */
package com.ibm.voice.server.dtmfp;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.ip.Grammar;

import java.io.File;

class CompiledGram {

	/**
	 * Codes carried by matchedResult and previousMatchedResult; INITIAL_MATCH is the starting
	 * value of both.
	 */
	static final int		INITIAL_MATCH	= -1;
	static final int		NO_MATCH	= 0;
	static final int		PREFIX_MATCH	= 1;
	static final int		UNIQUE_MATCH	= 2;
	static final int		AMBIGUOUS_MATCH	= 3;

	private static final String		CNAME		= "CompiledGram";
	private static final ITracer	tracer		= LogFactory.createTracer("IBM WVS", "IBM WVS DTMFBean");

	private ID	sessionID	= null;
	private Grammar		grammar		= null;
	/**
	 * Native handle from vvgpOpen; zero means no handle is open, and removeVerifier relies on that
	 * to skip the close.
	 */
	private long		cPointer	= 0;
	private int	matchedResult	= -1;

	CompiledGram(ID sid, Grammar gram) {
		if (tracer.isLevel2())
			tracer.entry(sid, CNAME, "constructor", gram);
		sessionID = sid;
		grammar = gram;
		if (tracer.isLevel2())
			tracer.exit(sid, CNAME, "constructor");
	}

	/**
	 * Set the result of the current match function.
	 * 
	 * @param result INITIAL_MATCH, NO_MATCH, PREFIX_MATCH, AMBIGUOUS_MATCH or UNIQUE_MATCH
	 */

	void setMatchedResult(int result) {
		matchedResult = result;
	}

	/**
	 * Get the last match result.
	 * 
	 * @return INITIAL_MATCH, NO_MATCH, PREFIX_MATCH, AMBIGUOUS_MATCH or UNIQUE_MATCH
	 */

	int getMatchedResult() {
		return matchedResult;
	}

	void addVerifier() throws VVGPException {
		if (tracer.isLevel2())
			tracer.entry(sessionID, CNAME, "addVerifier");
		// Stores the newly opened handle, so test and getSIScript have to be called after this to
		// work on an open grammar.
		cPointer = vvgpOpen(getAbsolutePath());
		if (tracer.isLevel2())
			tracer.exit(sessionID, CNAME, "addVerifier");
	}

	void removeVerifier() throws VVGPException {
		if (tracer.isLevel2())
			tracer.entry(sessionID, CNAME, "removeVerifier");
		// Closing only a nonzero handle and then resetting to zero turns a second removeVerifier,
		// or one without a prior addVerifier, into a call that only traces.
		if (cPointer != 0) {
			vvgpClose(cPointer);
		}
		cPointer = 0;
		if (tracer.isLevel2())
			tracer.exit(sessionID, CNAME, "removeVerifier");
	}

	int test(String[] words) throws VVGPException {
		if (tracer.isLevel2())
			tracer.entry(sessionID, CNAME, "test", words);
		// The native result is returned as is and is not written to matchedResult.
		int value = vvgpMatch(cPointer, words);
		if (tracer.isLevel3()) {
			String traceData = getParseString(cPointer);
			if (traceData == null) traceData = "null";
			tracer.trace(sessionID, 16L, CNAME, "test", "The parse string: ", traceData);
			if (words.length > 5) {
				// Trace at most five entries; the rest are joined into the last one
				String[] newWords = new String[5];
				newWords[0] = words[0];
				newWords[1] = words[1];
				newWords[2] = words[2];
				newWords[3] = words[3];
				newWords[4] = words[4];
				// For example, with words a, b, c, d, e, f, g the loop appends f and then g, so
				// the last traced entry becomes "e f g".
				for (int i=5;i<words.length;i++){
					newWords[4] = newWords[4] +" "+ words[i];
				}
				tracer.trace(sessionID, 16L, CNAME, "test", "The strings to match: ", newWords);
			}else{
				tracer.trace(sessionID, 16L, CNAME, "test", "The strings to match: ", words);
			}
		}
		if (tracer.isLevel2())
			tracer.exit(sessionID, CNAME, "test");
		return value;
	}

	String getSIScript() throws VVGPException {
		String retData = vvgpExpand(cPointer);
		if (tracer.isLevel3())
			tracer.trace(sessionID, 16L, CNAME, "getDTMFSIScript", "The DTMF SI Script: ", retData);
		return retData;
	}

	String getParseString() throws VVGPException {
		return getParseString(cPointer);
	}

	String getAbsolutePath() {
		String filename = new File(grammar.getCompiledURI()).getAbsolutePath();
		return filename;
	}

	Grammar getGrammarInfo() {
		return grammar;
	}

	@Override
	public String toString() {
		// The parts are joined without separators, so the session ID runs straight into the
		// grammar's own text.
		return "CompiledGram[" + hashCode() + "]_" + sessionID + grammar.toString();
	}

	private int previousMatchedResult = INITIAL_MATCH;

	void saveMatchResult() {
		// Only one earlier value is kept, so a second save overwrites it, while restore can be
		// repeated and gives the same value each time.
		previousMatchedResult = matchedResult;
	}

	void restoreMatchResult() {
		matchedResult = previousMatchedResult;
	}

	private native String getParseString(long pointer) throws VVGPException;

	private native long vvgpOpen(String path) throws VVGPException;

	private native void vvgpClose(long pointer) throws VVGPException;

	private native int vvgpMatch(long pointer, String[] words) throws VVGPException;

	private native String vvgpExpand(long pointer) throws VVGPException;
}
