package com.ibm.voice.server.recognizer.veg;

import java.io.Serializable;

/**
 * One attribute of a grammar element, written as name="value"; an attribute without a value is
 * not written (toString gives null).
 */
final class Attr implements Serializable
{
    static final long serialVersionUID = 61L;

    final String name;
    final String value;

    Attr(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String toString()
    {
        if (value == null)
            return null;
        StringBuffer sb = new StringBuffer(name).append("=\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
