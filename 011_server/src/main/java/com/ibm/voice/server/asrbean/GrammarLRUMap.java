package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.ip.Grammar;

import java.net.URI;
import java.util.Map;

/**
 * Collection of grammars indexed by URI and they can be accessed in Least-Recently-Used order.
 *
 */
class GrammarLRUMap extends GrammarHashMap{

  private transient Grammar eldestEntry = null;
  private transient boolean saveEldestEntry;
  private static final long serialVersionUID = 1L;

  public GrammarLRUMap(int capacity)
  {
    super(capacity,true); //set it to LRU order (access order = true)
  }

  // override from default, to determine who should be evicted in
  // most recent removeEldest() call.
  protected boolean removeEldestEntry(Map.Entry eldest){
    // LinkedHashMap calls this after each insertion. It always returns false, so the map never
    // evicts by itself; it only records the eldest entry while removeEldest probes.
    if (saveEldestEntry){
      eldestEntry = (Grammar)eldest.getValue();
      if (eldestEntry.isPreload()){
        get(eldestEntry.getCompiledURI());
        eldestEntry=null;
      }
    }
    return false;
  }

  /**
   * remove eldest LRU grammar if any
   * @return the grammar removed
   */
  public Grammar removeEldest(){
    Grammar rmgram=null;
    // Preloaded grammars are skipped (touched) by removeEldestEntry, so retry
    // until a non-preloaded eldest entry is found or all entries were tried.
    try{
      saveEldestEntry=true;
      // Allows size()+1 probes. With 2 entries, probes run at 1, 0 and -1. With an empty map, the
      // single probe finds the dummy itself as eldest, hence the check below.
      int maxAttempts = size();
      do{
        maxAttempts--;
        // Inserting the dummy fires removeEldestEntry; removing it at once leaves the contents and
        // sizeInMemory (length 0) unchanged.
        put(DUMMYGRAM);
        remove(DUMMYGRAM);
      }while(eldestEntry==null && maxAttempts >= 0);
    }
    catch(GrammarCacheException gce){
      // Not going to happen here, but...
      RAS.log.exception(null,4L,"","",gce);
    }
    finally{
      saveEldestEntry=false;
    }
    if (eldestEntry !=null && !eldestEntry.equals(DUMMYGRAM)){
      remove(eldestEntry);
      rmgram = eldestEntry;
      eldestEntry = null;
    }
    return rmgram;
  }

  /**
   * Its compiled URI "dummy:dummy" must not match a real grammar, or the probe put throws.
   */
  private static final Grammar DUMMYGRAM = new Grammar(){
    public String getContentID(){ return "dummy";}
    public String getContentURI(){ return "dummy";}
    public URI getCompiledURI(){ return URI.create("dummy:dummy");}
    public long getCompiledGrammarLen(){return 0;}
    public Float getWeight(){ return null;}
    public boolean isTransient(){ return false;}
    public boolean isPreload(){ return false;}
    public Map getIBMWVSProps(){ return null;}
    public String toString(){return "dummy.grammar";}
  };
}
