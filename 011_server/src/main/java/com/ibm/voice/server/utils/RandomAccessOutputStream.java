package com.ibm.voice.server.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes to a RandomAccessFile at its current position.
 */
public class RandomAccessOutputStream extends OutputStream
{
    private final RandomAccessFile raf;

    public RandomAccessOutputStream(RandomAccessFile raf)
    {
        this.raf = raf;
    }

    public void write(int b) throws IOException
    {
        raf.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        raf.write(b, off, len);
    }

    /** The file stays open: its owner closes it. */
    public void close()
    {
    }
}
