package com.ibm.speech.grammar.bgf;

import java.io.IOException;

/**
 * A part of a grammar that puts its text into the string pool and writes itself as tokens.
 */
public interface TokenWritable
{
    public int tokenCount();

    public void poolText(StringPool sp) throws StringPoolException;

    public void writeTokens(Token.TokenDataOutputStream dos) throws IOException;
}
