package com.ibm.voice.server.cachemgr;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Public FileCacheInputStream for reading. Provide hooks to notify owner when
 * stream is closed.
 */
public final class FileCacheInputStream extends InputStream {
  private final RandomAccessFile raf;
  private final Listener listener;
  private final Object attachment;
  /**
   * Start position for the first read; set to -1 once the seek is done.
   */
  private int offset;
  private long remaining;
  private boolean closed;

  public FileCacheInputStream(RandomAccessFile raf, int offset, long len,
      Listener listener, Object attachment) {
    this.raf = raf;
    this.offset = offset;
    this.remaining = len;
    this.attachment = attachment;
    this.listener = listener;
    this.closed = false;
  }

  /**
   * Read next byte.
   * 
   * @override InputStream.read()
   */
  public int read() throws IOException {
    // The seek is deferred to the first read, so creating the stream does no file I/O.
    if (offset >= 0) {
      // First call to read, move to correct initial position.
      raf.seek(offset);
      offset = -1;
    }

    if (remaining > 0) {
      remaining--;
      return raf.read();
    }

    return -1;
  }

  /**
   * Read next block of bytes.
   * 
   * @override InputStream.read(byte[]b, int off, int len)
   */
  public int read(byte[] b, int off, int len) throws IOException {
    int nbytes = -1;
    
    if (offset >= 0) {
      // First call to read, move to correct initial position.
      raf.seek(offset);
      offset = -1;
    }

    // Reads never go past the entry length; with nothing remaining the result is -1.
    if (remaining >= len) {
      nbytes = raf.read(b, off, len);
      remaining -= nbytes;
    } else if (remaining > 0) {
      // The cast stays within int range because remaining is less than len here.
      nbytes = raf.read(b, off, (int) remaining);
      remaining -= nbytes;
    }

    return nbytes;
  }

  /**
   * Close stream and notify listener.
   */
  public void close() throws IOException {
    // The flag makes close run once, so the listener is told once and finalize after close does
    // nothing.
    if (!closed) {
      closed = true;
      raf.close();
      listener.streamClosed(this, attachment);
    }
  }

  /**
   * Call close when GC is called.
   */
  protected void finalize() throws Throwable {
    try {
      close();
    } finally {
      super.finalize();
    }
  }

  static interface Listener {
    void streamClosed(FileCacheInputStream stream, Object attachment);
  }
}
