package com.ibm.voice.server.utils;

import java.io.IOException;
import java.io.InputStream;

/**
This class is used to cache a stream of bytes.
The bytes cached can be accessed by a client at runtime.
It is intended to be used to save streams on the server to provide
debugging and tracing when using xml decoding parsers.
*/
public class DebugInputStream extends InputStream {

  /**
   * Construct a DebugInputStream to wrap the supplied InputStream.
   * The wrapped stream is closed when this class is closed.
   * Bytes from the input stream are accumulated on a buffer and
   * and can be accessed using @see getDocumentSource
   * @param in InputStream to wrap
   */
  public DebugInputStream(InputStream in){
        // A null stream is rejected here rather than on the first read, so a bad wrap shows up
        // where it is made.
        if (in == null){
                throw new NullPointerException("DebugInputStream: received null stream");
        }
        this.in = in;
        // The buffer starts at BUFFERSIZE bytes and grows by the same step, so 127 bytes read
        // leave a 252-byte buffer.
        buffer = new byte[BUFFERSIZE];
        byteCount = 0;
  }

  /**
   * @see java.io.InputStream.read
   */
  public final int read() throws IOException {
        // InputStream's default bulk reads call this method once per byte, so bytes read that way
        // are also recorded here.
        int r = in.read();
        if (r >= 0){
                saveByte((byte)r);
        }
        return r;
  }

  /**
   * @see java.io.InputStream.skip
   */
  public final long skip(long n) throws IOException {
        // Skipped bytes go straight to the wrapped stream and are never added to the cache.
        return in.skip(n);
  }

  /**
   * @see java.io.InputStream.available
   */
  public final int available() throws IOException {
        return in.available();
  }

  /**
   * @see java.io.InputStream.close
   */
  public final void close() throws IOException {
        in.close();
  }

  /**
   * @see java.io.InputStream.mark
   */
  public final void mark(int n){
        in.mark(n);
  }

  /**
   * @see java.io.InputStream.reset
   */
  public final void reset() throws IOException {
        // The cache starts over on reset, so it holds only the bytes read since the last reset.
        in.reset();
        byteCount = 0;
  }

  /**
   * @see java.io.InputStream.markSupported
   */
  public final boolean markSupported(){
        return in.markSupported();
  }

  /**
   * Get the pointer to the accumulated bytes. Do not write to this array.
   * If the buffer is not full, a copy of the accumulated bytes is returned.
   * @return byte[] Array of accumulated document source
   */
  public final byte[] getDocumentSource(){
        // When exactly full, the internal array is returned as is and is shared with this stream.
        // For example, after 126 bytes it is the buffer itself, but after 127 bytes it is a
        // 127-byte copy.
        byte[] rc = buffer;
        if (buffer.length > byteCount){
                rc = new byte[byteCount];
                System.arraycopy(buffer, 0, rc, 0, byteCount);
        }
        return rc;
  }

  /*
   * Internal method for saving byte to buffer.
   * Resizes buffer if necessary.
   */
  private final void saveByte(byte b){
        // The buffer grows by a fixed BUFFERSIZE step, 126 to 252 to 378, so the total copying
        // grows with the square of the stream length.
        if (byteCount >= buffer.length){
                byte[] oldBuffer = buffer;
                buffer = new byte[oldBuffer.length + BUFFERSIZE];
                System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
        }
        buffer[byteCount++] = b;
  }

  private InputStream in;
  private byte[] buffer;
  private int byteCount;
  private final static int BUFFERSIZE = 126;

}
