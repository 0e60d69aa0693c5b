package com.ibm.voice.server.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads a RandomAccessFile from its current position on.
 */
public class RandomAccessInputStream extends InputStream
{
    private final RandomAccessFile raf;

    public RandomAccessInputStream(RandomAccessFile raf)
    {
        this.raf = raf;
    }

    public int read() throws IOException
    {
        return raf.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return raf.read(b, off, len);
    }

    /** The file stays open: its owner closes it. */
    public void close()
    {
    }
}
