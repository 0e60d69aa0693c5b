/*
 * Keeps a grammar cache directory on disk within a byte capacity, using a low-priority daemon
 * thread that purges entries when it is notified. Callers report additions and removals through
 * the notify methods, which adjust a shared running size under the agent's monitor. An addition
 * that pushes the size above capacity posts a message to msgQ. The thread takes messages from msgQ
 * and, while the size is over capacity, lists the .gd descriptor files, loads them, orders them by
 * expiry and asks the GrammarCacheUser to undefine unused ones until the size falls below the low
 * water mark. notifyCacheStartup must come first, since the add and remove methods throw
 * IllegalStateException until the thread has set the running state; notifyCacheShutdown ends the
 * thread.
 */
package com.ibm.voice.server.gm;

import com.ibm.voice.server.utils.BlockingQueue;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

final class GrammarCacheAgent implements Runnable {
    /**
     * Set to running only by run() on the agent thread and back to stopped in its finally block;
     * every add and remove notification checks it.
     */
    private short agentState;
    private long capacity;
    /**
     * Purge target equal to capacity times threshold. With capacity 1000 and threshold 0.8 it is
     * 800, so a purge starting at 1200 stops once the estimated size drops below 800.
     */
    private long lowWaterMark;
    /**
     * Running byte total of descriptor files plus compiled grammars; changed and read through
     * updateCacheSize and getCacheSize under this object's monitor, and seeded from disk at
     * startup.
     */
    private long size;
    private File cacheDir;
    /**
     * Carries string messages to the agent thread; shutdown is put at the front so it is handled
     * before any queued capacity messages.
     */
    private BlockingQueue msgQ;
    private GrammarCacheUser gUser;

    private static final short AGENT_STATE_RUNNING = 1;
    private static final short AGENT_STATE_STOPPED = 0;

    /**
     * run() ends its loop by comparing the taken message to this constant by reference, so only
     * this exact object stops the thread.
     */
    private static final String MSG_AGENT_SHUTDOWN = "SHUTDOWN";
    private static final String MSG_AGENT_CAPACITY_EXCEEDED = "CAPACITY_EXCEEDED";

    private static final String CLASS_NAME = "GrammarCacheAgent";
    
/** Initialize GrammarCacheAgent. 
    * 
    */
   GrammarCacheAgent(File cacheDir, long capacity, float threshold, GrammarCacheUser gUser) {
       this.capacity = capacity;
       // The long cast truncates the product toward zero.
       this.lowWaterMark = (long) (capacity * threshold);
       this.size = 0;
       this.msgQ = new BlockingQueue(11);
       this.cacheDir = cacheDir;
       this.agentState = AGENT_STATE_STOPPED;
       this.gUser = gUser;
   }

    /**
     * Adds the descriptor file length plus the compiled grammar length to size. A capacity message
     * is queued only when the new total exceeds capacity, so additions that stay below capacity
     * wake nothing.
     */
    public void notifyCacheAdd(File gdFile, GrammarDescriptor gd)
        throws IllegalStateException {

        if(agentState == AGENT_STATE_RUNNING) {
            long newEntrySize = gdFile.length() + gd.getCompiledGrammarLen();
            if (updateCacheSize(newEntrySize) > capacity) {
                msgQ.addElement(MSG_AGENT_CAPACITY_EXCEEDED);
            }
        } else {        
            throw new IllegalStateException("Grammar Cache Agent is stopped");
        }
    }

    /**
     * Subtracts the same sum notifyCacheAdd adds for an entry and never posts a message. The file
     * length is read at call time and File.length returns 0 for a missing file, so this must run
     * before the descriptor file is deleted.
     */
    public void notifyCacheRemove(File gdFile, GrammarDescriptor gd) 
        throws IllegalStateException {

        if(agentState == AGENT_STATE_RUNNING) {
            long oldEntrySize = gdFile.length() + gd.getCompiledGrammarLen();
            updateCacheSize(-oldEntrySize);
        } else {
            throw new IllegalStateException("Grammar Cache Agent is stopped");
        }
    }

    /**
     * Variant for callers that already know how many bytes left the cache.
     */
    public void notifyCacheRemove(long bytesRemoved) 
        throws IllegalStateException {

        if(agentState == AGENT_STATE_RUNNING) {
            updateCacheSize(-bytesRemoved);
        } else {
            throw new IllegalStateException("Grammar Cache Agent is stopped");
        }
    }

