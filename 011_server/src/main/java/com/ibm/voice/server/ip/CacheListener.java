/*
 * Pair of callbacks, each given a session ID and the affected grammar, for additions and removals.
 */
package com.ibm.voice.server.ip;

import com.ibm.voice.server.common.ID;

public interface CacheListener {
    public void grammarAdded(ID sessionID, Grammar g);
    public void grammarRemoved(ID sessionID, Grammar g);
}
