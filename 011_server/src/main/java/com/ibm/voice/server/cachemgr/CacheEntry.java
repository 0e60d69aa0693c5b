package com.ibm.voice.server.cachemgr;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Class to represent cache object.
 */
final class CacheEntry implements CacheObject {

  /*
   * Object representing data in cache.
   */
  private String key = null;
  /**
   * Expiry in milliseconds. It is also set by any property whose name contains "Expires".
   */
  private long expires = 0;
  private long lastmodified = 0;
  private int accessed = 0;
  /**
   * Disk size reported by the file cache. It stays 0 until setSize is called, and MemoryCache
   * charges this value against its capacity.
   */
  private long size = 0;
  private Hashtable properties = null;
  private Object data = null;
  private int flavor = CacheObject.FLAVOR_UNKNOWN;
  
  /** Class name. */
  private static final String CLASS = "CacheEntry.class";

  /**
   * Public constructor for default CacheEntry
   * 
   * @param key
   * @param data
   * @param flavor, type of data object
   * @param expires, time in millisecond
   */
  public CacheEntry(String key, Object data, int flavor, long expires) {
    // lastmodified is read from the clock here, so an entry's age starts at construction.
    this.key = key;
    this.data = data;
    this.expires = expires;
    this.lastmodified = System.currentTimeMillis();
    this.flavor = flavor;
  }

  /**
   * Default constructor.
   * 
   */
  public CacheEntry() {
  }

  /**
   * Constructor for internal use. Properties are added and processed.
   * 
   * @param key
   * @param data
   * @param flavor, type of data object
   * @param props encoded properties
   * @param lastModified, time in millisecond
   */
  CacheEntry(String key, Object data, int flavor, byte[] props, long lastModified) {
    // Expiry 0 is only a starting value; an "Expires" property in props replaces it.
    this(key, data, flavor, 0);

    // Replaces the clock time set by the chained constructor with the stored modification time.
    lastmodified = lastModified;

    if (props != null && props.length > 0) {
      processProperties(props);
    }
  }

  /**
   * Get entry's key.
   * 
   * @return Entry's key.
   */
  public final String getKey() {
    return this.key;
  }

  /**
   * Get entry's data value and count the access.
   * 
   * @return Entry's data value.
   */
  public final Object getData() {
	// Every call counts as an access, including the call CacheManager.put makes only to close a
	// stream.
	this.accessed++;
    return this.data;
  }

  /**
   * Get expiry time.
   * 
   * @return Expiry time in milliseconds.
   */
  public final long getExpiration() {
    return this.expires;
  }

  /**
   * Get disk size of cache entry.
   * 
   * @return Size of this cache entry if cached.
   */
  public final long getSize() {
    return this.size;
  }

  /**
   * Get creation time in milliseconds.
   * 
   * @return Creation time in milliseconds.
   */
  public final long getCreationTime() {
    // Same field as getLastModified, so setData also moves the creation time forward.
    return this.lastmodified;
  }

  /**
   * Get property value for key. Return null if key not found.
   * 
   * @param key
   * @return Property value for key.
   */
  public final String getProperty(String key) {
    Object value = null;
    
    if (properties != null) {
      value = properties.get(key);
      
      if (value != null) {
        return value.toString();
      }

    }

    return (value != null ? value.toString() : null);
  }

  /**
   * Set property value for key.
   * 
   * @param name
   * @param value
   */
  public final void setProperty(String name, String value) {
    if (properties == null) {
      properties = new Hashtable();
    }
    
    // Any name containing "Expires", not only an exact match, drives the expiry field.
    if (name.indexOf("Expires") != -1) {
      try {
        // A value that is not a long is traced and expiry stays unchanged; the raw string is still
        // stored below.
        expires = Long.parseLong(value);
      } catch(Exception e) {
        CacheManager.tracer.exception(null, CLASS, "setProperty", e);
      }
    }

    properties.put(name, value);
  }

  public Hashtable getProperties() {
    return properties;
  }

  public void setProperties(Hashtable properties) {
    this.properties = properties;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setExpiration(long expires) {
    this.expires = expires;
  }

  /**
   * Reset entry for instance recycle.
   */
  public final void reset() {
    if (CacheManager.tracer.isLevel2()) {
      CacheManager.tracer.entry(null, CLASS, "reset");
    }
    
    // Every field is cleared, flavor back to FLAVOR_UNKNOWN, so a recycled instance keeps nothing
    // from its last use.
    key = null;
    expires = 0;
    flavor = CacheObject.FLAVOR_UNKNOWN;
    lastmodified = 0;
    accessed = 0;
    size = 0;
    properties = null;
    data = null;
    
    if (CacheManager.tracer.isLevel2()) {
      CacheManager.tracer.exit(null, CLASS, "reset");
    }
  }

  /**
   * Set data value and flavor, updating the last modified time.
   * 
   * @param data
   * @param flavor
   */
  public void setData(Object data, int flavor) {
    this.data = data;
    this.flavor = flavor;
    this.lastmodified = System.currentTimeMillis();
  }

  /**
   * Get data flavor is of type CacheObject.FLAVOR_*
   * 
   */
  public int getDataFlavor() {
    return this.flavor;
  }

  /**
   * Set the size of this entry.
   * 
   */
  void setSize(long size) {
    this.size = size;
  }

  /**
   * Return formated string representation of CacheEntry.
   * 
   * @override Object.toString()
   */
  public final String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("CacheEntry@" + hashCode() + "[");
    buf.append("key=" + key);
    buf.append(" expires=" + expires);
    buf.append(" lastmodified=" + lastmodified);
    buf.append(" accessed=" + accessed);
    buf.append(" size=" + size);
    
    if (properties != null) {
      buf.append(" properties=" + properties.toString());
    }
    
    buf.append(']');

    return buf.toString();
  }

  /**
   * Get number of time this entry was accessed.
   * 
   * @return number of time this entry was accessed.
   */
  final int getAccessed() {
    return this.accessed;
  }

  /**
   * Get last modified time in milliseconds.
   * 
   * @return last modified time in milliseconds.
   */
  final long getLastModified() {
    return this.lastmodified;
  }

  /**
   * Process properties encoded as '$' separated name/value pairs.
   */
  final void processProperties(byte[] props) {
    String properties = null;
    
    if (CacheManager.tracer.isLevel2()) {
      CacheManager.tracer.entry(null, CLASS, "processProperties");
    }
    
    try {
      properties = new String(props, "UTF-8");
      // properties are encoded in UTF-8 as they can include characters in a number of different code pages.
    } catch(java.io.UnsupportedEncodingException e) {
      // Fall back to using the default encoding.
      properties = new String(props);
    }
    
    // Fields alternate name, value, so '$' cannot appear inside either. Example:
    // "a$1$Expires$5000" sets a=1 and Expires=5000, which also sets expires to 5000. Adjacent '$'
    // separators collapse, so an empty field is not a token.
    StringTokenizer st = new StringTokenizer(properties, "$");

    while (st.hasMoreTokens()) {
      String prop = st.nextToken();
      String value = st.hasMoreTokens() ? st.nextToken() : "";
      setProperty(prop, value);
    }

    if (CacheManager.tracer.isLevel2()) {
      CacheManager.tracer.exit(null, CLASS, "processProperties");
    }
  }
}
