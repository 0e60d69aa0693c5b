/*
 * Two use counters for one cached grammar, session use and in-memory use, whose sum RbCacheMgr
 * treats as the total and undefines the grammar when it reaches 0.
 */
package com.ibm.voice.server.recognizer;

import java.io.Serializable;

final class RbGrammarUsage implements Serializable {

	int inSession = 0;
	int inMemory = 0;
	private final GrammarCached gCached;

	RbGrammarUsage(GrammarCached gCached) {
		inSession = inMemory = 0;
		this.gCached = gCached;
	}

	int add(boolean session) {
		if (session) {
			inSession++;
		} else {
			inMemory++;
		}
		// For example, after add(true) twice and add(false) once, this returns 3.
		return inSession + inMemory;
	}

	int remove(boolean session) {
		if (session) {
			inSession--;
		} else {
			inMemory--;
		}
		return inSession + inMemory;
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj != null && obj instanceof RbGrammarUsage) {
			RbGrammarUsage o = (RbGrammarUsage) obj;
			// Equality ignores the counters: two usages match when their grammars have the same
			// compiled length and the same compiled URI.
			if (o.gCached.compiledGrammarLen != gCached.compiledGrammarLen)
				return false;
			return o.gCached.compiledURI.equals(gCached.compiledURI);
		}
		return false;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(100);
		sb.append("[compiled=").append(gCached.compiledURI).append(
				"][uri=").append(gCached.contentURI).append("][inSession=")
				.append(inSession).append("][inMemory=").append(inMemory)
				.append(']');
		return sb.toString();
	}

	GrammarCached getGrammarCached() {
		return gCached;
	}
}
