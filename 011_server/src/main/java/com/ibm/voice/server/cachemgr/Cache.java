package com.ibm.voice.server.cachemgr;

import java.util.Hashtable;

/**
 * Internal interface to define cache.
 */
interface Cache {

  /**
   * Get CacheEntry from cache.
   * 
   * @param key
   * @return CacheEntry or null
   * @throws Exception
   */
  public CacheObject get(String key) throws Exception;

  /**
   * Put CacheEntry into cache.
   * 
   * @param value
   * @throws Exception
   */
  public long put(CacheObject value) throws Exception;

  /**
   * Update CacheEntry property into cache.
   * 
   * @param key
   * @param name
   * @param value
   * @throws Exception
   */
  public void update(String key, String name, String value) throws Exception;
  
  /**
   * Update CacheEntry properties into cache.
   * 
   * @param key
   * @param properties
   * @throws Exception
   */
  public void update(String key, Hashtable properties) throws Exception;  
  
  /**
   * Check if cache contains CacheEntry.
   * 
   * @param value
   * @return true/false
   * @throws Exception
   */
  public boolean contains(CacheObject value) throws Exception;

  /**
   * Check if cache contains CacheEntry.
   * 
   * @param key
   * @return true/false
   * @throws Exception
   */
  public boolean contains(String key) throws Exception;

  /**
   * Remove CacheEntry from cache.
   * 
   * @param value
   * @throws Exception
   */
  public void remove(CacheObject value) throws Exception;

  /**
   * Remove CacheEntry from cache.
   * 
   * @param key
   * @throws Exception
   */
  public void remove(String key) throws Exception;

  /**
   * Get capacity of cache. Allocated space takes away from capacity.
   * 
   * @return capacity of cache.
   */
  public long capacity();

  /**
   * Get allocated size of cache.
   * 
   * @return allocated size of cache.
   * @throws Exception
   */
  public long allocated() throws Exception;

  /**
   * Initialize Cache. Must be called before cache is used.
   * 
   * @throws Exception
   */
  public void open() throws Exception;

  /**
   * Terminate Cache. Should be called when cache is no longer needed.
   * 
   * @throws Exception
   */
  public void close() throws Exception;
}
