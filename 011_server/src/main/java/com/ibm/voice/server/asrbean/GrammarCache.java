package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.ip.Grammar;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Cache to load compiled grammars on the server for reuse.
 *
 */
public final class GrammarCache
{

  /**
   * listCapacity bounds the number of grammars and memCapacity their compiled bytes, each summed
   * over transient and non-transient entries. The LRU map is presized to listCapacity.
   */
  public GrammarCache (int listCapacity, long memCapacity)
  {
    this.listCapacity = listCapacity;
    this.memCapacity = memCapacity;

    transientList = new GrammarHashMap(23);

    nontransientList = new GrammarLRUMap(listCapacity);
    nontransientUriList = new HashMap<String,ArrayList<Grammar>>(listCapacity);
    nontransientDuplicates = new ArrayList<Grammar>();
  }

  /**
   * Check for the existence of a grammar in the cache.
   * 
   * @param grammar Grammar to check
   * @return TRUE if grammar exists in the cache
   */
  public boolean contains(Grammar grammar)
  {
    boolean exists = false;
    URI compURI = grammar.getCompiledURI();

    if (!grammar.isTransient())
    {
      // compURI is declared as URI, so the typed get(URI) is chosen; get(Object) would throw. In
      // the access-ordered map this lookup also marks the grammar as recently used.
      exists = nontransientList.get(compURI) != null;
    }
    else
    {
      exists = transientList.containsKey(compURI);
    }

    return exists;
  }

  /**
   * Add a set of compiled grammars to the cache. If successful, then this
   * method returns a list of grammars that were replaced (least-recently-used).
   * If there is no room for the grammars, then this method throws a
   * GrammarCacheException and the cache remains unchanged.<br>
   * Note: If an exception is not thrown, the client must either call
   * removeNonReusableGrammars() or insure through other means that any
   * replaced grammars are removed from the loaded grammar list.
   * 
   * @param grammars List containing compiled grammars
   * @return list of recycled grammars (may be a null list)
   * @throws GrammarCacheException
   */
  public ArrayList add(ArrayList grammars) throws GrammarCacheException
  {
    ArrayList<Grammar> rmList = null;
    Grammar rmGram = null;
    Grammar gram = null;
    int grammarsSz = grammars.size();
    int i = 0;

    try
    {
      // Add this set of new grammars to cache but as temporary entries
      // for now.
      //
      for (i = 0; i < grammarsSz; i++)
      {
        gram = (Grammar) grammars.get(i);

        if (gram.isTransient())
        {
          transientList.put(gram);
        }
        else
        {
          // A compiled URI that is already loaded throws GrammarCacheException here, which starts
          // the back-out.
          addNontransient(gram);
        }
      }
    }
    catch (GrammarCacheException e)
    {
      // Back out the grammars of this set that were already added.
      //
      for (int j = i - 1; j > -1; j--)
      {
        gram = (Grammar) grammars.get(j);
        remove(gram);
      }
      updateUsage();

      // Propagate the exception to the client.
      //
      throw e;
    }
    finally
    {
      gram = null;
    }

    // See if we need to remove any grammars, if so, then catalog a list of the
    // eldest grammars.
    //
    while (updateUsage())
    {
      // Evict the least-recently-used non-transient grammar, unless it is one
      // of the grammars being added.
      //
      rmGram = removeEldestNontransient();
      // A grammar counts as evicted only if it is not part of this set. Otherwise nothing
      // evictable is left, and the failure path below runs.
      if (rmGram != null && !grammars.contains(rmGram))
      {
        if (rmList == null) rmList = new ArrayList<Grammar>(5);
        rmList.add(rmGram);
        continue;
      }

      // Nothing left to evict: restore the evicted grammars, back out this
      // set and report which capacity was exceeded.
      //
      int savedListSz = listSize;
      long savedMemSz = memSize;
      if (rmGram != null)
      {
        // The grammar just removed may belong to this set; it is re-added so that remove(grammars)
        // below finds it.
        addNontransient(rmGram);
      }
      if (rmList != null)
      {
        for(Grammar g: rmList){
          addNontransient(g);
        }
        rmList.clear();
      }
      remove(grammars);
      updateUsage();

      // Memory is checked first, so when both capacities are exceeded the memory message is
      // reported.
      if (memCapacity < savedMemSz)
      {
        throw new GrammarCacheException("no room to load: memory capacity exceeded [" + savedMemSz + "]");
      }
      throw new GrammarCacheException("no room to load: list capacity exceeded [" + savedListSz + "]");
    }

    // This is the post-process loop. It creates a list of the older
    // duplicate non-transient grammars that are candidates for
    // removal (i.e., non-reusable).
    //
    for (i = 0; i < grammarsSz; i++)
    {
      gram = (Grammar) grammars.get(i);

      if (!gram.isTransient())
      {
        rmGram = getDuplicate(gram);
        if (rmGram != null)
        {
          // Older copies stay loaded and counted until removeNonReusableGrammars takes them out.
          nontransientDuplicates.add(rmGram);
        }
      }
    }

    return rmList;
  }

