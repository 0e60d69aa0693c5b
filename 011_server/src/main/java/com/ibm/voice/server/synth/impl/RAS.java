/*
 * Holds the group and component names the synthesizer's loggers use, and at class load creates one
 * tracer per TTScomplist entry, at the same index in NATIVE_TRACE.
 */
package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogConstants;
import com.ibm.voice.server.common.log.LogFactory;

public class RAS implements LogConstants
{
	/**
	 * Calling this only forces the class, and so the static block, to load.
	 */
	public static void init() {}

	public static final String GROUP = "IBM WVS";
	public static final String COMP_SHORT_NAME = "Synth"; 
	public static final String COMP_NAME = "IBM WVS Synth";

	final static ITracer[] NATIVE_TRACE = new ITracer[TTScomplist.length];

	static 
	{
		String cname = null;
		for( int i=0 ; i<TTScomplist.length ; i++ )
		{	
			cname = TTScomplist[i];
			NATIVE_TRACE[i] = LogFactory.createTracer("IBM WVS TTS",cname);
		}
	}



	final static int NTRACE_OFF = 1;
	final static int NTRACE_DEBUG = 3;
	final static int NTRACE_ALL = 4;

}
