package com.ibm.voice.server.common.log;

/**
 * Constants class for use by the logger and tracer.
 * <p>
 */
public interface LogConstants
{

    /**
     * Values for the group of components that belong to a
     * service or object.
     * <p>
     */
    public static final String WVS_GROUP_NAME = "IBM WVS";
    /**
     * J2EELogger compares groups against these exact strings; any other group name goes under its
     * COMMON segment.
     */
    public static final String ASR_WVS_GROUP_NAME = "IBM WVS ASR";
    public static final String TTS_WVS_GROUP_NAME = "IBM WVS TTS";
    public static final String SIV_WVS_GROUP_NAME = "IBM WVS SIV";

    /**
     * Values for the components that make up the object.
     * <p>
     */
    public static final String[] ASRcomplist = {"ASRENG", "ASRWSI", "ASRAUD",
                                                "ASRSIG", "ASRFM", "ASRDM",
                                                "ASRLM", "ASRAW", "ASRTRN",
                                                "ASRNBST", "ASRCONF", "ASRSRCH",
                                                "ASRVOC", "ASRAPI", "ASRSEQ",
                                                "ASRLAT", "ASRCTRL"};

    public static final String[] TTScomplist = {"CMM", "MLD", "DIC", "ECI",
                                                "ETI", "MCL", "MOR", "NOR",
                                                "PAR", "PHO", "PRE", "PRO",
                                                "SYL", "SEM", "SSM", "SOU",
                                                "TOR", "DAT", "ENG", "UPT",
                                                "AWT", "TRE"};

    public static final String[] WVScomplist = {"GramComp"};

    /**
     * Values for the group of components used for audit logging.
     * <p>
     */
    public static final String AUDITLOGGER_GROUP_NAME = "com.ibm.voice.server.audit";

    /**
     * Values for the components used for audit logging.
     * <p>
     */
    public static final String AUDIT_RECO   = "com.ibm.voice.server.audit.reco";
    /**
     * These names extend AUDITLOGGER_GROUP_NAME with a dot, so in java.util.logging they are
     * children of that logger and inherit its level and handlers unless set themselves.
     */
    public static final String AUDIT_TTS    = "com.ibm.voice.server.audit.tts";
    public static final String AUDIT_VERIFY = "com.ibm.voice.server.audit.verify";
    public static final String AUDIT_MRCP   = "com.ibm.voice.server.audit.mrcp";
    public static final String AUDIT_MC     = "com.ibm.voice.server.audit.mc";

    /**
     * IAuditLoggerImpl seeds its logger cache with these names.
     */
    public static final String[] Auditcomplist = {AUDIT_RECO,
                                                  AUDIT_TTS,
                                                  AUDIT_VERIFY,
                                                  AUDIT_MRCP,
                                                  AUDIT_MC};
}
