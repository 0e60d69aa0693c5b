/*
 * Wraps a stream so that a VoiceXML DOCTYPE declaration is inserted just before the root <vxml
 * element when the document declares none. The constructor reads the start of the stream into a
 * header buffer and grows it in 128-byte steps until processProlog finds either a "<vxml " tag or
 * an existing <!DOCTYPE, or the input ends. read then serves the buffered bytes through
 * readHeader, substituting DOCTYPE characters at the offset of the root element. Once the buffer
 * runs out, read continues straight from the wrapped stream. The byte-array read, skip, mark and
 * reset methods go to the defaults of InputStream, which end up calling read() byte by byte.
 */
package com.ibm.voice.server.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class DTDInputStream extends InputStream
{
    public DTDInputStream(InputStream in)
    {
        this.in 	= in;
        headerDone= false;
        headerPos	= 0;

        ReadableByteChannel rbc = Channels.newChannel(in);

        header      = ByteBuffer.allocate(MAX_HEADER_LEN);
        // -2 means no tag has been found yet; it stays so if the stream ends or fails before
        // either tag is seen.
        offset		= -2;
        try {
            int repeat = 1;
            int bytesRead= 0;
            int restartFrom= 0;
            do { // DOCTYPE or prolog can be in next buffer on the stream
                bytesRead = rbc.read(header);
                header.flip();
                // On a repeat pass the scan resumes one byte before where the last pass stopped,
                // so the bytes already checked are not scanned again.
                if(restartFrom > 0) header.position(restartFrom  - 1);
                offset = processProlog(header);
                if(offset == -2) {
                    // Growth step: the filled bytes are copied into a buffer 128 bytes larger
                    // (256, then 384, and so on), left in write mode so that the next channel read
                    // appends after them.
                    restartFrom= header.position();
                    header.rewind();
                    ByteBuffer tmp = header;
                    repeat++;
                    header= ByteBuffer.allocate(MAX_HEADER_LEN * repeat);
                    header= header.put(tmp); 
                }
            } while ((offset == -2 && bytesRead > 0));
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
        // Rewinding (or flipping a buffer still being filled) makes read() replay the buffered
        // bytes from the first one.
        if(offset == -2) header.flip();
        else header.rewind();
    } // DTDInputStream

    public final int read() throws IOException
    {
        // Until the header runs out, every byte goes through readHeader so that the DOCTYPE can be
        // inserted.
        if(!headerDone) return readHeader();
        else return in.read();
    }

    public final int read(byte[] b) throws IOException
    {
        return super.read(b);
    } // read()

    public final int read(byte[] b, int off, int len) throws IOException
    {
        return super.read(b, off, len);
    } // read()

    public final long skip(long n) throws IOException
    {
        return super.skip(n);
    } // skip()

    public final int available() throws IOException
    {
        // Adds the header bytes not yet served: the header length, plus the DOCTYPE length when
        // one is inserted, minus the bytes already returned.
        return in.available() + (headerDone ? 0 : header.limit() + (offset >= 0 ? DOCTYPE_LEN : 0) - headerPos); 
    } // available()

    public final void close() throws IOException
    {
        in.close();
    } // close()

    public final void mark(int n)
    {
        super.mark(n);
    } // mark()

    public final void reset() throws IOException
    {
        super.reset();
    } // reset()

    public final boolean markSupported()
    {
        // false tells callers not to rely on mark and reset, which keep the default behaviour of
        // InputStream.
        return false;
    } // markSupported()

    /**
     * Discover prolog and DOCTYPE
     * @return -1 if DOCTYPE exists
     *         -2 if it is necessary to process more bytes
     *         otherwise position of the vxml root element
     */
    private final int processProlog(ByteBuffer b)
    {
        int vxmlPos= -2;

        byte[] buf = new byte[8];
        char c = 0;
        int i=0;
        // More than 9 bytes must remain so that the '<' and the 8 bytes after it can be read
        // without underflow.
        while(b.remaining() > 9) { // skip everything up to the next '<'
            c = (char)b.get(); i++;
            if(c != '<') continue;
            b.get(buf);   i+= buf.length;
            if(buf[0] == 'v' &&
               buf[1] == 'x' &&
               buf[2] == 'm' &&
               buf[3] == 'l' &&
               buf[4] == ' ') {
                // Index of the '<' itself: the position is past the '<' plus 8 bytes, so 9 is
                // subtracted.
                vxmlPos = b.position() - buf.length - 1 ;
                break;                
            } else if(buf[0] == '!' &&
               buf[1] == 'D' &&
               buf[2] == 'O' &&
               buf[3] == 'C' &&
               buf[4] == 'T' &&
               buf[5] == 'Y' &&
               buf[6] == 'P' &&
               buf[7] == 'E') {
               // -1 marks a document that already declares a DOCTYPE, so nothing is inserted.
               vxmlPos = -1;   
               break;                
            }
        } // while
        return vxmlPos;
    }

    private final int readHeader() throws IOException
    {
        int b = -1;
        // While headerPos is in offset..offset+39 (DOCTYPE_LEN is 40), DOCTYPE chars are returned
        // and the header does not advance. For example, with the root at offset 22, positions 0-21
        // come from the header, positions 22-61 from DOCTYPE, and header byte 22 is returned at
        // position 62.
        if(headerPos >= offset && headerPos <= offset + DOCTYPE_LEN - 1 && offset >= 0) {
            b = DOCTYPE.get(headerPos - offset);
        } else {
            // Masking keeps bytes 0x80-0xFF in the range 0-255, so they are not taken as -1, end
            // of stream.
            if(header.hasRemaining()) b= header.get() & 0xFF;
            else {
                headerDone = true;
                // header exhausted - continue with the underlying stream
                b = in.read();
            }
        }
        headerPos++;
        return b;
    } // readHeader()

    private InputStream in;
    private int offset;
    private ByteBuffer header;
    private boolean headerDone;
    private int headerPos;


    public static CharBuffer DOCTYPE= CharBuffer.wrap("<!DOCTYPE vxml SYSTEM \"vxml20-1115.dtd\">");
    public static int DOCTYPE_LEN= DOCTYPE.length();
    /**
     * The size of the first read and the step by which the header buffer grows.
     */
    private static final int MAX_HEADER_LEN = 128;
}
