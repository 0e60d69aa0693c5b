/*
 * Defines grammars through the grammar manager and records each result in an RbCacheMgr session
 * cache; it also undefines grammars, unloads them and frees them from the ASR bean. definePreload
 * reads the configured preload list and schedules one DefineTask per URI on the work manager. A
 * one-element counter limits how many defines run at once, and a single deadline bounds the whole
 * batch. Each finished task adds its grammar to preloadGrammars, keyed by source URI string, and
 * counts the voice-mode ones that getPreloadGrammarsAsr later returns. defineInSession turns
 * grammar manager exceptions into status 407 and completion-cause properties on the caller's
 * Result.
 */
package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.asrbean.ASRBean;
import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.Work;
import com.ibm.voice.server.common.WorkException;
import com.ibm.voice.server.common.WorkManagerFactory;
import com.ibm.voice.server.gm.GrammarCachePatron;
import com.ibm.voice.server.gm.GrammarDescriptor;
import com.ibm.voice.server.gm.GrammarException;
import com.ibm.voice.server.gm.GrammarFetchException;
import com.ibm.voice.server.gm.GrammarFormatException;
import com.ibm.voice.server.gm.GrammarLanguageException;
import com.ibm.voice.server.gm.GrammarMgr;
import com.ibm.voice.server.gm.GrammarNotFoundException;
import com.ibm.voice.server.gm.GrammarRequestException;
import com.ibm.voice.server.gm.GrammarSyntaxException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

class GrammarMgrProxy implements GrammarCachePatron, Constants {

	/**
	 * Stays null until definePreload finds at least one token; insertion order follows task
	 * completion, and DefineTask adds entries while holding this map's monitor.
	 */
	private LinkedHashMap preloadGrammars = null;
	/**
	 * Number of voice-mode entries in preloadGrammars; getPreloadGrammarsAsr sizes its array from
	 * it, so it must equal the count of isVoiceMode entries.
	 */
	private int preloadGrammarsAsrCount = 0;
	
    private final GrammarMgr grammarMgr = GrammarMgr.getGrammarMgr();
    private final RbCacheMgr rbcacheMgr = new RbCacheMgr(this);

    /**
     * Registers this proxy as the grammar cache patron of the grammar manager.
     */
    protected GrammarMgrProxy() {
		// Hands this proxy to the grammar manager as its cache patron so the manager can call back
		// into it.
		this.grammarMgr.setGrammarCachePatron(null, this);
    }
    
