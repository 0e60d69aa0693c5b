package com.ibm.voice.server.cachemgr;

import java.io.File;
import java.io.FileFilter;
import java.io.RandomAccessFile;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Each entry is one file: a 24-byte big-endian header, then the data, then the properties. The
 * header holds version (0-3, always 1), expiration (4-11), flavor (12-15), data length (16-19) and
 * property length (20-23). Flavor 1 stores a raw byte array; flavor 0 stores a deflate-compressed
 * serialized object. Properties are UTF-8 "name$value$" pairs. The running total of entry bytes is
 * kept as one long in the .info file.
 */
final class FileCache extends Thread implements Cache {

  long capacity = 0; // maximum size of the file cache
  int threshold = 0; // percent of the capacity above which the purge thread
                     // removes entries from the cache
  String fileCachePath = "."; // location of the file cache
  int maxFileEntryLength = 255; // maximum number of characters used for a
                                // directory name
  File info = null; // file used to persist the allocated size
  /**
   * Expiration times collected while purging; sortFiles() reuses and clears this buffer on each
   * pass.
   */
  LongBuffer expirations = LongBuffer.allocate(DEFAULT_SIZE);  // expiration times collected while purging
  /**
   * Maps an expiration value (as a String) to the List of Files holding it, for the purge order.
   */
  HashMap filesToPurge = new HashMap(DEFAULT_SIZE);
  Object purgeSemaphore = new Object();
  boolean closed = false; // flag used to indicate the closure of the File Cache

  final static int DEFAULT_SIZE = 2003; // default capacity of the purge buffers
  final static int HEADER_LENGTH = 24; // number of bytes at the beginning of the cache entry
                                       // to describe the contained data
  final static String EXPIRES = "Expires"; // key, passed as a property, used to determine when
                                           // the cache entry can be physically removed from the file
                                           // system
  final static String INFO_FILENAME = ".info"; // filename for the hidden file used to track cache metrics
  private final static String CLASS = "FileCache.class";

  /**
   * FileCache ctor.
   *
   * @param fileCachePath       directory in which the cache entries are stored
   * @param capacity            maximum size of the file cache
   * @param threshold           percent of the capacity above which the
   *                            thread purges the cache
   * @param maxFileEntryLength  number of characters to use to create directory names
   *
   */
  FileCache(String fileCachePath, long capacity, int threshold, int maxFileEntryLength) {
    if (CacheManager.tracer.isLoggable(16L)) {
      CacheManager.tracer.trace(null, 16L, CLASS, "<init>", "FileCache(", new StringBuffer().append(fileCachePath).append(",").append(capacity).append(", ").append(threshold).append(", ").append(maxFileEntryLength).append(")").toString());
    }

    // A null path or non-positive numbers keep the field defaults.
    if (fileCachePath != null) {
      this.fileCachePath = fileCachePath;
    }
    if (capacity > 0) {
      this.capacity = capacity;
    }
    if (threshold > 0) {
      this.threshold = threshold;
    }
    if (maxFileEntryLength > 0) {
      this.maxFileEntryLength = maxFileEntryLength;
    }
  }

  /**
   * Returns an entry from the <code>Cache</code>.
   *
   * @param key the String representation of the <code>CacheObject</code> object
   *
   * @return a Cache entry
   *
   * @throws Exception if an error occurs
   *
   * @see com.ibm.voice.server.cachemgr.Cache#get(String)
   * @see com.ibm.voice.server.cachemgr.CacheObject
   */
  public final CacheObject get(String key)
  throws Exception {
    CacheObject cacheObject = null; // return value
    java.io.RandomAccessFile raf = null; // this will be the actual file used that represents the cache entry
    java.nio.channels.FileChannel fcin = null; // channel to the opened file
    java.nio.channels.FileLock fl = null; // lock on the file

    File file = null;
    byte[] header = null;

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "get", key);

