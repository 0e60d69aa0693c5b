/*
 * Answers administrative queries about speech recognition and synthesis by reading fixed keys from
 * the shared configuration component. The two is...Installed methods turn the stored text into a
 * boolean, and the other three return it unchanged. Each call traces its entry and the raw value
 * it read.
 */
package com.ibm.voice.server.sysmgmt;

import com.ibm.voice.server.common.config.ConfigComponentService;
import com.ibm.voice.server.common.config.ConfigFactory;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.sysmgmt.RAS;

public class WVSAdminApp {
    private static final String CNAME = "WVSAdminApp";
    
    /**
     * Fetched once when the class loads and shared by every instance and call.
     */
    private static final ConfigComponentService cfg = ConfigFactory.getConfigComponent();
    private static final ITracer tracer = RAS.tracer;
    private static final ILogger logger = RAS.logger;
    
    public boolean isASRInstalled() throws Exception {
        tracer.entry(null, CNAME, "isASRInstalled");
        String installed = cfg.get("com.ibm.voice.server.recognizer.asr.enabled");
        tracer.exit(null, CNAME, "isASRInstalled", installed);
        // The comparison ignores case, so "TRUE" gives true, while "yes" or "1" gives false.
        return installed.equalsIgnoreCase("true");
    }

    public String getASRLanguages() throws Exception {
        tracer.entry(null, CNAME, "getASRLanguages");
        String languages = cfg.get("com.ibm.voice.server.recognizer.asr.languages");
        tracer.exit(null, CNAME, "getASRLanguages", languages);
        return languages;
    }

    public boolean isTTSInstalled() throws Exception {
        tracer.entry(null, CNAME, "isTTSInstalled");
        String installed = cfg.get("com.ibm.voice.server.synth.enabled");
        tracer.exit(null, CNAME, "isTTSInstalled", installed);
        return installed.equalsIgnoreCase("true");
    }

    public String getTTSVoices() throws Exception {
        tracer.entry(null, CNAME, "getTTSVoices");
        // Reads the installed-voices key, which is separate from the voices key read by
        // getTTSVoicesInUse.
        String voices = cfg.get("com.ibm.voice.server.synth.installed-voices");
        tracer.exit(null, CNAME, "getTTSVoices", voices);
        return voices;
        
    }
    public String getTTSVoicesInUse() throws Exception {
        tracer.entry(null, CNAME, "getTTSVoicesInUse");
        String voices = cfg.get("com.ibm.voice.server.synth.voices");
        tracer.exit(null, CNAME, "getTTSVoicesInUse", voices);
        return voices;
    }
 
}
