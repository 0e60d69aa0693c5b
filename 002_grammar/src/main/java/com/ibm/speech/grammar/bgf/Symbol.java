package com.ibm.speech.grammar.bgf;

/**
 * A symbol of an alternative: a terminal, a non-terminal or a special symbol.
 */
public abstract class Symbol implements TokenWritable
{
    /** Weights as fixed point scaled by 2^20, as Alt.W2I. */
    public static int W2I(float fVal)
    {
        return Alt.W2I(fVal);
    }
}
