package com.ibm.voice.server.gm;

import java.util.EventListener;

/**
 * A interface that must be supported by any object that wishes to get back GD 
 * from a unload service in the Grammar Agent.
 * 
 */
public interface GrammarCachePatron extends EventListener{
    
    /**
     * Invoked for a grammar descriptor that is to be unloaded from the cache.
     * 
     * @param gd the descriptor of the grammar
     * @return the patron's answer for this grammar
     */
    public boolean unload(GrammarDescriptor gd);
}
