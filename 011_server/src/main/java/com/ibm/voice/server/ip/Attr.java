package com.ibm.voice.server.ip;

import java.util.Locale;

/**
 * One name/value pair rendered as name="value". A null value means the attribute is left out.
 */
class Attr {
    String name;
    String value;
    /**
     * Sentinels: a numeric constructor given one of these stores a null value, so these exact
     * numbers can never be emitted.
     */
    static final int NO_INT_VALUE= -999;
    static final long NO_LONG_VALUE= -99999;
    static final float NO_FLOAT_VALUE= -9.99f;
    static final String XMODEL= "x-model"; //$NON-NLS-1$
    static final String GRAMMAR= "grammar"; //$NON-NLS-1$
    static final String XMLNS= "xmlns"; //$NON-NLS-1$
    static final String CONFIDENCE= "confidence"; //$NON-NLS-1$
    static final String MODE= "mode"; //$NON-NLS-1$
    static final String NAME= "name"; //$NON-NLS-1$
    
    /**
     * xml:lang attribute init
     * @param name of attribute
     * @param value Locale
     */
    Attr(String name, Locale value) {
        this.name= name;
        // For example, Locale "en_US" becomes "en-US". A null Locale leaves value null.
        if(value!=null) this.value= value.toString().replace('_', '-');
    }

    /**
     * generic attribute init
     * @param name of attribute
     * @param value Object (must have toString())
     */
    Attr(String name, Object value) {
        this.name= name;
        if(value!=null) { 
        	this.value= value.toString();
        }
        else {
        	this.value= null;
        }	
    }

    /**
     * String attribute init
     * @param name of attribute
     * @param value String
     */
    Attr(String name, String value) {
        this.name= name;
        this.value= value;
    }

    /**
     * int attribute init
     * @param name of attribute
     * @param value int
     */
    Attr(String name, int value) {
        this.name= name;
        if(value!=NO_INT_VALUE) {
            this.value= String.valueOf(value);
        }
        else {
        	this.value= null;
        }	
    }

    /**
     * long attribute init
     * @param name of attribute
     * @param value long
     */
    Attr(String name, long value) {
        this.name= name;
        if(value!=NO_LONG_VALUE) this.value= String.valueOf(value);
        else {
        	this.value= null;
        }	
    }

    /**
     * int attribute with suffix init
     * @param name of attribute
     * @param value int
     * @param unit suffix
     */
    Attr(String name, int value, String unit) {
        this.name= name;
        // The unit is appended directly, e.g. 300 with "ms" gives "300ms".
        if(value!=NO_INT_VALUE) this.value= String.valueOf(value)+unit;
        else {
        	this.value= null;
        }	
    }

    /**
     * float attribute with suffix init
     * @param name of attribute
     * @param value float
     * @param unit suffix
     */
    Attr(String name, float value, String unit) {
        this.name= name;
        // Exact float comparison: only a value equal to -9.99f is treated as absent.
        if(value!=NO_FLOAT_VALUE) this.value= String.valueOf(value)+unit;
        else {
        	this.value= null;
        }	
    }

    /**
     * float attribute without suffix init
     * @param name of attribute
     * @param value float
     */
    Attr(String name, float value) {
        this.name= name;
        if(value!=NO_FLOAT_VALUE) this.value= String.valueOf(value);
        else {
        	this.value= null;
        }	
    }

    /**
     * boolean attribute init
     * @param name of attribute
     * @param value boolean
     */
    Attr(String name, boolean value) {
        this.name= name;
        // Booleans always produce a value, so they are never left out.
        this.value= String.valueOf(value);
    }

    /**
     * Returns null, not an empty string, when there is no value; callers must handle that.
     */
    public String toString() {
    	String r= null;
        if(value != null) {
	    	StringBuffer sb= new StringBuffer();
	        sb.append(name).append('=');
	        sb.append('"').append(value).append('"');
	        r= sb.toString();
        }
        return r;
    }
}
