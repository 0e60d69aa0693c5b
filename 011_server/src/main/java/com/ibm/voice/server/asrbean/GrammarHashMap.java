package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.ip.Grammar;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collection of grammars indexed by URI.
 *
 */
class GrammarHashMap extends LinkedHashMap{

  // A LinkedHashMap allows LRU accessing while retaining the HashMap
  // characteristics.
  protected long sizeInMemory = 0;    // Memory (in bytes) used by grammars.

  private static final long serialVersionUID = 1L;

  public GrammarHashMap(int initialCapacity)
  {
    super(initialCapacity);
  }

  /**
   * With accessOrder true, get() moves an entry to the most-recent end; GrammarLRUMap relies on
   * this.
   */
  protected GrammarHashMap(int initialCapacity, boolean accessOrder)
  {
    super(initialCapacity, 0.75F, accessOrder);
  }

  /**
   * checks for Grammar inthe map, using its compiledURI.
   * @param compiledURI
   * @return whether it does contains URI
   */
  public boolean contains(URI compiledURI){
    return super.containsKey(compiledURI);
  }

  //we will only expect to receive Grammar objects so we insert some checking.
  public final void put(Grammar g) throws GrammarCacheException{

    Object oldEntry=null;
    Object compiledURI=g.getCompiledURI();

    // On an existing key the old grammar is put back and the new one rejected, leaving the
    // contents unchanged. sizeInMemory grows only for new keys.
    oldEntry = super.put(compiledURI, g);
    if (oldEntry == null){
      // Add it on with no complaints
      sizeInMemory += g.getCompiledGrammarLen();
    }
    else{
      // This key exists already: put the old entry back and reject the new one.
      super.put(compiledURI, oldEntry);
      if (RAS.isL1())
        RAS.l1(null, "GrammarHashMap", "put", "[old="+oldEntry.toString()+"][new="+g.toString()+"]");
      throw new GrammarCacheException("Already loaded :"+g);
    }
  }
  public Grammar get(URI compiledURI){
    return (Grammar)super.get(compiledURI);
  }
  // not allowed, only via compiledURI
  public Object get(Object key){
    // The generic accessors throw Error so keys are always compiled URIs. Callers must pass a
    // URI-typed expression to reach get(URI).
    throw new Error("invalid");
  }

  // not allowed, only via put(Grammar)
  public final Object put(Object key, Object newGrammar){
    throw new Error("invalid");
  }
  //not allowed
  public void putAll(Map map){
    throw new Error("invalid");
  }

  public Grammar remove(URI compiledURI){
    Grammar rmgram;
    rmgram = (Grammar)super.remove(compiledURI);
    // Subtracts only when a mapping existed, so removing the same grammar twice does not lower the
    // total twice.
    if (rmgram != null)
      sizeInMemory -= rmgram.getCompiledGrammarLen();
    return rmgram;
  }
  public boolean remove(Grammar grammar){
    return remove(grammar.getCompiledURI()) != null;
  }
  public final void clear(){
    super.clear();
    sizeInMemory = 0;
  }

  @Override
    protected void finalize() throws Throwable
  {
    clear();
    super.finalize();
  }

}
