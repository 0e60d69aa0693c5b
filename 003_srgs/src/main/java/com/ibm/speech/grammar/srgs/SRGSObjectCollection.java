/*
 * Holds child expansions in a Vector, in the order they were added. They can be read by index or
 * by enumeration, and duplicates and nulls are kept as given.
 */
package com.ibm.speech.grammar.srgs;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An expansion made of other expansions.
 */
public abstract class SRGSObjectCollection extends RuleExpansion
{
    private final Vector objects = new Vector();

    public void add(SRGSObject object)
    {
        objects.addElement(object);
    }

    public Enumeration getSRGSObjects()
    {
        return objects.elements();
    }

    public int size()
    {
        return objects.size();
    }

    public SRGSObject get(int i)
    {
        return (SRGSObject) objects.elementAt(i);
    }
}
