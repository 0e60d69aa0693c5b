/*
 * Declares the cache manager that CacheManager implements: the setters configure it and, in
 * CacheManager, throw CacheStateException once open; open then creates the file tier and the
 * memory tier, each only if its size is above zero; get, put and update act on whichever tiers
 * exist and throw CacheStateException until open succeeds.
 */
package com.ibm.voice.server.cachemgr;

import java.util.Hashtable;

public interface CacheManagerSPI {
  public CacheObject makeCacheObject() throws CacheStateException,
      CacheException;

  public CacheObject get(String key) throws CacheStateException,
      CacheException;

  public void put(CacheObject value) throws CacheStateException,
      CacheException;

  public void update(String key, String name, String value) throws CacheStateException,
      CacheException;
  
  public void update(String key, Hashtable properties) throws CacheStateException,
      CacheException;  
  
  public boolean isOpen();

  public void open() throws CacheStateException, CacheException;

  public void close() throws CacheException;

  public void setFileCachePath(String path) throws CacheStateException;

  /**
   * Size is given in KB; CacheManager stores it times 1024, so the getters return bytes, e.g. 4
   * gives 4096.
   */
  public void setFileCacheSize(int size) throws CacheStateException;

  public void setMemoryCacheSize(int size) throws CacheStateException;

  public void setMaxFileEntryLength(int size) throws CacheStateException;
  
  public void setThreshold(int size) throws CacheStateException;

  public long getFileCacheSize();

  public long getMemoryCacheSize();

  public int getMaxFileEntryLength();
  
  public int getThreshold();
}