    /**
     * Waits up to five seconds for run() to notify from its finally block. A timeout or interrupt
     * simply returns, so the agent thread may still be running when this method returns.
     */
    public void notifyCacheShutdown() {
        final String methodName = "notifyCacheShutdown";

        GrammarMgr.tracer.entry(null, CLASS_NAME, methodName);

        synchronized(this) {
            // Queuing while holding the monitor means the agent's finishing notify cannot arrive
            // before this thread is waiting, because run() needs the same monitor to call notify.
            msgQ.addElementToFront(MSG_AGENT_SHUTDOWN);

            try {
                //5s timeout to ensure that the caller isn't hung
                wait(5000);
            } catch(InterruptedException ex) {
                                ;
            }
        }

        GrammarMgr.tracer.exit(null, CLASS_NAME, methodName, this);

	}

	/**
	 * Starts the agent thread only when stopped, so a call while running does nothing. The monitor
	 * is held while the thread starts, and wait releases it so run() can deliver its running
	 * signal within the five-second limit. Afterwards size is replaced by a fresh disk total,
	 * which also deletes invalid or transient entries through validateCache.
	 */
	public void notifyCacheStartup() {
	    final String methodName = "notifyCacheStartup";

	    GrammarMgr.tracer.entry(null, CLASS_NAME, methodName, this);

	    synchronized(this) {
	        if(agentState == AGENT_STATE_STOPPED) {
	            Thread gcAgentThread = new Thread(this, "GrammarCacheAgent");
	            gcAgentThread.setPriority(Thread.MIN_PRIORITY);
	            gcAgentThread.setDaemon(true);
	            gcAgentThread.start();
	            try {
	                //5s timeout to ensure that the caller isn't hung
	                wait(5000);
	            } catch(InterruptedException ex) {
	                ; 
	            }
	            
	            //seed the cache size with what is already on disk
	            size = getGrammarCacheSize();
	        }

	    }

	    GrammarMgr.tracer.exit(null, CLASS_NAME, methodName, this); 
	}

	public void run() {
	    final String methodName = "run";
	    Object msg = null;
	    ArrayList cacheList = new ArrayList(1024);
	    long starttime = 0;

	    GrammarMgr.tracer.entry(null, CLASS_NAME, methodName);

	    try { 
	        // Set before the notify so the starting caller, once woken, finds the agent accepting
	        // add and remove calls.
	        agentState = AGENT_STATE_RUNNING;    
	        synchronized(this) {
	            //let the parent know I'm up and running.
	            this.notify();
	        }
	        
	        // Every message triggers a size check. Capacity messages queued while an earlier purge
	        // already brought the size down are traced as redundant and do nothing.
	        while(((msg = msgQ.firstElement())) != MSG_AGENT_SHUTDOWN) {
                GrammarMgr.tracer.trace(null,
	                                    16L,
	                                    CLASS_NAME, 
	                                    methodName,
	                                    "begin cache event:",
	                                    msg,
	                                    this);       
	            //if the cache is not above capacity the event is redundant
	            if(getCacheSize() > capacity) {
	                starttime = System.currentTimeMillis();
	                try {
	                    // One list object is reused for each purge: it first holds File handles,
	                    // then descriptors in the same slots, then only non-transient descriptors
	                    // sorted by expiry.
	                    cacheList = getCacheFileList(cacheDir, cacheList);
	                    cacheList = getGrammarDescriptors(cacheList);
	                    cacheList = sortByFreshnessLifetime(cacheList);

	                    // The bytes purged are subtracted from size only here, after the purge. A
	                    // warning is logged if the new size is still above capacity, for example
	                    // when every remaining entry is in use.
	                    if(updateCacheSize(-tryPurgeToCacheThreshold(cacheList)) > capacity) {
	                        GrammarMgr.logger.msg(null,2L,CLASS_NAME,methodName,"CWVGM1004W",new Long(capacity), new Long(size));
	                        GrammarMgr.tracer.trace(null, 16L, CLASS_NAME, methodName, "Unable to reduce cache below capacity", this);
	                    }

                        GrammarMgr.tracer.trace(null,
                                                16L,
                                                CLASS_NAME, 
                                                methodName,
                                                "end cache event in "
                                                + (System.currentTimeMillis() - starttime)
                                                + "(ms):",
                                                msg,
                                                this);
	                } catch(Throwable t) {
	                    // A failure during one purge is logged, and the loop carries on with the
	                    // next message, so the agent thread keeps running.
	                    GrammarMgr.logger.textMessage(null,4L,CLASS_NAME,methodName,"Unexpected error while trying to prune the GM cache "+t.toString());
	                } finally {
	                    // Clearing in finally leaves the list empty for the next event even after
	                    // a failure.
	                    cacheList.clear();//help GC
	                }
	            //it was a redundant update message
	            } else {
	                GrammarMgr.tracer.trace(null,
                                            16L,
                                            CLASS_NAME,
                                            methodName,
                                            "end redundant cache event in (0ms):",
                                            msg,
                                            this);
	            }
	        } //end forever while
	    } catch (InterruptedIOException e) {
	        // An InterruptedIOException from the queue also ends the loop. On either exit the
	        // finally block empties the queue, marks the agent stopped and wakes a waiting
	        // shutdown caller.
	        GrammarMgr.logger.exception(null,4L,CLASS_NAME,methodName,e);
	    } finally {
	        msgQ.clear();
	        // Once stopped, add and remove notifications throw IllegalStateException, and
	        // notifyCacheStartup can start a new thread.
	        agentState = AGENT_STATE_STOPPED;
	        synchronized(this) {
	            //let shutdown process know I'm finished
	            this.notify();
	        }
	    }
	    
	    GrammarMgr.tracer.exit(null, CLASS_NAME, methodName, this);
	}
	

