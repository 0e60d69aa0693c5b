package com.ibm.speech.grammar.srgs;

/**
 * A sequence of expansions, repeated repeatMin to repeatMax times (Integer.MAX_VALUE: no upper
 * bound), with the weight it has as an alternative of a one-of (negative: none given).
 */
public class Item extends SRGSObjectCollection
{
    public int repeatMin = 1;
    public int repeatMax = 1;
    public float weight = -1f;

    public boolean isRepeated()
    {
        return repeatMin != 1 || repeatMax != 1;
    }
}
