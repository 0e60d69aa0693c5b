package com.ibm.voice.server.dispatcher.impl;

/**
 * Log and Trace specific definitions to ease the readability and usability
 * of the source code.
 * 
 */
public interface RAS
{
    // group of the Voice Server product
    public static final String GROUP = "IBM WVS";
    
    // short name of the current component
    public static final String COMP_SHORT_NAME = "Dispatcher";
    // full name of the current component
    public static final String COMP_NAME = "IBM WVS " + COMP_SHORT_NAME;
}
