/*
 * A Map that keeps its own entries in curr and falls back to a chain of Properties linked through
 * next. get, containsKey and containsValue search the whole chain, while size, isEmpty, keySet,
 * entrySet, values, put, putAll and remove act on curr alone. getCompactedMap flattens the chain
 * into one HashMap in which nearer layers override deeper ones. curr is created on the first put
 * or putAll.
 */
package com.ibm.voice.server.recognizer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class Properties implements Map {
    
    protected Map curr;
    protected Properties next;
    
    /**
     * Empty properties constructor
     */
    public Properties() {
        this.curr = null;
        this.next = null;
    }
    public Properties(Map data) {
        this.curr = data;
        this.next = null;
    }
    public void setNext(Properties next) {
        this.next = next;
    }
    public void clear()
    {
        if (this.curr != null) {
            this.curr.clear();
        }
        if (this.next != null) {
            // Unlinks the chain instead of clearing the deeper layers, which keep their entries.
            next = null;
        }
    }
    
    public boolean containsKey(Object key)
    {
        if (this.curr != null) {
            if (this.curr.containsKey(key)) return true;
        }
        if (this.next != null) {
            if (this.next.containsKey(key)) return true;
        }
        return false;
    }

    public boolean containsValue(Object value)
    {
        if (this.curr != null) {
            if (this.curr.containsValue(value)) return true;
        }
        if (this.next != null) {
            if (this.next.containsValue(value)) return true;
        }
        return false;
    }

    public boolean isEmpty()
    {
        // Only curr is checked, so entries held in next do not make this non-empty.
        if (this.curr != null) {
            if (!this.curr.isEmpty())
                return false;
        }
        return true;
    }

    public int size() {
        if (this.curr != null) return this.curr.size();
        return 0;
    }

    public Set keySet()
    {
        if (this.curr != null) return this.curr.keySet();
        // Returns null, not an empty set, when curr was never created.
        return null;
    }
    
    public Set entrySet()
    {
        if (this.curr != null) return this.curr.entrySet();
        return null;
    }

    public Collection values()
    {
        if (this.curr != null) return this.curr.values();
        return null;
    }

    public Object put(Object key, Object value)
    {
        if (this.curr == null) this.curr = new HashMap();
        return this.curr.put(key,value);
    }    

    public void putAll(Map t)
    {
        if (this.curr == null) this.curr = new HashMap();
        this.curr.putAll(t);
    }

    public Object get(Object key)
    {
        // The containsKey test lets a key mapped to null in curr hide the same key in deeper
        // layers.
        if ((this.curr!=null) && this.curr.containsKey(key)) return this.curr.get(key);
        if (this.next!=null) return this.next.get(key);
        return null;
    }

    public Object remove(Object key)
    {
        if (this.curr!=null) return this.curr.remove(key);
        return null;
    }
    
    public Map getCompactedMap() {
        // Initial capacity comes from the size of Config.DEFAULTS.
        Map rc = new HashMap(Config.DEFAULTS.size());
        return getCompactedMap(rc, this);
    }

    static private Map getCompactedMap(Map rc, Properties props) {
        // Recurses to the deepest layer first, so nearer layers overwrite it: next with a=1 and
        // curr with a=2 give a=2.
        if (props.next != null) {
            rc = getCompactedMap(rc, props.next);
        }
        if (props.curr != null) {
            rc.putAll(props.curr);
        }
        return rc;
    }
    
    public String toString() {
        return this.getCompactedMap().toString();
    }
}
