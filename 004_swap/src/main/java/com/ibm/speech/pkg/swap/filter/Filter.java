package com.ibm.speech.pkg.swap.filter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Turns bytes read in one byte order into bytes in the output order. filter is called with at
 * least getMinimumLength bytes remaining; it takes what it handles from the buffer and returns
 * the output, or null.
 */
public abstract class Filter
{
    protected final ByteOrder order;
    protected int minimumLength;

    public Filter(ByteOrder order, int minimumLength)
    {
        this.order = order;
        this.minimumLength = minimumLength;
    }

    public int getMinimumLength()
    {
        return minimumLength;
    }

    public abstract ByteBuffer filter(ByteBuffer bb);
}
