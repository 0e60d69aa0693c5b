/*
 * Builds a tree of element nodes, each holding its children in an array and a link to its parent,
 * and writes the tree out as XML-like text. Subclasses supply the element name and attributes;
 * when the name is null, the class name after its last dot, minus its first character, is used.
 * process and clear walk the tree depth-first. toString(int) gives indented multi-line text,
 * toString(StringBuffer) appends compact text to a caller's buffer, and toStringTag gives only the
 * opening tag, cut to a length.
 */
package com.ibm.voice.server.ip;

import java.io.Serializable;

/**
 * a utility for generating the XML instance document.
 */
// abstract model for a node (element)
abstract class Node extends NodeType implements Serializable {
    static final long serialVersionUID = 51L;
    static final long SERIAL_UID=serialVersionUID;
    protected int    uid; // token
    /**
     * Children in insertion order; null, not an empty array, when there are none.
     */
    protected Node[] c    = null;
    protected short  type;
    /**
     * Parent, set by addChild and reset to null by clear.
     */
    protected Node   p    = null;
    protected short  clas;
    /**
     * The text with the characters XML gives a meaning (&amp; &lt; &gt; " ') written as entities.
     */
    static String xmlEncode(String s) {
        // Null input gives null output rather than an exception.
        if (s == null)
            return null;
        // Sized with 16 spare characters, since each escaped character grows the text; "a<b"
        // becomes "a&lt;b".
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    protected Node() {
        this((short) 0, (short) 0);
    }
    protected Node( short type, short clas) {
        super();
        this.type = type;
        this.clas= clas;
        this.uid = 0;
    }
    /**
     * Grows the array by exactly one slot per call, so building n children copies the array n
     * times. Adding the same node twice lists it twice, and its parent becomes the last node it
     * was added to. A null node throws at node.p.
     */
    protected final void addChild( Node node) {
        if (this.c == null) {
            this.c = new Node[1];
            this.c[0] = node;
        }
        else {
            Node[] tmp = new Node[this.c.length + 1];
            System.arraycopy( this.c, 0, tmp, 0, this.c.length);
            this.c = null;
            this.c = tmp;
            this.c[this.c.length - 1]  = node;
        }
        node.p = this;
    }
    /**
     * Detaches the whole subtree bottom-up by recursion; a node that is its own descendant would
     * recurse without end.
     */
    protected final void clear() {
        if (this.c != null) {
            for (int i=0; i<this.c.length; i++) {
                this.c[i].clear();
            }
        }
        this.c = null;
        this.p = null;
    }
    protected String getElementName() {
        return null;
    }
    Attr[] getAttributes() {
        return null;
    }
    /**
     * Each child is processed and its return value is discarded; this node is always returned.
     */
    Node process()
        throws IllegalArgumentException
    {
        if (this.c != null)   {
            for (int i=0; i<this.c.length; i++) {
                this.c[i].process();
            }
            return this;
        }
        return this;
    }
    public String toString() {
        return toString( 0);
    }
    public String toString( int indent) {
        StringBuffer sb = new StringBuffer(pad(indent));
        String ename = null;
        ename = getElementName();
        if (ename == null) {
            ename = this.getClass().getName();
            // The +2 skips the dot and one more character: a class XFoo in this package yields
            // "Foo".
            ename = ename.substring( ename.lastIndexOf('.')+2);
        }
        sb.append( '<').append( ename);

        Attr[] attrs = getAttributes();
        String pv=null;
        if (attrs != null) {
            for (int i=0; i<attrs.length; i++) {
                pv = attrs[i].toString();
                // An attribute whose text is null is left out; others are written with a leading
                // space.
                if (pv != null) {
                    sb.append(' ').append( attrs[i]);
                }
            }
        }
        sb.append( '>').append('\n');
        if (this.c != null) {
            for (int i=0; i<this.c.length; i++) {
                // Children are indented two more spaces, so a root x with one child y gives "<x>\n
                // <y>\n  </y>\n</x>\n".
                sb.append( this.c[i].toString( indent+2));
            }
        }
        sb.append( pad(indent)).append( "</").append( ename).append(">\n");
        return sb.toString();
    }
    public StringBuffer toString( StringBuffer tBuf) {
        String ename = null;
        ename = getElementName();
        if (ename == null) {
            ename = this.getClass().getName();
            ename = ename.substring( ename.lastIndexOf('.')+2);
        }

        tBuf.append( '<').append( ename);

        Attr[] attrs = getAttributes();
        String pv=null;
        if (attrs != null) {
            for (int i=0; i<attrs.length; i++) {
                pv = attrs[i].toString();
                if (pv != null) {
                    tBuf.append(' ').append( attrs[i]);
                }
            }
        }

        tBuf.append( '>');
        if (this.c != null) {
            for (int i=0; i<this.c.length; i++) {
                this.c[i].toString( tBuf);
            }
        }
        // No newlines or padding here, unlike toString(int).
        tBuf.append( "</").append( ename).append(">");
        return tBuf;
    }
    String toStringTag() {
        return toStringTag(20);
    }
    String toStringTag(int len) {
        StringBuffer sb = new StringBuffer(len);
        String ename = null;
        ename = getElementName();
        if (ename == null) {
            ename = this.getClass().getName();
            ename = ename.substring( ename.lastIndexOf('.')+2);
        }
        sb.append( '<').append( ename);

        Attr[] attrs = getAttributes();
        String pv=null;
        if (attrs != null) {
            for (int i=0; i<attrs.length; i++) {
                pv = attrs[i].toString();
                if (pv != null) {
                    sb.append(' ').append( attrs[i]);
                }
            }
        }
        sb.append( '>');
        // The cut may drop the closing '>' or part of the name.
        if (sb.length() > len) {
            sb.setLength(len);
        }
        return sb.toString();
    }
    /**
     * An indent longer than the literal below throws StringIndexOutOfBoundsException.
     */
    static final String pad( int indent) {
                                  // 1         2         3         4
                                  //01234567890123456789012345678901234567890123456789012345678901234567890
       return "                                                                                    ".substring(0, indent);
   }
}
