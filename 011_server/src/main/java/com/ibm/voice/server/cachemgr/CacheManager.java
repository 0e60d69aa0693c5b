package com.ibm.voice.server.cachemgr;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * CachManager controls data cache.
 */
public final class CacheManager implements CacheManagerSPI {

  /**
   * Current version of the class. Version should be documented with change.
   */
  public static final int VERSION = 1;

  /** Location for file cache entries. */
  FileCache file = null;

  /** Location for memory cache entries. */
  MemoryCache memory = null;

  /** Full qualified path for root directory of file cache. */
  String fileCachePath = null;

  /** File cache maximum size in bytes. */
  long fileCacheSize = 0;

  /** Memory cache maximum size in bytes. */
  long memCacheSize = 0;

  /** Cache threshold %. Defaults 80%. */
  int threshold = 80;

  /** Max file entry length. */
  int maxFileEntryLength = 255;

  /** Open flag to control initialization and cleanup of cache. */
  boolean opened = false;

  /** Class name. */
  private static final String CLASS = "CacheManager";
  
  /** WVS product name */
  private static final String WVS_PRODUCT_NAME = "IBM WVS";

  /** WVR component name */
  private static final String WVR_COMPONENT_NAME = "IBM WVS RRbean";

  /** WVR subcomponent name */
  private static final String WVR_SUBCOMPONENT_NAME = "RRbean";

  /** Package common tracer */
  final static ITracer tracer = LogFactory.createTracer(WVS_PRODUCT_NAME, WVR_COMPONENT_NAME);

  /** Package common logger */
  final static ILogger logger = LogFactory.createLogger(WVS_PRODUCT_NAME, WVR_COMPONENT_NAME, WVR_SUBCOMPONENT_NAME);

  /** Public constructor. */
  public CacheManager() {
  }

  /** Constructor with file cache path. */
  CacheManager(String path) {
    this.fileCachePath = path;
  }

  /**
   * Make cache object.
   * 
   * @return new CacheObject
   * @throws CacheStateException
   * @throws CacheException
   */
  public CacheObject makeCacheObject() throws CacheStateException,
      CacheException {
    // Objects are only made while open; this failure is logged as well as thrown.
    if (!opened) {
      String msg = "CacheManager is not open for fileCachePath="
          + fileCachePath;
      logger.msg(null, 4L, CLASS, "makeCacheObject", "CWVRR6000E");
      throw new CacheStateException(msg);
    }

    return new CacheEntry();
  }

  /**
   * Cache data.
   * 
   * @param key
   * @returns CacheEntry for key else null if failure to match and retrieve.
   * @throws CacheStateException
   * @throws CacheException
   */
  public final CacheObject get(String key) throws CacheStateException,
      CacheException {
    if (tracer.isLevel2()) {
      tracer.entry(null, CLASS, "get", key);
    }
    
    if (!opened) {
      String msg = "CacheManager is not open for fileCachePath="
          + fileCachePath;
      throw new CacheStateException(msg);
    }

    CacheObject value = null;
        
    try {
      // Check both caches to see which is most recent.
      // If memory check memory first.
      if (memory != null) {
        // A memory hit is kept unless the file copy is strictly newer.
        value = memory.get(key);
        
        if (tracer.isLoggable(16L))
          tracer.trace(null, 16L, CLASS, "get",
              "Memory Cache Value", value);
      }

      // -1 means no memory copy, so any existing file wins the comparison below.
      long memoryLastModified = -1;
      
      if (value != null) {
        memoryLastModified = ((CacheEntry)value).getLastModified();
      }

      // If file check file
      long fileLastModified = -1;
      
      if (file != null) {
        // A null or missing file leaves the file time at -1, so the memory value stands.
        File entry = file.getFile(key, false);
        
        if (entry != null && entry.exists()) {
          fileLastModified = entry.lastModified();
        }

      }

      // Equal times keep the memory copy. Example: memory 1000 and file 1000 return the memory
      // entry; file 1001 reloads from file.
      if (fileLastModified > memoryLastModified ) {
        value = file.get(key);
        
        if (tracer.isLoggable(16L))
          tracer.trace(null, 16L, CLASS, "get", "File Cache Value",
              value);

        // Update other cache, replace the older entry.
        if (memory != null) {
          if (value != null) {
            // MemoryCache.put removes the old key first, so the newer file copy replaces the stale
            // memory entry.
            memory.put(value);
          } else {
            // If the file read yields nothing, fall back to whatever memory holds.
            value = memory.get(key);
          }
        }
      }

    } catch (Exception e) {
      // A failure in either cache becomes a CacheException carrying only the message.
      throw new CacheException(e.getMessage());
    }

    if (tracer.isLoggable(16L)) {
      int hashCode = 0;
      if (value != null) {
        hashCode = value.hashCode();
      }
      tracer.trace(null, 16L, CLASS, "get", "Value", new Integer(hashCode));
    }

    if (tracer.isLevel2()) {
      tracer.exit(null, CLASS, "get", value);
    }
    
    return value;
  }