  /**
   * Updates size (memSize, listSize) information for this cache.
   * 
   * @return TRUE if size of the cache exceeds its capacities.
   */
  private boolean updateUsage()
  {
    memSize = nontransientList.sizeInMemory + transientList.sizeInMemory;
    listSize = nontransientList.size() + transientList.size();
    // Strictly greater: with listCapacity 10, ten grammars fit and the eleventh triggers eviction.
    return memCapacity < memSize || listCapacity < listSize;
  }

  /**
   * Add a nontransient grammar to the cache and update ref counts for duplicate
   * grammar detection.
   * 
   * @throws GrammarCacheException if grammar is already loaded
   * @param gram
   */
  private void addNontransient(Grammar gram) throws GrammarCacheException
  {
    // put comes first so that a duplicate compiled URI throws before the copies list is changed.
    nontransientList.put(gram);

    // Several compiled grammars can share one content URI. Copies are kept in insertion order, so
    // index 0 is the earliest still loaded.
    ArrayList<Grammar> copies = nontransientUriList.get(gram.getContentURI());
    if (copies == null)
    {
      copies = new ArrayList<Grammar>(1);
      copies.add(gram);
      nontransientUriList.put(gram.getContentURI(), copies);
    }
    else
    {
      copies.add(gram);
    }
  }

  /**
   * Remove a nontransient grammar.
   * 
   * @param gram
   */
  private void removeNontransient(Grammar gram)
  {
    nontransientList.remove(gram);
    ArrayList copies = nontransientUriList.get(gram.getContentURI());
    if (copies == null)
    {
      // Removal of already removed grammar..
      return;
    }
    else if (copies.size() == 1)
    {
      nontransientUriList.remove(gram.getContentURI());
    }
    else
    {
      copies.remove(gram);
    }
  }

  /**
   * Remove the eldest entry and do some bookkeeping.
   * 
   * @return Grammar that was removed
   */
  private Grammar removeEldestNontransient()
  {
    // Null when there is nothing to evict, for example when only preloaded grammars remain.
    Grammar gram = nontransientList.removeEldest();
    if (gram != null)
    {
      removeNontransient(gram);
    }
    return gram;
  }

  /**
   * Search the non-transient cache for any duplicates of an incoming grammar.
   * 
   * @param g
   * @return the already loaded grammar
   */
  private Grammar getDuplicate(Grammar g)
  {
    ArrayList<Grammar> copies = nontransientUriList.get(g.getContentURI());
    if (copies == null)
    {
      return null;
    }
    else if (copies.size() == 1) // i.e. no duplicate
    {
      return null;
    }
    else if (copies.get(0) == g)
    {
      // Returns the other copy: the second when g is first, else the first. With three or more
      // copies, only one is reported per call.
      return (Grammar) copies.get(1);
    }
    else
      return (Grammar) copies.get(0);
  }

  /**
   * Remove a list of grammars from the cache.
   * 
   * @param grammarList List of grammars to remove
   */
  public void remove(ArrayList grammarList)
  {
    Grammar gram;
    for (int i = 0, sz = grammarList.size(); i < sz; i++)
    {
      gram = (Grammar) grammarList.get(i);
      if (gram.isTransient())
      {
        transientList.remove(gram);
      }
      else
      {
        removeNontransient(gram);
      }
    }

    updateUsage();
  }