    try {
      file = getFile(key, false);
      if (file != null) {
        if (file.exists()) {
          // The interned file name acts as a JVM-wide monitor, so every method touching this entry
          // serializes here first. FileChannel.lock throws OverlappingFileLockException if another
          // thread of the same JVM already holds a lock on the file, so the file lock alone only
          // guards against other processes.
          synchronized(file.getName().intern()) {
            // The file is opened read-write even for reading because an exclusive FileChannel lock
            // needs a writable channel.
            raf = new java.io.RandomAccessFile(file, "rws");
            fcin = raf.getChannel();
            fl = fcin.lock(0, Long.MAX_VALUE, false);

            // get the header info 
            header = new byte[HEADER_LENGTH];
            raf.read(header);
            // Every reader rejects entries whose version field is not 1.
            int version = ((header[0] & 0xff) << 24) | ((header[1] & 0xff) << 16) | 
                                       ((header[2] & 0xff) << 8) |  (header[3] & 0xff );
            if (version != 1) {
              String msg = new StringBuffer().append("FileCache::get(").append(key).append(") file length=").append(raf.length()).append(" version=").append(version).toString();
              throw new CacheException(msg);
            }

            long expires = ((((long)header[4] & 0xff) << 56) | 
                            (((long)header[5] & 0xff) << 48) | 
                            (((long)header[6] & 0xff) << 40) | 
                            (((long)header[7] & 0xff) << 32) | 
                            (((long)header[8] & 0xff) << 24) | 
                            (((long)header[9] & 0xff) << 16) | 
                            (((long)header[10] & 0xff) << 8) | 
                            (((long)header[11] & 0xff)) );

      
            int flavor = 0;
            int dlen = 0;
            int plen = 0;

            flavor = ((header[12] & 0xff) << 24) | ((header[13] & 0xff) << 16) | 
                                       ((header[14] & 0xff) << 8) |  (header[15] & 0xff );
            dlen   = ((header[16] & 0xff) << 24) | ((header[17] & 0xff) << 16) | 
                                       ((header[18] & 0xff) << 8) |  (header[19] & 0xff );
            plen   = ((header[20] & 0xff) << 24) | ((header[21] & 0xff) << 16) | 
                                       ((header[22] & 0xff) << 8) |  (header[23] & 0xff );

            Object data = null;
            if (flavor == 1) {
              data = new byte[dlen];
              raf.read((byte[])data);
            } else if (flavor == 0) {
              java.io.InputStream rais = new com.ibm.voice.server.utils.RandomAccessInputStream(raf);
              java.io.InputStream ifs = new java.util.zip.InflaterInputStream(rais);
              java.io.ObjectInputStream ois = new java.io.ObjectInputStream(ifs);
              data = ois.readObject();
              // InflaterInputStream reads ahead in chunks, so the file pointer can sit past the
              // compressed data. Seeking to HEADER_LENGTH + dlen puts it at the first property
              // byte.
              fcin.position(HEADER_LENGTH + dlen);
            } else {
              String msg = new StringBuffer().append("FileCache::get(").append(key).append(") unsupported or unknown file type flavor=").append(flavor).toString();
              throw new CacheException(msg);
            }

            byte[] props = null;
            if (plen > 0) {
              props = new byte[plen];
              raf.read(props);
            }
            // The expiration is set from the header and also exposed as the EXPIRES property,
            // because it is never stored in the property bytes.
            cacheObject = new CacheEntry(key, data, flavor, props, file.lastModified());
            // Make sure the expiration time is properly set
            cacheObject.setExpiration(expires);
            cacheObject.setProperty(EXPIRES, String.valueOf(expires));

            // clean up the opened streams and channels
            fl.release();
            raf.close();
            file=null;fcin=null;fl=null;raf=null;
          }
        }
      }
    } catch (java.io.EOFException eof) {
      // get() returns null for an entry that cannot be read to the end.
      new StringBuffer().append("FileCache::get(").append(key).append(") lastmod=").append(file.lastModified()).append(" exception=").append(eof.getMessage()).toString();
      CacheManager.logger.exception(null, 2L, CLASS, "get", eof);
    } catch (Exception e) {
      String msg = new StringBuffer().append("FileCache::get(").append(key).append(") exception=").append(e.getMessage()).toString();
      throw new CacheException(msg,e);
    } finally {
      // in the event of an exception, this will release any held resources
      if (fl != null) {
        if (fl.isValid())
          fl.release();
        fl = null;
      }
      if (raf != null)
        raf.close();
    }
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "get", cacheObject);
    return cacheObject;
  }

  /**
   * Puts a <code>CacheObject</code> in the Cache.
   *
   * @param object a <code>CacheObject</code>
   * 
   * @return the size of the <code>CacheObject</code>
   *
   * @throws Exception if an error occurs
   *
   * @see com.ibm.voice.server.cachemgr.Cache#put(CacheObject)
   * @see com.ibm.voice.server.cachemgr.CacheObject
   * @see com.ibm.voice.server.cachemgr.CacheObject#setExpiration(long)
   * @see com.ibm.voice.server.cachemgr.CacheObject#setProperty(String, String)
   */
  public final long put(CacheObject object)
  throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "put", String.valueOf(object.hashCode()));
    long size = write(object);
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "put", String.valueOf(object.hashCode()));
    return size;
  }

  /**
   * Updates the specified property with a new value.
   *
   * @param key the String representation of the <code>CacheObject</code> object
   * @param property the name of the property to update
   * @param value  the value for the specified property
   *
   * @exception CacheException if an error occurs
   *
   * @see com.ibm.voice.server.cachemgr.Cache#update(String,String,String)
   */
  public void update(String key, String property, String value)
  throws CacheException {
    try {
      update(key, new String[]{property}, new String[]{value});
    } catch (Exception e) {
      String msg = new StringBuffer().append("FileCache::update(").append(key).append(") exception=").append(e.getMessage()).toString();
      throw new CacheException(msg,e);
    }
  }

  /**
   * Updates the specified properties and values.
   *
   * @param key the String representation of the <code>CacheObject</code> object
   * @param properties the names and values of the properties to update
   *
   * @exception CacheException if an error occurs
   *
   * @see com.ibm.voice.server.cachemgr.Cache#update(String,Hashtable)
   */
  public void update(String key, Hashtable properties)
  throws CacheException {
    try {
      // props and vals are parallel arrays filled in the same enumeration order.
      int size = properties.size();
      String[] props = new String[size];
      String[] vals = new String[size];
  
      Enumeration keys = properties.keys();
      if (keys != null) {
        String property = null;
        String value = null;
        int ct = 0;
        while (keys.hasMoreElements()) {
          property = (String)keys.nextElement();
          props[ct] = property;
          value = (String)properties.get(property);
          vals[ct] = value;
          ct++;
        }
      }
      update(key, props, vals);
    } catch (Exception e) {
      String msg = new StringBuffer().append("FileCache::update(").append(key).append(") exception=").append(e.getMessage()).toString();
      throw new CacheException(msg,e);
    }
  }
    
  /**
   * Updates the specified properties with new values.
   *
   * @param key the String representation of the <code>CacheObject</code> object
   * @param properties array of the names of the properties to update
   * @param values  array of the values for the specified properties
   *
   * @throws Exception if an error occurs
   *
   * @see com.ibm.voice.server.cachemgr.Cache#update(String,String,String)
   */
  void update(String key, String[] properties, String[] values)
  throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "update", key);

    RandomAccessFile raf = null;
    FileLock fl = null;
    File file = null;
    FileChannel fc = null;

    try {
      file = getFile(key, false);
      if (file != null) {
        if (file.exists()) {
          synchronized(file.getName().intern()) {
            // Checked again inside the monitor because another thread may delete the entry between
            // the outer check and acquiring the monitor.
            if (file.exists()) {
              raf = new RandomAccessFile(file, "rws");
              fc = raf.getChannel();
              fl = fc.lock(0, Long.MAX_VALUE, false);
              long size = file.length();
              int version = raf.readInt();
              if (version != 1) {
                String msg = new StringBuffer().append("FileCache::update(").append(key).append(") version=").append(version).toString();
                throw new CacheException(msg);
              }
              // Skips the 8-byte expiration and 4-byte flavor, leaving the pointer at offset 16
              // where dlen starts.
              raf.skipBytes(12);
              int dlen = raf.readInt();
              int plen = raf.readInt();
              byte[] props = new byte[plen];
              raf.skipBytes(dlen);
              raf.read(props);
              StringBuffer buf = null;
              try {
                buf = new StringBuffer(new String(props, "UTF-8"));
              } catch (java.io.UnsupportedEncodingException e) {
                buf = new StringBuffer(new String(props));
              }
              long updatedExpiration = -1;

              // The expiration lives only in the header at offset 4, never in the property string.
              // -1 means no new expiration was given.
              for (int i=0; i < properties.length; i++) {
                if (!properties[i].equals(EXPIRES)) {
                  updateProperties(buf, properties[i], values[i]);
                } else {
                  updatedExpiration = Long.parseLong(values[i]);
                }
              }
              props = ((String)buf.toString()).getBytes("UTF-8");
              plen = props.length;

              if (updatedExpiration != -1) {
                raf.seek(4);
                raf.writeLong(updatedExpiration);
              }

              // Offset 20 holds plen. The rewritten properties replace the old ones right after
              // the data.
              raf.seek(20);
              raf.writeInt(plen);
              raf.seek(HEADER_LENGTH + dlen);
              raf.write(props);

              long newSize = HEADER_LENGTH + dlen + plen;
              // Truncates the file when the new properties are shorter than the old ones.
              raf.setLength(newSize);
              // Only the change in file length is added to the allocated total, e.g. 1200 -> 1150
              // gives -50.
              newSize -= size;
              if (newSize != 0)
                updateSize(newSize);
 
              // clean up the opened streams and channels
              file=null;fl.release();raf.close();fl=null;raf=null;
            }
          }
        } else {
          CacheManager.logger.msg(null, 2L, CLASS, "update", "CWVRR6001W", (Object)file.getName(), "Unable to update cache entry");
        }
      }
    } catch (Exception e) {
      String msg = new StringBuffer().append("FileCache::update(").append(key).append(") exception=").append(e.getMessage()).toString();
      throw new CacheException(msg, e);
    } finally {
      if (fl != null) {
        if (fl.isValid())
          fl.release();
        fl = null;
      }
      if (raf != null)
        raf.close();
    }
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "update");
  }

  /**
   * Checks if a <code>CacheObject</code> is contained in the <code>Cache</code>.
   * <p>Calls <code>contains(String key)</code>
   *
   * @param object a <code>CacheObject</code>
   * 
   * @return <code>true</code> if found; <code>false</code> otherwise
   *
   * @throws Exception if an error occurs
   *
   * @see com.ibm.voice.server.cachemgr.Cache#contains(CacheObject)
   * @see com.ibm.voice.server.cachemgr.Cache#contains(String)
   * @see com.ibm.voice.server.cachemgr.CacheObject
   */
  public final boolean contains(CacheObject object)
  throws Exception {
    return contains(object.getKey());
  }

  /**
   * Checks if a <code>String</code> representation of a <code>CacheObject</code> is
   * contained in the <code>Cache</code>.
   *
   * @param key a String representation of a <code>CacheObject</code>
   * 
   * @return <code>true</code> if found; <code>false</code> otherwise
   *
   * @throws Exception if an error occurs
   *
   * @see com.ibm.voice.server.cachemgr.Cache#contains(String)
   */
  public final boolean contains(String key)
  throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "contains");
    boolean rc = false;
    File file = getFile(key, false);
    if (file != null) {
      if (file.exists()) {
        rc = true;
      }
    }
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "contains");
    return rc;
  }

  /**
   * Deletes a <code>CacheObject</code> from the <code>Cache</code>.
   * <p>Calls <code>remove(String key)</code>
   *
   * @param object  the <code>CacheObject</code>
   *
   * @throws Exception if an error occurs
   *
   * @see com.ibm.voice.server.cachemgr.Cache#remove(CacheObject)
   * @see com.ibm.voice.server.cachemgr.Cache#remove(String)
   */
  public final void remove(CacheObject object)
  throws Exception {
    remove(object.getKey());
  }

  /**
   * Deletes an entry from the <code>Cache</code> based on a String representation
   * of a <code>CacheObject</code>.
   *
   * @param key the String representation of the <code>CacheObject</code>
   *
   * @throws Exception if an error occurs
   *
   * @see com.ibm.voice.server.cachemgr.Cache#remove(String)
   */
  public final void remove(String key)
  throws Exception {
    File file = getFile(key, false);
    if (file != null) {
      if (file.exists()) {
        remove(key, file);
      } else {
        CacheManager.logger.msg(null, 2L, CLASS, "update", "CWVRR6001W", (Object)file.getName(), "Unable to remove cache entry");
      }
    }
  }

  /**
   * Deletes an entry from the <code>Cache</code> based on the input
   * <code>File</code> object.
   *
   * @param key the String representation of the <code>CacheObject</code>
   * @param file the <code>File</code> to remove from the <code>Cache</code>
   *
   * @throws Exception if an error occurs
   *
   * @see com.ibm.voice.server.cachemgr.Cache#remove(String)
   */
  final void remove(String key, File file)
  throws Exception {

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "update", file);

    try {
      if (file.exists()) {
        synchronized(file.getName().intern()) {
          // The length is read before deleting, since a deleted file reports 0. The allocated
          // total is reduced only when the delete succeeds.
          long filelen = file.length();
            if (!file.delete()) {
              CacheManager.logger.msg(null, 2L, CLASS, "remove", "CWVRR6002E");
            } else {
              updateSize(-1 * filelen);
            }
        }
      } else {
        CacheManager.logger.msg(null, 2L, CLASS, "update", "CWVRR6001W", (Object)file.getName(), "Unable to remove cache entry");
      }
    } catch (Exception e) {
      String msg = new StringBuffer().append("remove(").append(file).append(") exception=").append(e.getMessage()).toString();
      throw new CacheException(msg,e);
    }
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "remove", file);
  }

  /**
   * Returns the maximum capacity set for this FileCache.
   *
   * @return the capacity of this FileCache instance
   *
   * @see com.ibm.voice.server.cachemgr.Cache#capacity()
   */
  public final long capacity() {
    return this.capacity;
  }

  /**
   * Returns the current size of the file cache.
   *
   * @return the currently allocated capacity of the Cache
   *
   * @see com.ibm.voice.server.cachemgr.Cache#allocated()
   */
  public final long allocated()
  throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "allocated");

    long size = 0;

    java.io.RandomAccessFile raf = null;
    java.nio.channels.FileLock lock = null;
    try {
      // info is set by open(), so this must not run before open().
      synchronized(info) {
        raf = new java.io.RandomAccessFile(info, "rws");
        lock = raf.getChannel().lock(0, Long.MAX_VALUE, false);
        // The total is the first 8 bytes of the .info file.
        size = raf.readLong();
        lock.release();
        raf.close();
        lock=null;raf=null;
      }
    } catch (Exception e) {
      String msg = new StringBuffer().append("updateSize() exception=").append(e.getMessage()).toString();
      throw new CacheException(msg, e);
    } finally {
      if (lock != null) {
        if (lock.isValid())
          lock.release();
        lock = null;
      }
      if (raf != null) {
        raf.close();
      }
    }
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "allocated", size);

    return size;
  }

  /**
   * Opens the file cache.
   *
   * @see com.ibm.voice.server.cachemgr.FileCache#run()
   */
  public final void open()
  throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "open");

    File fileCache = new File(fileCachePath);
    if (!(fileCache.isDirectory())) {
      String msg = new StringBuffer().append("unable to locate fileCachePath =").append(fileCachePath).toString();
      throw new CacheException(msg);
    }
    // Paths are built by plain concatenation, so the directory is made canonical and given a
    // trailing separator.
    fileCachePath = fileCache.getCanonicalPath();

    if (!(fileCachePath.endsWith(File.separator))) {
      fileCachePath = new StringBuffer().append(fileCachePath).append(File.separator).toString();
    }

    info = new File(new StringBuffer().append(fileCachePath).append(INFO_FILENAME).toString());
    if (!(info.exists())) {
      // createNewFile returns false if the file already exists, so only a newly created .info file
      // is initialised to 0.
      if (info.createNewFile()) {
        updateSize(0);
      }
    }
    setName(new StringBuffer().append("FileCache-").append(fileCachePath).toString());
    start();

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "open");
  }

  /**
   * Closes the cache for all I/O.
   * 
   * @see com.ibm.voice.server.cachemgr.FileCache#run()
   */
  public final void close() {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "close");

    synchronized(this) {
      closed = true;
      notify();
    }
    // close() clears these fields after signalling the thread; the cache is not usable afterwards.
    fileCachePath = null;
    capacity = 0;
    threshold = 0;
    filesToPurge = null;
    expirations = null;

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "close");
  }

  /**
   * The FileCache runs as a thread.
   * <p>The thread waits to be notified. Once notified, if the size of the file cache
   * exceeds the threshold level, then entries are purged, starting with the earliest
   * expiration, until the size drops below the threshold.
   *
   * @see com.ibm.voice.server.cachemgr.FileCache#sortFiles()
   * @see com.ibm.voice.server.cachemgr.FileCache#remove(String, File)
   * @see com.ibm.voice.server.cachemgr.FileCache#updateSize(long)
   */
  public void run() {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "run");

    try {
      // this thread will wait until updateSize() notifies it to go
      // purge files
      synchronized(this) {
        // The first pass waits for a notify from updateSize() or close() before doing any work.
        wait();
      }

      // close() sets closed and notifies, so the loop ends after the wake-up that follows closure.
      while (!closed) {

        if (CacheManager.tracer.isLoggable(16L))
          CacheManager.tracer.trace(null, 16L, CLASS, "run", "FileCache::run - thread woke up");

        long l_alloc = allocated();     // Current allocation
        // threshold is a percentage of capacity. For example, threshold 80 and capacity 1000000
        // give 800000.0.
        double l_thres = (threshold * capacity * 0.01);  // THRESHOLD point

        if (l_alloc > l_thres) { // are we above threshold?
          StringBuffer msg = new StringBuffer();
          msg.append("fileCachePath="); msg.append(fileCachePath);
          msg.append(" maxFileEntryLength="); msg.append(maxFileEntryLength);
          msg.append(" threshold="); msg.append(threshold);
          msg.append(" capacity="); msg.append(capacity);
          msg.append(" allocated="); msg.append(l_alloc);

          if (CacheManager.tracer.isLoggable(16L))
            CacheManager.tracer.trace(null, 16L, CLASS, "run", msg.toString());

          File[] files = sortFiles();
          int i = 0;
          // Stops when the list is exhausted or the allocation is no longer above the threshold.
          // The allocation is reread after each removal because remove() updates the persisted
          // total.
          while ((files != null) && (i < files.length) && (l_alloc > l_thres)) {
            remove(files[i].getName(), files[i]);
            l_alloc = allocated(); // Get the allocation again
            i++;
          }
        }
        synchronized(this) {
          if (!closed)
            wait();
        }
      }
    }
    catch (Exception e) {
      CacheManager.logger.exception(null, 4L, CLASS, "run", e);
    }
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "run");
  }

  /**
   * Writes a <code>CacheObject</code> to the <code>Cache</code>
   *
   * @param object the <code>CacheObject</code>
   *
   * @exception Exception if an error occurs
   *
   * @see com.ibm.voice.server.cachemgr.Cache#put(CacheObject)
   */
  final long write(CacheObject object)
  throws Exception {
    long length = 0;
    int hashCode = 0;
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "write", String.valueOf(object.hashCode()));

    RandomAccessFile raf = null;
    FileLock flock = null;
    File file = null; // this will be the actual file used that represents the cache entry

    String key = object.getKey();

    try {
      file = getFile(key, true);
      if (file != null) {
        synchronized(file.getName().intern()) {
          raf = new RandomAccessFile(file, "rws");
          java.nio.channels.FileChannel fcout = raf.getChannel();
          flock = fcout.lock(0, Long.MAX_VALUE, false);
          // The previous length of an overwritten entry is kept so only the difference is added to
          // the allocated total.
          long oldsize = raf.length(); // used to get the current size of the file
          if (oldsize > 0) {
            raf.setLength(0);
          }
          byte[] props = processProperties(object);           
          Object data = object.getData();
          int version = 1;
          long expires = object.getExpiration(); // get the expiration time

          int flavor = object.getDataFlavor();

          int dlen = 0; // size of the file
          if (flavor == 1) {
            dlen = ((byte[])data).length;
          } 
          int plen = 0; // size of properties serialized into a byte array
          if (props != null) {
            plen = props.length;
          }
          // build the header
          byte[] header = new byte[HEADER_LENGTH];
          header[0] = (byte)((version>>24)&0xff);
          header[1] = (byte)((version>>16)&0xff);
          header[2] = (byte)((version>>8)&0xff);
          header[3] = (byte)(version&0xff);

          header[4] = (byte)((expires >> 56)&0xff);
          header[5] = (byte)((expires >> 48)&0xff);
          header[6] = (byte)((expires >> 40)&0xff);
          header[7] = (byte)((expires >> 32)&0xff);
          header[8] = (byte)((expires >> 24)&0xff);
          header[9] = (byte)((expires >> 16)&0xff);
          header[10] = (byte)((expires >> 8)&0xff);
          header[11] = (byte)(expires&0xff);

          header[12] = (byte)((flavor>>24)&0xff);
          header[13] = (byte)((flavor>>16)&0xff);
          header[14] = (byte)((flavor>>8)&0xff);
          header[15] = (byte)(flavor&0xff);

          header[16] = (byte)((dlen>>24)&0xff);
          header[17] = (byte)((dlen>>16)&0xff);
          header[18] = (byte)((dlen>>8)&0xff);
          header[19] = (byte)(dlen&0xff);

          header[20] = (byte)((plen>>24)&0xff);
          header[21] = (byte)((plen>>16)&0xff);
          header[22] = (byte)((plen>>8)&0xff);
          header[23] = (byte)(plen&0xff);

          // write the header information
          raf.write(header);

          if (object.getDataFlavor() == 1) {
            raf.write((byte[])data);
          } else if (object.getDataFlavor() == 0) {
            java.io.OutputStream raos = new com.ibm.voice.server.utils.RandomAccessOutputStream(raf);
            java.util.zip.DeflaterOutputStream dfs = new java.util.zip.DeflaterOutputStream(raos);
            java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(dfs);
            oos.writeObject(data);
            dfs.finish();
            // For serialized data the header went out with dlen 0, because the compressed size is
            // only known after finish(). It is the channel position minus the 24 header bytes,
            // e.g. position 1024 gives dlen 1000.
            dlen = (int)fcout.position() - HEADER_LENGTH;
            // Now go back and write the compressed data length into the header
            fcout.position(16);
            // header[20..23] is reused as scratch for dlen; plen is already on disk at offset 20.
            // These four bytes are written at offset 16, the dlen slot.
            header[20] = (byte)((dlen>>24)&0xff);
            header[21] = (byte)((dlen>>16)&0xff);
            header[22] = (byte)((dlen>>8)&0xff);
            header[23] = (byte)(dlen&0xff);
            raf.write(header, 20, 4);
            // Return to the end of the compressed data so the properties follow it directly.
            fcout.position(dlen + HEADER_LENGTH);
          } else {
            String msg = new StringBuffer().append("FileCache::write(").append(key).append(") unsupported or unknown file type").toString();
            throw new CacheException(msg);
          }
          if (plen > 0) {
            raf.write(props);
          }
          // The stored modification time comes from the entry, and get() passes
          // file.lastModified() back into the CacheEntry.
          file.setLastModified(((CacheEntry)object).getLastModified());

          length =  raf.length();
          flock.release();
          flock = null;
          raf.close();
          raf = null;
          // An entry at least as large as the whole capacity is deleted and rejected; only the
          // overwritten entry's old size is taken off the allocated total.
          if (length >= capacity) {
            file.delete();
            if (oldsize > 0)
              updateSize(-1 * oldsize);
            String msg = new StringBuffer().append(" write(").append(key).append(") size=").append(length).append(" capacity=").append(capacity).append(" exceeds file cache capacity").toString();
            throw new CacheException(msg);
          }
          // e.g. replacing a 500-byte entry with an 800-byte one adds 300.
          long update = length - oldsize;
          if (update != 0)
            updateSize(update);
          file=null;
        }
      } else {
        CacheManager.logger.msg(null, 2L, CLASS, "update", "CWVRR6001W", (Object)file.getName(), "Unable to write cache entry");
      }
    } catch (Exception e) {
      String msg = new StringBuffer().append("unable to add entry ").append(e.getMessage()).toString();
      throw new CacheException(msg, e);
    } finally {
      // file is non-null here only when the write failed after getFile(), since the success path
      // sets it to null.
      if (file != null)
        file.setLastModified(System.currentTimeMillis());

      // in the event of an exception, this will release any held resources
      if (flock != null) {
        if (flock.isValid())
          flock.release();
        flock = null;
      }
      if (raf != null) {
        raf.close();
        raf = null;
      }
    }
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "write", String.valueOf(object.hashCode()));

    return length;
  }

  /**
   * Sorts the files found in the Cache by expiration.
   * <p>An array of the files from the Cache where the array is sorted in
   * ascending order of expiration.
   *
   * @return an array of <code>File</code> objects sorted by expiration value
   */
  final File[] sortFiles() {

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "sortFiles");

    File[] files = null; // return value

    try {

      files = getFiles();
      int fileslen = files.length;
      if (fileslen > 0) {

        // The purge buffers are replaced only when the entry count exceeds both DEFAULT_SIZE and
        // the current buffer capacity. Otherwise the existing ones are reused.
        if ((fileslen > DEFAULT_SIZE) &&
            (fileslen > expirations.capacity())) {
          expirations = LongBuffer.allocate(fileslen);
          filesToPurge = new HashMap(fileslen);
        }

        for (int i=0; i < fileslen; i++) {
          synchronized(files[i].getName().intern()) {
            RandomAccessFile raf = new RandomAccessFile(files[i], "rws");
            java.nio.channels.FileLock lock = raf.getChannel().lock();
            
            try {
              int version = raf.readInt();
              if (version != 1) {
                String msg = new StringBuffer().append("FileCache::sortFiles version=").append(version).toString();
                throw new CacheException(msg);
              }
              long expires = raf.readLong();
              // Only entries with a positive expiration take part in the sort.
              if (expires > 0) {
                  expirations.put(expires);
                  // The map is keyed by the expiration value's string, so files sharing a time
                  // share one list.
                  List same = (List)filesToPurge.get(String.valueOf(expires));
                  if (same == null) {
                    same = new ArrayList();
                    filesToPurge.put(String.valueOf(expires), same);
                  }
                  same.add(files[i]);
              }
            } catch (java.io.EOFException eof) {
              new StringBuffer().append("FileCache::sortFiles(").append(files[i].getName()).append(") exception=").append(eof.getMessage()).toString();
              // because of the algorithm used to get the File objects, it may be
              // possible to get one representing a purged file, hence the
              // exception would be thrown
              CacheManager.logger.exception(null, 2L, CLASS, "sortFiles", eof);
            } finally {
              lock.release();
              lock = null;
              raf.close();
              raf = null;
            }
          }
        }
        // capacity minus remaining is the buffer position, i.e. how many expirations were put in
        // this pass.
        int len = expirations.capacity() - expirations.remaining();
        if (len > 0) {
          // flip the buffer for retrieval
          long[] keys = new long[len];
          expirations.flip();
          // get the values out of the buffers
          expirations.get(keys, 0, len);
          // sort them
          java.util.Arrays.sort(keys);
          // build an array of sorted filenames
          ArrayList list = new ArrayList(keys.length);
          for (int ct=0; ct < keys.length; ct++) {
            List same = (List)filesToPurge.remove(String.valueOf(keys[ct]));
            if (same != null)
              list.addAll(same);
          }
          // After sorting, the result holds only entries with a positive expiration, earliest
          // first. If none had one, the unsorted listing from getFiles() is returned as is.
          files = (File[])list.toArray(new File[0]);
          // clean up the buffers
          filesToPurge.clear();
          expirations.clear();
        }
      }
    } catch (Exception e) {
      CacheManager.logger.exception(null, 2L, CLASS, "sortFiles", e);
      files = null;
    }

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "sortFiles");

    return files;
  }

  /**
   * Get the <code>File</code> associated with <code>key</code>, creating
   * the path if needed.
   *
   * @param key the String representation of the <code>CacheObject</code>
   * @param create indicates if the cache structure should be created if not found
   *
   * @return the File associated with the input key
   *
   * @throws Exception if an error occurs
   */
  File getFile(String key, boolean create)
  throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "getFile", key);

    File file = null; // return value

    String filename = CONVERT(key);
    int len = filename.length();

    // if file's length is bigger than the maxFileEntryLength
    if (len > maxFileEntryLength) {

      int tokens = len/maxFileEntryLength;
      StringBuffer buf = new StringBuffer(len+tokens);

      buf.append(filename);

      int offset = 0;
      for (int j=1; j<tokens+1; j++) {
        // Each earlier insert shifts the text by one, so the j-th separator goes at j*(max+1)-1.
        // With max 4, "abcdefghij" becomes "abcd/efgh/ij" (inserts at 4 and 9).
        offset = j + (j*maxFileEntryLength)-1;
        buf.insert(offset, File.separatorChar);
      }

      // Now buf contains the filename with separatorChar inserted every maxFileEntryLength characters
      // also prepend fileCachePath to the filename
      int pos = buf.length();
      // When the length is an exact multiple of maxFileEntryLength, the last insert lands at the
      // end. With max 4, "abcdefgh" gives "abcd/efgh/", and the trailing separator is dropped.
      if (buf.charAt(pos-1) == File.separatorChar)
        pos--;
      filename=new StringBuffer().append(fileCachePath).append(buf.substring(0, pos)).toString();

      file = new File(filename);
      // Only the split form builds directories and an empty file here. A short name is created
      // later by opening it read-write in write().
      if (create && !file.exists()) { // need to build the path to the file
        File path = new File(filename.substring(0, filename.lastIndexOf(File.separatorChar)));
        if (!(path.exists()))
          path.mkdirs();
        file.createNewFile();
      }
    } else {
      file = new File(new StringBuffer().append(fileCachePath).append(filename).toString());
    }
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "convert", file);

    return file;
  }

  /**
   * Converts the key into a usable file system filename.
   *
   * @return a String representation of the Cache entry
   */
  private static final String CONVERT(String value) {
    // Letters and digits pass through; every other char becomes its hex code without padding. For
    // example, "a/b.c" becomes "a2fb2ec".
    StringBuffer buf = new StringBuffer(value.length()*2);
    char[] chars = value.toCharArray();
    char c = 0;
    for (int i=0; i < chars.length; i++) {
      c = chars[i];
      if ((c >= '0') && (c <= 'z')) { // if within the range
        if ((c > '9') && (c < 'A')) { // if within the 2nd range
          buf.append(Integer.toHexString(c));
        } else if ((c > 'Z') && (c < 'a')) { // if within the 3rd range
          buf.append(Integer.toHexString(c));
        } else {
          buf.append(c);
        }
      } else {
        buf.append(Integer.toHexString(c)); // append the character as hex
      }
    }
    return buf.toString();
  }

  /**
   * Returns the listing of <code>File</code> objects in the <code>Cache</code>.
   *
   * @return an array of <code>File</code> objects found in the Cache
   *
   * @see com.ibm.voice.server.cachemgr.FileCache#ls(File, List)
   */
  final File[] getFiles()
  throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "getFiles");

    // The .info file is filtered out so it is never listed, sorted or purged as an entry.
    File[] files = new File(fileCachePath).listFiles(new ResourcesFileFilter());
    
    int len = files.length;

    boolean dirExists = false;
    if (len > 0) {
      for (int i=0; ((i < len) && (!dirExists)); i++) {
        if (files[i].isDirectory())
          dirExists = true;
      }
    }
    // If the Cache has directories, run through the list of files
    // recursively to build out the list returned to the caller
    if (dirExists) {
      List list = Collections.synchronizedList(new ArrayList());

      for (int i = 0; i<len; i++) {
        ls(files[i], list);
      }
      files = (File[])list.toArray(new File[0]);
    }

    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "getFiles");

    return files;
  }

  /**
   * Scans the entire file structure to compile an array of files in the file cache.
   *
   * @param file the starting point for scanning the entire Cache
   * @param list the List that stores the files found in the Cache
   *
   * @see com.ibm.voice.server.cachemgr.FileCache#getFiles()
   */
  final void ls(java.io.File file, List list) {

    java.io.File[] files = file.listFiles();
    if (files != null) {
      for (int i=0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          ls(files[i], list);
        } else {
          // An entry file created empty by getFile() and not yet written is left out.
          if (files[i].length() > 0) // propagate only the files which have some content
            list.add(files[i]);
        }
      }
    } else {
      // A plain file passed in directly is added only if it has content.
      if (file.length() > 0)
        list.add(file);
    }
  }

  /**
   * Adds to or overlays the current properties of a <code>Cache</code> entry.
   *
   * @param props contains the current properties in a StringBuffer
   * @param property property to be added to or overlaid into <code>props</code>
   * @param value value associated with the property
   *
   * @throws Exception if an error occurs
   *
   * @see com.ibm.voice.server.cachemgr.FileCache#update(String,String[],String[])
   */
  final void updateProperties(StringBuffer props, String property, String value)
  throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "updateProperties");

    // If the property exists, this searches for it and removes it so that
    // the new value can be overlaid
    String name = new StringBuffer().append(property).append("$").toString();
    int propPos = -1;
    int pos = 0;
    String text = props.toString();
    while (pos < text.length()) {
      if (text.startsWith(name, pos)) {
        propPos = pos;
        break;
      }
      int nameEnd = text.indexOf("$", pos);
      int valEnd = (nameEnd < 0) ? -1 : text.indexOf("$", nameEnd+1);
      if (valEnd < 0)
        break;
      pos = valEnd + 1;
    }
    if (propPos > -1) {
      // The old pair runs from "property$" through the '$' closing its value. For example,
      // "a$1$b$2$" with a=3 becomes "b$2$a$3$".
      int valPos = props.indexOf("$", propPos+property.length()+1);
      props.delete(propPos, valPos+1);
    }
    // The new property value pair will now be added to the String of all properties
    props.append(property);
    props.append('$');
    props.append(value);
    props.append('$');
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.exit(null, CLASS, "updateProperties");
  }

  /**
   * Returns a byte array representing the properties contained in the input <code>CacheObject</code>
   * that is ready to be written to a permanent store.
   *
   * @param object a <code>CacheObject</code>
   *
   * @return a byte array containing the properties of the <code>CacheObject</code>
   *
   * @see com.ibm.voice.server.cachemgr.CacheObject
   */
  byte[] processProperties(CacheObject object)
  throws Exception {
    StringBuffer sb = new StringBuffer(); // contains the String representation of the <code>CacheObject</code>
    Hashtable properties = object.getProperties();

    // extract properties and build string representation of them
    if (properties != null) {
      Enumeration keys = properties.keys();
      if (keys != null) {
        String property = null;
        String value = null;
        while (keys.hasMoreElements()) {
          property = (String)keys.nextElement();
          value = object.getProperty(property);
          // EXPIRES is moved into the object's expiration, which the header stores, rather than
          // into the property bytes.
          if (!(property.equals(EXPIRES))) { // never put the EXPIRES property, this is set in the object
            sb.append(property);
            sb.append('$');
            sb.append(value);
            sb.append('$');
          } else {
            object.setExpiration(Long.parseLong(value));
          }
        }
      }
    }
    // Null when there are no stored properties, which makes plen 0 in the header.
    return (sb.length() > 0) ? sb.toString().getBytes("UTF-8") : null;
  }

  /**
   * Updates the Cache capacity metric.
   *
   * @param size increment or decrement capacity value; only the delta 
   * is saved
   *
   * @exception Exception if an error occurs
   */
  private void updateSize(long size) throws Exception {
    if (CacheManager.tracer.isLevel2())
      CacheManager.tracer.entry(null, CLASS, "updateSize");

    RandomAccessFile raf = null;
    FileLock lock = null;
    long currentSize = 0;
    long newSize = 0;

    try {
      synchronized(info) {
        raf = new RandomAccessFile(info, "rws");
        lock = raf.getChannel().lock(0, Long.MAX_VALUE, false);

        // A fresh, empty .info file counts as 0. After reading, the pointer goes back to 0 so the
        // new total overwrites the same 8 bytes.
        currentSize = raf.length();
        if (currentSize > 0) {
          currentSize = raf.readLong();
          raf.seek(0);
        }
        newSize = currentSize+size;
        raf.writeLong(newSize);
        lock.release();
        raf.close();
        lock=null;raf=null;
      }
      // The purge thread is woken only once the total passes the full capacity. run() then removes
      // entries until the total is at or below the threshold percentage.
      if (newSize > capacity) {
        synchronized(this) {
          notify();
        }
      }

    } catch (Exception e) {
      String msg = new StringBuffer().append("updateSize() exception=").append(e.getMessage()).toString();
      throw new CacheException(msg, e);
    } finally {
      if ((lock != null) && (lock.isValid()))
        lock.release();
      if (raf != null)
        raf.close();
    }
  }

  /**
   * Filter used to remove the hidden file created to store metrics
   * for the file cache.
   *
   * @see com.ibm.voice.server.cachemgr.FileCache
   */
  final class ResourcesFileFilter implements FileFilter {
    public final boolean accept(File file) {
      // The .info file is the only one rejected.
      return (!(info.equals(file)));
    }
  }
}
