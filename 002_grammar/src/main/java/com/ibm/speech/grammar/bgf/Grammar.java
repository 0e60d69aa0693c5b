/*
 * Holds the tracer and text logger shared by binary grammar format code; both are created once
 * when the class is loaded.
 */
package com.ibm.speech.grammar.bgf;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

/**
 * The binary grammar format's tracer and logger.
 */
public class Grammar
{
    public static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS BGF");
    public static final ILogger logger = LogFactory.createTextLogger("IBM WVS", "IBM WVS BGF", "BGF");
}
