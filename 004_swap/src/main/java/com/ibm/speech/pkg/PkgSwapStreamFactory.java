package com.ibm.speech.pkg;

import com.ibm.speech.pkg.swap.PkgSwapInputStream;
import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * Tells the byte order of a grammar package and reads a package in the byte order asked for.
 */
public class PkgSwapStreamFactory
{
    /**
     * @param bytes the first bytes of a package (8 at least)
     * @return the package's byte order, or null if fewer than 8 bytes are given
     * @throws PkgException if the bytes are not a package's
     */
    public static ByteOrder detectByteOrder(byte[] bytes) throws PkgException
    {
        return com.ibm.speech.pkg.swap.PkgSwapper.detectByteOrder(bytes);
    }

    /**
     * A stream of the package in, in the byte order order.
     */
    public static InputStream makeStream(InputStream in, ByteOrder order)
    {
        return new PkgSwapInputStream(in, order);
    }
}
