/*
 * Holds the single tracer and text logger that grammar compiler code shares through static fields;
 * both are created when the class is loaded.
 */
package com.ibm.speech.grammar.util;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

/**
 * The grammar compiler's tracer and logger.
 */
public class MessageLogger
{
    public static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS GrammarCompiler");
    public static final ILogger logger = LogFactory.createTextLogger("IBM WVS", "IBM WVS GrammarCompiler", "GrammarCompiler");
}
