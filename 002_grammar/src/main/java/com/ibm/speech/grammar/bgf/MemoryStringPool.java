/*
 * Keeps each distinct string once, numbered from 1 in the order it was first added. It writes the
 * id back into the Text, and produces the pool bytes in that same order.
 */
package com.ibm.speech.grammar.bgf;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A string pool held in memory.
 */
public class MemoryStringPool implements StringPool
{
    /**
     * Maps each string to its index; its insertion order is what lets getBytes write the strings
     * in index order.
     */
    private final LinkedHashMap indexes = new LinkedHashMap();

    public int add(Text text) throws StringPoolException
    {
        String s = text.getString();
        if (s == null)
            throw new StringPoolException("null string");
        // An embedded NUL is refused because each string's end in the pool bytes is marked by a
        // NUL.
        if (s.indexOf('\0') >= 0)
            throw new StringPoolException("string holds a NUL: " + s);
        Integer index = (Integer) indexes.get(s);
        if (index == null) {
            // Caps the pool at Token.MAX_VALUE strings, so every index fits in a token's 24-bit
            // value.
            if (indexes.size() >= Token.MAX_VALUE)
                throw new StringPoolException("string pool full");
            index = new Integer(indexes.size() + 1);
            indexes.put(s, index);
        }
        // A duplicate string reuses its first index, so two Texts holding "yes" both get the same
        // id.
        text.setId(index.intValue());
        return index.intValue();
    }

    public int getCount()
    {
        return indexes.size();
    }

    public byte[] getBytes(String encoding) throws UnsupportedEncodingException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Iterator i = indexes.keySet().iterator(); i.hasNext();) {
            byte[] b = ((String) i.next()).getBytes(encoding);
            out.write(b, 0, b.length);
            // Ends each string with a NUL terminator.
            out.write(0);
        }
        return out.toByteArray();
    }
}