    void definePreload(ID id) {
        final String MN = "definePreload";
        RAS.enter(id, CN, MN);
        String preloadList = Config.getGrammarPreloadList();
        if (preloadList == null) {
        	RAS.l1(id, CN, MN, "no grammars to preload - null list");
        } else {
            // Tokens may be separated by spaces, commas or both.
            StringTokenizer st = new StringTokenizer(preloadList, " ,");
	        int nbrGrams = st.countTokens();
	        if (nbrGrams == 0) {
	        	RAS.l1(id, CN, MN, "no grammars to preload - empty list");
	            this.preloadGrammars = null;
	        } else {
	        	// Capacity is a quarter above the grammar count, e.g. 8 grammars give 10.
	        	this.preloadGrammars = new LinkedHashMap((int)(nbrGrams*1.25F));
				// Every preloaded Grammar shares this one header map, whose cache-control has
				// maxAge 0.
				Config.CacheControl cacheControl = new Config.CacheControl();
				cacheControl.maxAge = new Long(0);
				HashMap ccontrol = new HashMap(3);
				ccontrol.put("cache-control", cacheControl);

	            // One-element array used as a mutable counter of free define slots and as the
	            // monitor tasks notify on; it starts at the configured thread count.
	            int[] ptokens = new int [] { Config.getGrammarPreloadNbrThreads() };
	            String sourceURI = null;
	            DefineTask[] task = new DefineTask [nbrGrams]; 
	            // Six minutes per grammar for the whole batch, e.g. 3 grammars give 1,080,000 ms;
	            // every wait below draws on this one deadline.
	            final long blocktimeout = nbrGrams * PRELOAD_BLOCKTIMEOUT;
	            long waitnolonger = System.currentTimeMillis() + blocktimeout;
	            long remainingtime = blocktimeout;
	            if (RAS.isL3()) RAS.l3(id, CN, MN, "blocktimeout="+blocktimeout+",ptokens="+ptokens[0]);
	            try {
		            // Scheduling stops early once the deadline has passed, leaving later tokens
		            // unscheduled.
		            for (int i=0;(st.hasMoreTokens())&&(remainingtime>0);i++) {
		                sourceURI = st.nextToken();
						task[i] = new DefineTask(id, new Grammar(sourceURI, ccontrol), ptokens);
		                synchronized (ptokens) {
		                    // Blocks until a task returns a slot, re-checking the deadline after
		                    // each wake-up and leaving the wait once it has passed.
		                    while (ptokens[0]==0) {
		                        remainingtime = waitnolonger - System.currentTimeMillis();
		                        if (remainingtime <= 0) {
		                            break;
		                        }
		                        ptokens.wait(remainingtime);
		                    }
		                    // Claims a slot before the task is handed to the work manager; the
		                    // task gives it back in its finally block.
		                    ptokens[0]--;
		                }

					WorkManagerFactory.getInstance().scheduleWork(task[i]);
		           }
	            	
					// Joins tasks in order; remainingtime is refreshed after each join so later
					// joins only get what is left of the shared deadline.
					for (int i=0;(i<task.length)&&(remainingtime>0);i++) {
						/**
						 * wait for work completed, return at the
						 * first occurrence of timeout period expired.
						 */
						task[i].join(remainingtime);
						remainingtime = waitnolonger - System.currentTimeMillis();
					}
					if (remainingtime <= 0) {
						// The map holds only successfully defined grammars, so a smaller size
						// means some tasks failed or are still running.
						if (this.preloadGrammars.size() < nbrGrams) {
							// Reports the deadline in minutes, e.g. 1,080,000 ms gives 18.
							RAS.error(null, CN, MN, "CWVRB0074E", "timeout after {0} minutes", new Long(blocktimeout/60000));
							synchronized (ptokens) {
								// Sets a large slot count and wakes every thread waiting on the
								// counter.
								ptokens[0] = 200;
								ptokens.notifyAll();
							}
						}
					}
				} catch (WorkException e) {
					// sourceURI still holds the token whose task could not be scheduled; no
					// further tokens are processed.
					RAS.error(id, CN, MN, "CWVRB0073E", "Failed to schedule task to preload grammar: {0}", sourceURI);
					e.printStackTrace();
	            } catch (InterruptedException e) {
	            	// Tasks already scheduled keep running and still add their grammars to the
	            	// map.
	            	RAS.l1(id, CN, MN, "InterruptedException");
	            }
	        }
        }
        RAS.exit(id, CN, MN);
    }

    GrammarCached[] getPreloadGrammarsAsr() {
        // Returns null when no voice-mode grammar was preloaded.
        if (this.preloadGrammarsAsrCount == 0) return null;
        // Same monitor DefineTask holds when it adds entries and bumps the count, so the copy sees
        // both in step.
        synchronized (this.preloadGrammars) {
        int arrayIdx = 0;
        GrammarCached[] array = new GrammarCached[this.preloadGrammarsAsrCount];
        Iterator i = this.preloadGrammars.values().iterator();
        while (i.hasNext()) {
            GrammarCached gCached = (GrammarCached)i.next();
            if (gCached.isVoiceMode()) {
                array[arrayIdx++] = gCached;
            }
        }
        // Array holds the voice-mode grammars in map order.
        return array;
        }
    }
    
