package com.ibm.speech.grammar.bgf;

import java.io.UnsupportedEncodingException;

/**
 * The strings of a binary grammar, each stored once and named by its index: the first string added
 * has index 1, so 0 means "none". The pool's bytes are the strings in index order, each ended by
 * a NUL.
 */
public interface StringPool
{
    public int add(Text text) throws StringPoolException;

    public int getCount();

    public byte[] getBytes(String encoding) throws UnsupportedEncodingException;
}