  /**
   * Cache data.
   * 
   * @param value
   * @throws CacheStateException
   * @throws CacheException
   */
  public final void put(CacheObject value) throws CacheStateException,
      CacheException {
    if (tracer.isLevel2()) {
      tracer.entry(null, CLASS, "put", value);
    }
    
    if (!opened) {
      String msg = "CacheManager is not open for fileCachePath="
          + fileCachePath;
      throw new CacheStateException(msg);
    }

    try {
      // Save in file cache and memory cache.
      if (file != null) {
        // The file cache is written first so the disk size it returns is on the entry before the
        // memory cache charges getSize().
        long size = file.put(value);
        
        // A size of 0 or less leaves the entry's existing size.
        if (size > 0) {
          ((CacheEntry) value).setSize(size);
        }
      }

      if (memory != null) {
        // Stream entries are not kept by MemoryCache; only the file cache stores them.
        memory.put(value);
      }
    } catch (Exception e) {
      throw new CacheException(e.getMessage(), e);
    } finally {
      // A stream is closed whether or not saving succeeded, so the caller must not read it after
      // put.
      if (value.getDataFlavor() == CacheObject.FLAVOR_STREAM) {
        InputStream is = (InputStream) value.getData();

        if (is != null) {
          try {
            is.close();
          } catch (java.io.IOException ioe) {
          }
        }
      }
    }
    
    if (tracer.isLevel2()) {
      tracer.exit(null, CLASS, "put");
    }
  }

  /**
   * Update cache property.
   * 
   * @param key
   * @param name
   * @param value
   * @throws CacheStateException
   * @throws CacheException
   */
  public void update(String key, String name, String value)
      throws CacheStateException, CacheException {
    if (tracer.isLevel2()) {
      tracer.entry(null, CLASS, "update", key);
    }
    
    if (!opened) {
      String msg = "CacheManager is not open for fileCachePath="
          + fileCachePath;
      throw new CacheStateException(msg);
    }

    try {
      // Update in memory cache and file cache.
      if (memory != null) {
        // Memory is updated before file; a failure in memory skips the file update.
        memory.update(key, name, value);
      }

      if (file != null) {
        file.update(key, name, value);
      }
    } catch (Exception e) {
      throw new CacheException(e.getMessage(), e);
    }

    if (tracer.isLevel2()) {
      tracer.exit(null, CLASS, "update");
    }
  }

  /**
   * Update cache properties.
   * 
   * @param key
   * @param properties
   * @throws CacheStateException
   * @throws CacheException
   */
  public void update(String key, Hashtable properties)
      throws CacheStateException, CacheException {
    if (tracer.isLevel2()) {
      tracer.entry(null, CLASS, "update", key);
    }
    
    if (!opened) {
      String msg = "CacheManager is not open for fileCachePath="
          + fileCachePath;
      throw new CacheStateException(msg);
    }

    try {
      // Update in memory cache and file cache.
      if (memory != null) {
        // Same order as the single-property update: memory first, then file.
        memory.update(key, properties);
      }

      if (file != null) {
        file.update(key, properties);
      }
    } catch (Exception e) {
      throw new CacheException(e.getMessage(), e);
    }

    if (tracer.isLevel2()) {
      tracer.exit(null, CLASS, "update");
    }
  }  
  
  /**
   * Check if cache is open and ready to use.
   * 
   * @return true if open.
   */
  public boolean isOpen() {
    return opened;
  }

  /**
   * Start up the cache manager.
   * 
   * @throws CacheStateException
   * @throws CacheException
   */
  public final void open() throws CacheStateException, CacheException {
     if (tracer.isLevel2()) {
       String params = "fileCachePath=" + fileCachePath 
         + ", fileCacheSize=" + fileCacheSize 
         + ", memCacheSize=" + memCacheSize
         + ", maxFileEntryLength=" + maxFileEntryLength
         + ", threshold=" + threshold;                          
       tracer.entry(null, CLASS, "open", params);
     }
    
    if (opened) {
      String msg = "CacheManager already opened for fileCachePath="
          + fileCachePath;
      throw new CacheStateException(msg);
    }

    try {
      // Caches are built under the lock and opened is set last, so a failure leaves the manager
      // closed and open can be called again.
      synchronized (this) {
        // A size of 0 or less disables that cache; its field stays null and every call skips it.
        if (fileCacheSize > 0) {
          file = new FileCache(this.fileCachePath, this.fileCacheSize,
              this.threshold, this.maxFileEntryLength);
          file.open();
        }

        if (memCacheSize > 0) {
          memory = new MemoryCache(this.memCacheSize);
          memory.open();
        }

        opened = true;
      }
    } catch (Exception e) {
      throw new CacheException(e.getMessage(), e);
    }
    
    if (tracer.isLevel2()) {
      tracer.exit(null, CLASS, "open");
    }
  }