	public String toString() {
		StringBuffer sb = new StringBuffer("[");
		sb.append(CLASS_NAME).append(' ');
		sb.append("(capacity=").append(capacity).append(") ");
		sb.append("(lowWaterMark=").append(lowWaterMark).append(") ");
		sb.append("(size=").append(size).append(") ");
		sb.append("(msqQ=").append(msgQ.getSize()).append(") ");
		sb.append("(agentState=").append(agentState).append(") ");
		sb.append(" ]");
		return sb.toString();
	}

	/**
	 * Walks the descriptors in expiry order, skips entries the user reports in use, and undefines
	 * the rest, summing the bytes each undefine returns. Because size is lowered by the caller
	 * only afterwards, the stop test subtracts the running sum from the current size. Example:
	 * with size 1200, low water mark 800 and unused entries freeing 300 and then 200, the size is
	 * 900 after the first, which is not below 800, and 700 after the second, so the loop stops and
	 * returns 500.
	 */
	private long tryPurgeToCacheThreshold(ArrayList gda) {
	    final String methodName = "tryPurgeToCacheThreshold";
	    int gdaSize = gda.size();
	    GrammarDescriptor gd = null;
	    long bytesPurged = 0;
	    Long _bytesPurged = null;

	    GrammarMgr.tracer.entry(null, CLASS_NAME, methodName, this);

	    for(int i=0;i<gdaSize;i++) {
	        gd = (GrammarDescriptor)gda.get(i);
	        if(!gUser.isInUse(gd)) {
	            bytesPurged += gUser.undefine(gd);
	            // Nulls the purged slot; run() clears the whole list afterwards.
	            gda.set(i, null);
        
	            GrammarMgr.tracer.trace(null,
                                        16L,
                                        CLASS_NAME,
                                        methodName,
                                        "Cache entry purged:",
                                        gd);
        
	            if((getCacheSize() - bytesPurged) < lowWaterMark) break;	            
	        }
	    } //end for
        

	    
	    // The boxed value is built only when the tracer would log at level 4; otherwise the exit
	    // is traced with null.
	    if(GrammarMgr.tracer.isLoggable(4L)) 
	        _bytesPurged = new Long(bytesPurged);

	    GrammarMgr.tracer.exit(null, CLASS_NAME, methodName, _bytesPurged);

	    return bytesPurged;            
	}

    /**
     * Adds a signed adjustment under the monitor and returns the resulting size, so callers
     * compare the value they produced against capacity rather than a later read.
     */
    private long updateCacheSize(long adjustment) {
        long newsize = 0;

        synchronized(this) {
            newsize = size += adjustment;
        }

        return newsize;
    }


    private long getCacheSize() {
        long currsize = 0;

        synchronized(this) {
            currsize = size;
        }

        return currsize;
    }

