package com.ibm.speech.pkg.swap.filter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

/**
 * Swaps the byte order of a grammar package. A package is "PKG1", three integers (header length
 * 16, the number of sections, the length of the sections), then each section: a 4-byte tag, its
 * kind and length as integers, and its bytes. Kind 0 is bytes, kind 1 integers, kind 2 a binary
 * grammar (80-byte header of integers, integer tokens, then string bytes). The filter works
 * through a stack of components, one per part still to come; when the stack is empty the package
 * is done and getMinimumLength gives 0.
 */
public class PKGFilter extends Filter
{
    public static final int BYTES = 0, INTS = 1, BGF = 2;
    /** The version word of a big- and little-endian binary grammar. */
    static final int HBG1 = 0x48424731, LBG1 = 0x3147424C;

    private final LinkedList components = new LinkedList();
    private ByteArrayOutputStream out;

    public PKGFilter(ByteOrder order)
    {
        super(order, 16);
        components.addFirst(new Header());
    }

    public boolean hasComponents()
    {
        return getMinimumLength() > 0;
    }

    public Filter getTopFilter()
    {
        return components.isEmpty() ? null : (Filter) components.getFirst();
    }

    public int getMinimumLength()
    {
        while (!components.isEmpty() && ((Filter) components.getFirst()).getMinimumLength() <= 0)
            components.removeFirst();
        minimumLength = components.isEmpty() ? 0 : ((Filter) components.getFirst()).getMinimumLength();
        return minimumLength;
    }

    public ByteBuffer filter(ByteBuffer bb)
    {
        out = new ByteArrayOutputStream();
        while (getMinimumLength() > 0 && bb.remaining() >= minimumLength)
            ((Filter) components.getFirst()).filter(bb);
        return ByteBuffer.wrap(out.toByteArray()).order(order);
    }

    private void copy(ByteBuffer bb, int n)
    {
        for (int i = 0; i < n; i++)
            out.write(bb.get());
    }

    private void swap(int v)
    {
        ByteBuffer b = ByteBuffer.allocate(4).order(order);
        b.putInt(v);
        out.write(b.array(), 0, 4);
    }

    /** Pushes the parts of a section; the last pushed is handled first. */
    private void push(Filter f)
    {
        components.addFirst(f);
    }

    private class Header extends Filter {
        Header() { super(PKGFilter.this.order, 16); }
        public ByteBuffer filter(ByteBuffer bb) {
            copy(bb, 4);
            swap(bb.getInt());
            int sections = bb.getInt();
            swap(sections);
            swap(bb.getInt());
            minimumLength = 0;
            components.removeFirst();
            for (int i = 0; i < sections; i++)
                push(new SectionHead());
            return null;
        }
        public String toString() { return "PKG header"; }
    }

    private class SectionHead extends Filter {
        SectionHead() { super(PKGFilter.this.order, 12); }
        public ByteBuffer filter(ByteBuffer bb) {
            copy(bb, 4);
            int kind = bb.getInt();
            int len = bb.getInt();
            swap(kind);
            swap(len);
            minimumLength = 0;
            components.removeFirst();
            if (kind == INTS) {
                push(new Bytes(len % 4));
                push(new Ints(len / 4));
            } else if (kind == BGF && len >= 80) {
                push(new BgfHead(len));
            } else {
                push(new Bytes(len));
            }
            return null;
        }
        public String toString() { return "section header"; }
    }

    private class BgfHead extends Filter {
        private final int len;
        BgfHead(int len) { super(PKGFilter.this.order, 80); this.len = len; }
        public ByteBuffer filter(ByteBuffer bb) {
            int[] h = new int[20];
            for (int i = 0; i < 20; i++)
                h[i] = bb.getInt();
            h[2] = (order == ByteOrder.LITTLE_ENDIAN) ? LBG1 : HBG1;
            for (int i = 0; i < 20; i++)
                swap(h[i]);
            minimumLength = 0;
            components.removeFirst();
            int tokens = Math.max(0, Math.min(h[3], (len - 80) / 4));
            push(new Bytes(len - 80 - tokens * 4));
            push(new Ints(tokens));
            return null;
        }
        public String toString() { return "grammar header"; }
    }

    private class Ints extends Filter {
        private int left;
        Ints(int n) { super(PKGFilter.this.order, n > 0 ? 4 : 0); left = n; }
        public ByteBuffer filter(ByteBuffer bb) {
            for (int n = Math.min(left, bb.remaining() / 4); n > 0; n--, left--)
                swap(bb.getInt());
            if (left == 0)
                minimumLength = 0;
            return null;
        }
        public String toString() { return left + " integers"; }
    }

    private class Bytes extends Filter {
        private int left;
        Bytes(int n) { super(PKGFilter.this.order, n > 0 ? 1 : 0); left = n; }
        public ByteBuffer filter(ByteBuffer bb) {
            int n = Math.min(left, bb.remaining());
            copy(bb, n);
            left -= n;
            if (left == 0)
                minimumLength = 0;
            return null;
        }
        public String toString() { return left + " bytes"; }
    }
}
