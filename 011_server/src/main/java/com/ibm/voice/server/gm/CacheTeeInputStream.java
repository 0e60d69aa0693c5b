/*
 * Passes reads through from the wrapped stream and writes each byte actually returned to the copy
 * stream, in order, so the copy ends up holding exactly what the caller consumed.
 */
package com.ibm.voice.server.gm;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a stream and writes every byte read to the cache file as well.
 */
class CacheTeeInputStream extends FilterInputStream
{
    private final OutputStream copy;

    CacheTeeInputStream(InputStream in, OutputStream copy)
    {
        super(in);
        this.copy = copy;
    }

    public int read() throws IOException
    {
        int b = in.read();
        // A result of -1 signals end of stream and is not copied.
        if (b >= 0)
            copy.write(b);
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = in.read(b, off, len);
        if (n > 0)
            copy.write(b, off, n);
        return n;
    }

    public long skip(long n) throws IOException
    {
        // Reads rather than skips, in chunks of at most 8192 bytes, so skipped bytes reach the
        // copy; example: n = 20000 reads 8192, 8192, then 3616.
        byte[] buf = new byte[(int) Math.min(n, 8192)];
        long done = 0;
        for (int r; done < n && (r = read(buf, 0, (int) Math.min(buf.length, n - done))) > 0;)
            done += r;
        return done;
    }

    public boolean markSupported()
    {
        return false;
    }
}