    /**
    * Compiles the grammar through the grammar manager and registers it
    * in the session cache.
    * 
    * @param id ID (Session) Identifier
    * @param grammar Grammar Object to be compiled and loaded
    * @param result Result object to set status code and completion cause on error
    * 
    * @return GrammarCached grammar information with GrammarDescriptor and Grammar object,
    * or <code>null</code> on error.
    */
    GrammarCached defineInSession(ID id, Grammar grammar, Result result) {
        final String MN = "defineInSession";
        GrammarCached gCached = null;

        RAS.enter(id, CN, MN, grammar);
        
        /**
         * THREAD_UNSAFE: preloadGrammars is read without synchronization.
         */
        boolean isPreload = false;
        URI sUri;
        // A grammar is treated as preload when its source URI string is a key of preloadGrammars,
        // i.e. the same URI was defined by a preload task.
        if ((this.preloadGrammars != null) && ((sUri = grammar.getSourceURI()) != null)) {
            isPreload = this.preloadGrammars.containsKey(sUri.toString());
        }

        try {
            // _gmdefine never returns null, so gCached stays null only when one of the catches
            // below ran.
            gCached = _gmdefine(id, grammar, isPreload);
            if (RAS.isL3()) RAS.l3(id, CN, MN, gCached.toString());
         } catch (GrammarFetchException e) {
            String uri = getGrammarName(grammar);
            result.setStatusCode(407);
            result.addProperty("completion-cause", "009 uri-failure");
            result.addProperty("failed-uri", uri);
            result.addProperty("failed-uri-cause", e.getMessage());
            RAS.error(id, CN, MN, "CWVRB0006E", "Error fetching grammar {0}.", uri, e);
        } catch (GrammarFormatException e) {
            String uri = getGrammarName(grammar);
            result.setStatusCode(407);
            result.addProperty("completion-cause", "005 gram-comp-failure");
            result.addProperty("failed-uri", uri);
            result.addProperty("failed-uri-cause", e.getMessage());
            RAS.error(id, CN, MN, "CWVRB0007E", "Unsupported format: {0}", uri, e);
        } catch (GrammarSyntaxException e) {
            String uri = getGrammarName(grammar);
            result.setStatusCode(407);
            result.addProperty("completion-cause", "005 gram-comp-failure");
            result.addProperty("failed-uri", uri);
            result.addProperty("failed-uri-cause", e.getMessage());
            RAS.error(id, CN, MN, "CWVRB0008E", "Syntax or semantic error:{0}", uri, e);
        } catch (GrammarLanguageException e) {
            String uri = getGrammarName(grammar);
            result.setStatusCode(407);
            result.addProperty("completion-cause", "010 language-unsupported");
            result.addProperty("failed-uri", uri);
            result.addProperty("failed-uri-cause", e.getMessage());
            RAS.error(id, CN, MN, "CWVRB0037E", "Language Exception: {0}: {1}", new Object [] {uri, e.getMessage()});
        } catch (GrammarException e) {
            String uri = getGrammarName(grammar);
            result.setStatusCode(407);
            result.addProperty("completion-cause", "004 gram-load-failure");
            result.addProperty("failed-uri", uri);
            result.addProperty("failed-uri-cause", e.getMessage());
            RAS.error(id, CN, MN, "CWVRB0009E", "Grammar error:{0}", uri, e);
        }        
        RAS.exit(id, CN, MN);
        return gCached;
    }
    
    /**
     * Removes the grammar from the session cache.
     */
    void undefineInSession(ID id, GrammarCached gCached)
    {
        final String MN = "undefineInSession";
        RAS.enter(id, CN, MN, gCached);
        this.rbcacheMgr.grammarRemovedSession(id, gCached);
        RAS.exit(id, CN, MN);
    }

    /**
     * Unloads the compiled grammar described by <code>gd</code> from the cache.
     */
    public final boolean unload(GrammarDescriptor gd)
    {
        // UNLOAD_SID marks the request as a cache unload; _gmundefine compares against this same
        // instance by identity and leaves the grammar manager alone.
        return unload1(UNLOAD_SID, gd.getCompiledGrammarRef().toString());
    }
    
