/*
 * Gives a Properties table's keys and entries in ascending natural key order by copying the
 * entries into a TreeMap on each call to keys or entrySet.
 */
package com.ibm.voice.server.common.config;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Properties that list, print and store their keys in sorted order.
 */
public class SortedProperties extends Properties
{
    public synchronized Enumeration keys()
    {
        return Collections.enumeration(sorted().keySet());
    }

    public Set entrySet()
    {
        return Collections.unmodifiableSet(sorted().entrySet());
    }

    /**
     * Copies the current entries into a new TreeMap, so all keys must be mutually comparable, and
     * later changes to the table do not reach a copy already returned.
     */
    private TreeMap sorted()
    {
        TreeMap map = new TreeMap();
        for (Object o : super.entrySet())
        {
            Map.Entry e = (Map.Entry) o;
            map.put(e.getKey(), e.getValue());
        }
        return map;
    }
}
