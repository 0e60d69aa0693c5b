package com.ibm.voice.server.ip;

import java.net.URI;
import java.util.Map;

/**
 * Read-only view of a grammar: its content identity, compiled URI and size, weight, transient and
 * preload flags, and extra properties.
 */
public interface Grammar {
    /**
     * Get grammar contentID
     * @return contentID
     */
    public String getContentID();
    
    /**
     * Get grammar contentURI
     * @return contentURI
     */
    public String getContentURI();
    
    /**
     * Get the Compiled URI associated with this grammar
     * @return compiledURI
     */
    public URI getCompiledURI();   
    
    /**
     * Get the size of the compiled grammar
     * @return long
     */
    public long getCompiledGrammarLen();
    
    /**
     * Get the Weight associated with this grammar
     * @return Float
     */
    public Float getWeight();
    
    /**
     * Test if transient
     * @return boolean
     */
    public boolean isTransient();
  
    /**
     * Test if preload
     * @return boolean
     */
    public boolean isPreload();
    
    /**
     * Get IBM WVS props
     * @return Map
     */
    public Map getIBMWVSProps();
}