    /**
     * Validates the cache first, deleting bad or transient entries, then sums each remaining
     * descriptor file and the compiled grammar file named by dropping the descriptor extension.
     * Disk lengths are used here, while notifyCacheAdd uses the descriptor's compiled grammar
     * length.
     */
    private long getGrammarCacheSize() {
        ArrayList cacheList = validateCache(getCacheFileList(cacheDir, new ArrayList(1024)));
        File gdf = null;
        String fName = null;
        long size = 0;

        int cacheListSize = cacheList.size();
        for(int i=0;i<cacheListSize;i++) {
            gdf = (File)cacheList.get(i);
            fName = gdf.getAbsolutePath();
            size += gdf.length();

            //strip the .gd extension from the grammar descriptor file to
            //obtain the filename of the compiled grammar object in the cache
            size += new File(fName.substring(0,fName.length()-GrammarMgr.GD_EXT_LEN)).length();
            
            //to help GC
            cacheList.set(i,null);
        }

        cacheList.clear();
        cacheList = null;

        return size;
    }

    /**
     * Replaces each File in the list with the descriptor deserialized from it, in the same slot.
     * Files that fail to load are removed, and the index and the count are both decremented so the
     * element shifted into that slot is not skipped. Unlike validateCache, nothing is deleted from
     * disk.
     */
    private static ArrayList getGrammarDescriptors(ArrayList gdfa) {
        int gdfaSize = gdfa.size();
        final String methodName = "loadGrammarDescriptors";
        GrammarDescriptor gd = null;
        File f = null;

        for(int i=0; i<gdfaSize; i++) {
            f = (File)gdfa.get(i);
            gdfa.set(i, gd = loadGDEntry(f));
            if(gd == null) {
                String fName = f.getName();
                gdfa.remove(i--);
                gdfaSize--;
                GrammarMgr.tracer.trace(null,
                                        16L,
                                        CLASS_NAME,
                                        methodName,
                                        "Ignoring grammar {0}",
                                        fName);
            }
        }

        return gdfa;
    }
    
    /**
     * Drops descriptors that fail to load, lack a readable compiled grammar,
     * or are transient, deleting their files from the cache.
     */
    private static ArrayList validateCache(ArrayList gdfa) {
        int gdfaSize = gdfa.size();
        final String methodName = "validateCache";
        GrammarDescriptor gd = null;
        File gdFile = null, pkgFile = null;

        for(int i=0; i<gdfaSize; i++) {
            gdFile = (File)gdfa.get(i);
            // Loading goes through GrammarMgr's loader rather than this class's loadGDEntry.
            gd = GrammarMgr.loadGDEntry(null, gdFile);
            if(gd == null) {
                String fName = gdFile.getName();
                String gdPath = gdFile.getAbsolutePath();
                gdFile.delete();
                // The compiled grammar file is found by stripping the descriptor extension, since
                // an unloadable descriptor cannot supply its reference.
                new File(gdPath.substring(0,gdPath.length()-GrammarMgr.GD_EXT_LEN)).delete();
                gdfa.remove(i--);
                gdfaSize--;
                GrammarMgr.tracer.trace(null,
                                        16L,
                                        CLASS_NAME,
                                        methodName,
                                        "deleting grammar {0}",
                                        fName);
            } else {
                //For a descriptor that loads properly, make sure
                //that there's a corresponding compiled grammar file
                //existing in the cache.
                pkgFile = new File(gd.getCompiledGrammarRef());
                // A zero length covers both an empty and a missing compiled file, as File.length
                // returns 0 when the file does not exist.
                if(pkgFile.length() == 0 || !pkgFile.canRead()) {
                    //if there isn't a corresponding compiled grammar,
                    //purge the record and continue
                    gdFile.delete();
                    pkgFile.delete();
                    gdfa.remove(i--);
                    gdfaSize--;
                    GrammarMgr.tracer.trace(null,
                                            16L,
                                            CLASS_NAME,
                                            methodName,
                                            "deleting grammar {0}",
                                            gdFile.getName());
                } else if(gd.isTransient()) {
                    //if the grammar descriptor is marked as transient
                    //but persisted in the cache, purge. Transient grammars
                    //should not persist between executions of cache validation.
                    gdFile.delete();
                    pkgFile.delete();
                    gdfa.remove(i--);
                    gdfaSize--;
                    GrammarMgr.tracer.trace(null,
                                            16L,
                                            CLASS_NAME,
                                            methodName,
                                            "deleting grammar {0}",
                                            gdFile.getName());
                }
            }
        }

        // The returned list still holds File handles, not descriptors.
        return gdfa;
    }
    
