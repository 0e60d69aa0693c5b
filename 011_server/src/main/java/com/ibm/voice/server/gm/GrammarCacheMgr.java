/*
 * Periodically trims an on-disk grammar cache, as a Runnable whose run holds a lock on the class
 * object for the whole pass. It recursively collects the .gd descriptor files under the cache
 * directory and loads each one into a GrammarDescriptor. It then sums descriptor and
 * compiled-grammar sizes against the configured maximum. Only when that maximum is exceeded does
 * it delete entries judged private, expired or older than the resolver's copy. Descriptor and file
 * arrays stay index-aligned throughout, so position i in one always describes position i in the
 * other.
 */
package com.ibm.voice.server.gm;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.rr.ResEntry;
import com.ibm.voice.server.rr.ResResolver;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.net.URI;
import java.util.ArrayList;

public class GrammarCacheMgr implements Runnable {
    static final String thisClassName = GrammarCacheMgr.class.getName();
    /**
     * Accepts .gd files and directories, so listCacheFiles can descend into subdirectories.
     */
    private FileFilter fltr;
    /**
     * Byte limit compared with the summed descriptor and compiled-grammar lengths.
     */
    private long l2CacheMaxSize;
    private File l2CacheDir;

    public GrammarCacheMgr(File l2CacheDir, long l2CacheMaxSize) {
        this.l2CacheDir = l2CacheDir;
        this.l2CacheMaxSize = l2CacheMaxSize;
        this.fltr = new GDFileFilter();
    }

    public void run() {
        final String methodName = "run";
        GrammarMgr.tracer.entry(null, thisClassName, methodName);

        File[] gdfa = null;
        GrammarDescriptor[] gda = null;
        synchronized (GrammarCacheMgr.class) {
            // Starts from an empty list; listCacheFiles appends every matching file found at any
            // depth.
            ArrayList entries = listCacheFiles(l2CacheDir, new ArrayList(81), fltr);
            gdfa = (File[]) entries.toArray(new File[entries.size()]);

            if (gdfa.length > 0) {

                // A null result means at least one descriptor failed to load and was deleted, so
                // this pass skips the size check and pruning.
                gda = loadGrammarDescriptors(gdfa);
                if (gda != null) {
                    /*
                     * Prune the stale entries once the cache has exceeded its size.
                     */
                    boolean isCacheSizeExceeded = isCacheSizeExceeded(gda, gdfa);
                    // Pruning removes only entries that qualify; it does not guarantee the cache
                    // drops below the limit.
                    if (isCacheSizeExceeded)
                        pruneStaleEntries(gda, gdfa);
                    // NULL volatile objects
                    for (int i = 0; i < gdfa.length; i++) {
                        gdfa[i] = null;
                        gda[i] = null;
                    }
                }
            }
            gdfa = null;
            gda = null;
        } // synch
        GrammarMgr.tracer.exit(null, thisClassName, methodName);
    }

    /**
     * Removes the cache entries that are private, expired, or older than the
     * corresponding entry of the L1 cache. All other entries are kept.
     */
    private void pruneStaleEntries(GrammarDescriptor gd[], File gdfa[]) {
        String cacheKey = null;
        GrammarDescriptor gd2 = null;
        int pos = 0;
        long now = System.currentTimeMillis();
        boolean keep = true;
        final String methodName = "pruneStaleEntries";
        ID sid = new ID(methodName);
        GrammarMgr.tracer.entry(null, thisClassName, methodName);
        for (int i = 0; i < gd.length; i++) {
            gd2 = gd[i];
            cacheKey = gdfa[i].getAbsolutePath();
            pos = cacheKey.indexOf('_');
            // An entry counts as shared only if its absolute path contains "__" or "_" + separator
            // + "_"; for example, on a "/" separator "/c/a_/_b.gd" is kept, while "/c/a_b.gd" is
            // marked private.
            if (cacheKey.indexOf("__") <= -1 && cacheKey.indexOf(new StringBuffer().append("_").append(File.separator).append("_").toString()) <= -1) {
                keep = false;
                GrammarMgr.tracer.trace(null, 16L, thisClassName, methodName, "Marking Private Entry {0}", gd2);
            }

            if (keep) {
                // getExpires is compared with the current time in milliseconds, so an expiry
                // already in the past marks the entry.
                if (now > gd2.getExpires()) {
                	keep = false;
                	GrammarMgr.tracer.trace(null, 16L, thisClassName, methodName, "Marking Expired Entry {0}", gd2);
                }
            }

            if (keep) {
                ResResolver resResolver = ResResolver.getResResolver();
                URI source = gd2.getSourceURI();
                ResEntry l1cacheEntry = null;
                // Looks up the same source URI through the shared resolver, requesting the SRGS
                // media types.
                l1cacheEntry = resResolver.get(sid, source, "application/srgs, application/srgs+xml");
                if (l1cacheEntry != null) {
                    Object lastM = l1cacheEntry.getHttpProperty("Last-Modified");
                    // Expects Last-Modified as a decimal string in the same unit as
                    // getLastModified; an L1 copy newer than this descriptor makes it stale.
                    // A missing or non-decimal value leaves the entry kept.
                    long l1LastMod = Long.MIN_VALUE;
                    try {
                        l1LastMod = Long.parseLong((String) lastM);
                    } catch (NumberFormatException e) {
                        GrammarMgr.tracer.trace(null, 16L, thisClassName, methodName, "Unparsed Last-Modified {0}", lastM);
                    }
                    long l2LastMod = gd2.getLastModified();
                    if (l1LastMod > l2LastMod) {
                        keep = false;
                        GrammarMgr.tracer.trace(null, 16L, thisClassName, methodName, "Marking Stale Entry {0}", gd2);
                    } 
                } 
            }

            if (keep) {
                // Kept entries are nulled in both arrays; marked entries are deleted from disk.
                gd[i] = null;
                gdfa[i] = null;
            } else
                removeStaleEntry(gd[i], gdfa[i]);
            // Resets the flag so one entry's verdict never carries into the next iteration.
            keep = true;
        } // for
        GrammarMgr.tracer.exit(null, thisClassName, methodName);
    }