  /**
   * Remove a grammars from the cache.
   * 
   * @param grammar grammar to remove
   */
  public void remove(Grammar grammar)
  {
    if (grammar.isTransient())
    {
      transientList.remove(grammar);
    }
    else
    {
      removeNontransient(grammar);
    }
    updateUsage();
  }

  /**
   * Get a list of all transient grammars and non-transient duplicates so they
   * can be removed from the Load and Recycle grammar lists.
   * 
   * @return List of grammars that cannot be used anymore
   */
  public ArrayList removeNonReusableGrammars()
  {
    ArrayList nreuseList = null;

    if (transientList.size() > 0)
    {
      // Transient grammars are never reused, so all of them are handed back and dropped at once.
      nreuseList = new ArrayList<Grammar>(transientList.values());
      transientList.clear();
      updateUsage();
    }
    
    if (nontransientDuplicates.size() > 0)
    {
      if (nreuseList == null) nreuseList = new ArrayList(nontransientDuplicates.size());

      Grammar g;
      Iterator i = nontransientDuplicates.iterator();
      while (i.hasNext())
      {
        g = (Grammar) i.next();
        // Skips grammars already evicted or removed since they were listed; either way the entry
        // leaves the list.
        if (nontransientList.contains(g.getCompiledURI()))
        {
          removeNontransient(g);
          nreuseList.add(g);
        }
        i.remove();
      }
      updateUsage();
    }

    return nreuseList;
  }

  /**
   * Extract all grammars from the cache and clear the cache. This method is
   * usually called when the corresponding session has been destroyed.
   * 
   * @return List of grammars currently in the cache
   */
  public ArrayList removeAllGrammars()
  {
    ArrayList allList = null;
    // listSize is refreshed by updateUsage after every change, so it reflects the maps. Returns
    // null when the cache is empty.
    if (listSize > 0)
    {
      allList = new ArrayList(listSize);
      if (transientList.size() > 0) allList.addAll(transientList.values());
      if (nontransientList.size() > 0) allList.addAll(nontransientList.values());
      clear();
    }
    return allList;
  }


  ArrayList getNonTransientListCopy(){
    return new ArrayList(nontransientList.values());
  }
  ArrayList getTransientListCopy(){
    return new ArrayList(transientList.values());
  }
  // Accessors for getting the current cache usage.
  //
  int getListSize()
  {
    return listSize;
  }

  long getMemSize()
  {
    return memSize;
  }

  /**
   * Clears the cache
   */
  protected void clear()
  {
    nontransientList.clear();
    transientList.clear();
    nontransientUriList.clear();
    nontransientDuplicates.clear();
    memSize = 0;
    listSize = 0;
  }

  /**
   * Get tne number of copies for a non-transient grammar.
   * 
   * @param uri Content URI of the grammar
   * @return number of copies for this grammar
   */
  protected int getNumCopiesNontransient(String uri)
  {
    // uri is the content URI, not the compiled URI.
    ArrayList copies = nontransientUriList.get(uri);
    if (copies == null)
    {
      return 0;
    }
    else
    {
      return copies.size();
    }
  }

  /**
   * String representation of the usage of this grammar cache.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer(48);
    sb.append("[memsz=").append(memSize).append('/').append(memCapacity);
    sb.append("][listsz=").append(listSize).append('/').append(listCapacity);
    sb.append(']');
    return sb.toString();
  }

  //
  // PRIVATE DECLARATIONS
  //

  final private GrammarHashMap transientList;
  final private GrammarLRUMap nontransientList;

  final private HashMap<String, ArrayList<Grammar>> nontransientUriList;
    // Map of list(s) of grammars non-transient grammar objects indexed by Content URI.

  final private ArrayList<Grammar> nontransientDuplicates;
    // List of grammars that are duplicates.

  private long memSize;    // Memory (in bytes) used by all cached grammars.
  private int listSize;  // Number of grammars in the cache

  final int listCapacity;  // Number of maximum grammars allowed in this cache.
  final long memCapacity;  // Number of maximum bytes of content allowed.

  @Override
  protected void finalize() throws Throwable
  {
    clear();
    super.finalize();
  }

}
