/*
 * Builds both 256-entry conversion tables once, when the interface is initialized, by decoding
 * each byte of one law to a linear sample and encoding that sample in the other law.
 */
package com.ibm.voice.server.common.af;

/**
 * The G.711 tables the audio filters convert with: u8toa8_lut maps a u-law byte to the a-law byte
 * of the same sample, a8tou8_lut the other way.
 */
public interface G711Constants
{
    public static final byte[] u8toa8_lut = Tables.build(true);
    public static final byte[] a8tou8_lut = Tables.build(false);

    static final class Tables
    {
        /** Linear value (16 bit) of a u-law byte. */
        static int ulaw2linear(int u)
        {
            // u-law bytes are stored inverted, so complementing first gives sign bit 0x80, segment
            // bits 0x70 and mantissa bits 0x0f.
            u = ~u & 0xff;
            int t = ((u & 0x0f) << 3) + 0x84;
            t <<= (u & 0x70) >> 4;
            return (u & 0x80) != 0 ? (0x84 - t) : (t - 0x84);
        }

        /** Linear value (16 bit) of an a-law byte. */
        static int alaw2linear(int a)
        {
            a ^= 0x55;
            int t = (a & 0x0f) << 4;
            int seg = (a & 0x70) >> 4;
            if (seg == 0)
                t += 8;
            else
                t = (t + 0x108) << (seg - 1);
            return (a & 0x80) != 0 ? t : -t;
        }

        static int linear2alaw(int pcm)
        {
            int mask;
            if (pcm >= 0) {
                mask = 0xd5;
            } else {
                mask = 0x55;
                // Negative samples become their one's-complement magnitude, so -1 maps to 0.
                pcm = -pcm - 1;
            }
            int seg = 0;
            // Finds the segment as the number of times the limit 0xff must double, adding one bit
            // each time, before it holds pcm; 8 means beyond 0x7fff, which clips to the largest
            // code.
            for (int end = 0xff; seg < 8 && pcm > end; seg++)
                end = (end << 1) | 1;
            if (seg >= 8)
                return 0x7f ^ mask;
            int aval = seg << 4;
            aval |= (seg < 2) ? (pcm >> 4) & 0x0f : (pcm >> (seg + 3)) & 0x0f;
            return aval ^ mask;
        }

        public static int linear2ulaw(int pcm)
        {
            int mask;
            if (pcm < 0) {
                pcm = 0x84 - pcm;
                mask = 0x7f;
            } else {
                pcm += 0x84;
                mask = 0xff;
            }
            if (pcm > 0x7fff)
                pcm = 0x7fff;
            int seg = 0;
            for (int end = 0xff; seg < 8 && pcm > end; seg++)
                end = (end << 1) | 1;
            int uval = (seg << 4) | ((pcm >> (seg + 3)) & 0x0f);
            return uval ^ mask;
        }

        static byte[] build(boolean uToA)
        {
            byte[] lut = new byte[256];
            // Example: u-law 0xff decodes to 0 and encodes as a-law 0xd5; a-law 0xd5 decodes to 8
            // and encodes as u-law 0xfe.
            for (int i = 0; i < 256; i++)
                lut[i] = (byte) (uToA ? linear2alaw(ulaw2linear(i)) : linear2ulaw(alaw2linear(i)));
            return lut;
        }
    }
}