    private void removeStaleEntry(GrammarDescriptor gd, File gdf) {
        final String methodName = "removeStaleEntry";
        GrammarMgr.tracer.entry(null, thisClassName, methodName, gd);

        // Delete the .gd file
        if (gd != null) {
            // Deletes the descriptor file first, then the compiled grammar file that the
            // descriptor references.
            gdf.delete();
            gdf = null;
            // Delete the compiledGrammar file
            gdf = new File(gd.getCompiledGrammarRef());
            gdf.delete();
            gdf = null;
        }
        GrammarMgr.tracer.exit(null, thisClassName, methodName);
    }

    /**
     * Sum of the sizes of the descriptor files and of the compiled grammars,
     * compared against the maximum cache size.
     */
    private boolean isCacheSizeExceeded(GrammarDescriptor gd[], File gdfa[]) {
        long size = 0;
        for (int i = 0; i < gd.length; i++)
            size += gd[i].getCompiledGrammarLen() + gdfa[i].length();
        return size > l2CacheMaxSize;
    }

    private GrammarDescriptor[] loadGrammarDescriptors(File[] gdfa) {
        GrammarDescriptor gd[] = new GrammarDescriptor[gdfa.length];
        final String methodName = "loadGrammarDescriptors";
        String fName = null;
        for (int i = 0; i < gdfa.length; i++) {
            gd[i] = GrammarMgr.loadGDEntry(null, gdfa[i]);
            if (gd[i] == null) {
                fName = gdfa[i].getPath();
                gdfa[i].delete();
                // Also deletes the companion file, whose path is the descriptor path with its last
                // GrammarMgr.GD_EXT_LEN characters removed.
                new File(fName.substring(0, fName.length() - GrammarMgr.GD_EXT_LEN)).delete();
                GrammarMgr.tracer.trace(null, 16L, thisClassName, methodName, "Deleting Invalid Grammar {0}", fName);
            }
        }
        // fName is set only when a load failed, so a single bad entry discards the whole array.
        if (fName != null)
            gd = null;
        return gd;
    }

    static ArrayList listCacheFiles(File cacheDir, ArrayList cached, FileFilter fileFilter) {
        // listFiles returns null when the path is not a readable directory, leaving the list
        // unchanged.
        File[] cacheEntries = cacheDir.listFiles(fileFilter);
        if (cacheEntries != null) {
            for (int i = 0; i < cacheEntries.length; i++) {
                // A directory whose name ends in .gd also passes the filter, but it is recursed
                // into rather than added.
                if (cacheEntries[i].isFile())
                    cached.add(cacheEntries[i]);
                else
                    cached = listCacheFiles(cacheEntries[i], cached, fileFilter);
            }
        }
        return cached;
    }
    
    static class GDFileFilter implements java.io.FileFilter {
        public boolean accept(File pathname) {
            boolean accepted = false;
            if (pathname.getName().endsWith(".gd"))
                accepted = true;
            else if (pathname.isDirectory())
                accepted = true;
            return accepted;
        }
    };

    private class PkgFileNameFilter implements FilenameFilter {
        /**
         * Accepts a name that does not itself end in .gd but has a sibling file named with ".gd"
         * appended, such as "g.grxml" when "g.grxml.gd" exists.
         */
        public boolean accept(File dir, String name) {
            boolean accepted = false;
            if (!name.endsWith(".gd"))
            	if (new File(dir, new StringBuffer().append(name).append(".gd").toString()).exists())
            		accepted = true;
            return accepted;
        }
	};
}