    final boolean unload1(ID sid, String compiledURI) {
        final String MN = "unload1";
        // Holds the start time here and is overwritten with the elapsed time only when level-1
        // tracing is on.
        long duration = System.currentTimeMillis();
        boolean unloadResult = false;
        if (RAS.isL2()) RAS.enter(null, CN, MN, compiledURI);
        // Nothing is unloaded while Pools reports it is initializing, and the result stays false.
        if (!Pools.isInitializing()) {
			unloadResult = this.rbcacheMgr.unload(compiledURI);
			if (!unloadResult) {
				// When the cache could not unload and still has entries waiting on its unload
				// list, Pools is refreshed with the caller's id.
				if (!this.rbcacheMgr.isUnloadListEmtpy()) {
					Pools.getInstance().refresh(sid);
				}
			}
        }
        if (RAS.isL1()) {
            duration = System.currentTimeMillis() - duration;
            RAS.l1(null, CN, MN, "duration:"+duration);
        }
        if (RAS.isL2()) RAS.exit(null, CN, MN, unloadResult ? Boolean.TRUE : Boolean.FALSE);
        return unloadResult;
    }

    /**
     * Unloads from the ASR bean the grammars of the cache unload list
     * that are still in memory, then clears the list.
     */
    void inputProcessorFree(ID id, ASRBean asrbean)
    {
        ArrayList  unloadListCopy = this.rbcacheMgr.getUnloadList();
        int unloadListCopySz = unloadListCopy == null ? 0 : unloadListCopy.size();
        
        ArrayList grammarsToUnload = null;   
        if (unloadListCopySz > 0) {
            grammarsToUnload = new ArrayList(unloadListCopySz);
            for (int i = 0; i < unloadListCopySz; i++) {
                RbGrammarUsage gUsage = (RbGrammarUsage)unloadListCopy.get(i);
                // Null entries and grammars with no in-memory count are skipped; the rest are sent
                // to the ASR bean in one call.
                if ((gUsage != null) && (gUsage.inMemory > 0)) {
                    grammarsToUnload.add(gUsage.getGrammarCached());
                }
            }
            if (grammarsToUnload.size() > 0) {
                asrbean.unloadGrammars(id, grammarsToUnload);
                grammarsToUnload.clear();
            }
            // The list is cleared whether or not anything was sent to the bean.
            unloadListCopy.clear();
        }
    }
    

    /**
     * Defines the grammar in the grammar manager and adds it to the session cache.
     *   
     * @param id ( Session) Identifier for verbose trace.
     * @param g The grammar to define
     * @param isPreload flag to mark this define request as a <b>preload/sticky </b> request 
     * @return {@link GrammarCached} description, never <code>null</code>.
     *
     * @throws GrammarFetchException
     * @throws GrammarSyntaxException
     * @throws GrammarRequestException
     * @throws GrammarLanguageException
     * @throws GrammarException
     */
    protected GrammarCached _gmdefine(ID id, Grammar g, boolean isPreload)
        throws GrammarFetchException,
               GrammarSyntaxException,
               GrammarRequestException,
               GrammarLanguageException,
               GrammarException
    {
        // Throws before anything is cached, so a failed define leaves the session cache unchanged.
        GrammarMgr.DefineResult defineResult = grammarMgr.define(id, g);
        GrammarDescriptor gd = defineResult.getGrammarDescriptor();

        GrammarCached grammarCached = new GrammarCached(g, gd, isPreload);
        this.rbcacheMgr.grammarAddedSession(id, grammarCached);
        // The descriptor entry is saved only when the define result asks for it, and only after
        // the cache has recorded the grammar.
        if (defineResult.isShouldSaveGD()) {
            grammarMgr.saveGDEntry(id, defineResult.getGrammarDescriptorName(), gd);
        }
        return grammarCached;
    }

    /**
     * Undefines the grammar in the grammar manager, unless called for a cache unload.
     * 
     * @param id ( Session) Identifier for verbose trace.
     * @param gCached The cached grammar to undefine
     *
     * @throws GrammarNotFoundException When the grammar descriptor not into grammar manager database.
     *
     * @see RbCacheMgr#grammarRemovedSession(ID, GrammarCached)
     */
    protected void _gmundefine(ID id, GrammarCached gCached) throws GrammarNotFoundException
    {
        // Identity check against the unload marker: cache unloads skip undefine in the grammar
        // manager, while all other ids undefine there.
        if (id != UNLOAD_SID) {
            grammarMgr.undefine(id, gCached.getGrammarDescriptor());
        }
    }

