/*
 * Supplies indentation as a prefix of a fixed space string; too large an indent throws.
 */
package com.ibm.voice.server.ip;

class Util {
    static final String pad(int indent) {
        return "                                                                                    ".substring(0, indent);
    }
}
