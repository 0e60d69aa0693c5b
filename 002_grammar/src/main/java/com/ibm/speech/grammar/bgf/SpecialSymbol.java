/*
 * Provides the three special rules as shared constants. Each one writes itself as a single Special
 * token whose value is its code, and none of them adds text to the string pool.
 */
package com.ibm.speech.grammar.bgf;

import java.io.IOException;

/**
 * The special rules: NULL matches nothing and always succeeds, VOID never matches, GARBAGE
 * matches any speech.
 */
public class SpecialSymbol extends Symbol
{
    /**
     * Codes 0, 1 and 2 match the values that SpecialToken documents for NULL, VOID and GARBAGE.
     */
    public static final SpecialSymbol NULL = new SpecialSymbol(0, "$NULL");
    public static final SpecialSymbol VOID = new SpecialSymbol(1, "$VOID");
    public static final SpecialSymbol GARBAGE = new SpecialSymbol(2, "$GARBAGE");

    private final int code;
    private final String name;

    private SpecialSymbol(int code, String name)
    {
        this.code = code;
        this.name = name;
    }

    public int tokenCount()
    {
        return 1;
    }

    /**
     * Does nothing, because a special symbol is written only as its code and has no string.
     */
    public void poolText(StringPool sp)
    {
    }

    public void writeTokens(Token.TokenDataOutputStream dos) throws IOException
    {
        new Token.SpecialToken(code).write(dos);
    }

    public String toString()
    {
        return name;
    }
}