    /**
     * Falls back from the content id to the source URI and then to the literal "null".
     */
    private String getGrammarName(Grammar gram) {
        String name = gram.getContentIdStr();
        if (name == null) {
            URI uri = gram.getSourceURI();
            if (uri != null) {
                name = uri.toString();
            } else name = "null";
        }
        return name;
    }

    final RbCacheMgr getRbCacheMgr() {
        return this.rbcacheMgr;
    }

    final LinkedHashMap getPreloadGrammars() {
        return this.preloadGrammars;
    }

    private static final ID UNLOAD_SID = new ID("rbcache.unload");
    /**
     * 1000 * 60 * 6 = 360,000 ms, six minutes per grammar.
     */
    private static final long PRELOAD_BLOCKTIMEOUT = 1000 * 60 * 6;
    private static final String CN = "GrammarMgrProxy";

	/**
	 * Runs one preload define on a worker thread. It shares the slot counter and preloadGrammars
	 * with definePreload and signals its own monitor when done so join can return.
	 */
	class DefineTask implements Work {
		private ID sid;
		private Grammar grammar;
		private long start;
		private long finish;
		private int[] ptoken;
		
		private DefineTask(ID sid, Grammar grammar, int[] ptoken) {
			this.sid = sid;
			this.grammar = grammar;
			// -1 means not finished; join relies on it.
			finish = -1;
			start = -1;
			this.ptoken = ptoken;
		}
		private final String CN = "DefineTask";
		private final String MN = "run";
        public void run() {
            String sourceURI = this.grammar.getSourceUriString();
            GrammarCached gCached = null;
            try {
                // start is set only after validation succeeds, so the logged elapsed time covers
                // the define alone.
                this.grammar.validate(sid);
				start = System.currentTimeMillis();
                gCached = _gmdefine(this.sid, this.grammar, true);
            } catch (Exception e) {
                // Any failure is logged and the task returns; the finally block still returns the
                // slot and wakes joiners.
                RAS.error(null, this.CN, this.MN, "CWVRB0025E", "Preload grammar failed: {0} reason:{1}", new Object [] {sourceURI,e.toString()}, e);
                if (e instanceof RuntimeException) {
                    RAS.log.exception(null, 4L,"", "", e);
                }
				return;
            } finally {
            	finish = System.currentTimeMillis();
                if (RAS.isL1()) RAS.l1(sid, this.CN, this.MN, "Grammar["+sourceURI+"] define elapsed:"+(finish-start));
            	// Under the counter's monitor: record the grammar, count it when voice-mode,
            	// return the slot and wake one thread waiting for a slot.
            	synchronized (this.ptoken) {
                    if (gCached != null) {
                        synchronized (preloadGrammars) {
                        preloadGrammars.put(sourceURI, gCached);
                        if (gCached.isVoiceMode()) preloadGrammarsAsrCount++;
                        }
                    }
                    this.ptoken[0]++;
                    this.ptoken.notify();
                }
                // finish is already set here, so a joiner woken by this notifyAll sees the task as
                // done.
                synchronized (this) {
                	notifyAll();
                }
                // References are dropped after completion, so toString falls back to the default
                // form.
                sid = null;
                grammar = null;
                ptoken = null;
            }
        }

        /**
         * Callers pass a positive timeout, since wait(0) would block with no limit; a task that
         * has already finished returns at once.
         */
        public void join(long timeout) throws InterruptedException {
			if (this.finish == -1) {
				synchronized (this) {
					if (this.finish == -1) {
            			wait(timeout);
            		}
    			}
			}
        }
        public String toString() {
            if (this.grammar != null) {
                return this.grammar.getSourceURI()+": start="+this.start+", finish="+this.finish; 
            }
            return super.toString();
        }
	}
}
