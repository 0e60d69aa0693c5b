package com.ibm.voice.server.common;

import java.util.LinkedHashMap;

/**
 * Map whose get falls back to an optional defaults map. Inherited methods such as containsKey see
 * only this map's own entries.
 */
public class LinkedProperties
extends LinkedHashMap
{
	protected LinkedHashMap defaults;
	/**
	 * Creates an empty property list with no default values. 
	 */
	public LinkedProperties()
	{
		this(null);
	}
	/**
	 * Creates an empty property list with the specified defaults. 
	 * @param defaults LinkedHashMap
	 */	
	public LinkedProperties(LinkedHashMap defaults)
	{
		super();
		this.defaults = defaults;
	}

    /**
     * Searches for the property in the Map object.
     * @param key
     * @return {@link Object}
     */
    public Object get(Object key)
    {
        // This uses containsKey rather than a null check, so a key mapped to null here hides its
        // default.
        if (super.containsKey(key))
        {
            return super.get(key);
        }
        else if (defaults != null)
        {
            return defaults.get(key);
        }
        return null;
    }

    
    /**
     * Helper method to extract a property as long.
     * @param key
     * @return value
     */
    public long getAsLong(Object key) throws IllegalArgumentException
    {
         Object v = get(key);
         if (v == null)
         {
              throw new IllegalArgumentException("Invalid key:" + key);
         }
         else if (v.getClass() != Long.class)
         {
              throw new IllegalArgumentException("Invalid type:" + key);
         }
         return ((Long)v).longValue();
    }
 /**
  * Setter for defaults 
  * @param defaults void
  */
 public void setDefaults(LinkedHashMap defaults)
 {
     this.defaults = defaults;
 }
}
