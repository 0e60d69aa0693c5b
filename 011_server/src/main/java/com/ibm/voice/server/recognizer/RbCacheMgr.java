/*
 * Counts how many users each cached grammar has, keyed by the interned text of its compiled URI.
 * The CacheListener callbacks count in-memory use, and the session methods count session use. When
 * remove brings the total to zero, the entry is dropped and the grammar is undefined through the
 * proxy. unload only puts a grammar on the unload list when it is out of all sessions and not
 * transient. Updates for one grammar synchronize on the interned key string, so they run one after
 * another.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.ip.CacheListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * while plugged into <code>GrammarMgr</code>, it accepts
 * notifications and in response, updates internal data and
 * maintains a list of grammars that needs to be unloaded.
 */
final class RbCacheMgr implements CacheListener {

	/*
	 * table to keep grammar usage stats, keyed by compiled URI
	 */
	private final Hashtable grammarsInUse;
	/**
	 * Holds RbGrammarUsage entries queued by unload; contains and remove match them through
	 * RbGrammarUsage.equals, which compares compiled length and compiled URI.
	 */
	private final Vector unloadList;
	private final GrammarMgrProxy gmproxy;

	private static final String CN = "RbCacheMgr";

	RbCacheMgr(GrammarMgrProxy gmproxy) {
		grammarsInUse = new Hashtable(551);
		this.gmproxy = gmproxy;
		unloadList = new Vector(3);
	}

	public void grammarAdded(ID sid, com.ibm.voice.server.ip.Grammar grammar) {
		// The grammar must be a GrammarCached, or the cast throws ClassCastException.
		add(sid, "grammarAdded", (GrammarCached) grammar, false);
	}

	public void grammarRemoved(ID sid, com.ibm.voice.server.ip.Grammar grammar) {
		remove(sid, "grammarRemoved", (GrammarCached) grammar, false);
	}

	public void grammarAddedSession(ID sid, GrammarCached g) {
		add(sid, "grammarAddedSession", g, true);
	}

	public void grammarRemovedSession(ID sid, GrammarCached g) {
		remove(sid, "grammarRemovedSession", g, true);
	}

	/**
	 * given a unique identifier for this grammar, return
	 * <code>RbGrammarUsage</code> object for it
	 */
	public RbGrammarUsage getRbGrammarUsage(String compiledURI) {
		return (RbGrammarUsage) grammarsInUse.get(compiledURI);
	}

	public RbGrammarUsage getRbGrammarUsage(URI compiledURI) {
		return (RbGrammarUsage) grammarsInUse.get(compiledURI.toString());
	}

	/**
	 * Interning gives the same lock object that getUniqueKey returns for the same URI text, so
	 * unload and add or remove exclude each other for that grammar.
	 */
	public boolean unload(String compiledURI) {
		boolean notloaded = false;
		String key = compiledURI.intern();
		synchronized (key) {
			RbGrammarUsage gUsage = (RbGrammarUsage) grammarsInUse.get(key);
			if (gUsage == null) {
				// true means the grammar has no usage entry; a grammar that exists but is still in
				// use returns false and is not queued.
				notloaded = true;
			} else if (gUsage.inSession == 0
					&& !gUsage.getGrammarCached().tranzient) {
				if (!unloadList.contains(gUsage))
					unloadList.add(gUsage);
			}
		}
		return notloaded;
	}

	// key, for lookup
	private String getUniqueKey(GrammarCached gCached) {
		// Interned so that equal URI strings share one monitor for the synchronized blocks.
		return gCached.getCompiledURI().toString().intern();
	}

	// given a grammar in use, add/increment counter
	private void add(ID sid, String MN,
			GrammarCached gCached, boolean addInSession) {
		if (RAS.isL2()) {
			RAS.enter(sid, CN, MN);
		}
		int counter = -1;
		String key = getUniqueKey(gCached);
		synchronized (key) {
			RbGrammarUsage gUsage = (RbGrammarUsage) grammarsInUse.get(key);
			if (gUsage == null) {
				gUsage = new RbGrammarUsage(gCached);
				grammarsInUse.put(key, gUsage);
			}
			// Returns the sum of session and in-memory uses, which is logged below.
			counter = gUsage.add(addInSession);
		}
		if (RAS.isL1()) {
			RAS.l1(sid, CN, MN, "updated:"+key+":counter:"+counter);
		}
		if (RAS.isL2()) {
			RAS.exit(sid, CN, MN);
		}
	}

	// given a grammar I am done using, update stats
	private void remove(ID sid, String MN,
			GrammarCached gCached, boolean rmFromSession) {
		if (RAS.isL2()) {
			RAS.enter(sid, CN, MN);
		}
		// Stays at -1 only when no usage entry exists, which is the warning path below.
		int counter = -1;
		String key = getUniqueKey(gCached);
		try {
			RbGrammarUsage gUsage = null;
			synchronized (key) {
				gUsage = (RbGrammarUsage) grammarsInUse.get(key);
				if (gUsage != null) {
					counter = gUsage.remove(rmFromSession);
					// For example, one grammarAdded and one grammarAddedSession give a total of 2,
					// and the matching two removes bring it to 0, so the grammar is undefined
					// here.
					if (counter == 0) {
						grammarsInUse.remove(key);
						if (!gUsage.getGrammarCached().isTransient())
							unloadList.remove(gUsage);
						// Runs while the key is still locked, so an add for the same grammar waits
						// until the undefine finishes.
						gmproxy._gmundefine(sid, gCached);
					}
				} 
			}
			if ( gUsage == null ) {
				RAS
						.error(sid, CN, MN, "CWVRB0023W",
								"WARN: gUsage==null: {0}", key);
			} else {
				if (RAS.isL1()) {
					RAS.l1(sid, CN, MN, "updated:"+key+":counter:"+counter);
				}
			}

		} catch (Exception e) {
			// An exception from the lookup or the undefine is logged with the key and the message
			// but is not rethrown.
			RAS
					.error(sid, CN, MN, "CWVRB0022E",
							"Failed to undefine: {0}: Reason {1}",
							new Object[] { key, e.getMessage() }, e);
		}
		if (RAS.isL2()) {
			RAS.exit(sid, CN, MN);
		}
	}

	public ArrayList getUnloadList() {
		if (unloadList.size() > 0) {
			// Returns a copy, so callers can iterate while the list changes; an empty list gives
			// null, not an empty copy.
			return new ArrayList(unloadList);
		}
		return null;
	}

	public boolean isUnloadListEmtpy() {
		return unloadList.isEmpty();
	}

	public List getGrammarsInUse() {
		if (grammarsInUse.size() > 0) {
			// Also returns null instead of an empty list when no grammar is tracked.
			return new ArrayList(grammarsInUse.values());
		}
		return null;
	}
}
