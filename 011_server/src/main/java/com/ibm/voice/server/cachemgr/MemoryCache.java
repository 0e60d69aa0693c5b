package com.ibm.voice.server.cachemgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Memory cache built on an access-ordered LinkedHashMap. Entries are stored through a synchronized
 * view of the map itself, a separate key list picks what free() evicts, and allocated tracks bytes
 * charged against capacity.
 */
final class MemoryCache extends LinkedHashMap implements Cache {

  private static final long serialVersionUID = 1L;

  /*
   * Capacity of cache.
   */
  long capacity = 0;

  /*
   * allocated size of cache.
   */
  long allocated = 0;

  /*
   * Map of cache entries.
   */
  Map cache = null;

  /*
   * Used to track the age of item in the cache.
   */
  List lru = null;
  
  /** Class name. */
  private static final String CLASS = "MemoryCache";

  /**
   * Internal constructor.
   * 
   * @param capacity
   */
  MemoryCache(long capacity) {
    // Initial capacity 20, load factor 0.8, access order: each get moves an entry to the end, so
    // the eldest is the least recently used.
    super(20, 0.8F, true);

    if (CacheManager.tracer.isLoggable(16L))
      CacheManager.tracer.trace(null, 16L, CLASS, "<init>", "MemoryCache {0} (", new Long(capacity));

    this.capacity = capacity;
  }

  /**
   * Get CacheEntry from cache.
   * 
   * @param key
   * @return CacheEntry or null
   * @throws Exception
   */
  public final CacheObject get(String key) throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "get", key);

    CacheObject value = (CacheObject) cache.get(key);

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "get", value);

    return value;
  }

  /**
   * Put CacheEntry into cache.
   * 
   * @param value
   * @throws Exception
   */
  public final long put(CacheObject value) throws Exception {
    String key = value.getKey();

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "put", key);

    // Remove entry from cache.
    remove(key);

    // The old entry was removed just above, so its size is released before the new size is
    // charged.
    long size = value.getSize();

    // Stream entries are never stored here, but their size is still returned.
    if (value.getDataFlavor() != CacheObject.FLAVOR_STREAM) {
      // An entry larger than the whole capacity is logged and not stored.
      if (size <= capacity) {
        // Allocate space in cache.
        free(size);

        // allocated changes under this object's lock; the synchronized map uses its own.
        synchronized (this) {
          allocated += size;
        }

        // Put entry into cache.
        this.cache.put(key, value);
      } else {
        String msg = "cache(size=" + size + " capacity=" + capacity + ")";
        CacheManager.logger.msg(null, 2L, CLASS, "put", "CWVRR6003W", value.getKey(), msg);
      }
    } else if (CacheManager.tracer.isLevel3()) {
      CacheManager.tracer.trace(null, 8192L, CLASS, "put",
          "[flavstream] not saved in memory cache:" + key);
    }

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "put", key);

    return size;
  }

  /**
   * Update cache property.
   * 
   * @param key
   * @param name
   * @param value
   * @throws Exception
   */
  public void update(String key, String name, String value) throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "update", key);

    // A missing key is ignored; only the memory copy is changed.
    CacheObject object = this.get(key);

    if (object != null) {
      object.setProperty(name, value);
    }

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "update", key);
  }

  /**
   * Update cache properties.
   * 
   * @param key
   * @param properties
   * @throws Exception
   */
  public void update(String key, Hashtable properties) throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "update", key);

    if (properties != null) {
      for (Enumeration e = properties.keys(); e.hasMoreElements();) {
        String name = (String) e.nextElement();
        // Keys and values must be Strings, or the casts fail.
        String value = (String) properties.get(name);
        this.update(key, name, value);
      }
    }

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "update", key);
  }

  /**
   * Check if cache contains CacheEntry.
   * 
   * @param value
   * @return true/false
   * @throws Exception
   */
  public final boolean contains(CacheObject value) throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "contains", value);

    boolean result = cache.containsValue(value);

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "contains", result);

    return result;
  }

  /**
   * Check if cache contains CacheEntry.
   * 
   * @param key
   * @return true/false
   * @throws Exception
   */
  public final boolean contains(String key) throws Exception {
    boolean result = cache.containsKey(key);
    return result;
  }

  /**
   * Remove CacheEntry from cache.
   * 
   * @param value
   * @throws Exception
   */
  public final void remove(CacheObject value) throws Exception {
    this.remove(value.getKey());
  }

  /**
   * Remove CacheEntry from cache.
   * 
   * @param key
   * @throws Exception
   */
  public final void remove(String key) throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "remove", key);

    // allocated is reduced only when an entry was present, so removing an unknown key changes
    // nothing.
    CacheObject value = (CacheObject) cache.remove(key);

    if (value != null) {
      lru.remove(key);

      synchronized (this) {
        allocated -= value.getSize();
      }
    }

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "remove", key);
  }

  /**
   * Get capacity of cache. Allocated space takes away from capacity.
   * 
   * @return capacity of cache.
   */
  public final long capacity() {
    return capacity;
  }

  /**
   * Get allocated size of cache.
   * 
   * @return allocated size of cache.
   */
  public final long allocated() {
    long alloc = 0;

    synchronized (this) {
      alloc = this.allocated;
    }

    return alloc;
  }

  /**
   * Initialize Cache. Must be called before cache is used.
   * 
   * @throws Exception
   */
  public final void open() throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "open");

    // Must run before any other call; cache and lru are null until then and again after close.
    cache = Collections.synchronizedMap(this);
    lru = Collections.synchronizedList(new ArrayList());

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "open");
  }

  /**
   * Terminate Cache. Should be called when cache is no longer needed.
   * 
   * @throws Exception
   */
  public final void close() throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "close");

    cache.clear();
    lru.clear();

    cache = null;
    lru = null;

    allocated = 0;
    // Capacity drops to 0, so after close a later open alone leaves no room for entries of nonzero
    // size.
    capacity = 0;

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "close");
  }

  /**
   * Free space in cache for an entry of the given size.
   * 
   * @param size space needed in bytes.
   * @throws Exception
   */
  final void free(long size) throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "free");

    while (true) {
      // If cache contains empty space then exit loop.
      if (allocated + size <= capacity) {
        break;
      }

      // Else free cache space.
      String key = null;

      // An empty list falls back to the eldest entry of the map; the loop ends only when the map
      // is empty too.
      if (lru.size() <= 0) {
        synchronized (cache) {
          if (cache.isEmpty()) {
            break;
          }
          lru.add(cache.keySet().iterator().next());
        }
      }

      // Get best candidate to remove from cache.
      key = (String) lru.get(0);

      // Remove entry to free space in cache.
      if (key != null) {
        // Evicts the front key, the earliest one recorded in lru.
        remove(key);
      }
    }

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "free {0}", String.valueOf(size));
  }

  /**
   * Internal protected method to handle removals of entries.
   */
  protected final boolean removeEldestEntry(Map.Entry eldest) {
    // Called by LinkedHashMap after each insert; it only records the eldest key for later
    // eviction.
    String key = ((CacheObject) eldest.getValue()).getKey();
    
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "removeEldestEntry {0}", key);
    
    // Keys enter lru only here and only once each; free() can evict only keys recorded this way.
    if (!lru.contains(key))
      lru.add(key);
    
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "removeEldestEntry {0}", key);

    // The eldest entry is only tracked for LRU; space is managed in free().
    return false;
  }
}