    /**
     * function that recursively traverses the cache of a GM
     * building a list of handles to grammar descriptor files
     * in the cache
     * the list returned is unsorted but functionally equivalent
     * to a depth first traversal of the cache
     *
     */
    protected static final ArrayList getCacheFileList(File cacheDir, ArrayList cached) {
        // The filter admits directories as well as .gd names, so subdirectories are recursed into.
        // listFiles returns null for a path that is not a directory or cannot be read, which
        // leaves the list unchanged.
        File[] cacheEntries = cacheDir.listFiles(DESCRIPTOR_FLTR);

        if(cacheEntries != null) {
            for(int i = 0; i < cacheEntries.length; i++) {
                if(cacheEntries[i].isFile())
                    cached.add(cacheEntries[i]);
                else
                    getCacheFileList(cacheEntries[i], cached);
            }
        }
        // Returns the same list it was given, with any new entries appended.
        return cached;
    }
        
    /**
       removes transient descriptors and sorts gdList in ascending
       order of freshness lifetime*/
    private static final ArrayList sortByFreshnessLifetime(ArrayList gdList) {
        final String methodName = "sortByFreshnessLifetime";
        GrammarDescriptor gd = null;
        int gdListSize = gdList.size();
        
        GrammarMgr.tracer.entry(null, CLASS_NAME, methodName, gdList);

        // Walking from the end lets entries be removed without shifting the ones not yet visited.
        for(int idx=gdListSize-1; idx>-1; idx--) {
            gd = (GrammarDescriptor)gdList.get(idx);
            if(gd.isTransient())
                gdList.remove(idx);
        }

        Collections.sort(gdList,DESCRIPTOR_SORT_BY_LIFETIME);

        GrammarMgr.tracer.exit(null, CLASS_NAME, methodName, gdList);
        
        return gdList;
    }

    /** 
     * loads a grammar descriptor entry from the cache
     * 
     */
    private static GrammarDescriptor loadGDEntry(File gdName) {
        // Any exception, such as a missing file, a corrupt stream or an object of another class,
        // yields null, which callers treat as a bad entry; the stream is closed on every path.
        ObjectInputStream ois = null;
        GrammarDescriptor gd = null;
        
        try {
            ois = new ObjectInputStream(new FileInputStream(gdName));
            gd = (GrammarDescriptor)ois.readObject();
            ois.close();
            ois = null;
        } catch(Exception e) {
            if(ois != null) {
                try{ois.close();ois=null;}catch(Exception e2){}
            }
        } finally {
            if(ois != null) {
                try{ois.close();ois=null;}catch(Exception e2){}
            }
        }

        return gd;
    }
        
    private static final FileFilter DESCRIPTOR_FLTR = new FileFilter() {
        public boolean accept(File pathname) {
            boolean accepted = false;

            if(pathname.getName().endsWith(".gd"))
                accepted = true;
            else if(pathname.isDirectory())
                accepted = true;

            return accepted;
        }
    };
        
    /**
     * Orders by getExpires ascending so the entries that expire soonest are purged first, and
     * equal expiry falls back to gramObjLen ascending. Example: expiries 100 and 200 put the 100
     * entry first, while two entries both expiring at 100 with lengths 5000 and 3000 put the 3000
     * one first.
     */
    private static final Comparator DESCRIPTOR_SORT_BY_LIFETIME = new Comparator() {
        public int compare(Object gd1, Object gd2) {
            GrammarDescriptor _gd1 = (GrammarDescriptor)gd1;
            GrammarDescriptor _gd2 = (GrammarDescriptor)gd2;
            long gd1Expires = _gd1.getExpires();  
            long gd2Expires = _gd2.getExpires();

            if (gd1Expires < gd2Expires) {
                return -1;
            } else if (gd1Expires > gd2Expires) {
                return 1;
            } else {
                if(_gd1.gramObjLen > _gd2.gramObjLen) return 1;
                else if(_gd1.gramObjLen < _gd2.gramObjLen) return -1;
                else return 0;                
            }
        }
    };

    /**
     * Implemented by the cache owner. isInUse keeps an entry from being purged, and undefine
     * removes the entry and returns the bytes it freed, which the purge adds up.
     */
    interface GrammarCacheUser {
        boolean isInUse(GrammarDescriptor gd);
        long undefine(GrammarDescriptor gd);
    }

}   //end class GrammarCacheAgent
