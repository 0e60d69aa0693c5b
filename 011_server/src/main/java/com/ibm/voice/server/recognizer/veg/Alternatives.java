/*
 * Copies the given list so later changes to the caller's list do not show here, then hands out the
 * phrases in order through a forward-only cursor.
 */
package com.ibm.voice.server.recognizer.veg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The phrases of a personal grammar, handed out one at a time.
 */
public class Alternatives implements Serializable
{
    static final long serialVersionUID = 61L;

    private final List list;
    private int next = 0;

    public Alternatives(List list)
    {
        this.list = new ArrayList(list);
    }

    public boolean hasNext()
    {
        return next < list.size();
    }

    public Alternative next()
    {
        // Past the end, get throws, so call hasNext first.
        return (Alternative) list.get(next++);
    }

    public int size()
    {
        return list.size();
    }

    public String toString()
    {
        return list.toString();
    }
}
