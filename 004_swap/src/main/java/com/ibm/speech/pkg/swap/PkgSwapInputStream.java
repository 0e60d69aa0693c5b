/*
 * Pulls raw package bytes from the wrapped stream in 8192-byte reads and hands each read to a
 * PkgSwapper, which passes its output back through streamBytes into pending. fill moves pending
 * into out once out is used up, and both read methods serve bytes from out.
 */
package com.ibm.speech.pkg.swap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a grammar package from another stream and gives it in the byte order asked for, through
 * a PkgSwapper.
 */
public class PkgSwapInputStream extends InputStream implements PkgSwapper.ByteStreamer
{
    private final InputStream in;
    private final PkgSwapper swapper;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private byte[] out = new byte[0];
    private int pos = 0;
    /**
     * Set once any byte has been read, so the swapper is flushed at end of input only if it was
     * ever given data.
     */
    private boolean fed = false;
    private boolean eof = false;

    public PkgSwapInputStream(InputStream in, ByteOrder order)
    {
        this.in = in;
        this.swapper = new PkgSwapper(order);
    }

    public void streamBytes(ByteBuffer bb)
    {
        while (bb.hasRemaining())
            pending.write(bb.get());
    }

    /** Fills out with more swapped bytes; false at the end of the package. */
    private boolean fill() throws IOException
    {
        byte[] buf = new byte[8192];
        // Loops because a read may produce no swapped bytes yet; it keeps reading until out has
        // bytes or the input is at its end.
        while (pos >= out.length) {
            if (eof)
                return false;
            int n = in.read(buf);
            if (n < 0) {
                eof = true;
                if (fed)
                    swapper.flush(this);
            } else if (n > 0) {
                fed = true;
                swapper.swap(buf, 0, n, this);
            }
            out = pending.toByteArray();
            pending.reset();
            pos = 0;
        }
        return true;
    }

    public int read() throws IOException
    {
        // Masks to 0..255, so a byte 0xFF is returned as 255 and not as -1, which would mean end
        // of stream.
        return fill() ? out[pos++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        if (!fill())
            return -1;
        int n = Math.min(len, out.length - pos);
        System.arraycopy(out, pos, b, off, n);
        pos += n;
        return n;
    }

    public void close() throws IOException
    {
        in.close();
    }
}
