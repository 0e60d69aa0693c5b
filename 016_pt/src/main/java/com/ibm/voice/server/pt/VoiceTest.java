package com.ibm.voice.server.pt;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.LogFactory;

/**
 * The voiceTest command: runs CommandParser on its arguments. Unless the log factory is set, its
 * messages (the voiceTest bundle) go to stdout through the plain logger.
 */
public class VoiceTest {
    public static void main(String[] argv) {
        if (System.getProperty("com.ibm.voice.server.common.log-factory") == null) {
            System.setProperty("com.ibm.voice.server.common.log-factory", "com.ibm.voice.server.common.log.LogFactory");
        }
        ILogger log = LogFactory.createLogger("IBM WVS", "IBM WVS voiceTest", "voiceTest");
        System.exit(new CommandParser(log, "voiceTest").run(argv));
    }
}
