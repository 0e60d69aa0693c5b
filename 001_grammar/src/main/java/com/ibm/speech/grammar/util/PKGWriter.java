package com.ibm.speech.grammar.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a grammar package to a channel, in this machine's byte order: "PKG1", the header length
 * (16), the number of sections and their length, then each section as a 4-byte tag, its kind
 * (BYTES, INTS or BGF, which tells how to swap it) and length, and its bytes. Integers inside a
 * section must already be in this machine's byte order.
 */
public class PKGWriter
{
    public static final int BYTES = 0, INTS = 1, BGF = 2;

    private final WritableByteChannel channel;
    private final List sections = new ArrayList();

    public PKGWriter(WritableByteChannel channel)
    {
        this.channel = channel;
    }

    public void addSection(String tag, int kind, byte[] data)
    {
        if (tag.length() != 4)
            throw new IllegalArgumentException("section tag must have 4 characters: " + tag);
        sections.add(new Object[] { tag, new Integer(kind), data });
    }

    public void addText(String tag, String text) throws UnsupportedEncodingException
    {
        addSection(tag, BYTES, text.getBytes("UTF-8"));
    }

    /** Writes the package; returns its length. */
    public int write() throws IOException
    {
        int dataLen = 0;
        for (int i = 0; i < sections.size(); i++)
            dataLen += 12 + ((byte[]) ((Object[]) sections.get(i))[2]).length;
        ByteBuffer bb = ByteBuffer.allocate(16 + dataLen).order(ByteOrder.nativeOrder());
        bb.put("PKG1".getBytes("US-ASCII")).putInt(16).putInt(sections.size()).putInt(dataLen);
        for (int i = 0; i < sections.size(); i++) {
            Object[] s = (Object[]) sections.get(i);
            byte[] data = (byte[]) s[2];
            bb.put(((String) s[0]).getBytes("US-ASCII")).putInt(((Integer) s[1]).intValue())
              .putInt(data.length).put(data);
        }
        bb.flip();
        int n = bb.remaining();
        while (bb.hasRemaining())
            channel.write(bb);
        return n;
    }

    /** A grammar's header, tokens and strings as one BGF section body, in this machine's order. */
    public static byte[] grammarBytes(int[] header, int[] tokens, byte[] pool)
    {
        ByteBuffer bb = ByteBuffer.allocate(4 * (header.length + tokens.length) + pool.length)
                                  .order(ByteOrder.nativeOrder());
        for (int i = 0; i < header.length; i++)
            bb.putInt(header[i]);
        for (int i = 0; i < tokens.length; i++)
            bb.putInt(tokens[i]);
        bb.put(pool);
        return bb.array();
    }
}
