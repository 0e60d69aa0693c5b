package com.ibm.voice.server.sysmgmt;

import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.sysmgmt.RAS;

/**
 * Implementation for the WVSAdminApp MBean interface
 */
public class WVSAdminApp {
    private static final String CNAME = "WVSAdminApp";
    /**
     * Fetched once, when the class loads, and shared by all instances.
     */
    private static final ConfigComponentService cfg = ConfigFactory.getConfigComponent();
    private static final ITracer tracer = RAS.tracer;
    private static final ILogger logger = RAS.logger;

/**
 * Returns true if ASR support is installed.
 *
 * @return true if ASR support is installed.
 */
public boolean isASRInstalled() throws Exception {
    tracer.entry(null, CNAME, "isASRInstalled");
    String propString = cfg.get("com.ibm.voice.server.recognizer.asr.enabled");
    // The raw property string is traced before it is interpreted, so the trace shows the
    // configured value even when it reads as false.
    tracer.exit(null, CNAME, "isASRInstalled", propString);
	// Matched case-insensitively, so "TRUE" or "True" count as installed; any other value reads as
	// not installed.
	return (propString.equalsIgnoreCase("true"));
}

/**
 * Returns the list of installed ASR languages.
 *
 * @return the list of installed ASR languages.
 */
public String getASRLanguages() throws Exception {
    tracer.entry(null, CNAME, "getASRLanguages");
	String propString = cfg.get("com.ibm.voice.server.recognizer.asr.languages");
    tracer.exit(null, CNAME, "getASRLanguages", propString);
	// Returned as configured; no splitting into separate languages happens here.
	return propString;
}

/**
 * Returns true if TTS support is installed.
 *
 * @return true if TTS support is installed.
 */
public boolean isTTSInstalled() throws Exception {
    tracer.entry(null, CNAME, "isTTSInstalled");
    String propString = cfg.get("com.ibm.voice.server.synth.enabled");
    tracer.exit(null, CNAME, "isTTSInstalled", propString);
	return (propString.equalsIgnoreCase("true"));
}

/**
 * Returns the list of installed TTS voices.
 *
 * @return the list of installed TTS voices.
 */
public String getTTSVoices() throws Exception {
    tracer.entry(null, CNAME, "getTTSVoices");
	String propString = cfg.get("com.ibm.voice.server.synth.voices");
    tracer.exit(null, CNAME, "getTTSVoices", propString);
	return propString;
}
}
