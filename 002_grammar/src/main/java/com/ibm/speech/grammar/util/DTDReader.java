package com.ibm.speech.grammar.util;

import com.ibm.voice.server.common.log.ITracer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * A <code>Reader</code> that inserts the required JSGF DTD document element
 * <code>DOCTYPE</code> into the declaration prolog of a JSGF document. This
 * implementation does not support <code>mark()</code> and <code>reset()</code>
 * methods.
 */
public class DTDReader extends Reader {
  
  private final static String CLASS_NAME="util.DTDReader.class";
  static final ITracer tracer = MessageLogger.tracer;

  static final private String docKey = "<!DOCTYPE";
  
  private BufferedReader in;
  private StringReader prefixReader; 
 
  /**
   * Create a reader that inserts JSGF DTD line if missing.
   * 
   * @param in     the reader to be embedded
   * @param action the actions to inserted into the stream
   * @param prefix the element before which the actions are inserted
   */
  public DTDReader(final Reader in, String action, String prefix) {
    // The field is still unset here, so the source is always wrapped
    if(!(this.in instanceof BufferedReader))
      this.in = new BufferedReader(in);
    else
      this.in = (BufferedReader) in;
    
    prefixReader = null;
    try {
      processProlog(this.in, action, prefix);
    } catch(IOException e) {}
  }
 
  /**
   * Read a single character.
   * 
   * @return the character read, or -1 if the end of the stream has been reached
   */
  public final int read() throws IOException {
    // Reader's default read() goes through read(char[], int, int), so the inserted text is
    // included here.
    return super.read(); 
  }

  /**
   * Read characters into an array.
   * 
   * @param cbuf Destination buffer
   * 
   * @return The number of characters read, or -1 if the end of the stream has
   *         been reached
   */
  public final int read(char[] cbuf) throws IOException {
    return super.read(cbuf);
  }
 
  /**
   * Read characters into a portion of an array.
   * 
   * @param cbuf Destination buffer
   * @param off  Offset at which to start storing characters
   * @param len  Maximum number of characters to read
   * 
   * @return The number of characters read, or -1 if the end of the stream has
   *         been reached
   */
  public final int read(char[] cbuf, int off, int len) throws IOException {
      if(null == prefixReader) {
          return in.read(cbuf, off, len);
        } else {
          int prefixLen = prefixReader.read(cbuf, off, len);
          if(prefixLen < 0) {
            return in.read(cbuf, off, len);
          } else {
            // Fill the rest of the same buffer from the content, so the inserted text and the
            // following element arrive together in one call.
            int contentLen = in.read(cbuf, off+prefixLen, len-prefixLen);
            // Once the content is exhausted, return only the characters taken from the prefix.
            if(contentLen < 0) {
              contentLen = 0;
            }
            
            return prefixLen + contentLen;
          }
        }
    }
 
  /**
   * Skip characters.
   * 
   * @param n The number of character to be skipped.
   */
  public final long skip(long n) throws IOException {
    return super.skip(n); 
  }
 
  /**
   * Tell whether stream is ready to be read.
   * 
   * @return <code>True</code> is the buffer is not empty, or if the underlying
   *         character stream is ready.
   */
  public final boolean ready() throws IOException {
    return in.ready();
  }
 
  /**
   * Tell whether this stream supports the mark() operation, which it does not.
   * 
   * @return <code>false</code>
   */
  public final boolean markSupported() {
    return false;
  }
 
  /**
   * Close the stream
   * 
   * @throws IOException if there if an error closing the underlying read
   */
  public final void close() throws IOException {
    in.close();
  }

  /**
   * Throws an <code>IOException</code> if called.
   * 
   * @param readAheadLimit ignored
   */
  public final void mark(int readAheadLimit) throws IOException {
    super.mark(readAheadLimit);
  }
    
  /**
   * Throws an <code>IOException</code> if called.
   */
  public final void reset() throws IOException {
    super.reset();
  }
  
  private final void processProlog(BufferedReader in, String actions, String prefix)
      throws IOException {
    
      // Turn a bare element name into its opening-tag form, so "grammar" matches as "<grammar ".
      if(!prefix.startsWith("<"))              prefix = "<" + prefix;
        if(!prefix.endsWith(" "))                  prefix = prefix + " ";
      
        // Chunks overlap by the longer of the prefix and the DOCTYPE key, so a match that crosses
        // a chunk boundary is still found. For example, "<grammar " has 9 characters, so each scan
        // starts 119 characters after the previous one.
        int docCharIndex = -prefix.length();
        if(-docCharIndex < docKey.length())
          docCharIndex = -docKey.length();
        
        // Scan the input in overlapping chunks of 128 characters
        int chunkSize = 128;
        char[] cbuf = new char[chunkSize];
        int off = 0;
 
      while(true) {
        // The mark limit covers both the skip and the read, so reset() always returns to the
        // unconsumed start of the stream.
        in.mark(chunkSize + off);
        if(0 != off) {
          in.skip(off);
        }
        int strLen = in.read(cbuf, 0, chunkSize);
        in.reset();
        
          // When the input ends without a match, nothing is inserted.
          if(strLen < 0) {
            return;
          } else {
              String temp = new String(cbuf, 0, strLen);
              int offset = temp.indexOf(docKey);
              // When a DOCTYPE is already present, prefixReader stays null and reads pass straight
              // through.
              if(offset >= 0) {
                return;
              } else {
                offset = temp.indexOf(prefix);
                if(offset >= 0) {
                  int markPos = off + offset;
                  // Consume everything before the element and keep it, followed by the actions, as
                  // the text served first.
                  char[] data = new char[markPos];
                  int dataLen = in.read(data, 0, markPos);
                  String result = (new String(data, 0, dataLen)).concat(actions);
                  if(tracer.isLevel3())
                      tracer.trace(null, 16L, CLASS_NAME, "processProlog", "Adding DOCTYPE:"+  actions);
                  prefixReader = new StringReader(result);
                  break;
                } else {
                  off += chunkSize+docCharIndex;
                }
              }
          }
      }
      
    }
  
}
