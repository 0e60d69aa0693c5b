/*
 * Shares one underlying InputStream among several readers, each of which gets its own InputStream
 * view that replays the same bytes at its own pace. Readers are registered with newClient, and
 * sealClientList then does the first fill of a single shared buffer. Later refills happen in
 * needMoreData, and only once the number of readers asking for more equals the number of open
 * readers. The buffer array is also the monitor for the counters and offsets, and the last reader
 * to close releases the proxied stream and HTTP connection.
 */
package com.ibm.voice.server.resmgr;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.ILogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class BroadcastStreamMgr {
   private static final String CLASS = "BroadcastStreamMgr";

   private static final int DEFBUFFERSZ = 16384;
   /**
    * Default wait for a refill, 300 000 ms (five minutes); a reader that waits longer is closed.
    */
   private static final int DEFREADTIMEOUT = 300 * 1000; // millis

   private ID sid;
   private final InputStream proxiedStream;
   private HttpURLConnection httpConnection;
   /**
    * Open ClientInputStreams; when this reaches zero in deleteClient, the proxied stream is
    * closed.
    */
   private int clients;
   /**
    * Readers currently asking for a refill of the present chunk; set back to zero after each
    * refill.
    */
   private int clientsStarving;
   /**
    * Holds only the latest chunk read from the proxied stream, and is the lock and wait/notify
    * object for the fields below.
    */
   private final byte[] buffer;
   /**
    * Stream position of buffer[0]; after reads of 16384 and then 1000 bytes, this is 16384 and
    * streamLen is 17384, so position 16500 is at buffer[116].
    */
   private long bufferOffset;
   /**
    * Byte count of the last read, or -1 at end of stream, which makes every reader return -1.
    */
   private int bufferLen;
   /**
    * Once set, every later client read throws an IOException carrying its message.
    */
   private IOException ioException;
   private long streamLen;
   private long readTimeout;

   public BroadcastStreamMgr(ID sid, InputStream proxiedStream) {
      this(sid, proxiedStream, null, DEFBUFFERSZ);
   }

   public BroadcastStreamMgr(ID sid, InputStream proxiedStream, HttpURLConnection httpConnection) {
      this(sid, proxiedStream, httpConnection, DEFBUFFERSZ);
   }

   public BroadcastStreamMgr(ID sid, InputStream proxiedStream, HttpURLConnection httpConnection, int bufferSize) {
      this.sid = sid;
      this.clients = 0;
      this.clientsStarving = 0;
      this.proxiedStream = proxiedStream;
      this.httpConnection = httpConnection;
      this.buffer = new byte[bufferSize];
      this.bufferOffset = 0L;
      this.bufferLen = 0;
      this.streamLen = 0L;
      this.ioException = null;
      this.readTimeout = DEFREADTIMEOUT;
   }

   public void setReadTimeout(long readTimeout) {
      // Zero is refused because Object.wait(0) has no time limit, so a stalled source would block
      // waiting readers forever.
      if (readTimeout <= 0L)
         throw new IllegalArgumentException("readTimeout <= 0");
      this.readTimeout = readTimeout;
   }

   public InputStream newClient() {
      // Counted under the lock because needMoreData compares clientsStarving against this count.
      synchronized(buffer) {
         clients++;
      }
      ClientInputStream is = new ClientInputStream(this);
      if (ResourceManager.tracer.isLevel1())
         ResourceManager.tracer.trace(sid, 2048L, CLASS, "newClient", "ClientInputStream created: " + is);
      return is;
   }

   public void sealClientList() {
      if (ResourceManager.tracer.isLevel1())
         ResourceManager.tracer.trace(sid, 2048L, CLASS, "sealClientList", "start reading: " + proxiedStream);
      // The first fill; readers should exist before this so that each, starting at position 0,
      // still finds those bytes buffered.
      synchronized(buffer) {
         readToBuffer();
      }
   }

   /**
    * Callers hold the buffer lock, since this rewrites the offsets readers use to index the
    * buffer.
    */
   private void readToBuffer() {
      try {
         bufferOffset = streamLen > 0L ? streamLen : 0L;
         bufferLen = proxiedStream.read(buffer, 0, buffer.length);
         streamLen += bufferLen;
         if (bufferLen == -1 && ResourceManager.tracer.isLevel1())
            ResourceManager.tracer.trace(sid, 2048L, CLASS, "readToBuffer", "end of stream: " + proxiedStream);
      } catch(IOException ioe) {
         ResourceManager.tracer.exception(sid, CLASS, "readToBuffer", ioe);
         // Stored rather than thrown so every reader, not only the one that triggered the refill,
         // sees the failure.
         ioException = ioe;
      }
   }

   /*
    * Must only be called by ClientInputStream.close()
    */
   void deleteClient(ClientInputStream is) throws IOException {
      if (ResourceManager.tracer.isLevel1())
         ResourceManager.tracer.trace(sid, 2048L, CLASS, "deleteClient", "ClientInputStream closed: " + is);
      synchronized(buffer) {
         clients--;
         // Only the last reader closes the source; otherwise waiters are woken so that their retry
         // compares against the smaller client count, where they may now be enough to trigger a
         // refill.
         if (clients == 0) {
            try {
               proxiedStream.close();
            } finally {
               // In the finally block so the connection is disconnected even when closing the
               // stream throws.
               if (httpConnection != null)
                  httpConnection.disconnect();
            }
         } else buffer.notifyAll();
      }
   }

   /*
    * Must only be called by ClientInputStream.read()
    */
   void needMoreData(ClientInputStream is) throws IOException {
	   final String METH = "needMoreData";
      long blockedAt = 0L;
      try {
         synchronized(buffer) {
            clientsStarving++;
            if(ResourceManager.tracer.isLevel3())ResourceManager.tracer.trace(sid, 8192L, CLASS, METH, toString());
            // The reader whose request brings clientsStarving up to clients does the refill; with
            // three readers, the first two wait and the third reads and wakes them.
            if (clientsStarving < clients) {
               // someone else is already reading the (slow) stream:
               // wait for them
               blockedAt = System.currentTimeMillis();
               long lenBefore = streamLen;
               // Returns on a refill, on a deleteClient, or after readTimeout ms; the caller's
               // read then retries.
               buffer.wait(readTimeout);
               // No refill happened while waiting: withdraw this request, as the caller either
               // retries (and asks again) or closes.
               if (streamLen == lenBefore && ioException == null)
                  clientsStarving--;
            } else {
               readToBuffer();
               clientsStarving = 0;
               buffer.notifyAll();
            }
         }
         // Checked outside the lock; closing the reader also takes it out of the client count.
         if (blockedAt > 0L && readTimeout > 0L && (System.currentTimeMillis() - blockedAt) > readTimeout) {
            is.close();
            throw new IOException("Read timeout: stream closed.");
         }
      } catch(InterruptedException e) {
	     ILogger logger = ResourceManager.logger;
	     logger.exception(sid, 2L, CLASS, METH, e);
         // Wrapped because InputStream read methods may only throw IOException.
         throw new IOException(e.toString());
      }
   }

   public String toString() {
      StringBuffer buf = new StringBuffer(150);
      buf.append('[').append(CLASS);
      buf.append(":clients=").append(clients);
      buf.append(":clientsStarving=").append(clientsStarving);
      buf.append(']');
      return buf.toString();
   }

   /**
    * Releases the stream and connection if the manager is collected while readers are still open.
    */
   protected void finalize() throws Throwable {
      try {
         bufferLen = -1;
         streamLen = -1L;
         ioException = null;
         if (proxiedStream != null)
            proxiedStream.close();
         if (httpConnection != null)
            httpConnection.disconnect();
      }finally{
         super.finalize();
      }
   }

   /**
    * One reader's view: readOffset is its own stream position, while the buffer, offsets and
    * status come from the manager.
    */
   private final static class ClientInputStream extends InputStream {

      private BroadcastStreamMgr bstream;
      private int readOffset;

      private ClientInputStream(BroadcastStreamMgr bstream) {
         this.bstream = bstream;
         this.readOffset = 0;
      }

      /**
       * Clearing bstream makes a second close do nothing, so each reader lowers the count once.
       */
      public void close() throws IOException {
         if (bstream != null) {
            bstream.deleteClient(this);
            bstream = null;
         }
      }

      public int read() throws IOException {
         if (bstream == null)
            throw new IOException("Stream closed");
         if (bstream.ioException != null)
            throw new IOException(bstream.ioException.getMessage());
         if (bstream.bufferLen == -1)
            return -1;
         // A position below streamLen lies in the current chunk; & 0xFF returns the byte as 0 to
         // 255.
         if (readOffset < bstream.streamLen) {
            int b = bstream.buffer[(int)(readOffset - bstream.bufferOffset)] & 0xFF;
            readOffset++;
            return b;
         }
         bstream.needMoreData(this);
         return read();
      }

      public int read(byte[] b, int off, int len) throws IOException {
         if (bstream == null)
            throw new IOException("Stream closed");         
         if (bstream.ioException != null)
            throw new IOException(bstream.ioException.getMessage());
         if (bstream.bufferLen == -1)
            return -1;
         // Unread bytes of the current chunk; bufferOffset 16384, bufferLen 1000, readOffset 16500
         // and len 4096 give 884, copied from buffer[116].
         int bytesToRead = (int)bstream.bufferOffset + bstream.bufferLen - readOffset;
         if (bytesToRead > 0) {
            if (bytesToRead > len)
               bytesToRead = len;
            System.arraycopy(bstream.buffer, (int)(this.readOffset - bstream.bufferOffset), b, off, bytesToRead);
            readOffset += bytesToRead;
            return bytesToRead;
         }
         bstream.needMoreData(this);
         return read(b, off, len);
      }

      /**
       * Closing here drops an abandoned reader from the count, so the other readers can still get
       * refills.
       */
      protected void finalize() throws Throwable {
         try {
            close();
         }finally {
            super.finalize();
         }
      }

   }


}