  /**
   * Close the cache and shutdown.
   * 
   * @throws CacheException
   */
  public final void close() throws CacheException {
    if (tracer.isLevel2()) {
      tracer.entry(null, CLASS, "close");
    }
    
    if (opened) {
      try {
        synchronized (this) {
          // Cleared first so calls made during shutdown fail with CacheStateException; a second
          // close does nothing.
          opened = false;
          
          if (file != null) {
            file.close();
          }
  
          if (memory != null) {
            memory.close();
          }
        }
      } catch (Exception e) {
        throw new CacheException(e.getMessage(), e);
      }
    }
    
    if (tracer.isLevel2()) {
      tracer.exit(null, CLASS, "close");
    }
  }

  /**
   * Set the path to file cache directory.
   * 
   * @param path
   * @throws CacheStateException
   */
  public void setFileCachePath(String path) throws CacheStateException {
    // Setters only act before open, because open reads these fields once to build the caches.
    if (opened) {
      String msg = "CacheManager already opened for fileCachePath="
          + fileCachePath;
      throw new CacheStateException(msg);
    }

    this.fileCachePath = path;
  }

  /**
   * Set the maximum size of file cache directory in KB.
   * 
   * @param size
   * @throws CacheStateException
   */
  public void setFileCacheSize(int size) throws CacheStateException {
    if (opened) {
      String msg = "CacheManager already opened for fileCachePath="
          + fileCachePath;
      throw new CacheStateException(msg);
    }

    // KB to bytes; the long multiplier avoids int overflow. Example: 2048 becomes 2097152.
    this.fileCacheSize = size * 1024L;
    if (tracer.isLevel1())
        tracer.trace(null, 2048L, CLASS, "setFileCacheSize", "size=" + this.fileCacheSize);
  }

  /**
   * Set the maximum size of Memory cache in KB.
   * 
   * @param size
   * @throws CacheStateException
   */
  public void setMemoryCacheSize(int size) throws CacheStateException {
    if (opened) {
      String msg = "CacheManager already opened for fileCachePath="
          + fileCachePath;
      throw new CacheStateException(msg);
    }

    // Same KB to bytes conversion; getMemoryCacheSize returns bytes.
    this.memCacheSize = size * 1024L;
    if (tracer.isLevel1())
        tracer.trace(null, 2048L, CLASS, "setMemoryCacheSize", "size=" + this.memCacheSize);
  }

  /**
   * Set the maximum size of file entry in file cache directory.
   * 
   * @param size
   * @throws CacheStateException
   */
  public void setMaxFileEntryLength(int size) throws CacheStateException {
    if (opened) {
      String msg = "CacheManager already opened for fileCachePath="
          + fileCachePath;
      throw new CacheStateException(msg);
    }

    this.maxFileEntryLength = size;
  }

  /**
   * Set threshold to trigger freeing space from cache for new entry.
   * 
   * @param size
   * @throws CacheStateException
   */
  public void setThreshold(int size) throws CacheStateException {
    if (opened) {
      String msg = "CacheManager already opened for fileCachePath="
          + fileCachePath;
      throw new CacheStateException(msg);
    }

    // Percentage passed to FileCache as given, with no range check here.
    this.threshold = size;
  }

  /**
   * Get the maximum size of file cache directory.
   * 
   * @return size of file cache.
   */
  public long getFileCacheSize() {
    return fileCacheSize;
  }

  /**
   * Get the maximum size of Memory cache.
   * 
   * @return size of memory cache.
   */
  public long getMemoryCacheSize() {
    return memCacheSize;
  }

  /**
   * Get the maximum size of file entry in file cache directory.
   * 
   * @return size of entry.
   */
  public int getMaxFileEntryLength() {
    return maxFileEntryLength;
  }

  /**
   * Get threshold to trigger freeing space from cache for new entry.
   * 
   * @return threshold percentage.
   */
  public int getThreshold() {
    return threshold;
  }

  /**
   * Call close when class is finalized by GC.
   */
  protected void finalize() throws Throwable {
    if (tracer.isLevel2()) {
      tracer.entry(null, CLASS, "finalize");
    }
    
    try {
      // close does nothing when already closed, so finalize after an explicit close adds no second
      // shutdown.
      close();
    } catch (Exception e) {
      logger.exception(null, 2L, CLASS, "finalise", e);
    }
    super.finalize();
    if (tracer.isLevel2()) {
      tracer.exit(null, CLASS, "finalise");
    }
  }
}
