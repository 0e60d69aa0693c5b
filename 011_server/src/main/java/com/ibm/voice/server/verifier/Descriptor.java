package com.ibm.voice.server.verifier;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
* Abstract base class for descriptors. 
*/

abstract class Descriptor 
    extends MRCP 
    implements Serializable 
{
    protected Map mrcphdrs;
    protected Map defaults;
    
    /**
     * Constructor which takes request MRCP headers
     */
    Descriptor (Map mrcphdrs) { this (mrcphdrs, null); }
    
    /**
     * Constructor which takes request MRCP headers and defaults
     */
    Descriptor (Map mrcphdrs, Map defaults) {
	// Either map may be null, and get handles both cases.
	this.mrcphdrs = mrcphdrs;
	this.defaults = defaults;
    }
    
    /**
     * Utility method to get MRCP header field
     * @param key field
     * @return String value of field, or null if not specified
     */
    protected String get (String key) {
	// A value in the headers takes priority, and the defaults are read only when the header is
	// absent or null. A value that is not a String throws ClassCastException.
	String res = null;
	if (mrcphdrs != null) {
	res = (String)mrcphdrs.get (key);
	}
	
	// NOTE: the following allows the defaults to drive the server,
	//  so that if the mrcphdr here is null but the default is not
	//  null we will use the default.
	if (res == null && defaults != null) {
	    res = (String)defaults.get (key);
	}
	
	return (res);
    }
    // validate
    abstract void validate ()
	throws VerifierArgumentException;
    
    /** 
     * Get descriptor as hashtable
     * @return hashtable of descriptor values
     */
    public abstract Hashtable hashtable(); 
}
