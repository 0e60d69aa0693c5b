package com.ibm.voice.server.rr;

import java.net.URI;
import java.util.Hashtable;

/**
 * Implements ResEntry.
 * Represents a object managed by the cache. 
 *
 */
public class CacheResEntry implements ResEntry {

	/**
	 * The URI string is computed once, in the constructor, and kept alongside the URI.
	 */
	private URI uri;
	private String uris;
	private int flavor;
	private Object resource;
	private Hashtable httpProps;

	/**
	 * Constructs an entry consisting of a URI, resource and its extracted HTTP properties.
	 * @param uri Defines the URI used as a key in the ResourceCache.
	 * @param resource Defines the objects that are cached in this entry.
	 * @param flavor Defines the flavour for the <code>resource</code>.
	 * @param httpProperties Defines a hashtable with the HTTP properties extracted.
	 */
    public CacheResEntry(URI uri, Object resource, int flavor, Hashtable httpProperties) {

    	this.uri = uri;
    	this.resource = resource;
        this.flavor = flavor;
    	this.httpProps = httpProperties;
        // A null uri throws NullPointerException here, so every entry has a non-null URI and URI
        // string.
        this.uris = uri.toString();
    }

	/**
	 * Gets the HTTP property associated with <code>name</code>
	 */
	public Object getHttpProperty(String name) {
		// Hashtable.get throws NullPointerException for a null name, and so does a null property
		// table.
		return httpProps.get(name);
	}

	/**
	 * @return the object associated with this cache entry.
	 */
     public Object getResource() {
	    return resource;
	}

     /**
      * Gets the flavor for the resource in this entry. 
      */
     public int getResourceFlavor() {
        return this.flavor;
     }

     /**
 	 * @return the URI associated with this cache entry.
 	 */
     public URI getURI() {
  	    return uri;
  	}

     /**
  	 * @return the String representation of the URI associated with this cache entry.
  	 */
     public String getURIasString() {
  	    return uris;
  	}

     /** Returns a string representation of this entry
      */
     public String toString() {

        StringBuffer buff = new StringBuffer();
        buff.append("[CacheResEntry ");

        buff.append("(uri=").append(this.uri).append(") ");
        buff.append("(flavor=").append(this.flavor).append(") ");
        // The resource itself is left out, so large cached content never lands in trace output.
        buff.append("(httpprops=").append(this.httpProps).append(") ");

        buff.append(']');
        return buff.toString();
    }

 }
