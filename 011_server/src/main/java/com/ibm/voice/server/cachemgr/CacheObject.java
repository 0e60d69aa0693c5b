package com.ibm.voice.server.cachemgr;

import java.util.Hashtable;

/**
 * Cache object interface. Provides access to data entry and information.
 */
public interface CacheObject {

  /**
   * Cache object of serializable type.
   */
  public static final int FLAVOR_SERIALIZABLE = 0;
  
  /**
   * Cache object of type byte[]
   */
  public static final int FLAVOR_BYTES = 1;
  
  /**
   * Cache object of type java.io.InputStream. To be used to defer saving of objects into cache.
   */
  public static final int FLAVOR_STREAM = 2;
  
  /**
   * Cache object of unknown type.
   */
  public static final int FLAVOR_UNKNOWN = 3;

  /**
   * Byte array setting directive for "CACHE_DIRECTIVES_ONLY"
   */
  public static final byte[] CACHE_DIRECTIVES_ONLY = {'C', 'A', 'C', 'H', 'E', '_', 'D', 'I',
      'R', 'E', 'C', 'T', 'I', 'V', 'E', 'S', '_', 'O', 'N', 'L', 'Y'};

  /**
   * Get entry's key.
   * 
   * @return Entry's key.
   */
  public String getKey();

  /**
   * Get entry's data value.
   * 
   * @return Data object.
   */
  public Object getData();

  /**
   * Get expiry time.
   * 
   * @return Expiry time in milliseconds.
   */
  public long getExpiration();

  /**
   * Get disk size of cache entry.
   * 
   * @return Size of this cache entry if cached.
   */
  public long getSize();

  /**
   * Get creation time in milliseconds.
   * 
   * @return Creation time in milliseconds.
   */
  public long getCreationTime();

  /**
   * Get property value for key. Return null if key not found.
   * 
   * @param key
   * @return Property value for key.
   */
  public String getProperty(String key);

  /**
   * Get property values.
   * 
   * @return Hashtable of properties.
   */
  public Hashtable getProperties();

  /**
   * Set property values.
   * 
   * @param properties
   */
  public void setProperties(Hashtable properties);

  /**
   * Set new key to use with entry.
   * 
   * @param key
   */
  public void setKey(String key);

  /**
   * Set expiry time.
   * 
   * @param expires Expiry time in milliseconds.
   */
  public void setExpiration(long expires);

  /**
   * Set property value for key.
   * 
   * @param name
   * @param value
   */
  public void setProperty(String name, String value);

  /**
   * Reset entry for instance recycle.
   */
  public void reset();

  /**
   * Set data value and its flavor.
   * 
   * @param data
   * @param flavor of data object
   */
  public void setData(Object data, int flavor);

  /**
   * Get data flavor is of type CacheObject.FLAVOR_*
   * 
   */
  public int getDataFlavor();
}
