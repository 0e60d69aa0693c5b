/*
 * Defines the string keys under which the voice server's settings are named, one String constant
 * per setting. Every value is a dotted key that starts with com.ibm.voice.server., then a
 * subsystem segment such as sesmgr, rtspbridge, rr, recognizer, asrengine, synth, mc, gm, common
 * or audit, then the setting name. The interface has no methods and no state. Other code refers to
 * a constant by name, either qualified or by implementing the interface, and passes it wherever a
 * setting is looked up by key. Each value is a compile-time constant, so its text is copied into
 * every class that uses it when that class is compiled.
 */
package com.ibm.voice.server.common.config;

/**
 * Every field declared in an interface is implicitly public, static and final, so the explicit
 * modifiers change nothing. Because the text is inlined at compile time, changing a key here does
 * not reach a class compiled earlier until that class is rebuilt.
 */
public interface ConfigConstants {

    /**
     * The last segment of this key is written in camel case, garbageSupport, unlike hyphenated
     * names such as fetch-hint, and it is the only key under the gc segment.
     */
    public static final String GARBAGE_SUPPORT = "com.ibm.voice.server.gc.garbageSupport";

    public static final String COMMON_FETCH_HINT = "com.ibm.voice.server.common.fetch-hint";

    /**
     * This key shares the fetch-hint ending with COMMON_FETCH_HINT but sits under synth.mrcp, so
     * the two strings name separate entries.
     */
    public static final String SYNTH_MRCP_AUDIO_FETCH_HINT = "com.ibm.voice.server.synth.mrcp.audio-fetch-hint";

    
    /** SESMGR pieces
     */
    public static final String SESMGR_LOWEST_RTP_SERVER_PORT = "com.ibm.voice.server.sesmgr.lowest-rtp-server-port";
    
    /**
     * The sesmgr port keys come in lowest/highest pairs for the RTP server, ASR and TTS ports, and
     * each pair differs only in the lowest- or highest- prefix of its last segment.
     */
    public static final String SESMGR_HIGHEST_RTP_SERVER_PORT = "com.ibm.voice.server.sesmgr.highest-rtp-server-port";

    public static final String SESMGR_LOWEST_ASR_PORT = "com.ibm.voice.server.sesmgr.lowest-asr-port";

    public static final String SESMGR_HIGHEST_ASR_PORT = "com.ibm.voice.server.sesmgr.highest-asr-port";

    public static final String SESMGR_LOWEST_TTS_PORT = "com.ibm.voice.server.sesmgr.lowest-tts-port";

    public static final String SESMGR_HIGHEST_TTS_PORT = "com.ibm.voice.server.sesmgr.highest-tts-port";

    /**
     * The key text ends in localIP, with no word matching STATIC, so a search of configuration
     * files for this setting must use localIP.
     */
    public static final String SESMGR_STATIC_IP = "com.ibm.voice.server.sesmgr.localIP";


    /** RTSPBRIDGE pieces
     */

    public static final String RTSPBRIDGE_SERVERTIMEOUT = "com.ibm.voice.server.rtspbridge.servertimeout";

    /**
     * More rtspbridge keys (port, recourl, synthurl, oneteardown, keepalive) are declared further
     * down under the RTSP bridge settings comment. They share the same
     * com.ibm.voice.server.rtspbridge. prefix as these two timeouts.
     */
    public static final String RTSPBRIDGE_SOCKETTIMEOUT = "com.ibm.voice.server.rtspbridge.sockettimeout";

    /** RR pieces
     */
    public static final String RR_CACHEFILEMAXFSELEN = "com.ibm.voice.server.rr.cachefilemaxfselen";
    
    /**
     * The rr keys are spread over three places: these three, RR_FETCHTHREADS among the mc keys,
     * and five more after the RTSP bridge settings. The last segment, cachefilethold, also appears
     * in GM_CACHETHOLD under the gm segment, so the two are distinct keys.
     */
    public static final String RR_CACHEFILETHOLD = "com.ibm.voice.server.rr.cachefilethold";
    
    public static final String RR_FETCHBUILTINURL = "com.ibm.voice.server.rr.fetchbuiltinurl";

    /** Telephony related.
     */
    public static final String AF_CODEC = "com.ibm.voice.server.af.codec";         


    /** RECOGNIZER PIECES
     */
    

    public static final String RECOGNIZER_RECOGNITION_MODE = "com.ibm.voice.server.recognizer.recognition-mode";

    /**
     * The recognizer keys in this block use hyphenated last segments directly under
     * com.ibm.voice.server.recognizer., without a further asr or dtmf segment.
     */
    public static final String RECOGNIZER_CONFIDENCE_THRESHOLD = "com.ibm.voice.server.recognizer.confidence-threshold";

    public static final String RECOGNIZER_SENSITIVITY_LEVEL = "com.ibm.voice.server.recognizer.sensitivity-level";

    public static final String RECOGNIZER_SPEED_VS_ACCURACY = "com.ibm.voice.server.recognizer.speed-vs-accuracy";

    /**
     * The enrollment settings near the end declare a separate enrollment-n-best-list-length key,
     * so this key and that one are independent strings.
     */
    public static final String RECOGNIZER_N_BEST_LIST_LENGTH = "com.ibm.voice.server.recognizer.n-best-list-length";

    /**
     * The timeout keys from here to dtmf-term-timeout all end in -timeout. Each differs only in
     * the words before that suffix.
     */
    public static final String RECOGNIZER_NO_INPUT_TIMEOUT = "com.ibm.voice.server.recognizer.no-input-timeout";

    public static final String RECOGNIZER_RECOGNITION_TIMEOUT = "com.ibm.voice.server.recognizer.recognition-timeout";

    public static final String RECOGNIZER_SPEECH_COMPLETE_TIMEOUT = "com.ibm.voice.server.recognizer.speech-complete-timeout";

    public static final String RECOGNIZER_SPEECH_INCOMPLETE_TIMEOUT = "com.ibm.voice.server.recognizer.speech-incomplete-timeout";

    public static final String RECOGNIZER_DTMF_INTERDIGIT_TIMEOUT = "com.ibm.voice.server.recognizer.dtmf-interdigit-timeout";

    public static final String RECOGNIZER_DTMF_TERM_TIMEOUT = "com.ibm.voice.server.recognizer.dtmf-term-timeout";

    public static final String RECOGNIZER_DTMF_TERM_CHAR = "com.ibm.voice.server.recognizer.dtmf-term-char";

    /**
     * Although declared among the recognizer keys, this constant's text is under the common
     * segment, next to common.fetch-hint.
     */
    public static final String COMMON_FETCH_TIMEOUT = "com.ibm.voice.server.common.fetch-timeout";

    public static final String RECOGNIZER_SAVE_LEXICON = "com.ibm.voice.server.recognizer.save-lexicon";
  
    /**
     * This value begins with the ASRPREFIX text declared at the end, so it equals ASRPREFIX +
     * "languages".
     */
    public static final String RECOGNIZER_ASR_LANGUAGES = "com.ibm.voice.server.recognizer.asr.languages";
    
 
     /** ASRENGINE PIECES
     */
    
    public static final String ASRENGINE_SPCH_ROOT = "com.ibm.voice.server.asrengine.SPCH_ROOT";
    
    /**
     * The last segments of the two asrengine keys here, SPCH_ROOT and SPCH_PATH, keep capital
     * letters and an underscore, as do the asrengine.asrsd keys further down.
     */
    public static final String ASRENGINE_SPCH_PATH = "com.ibm.voice.server.asrengine.SPCH_PATH";
   

    /** COMMON PIECES
     */
    
    public static final String COMMON_WAS_LOG_ROOT = "com.ibm.voice.server.common.was-log-root";

    /**
     * was-log-root and wvs-log-root differ by one letter, as do was-root and wvs-root below. A
     * one-letter slip in configuration text therefore selects the other key.
     */
    public static final String COMMON_WVS_LOG_ROOT = "com.ibm.voice.server.common.wvs-log-root";

    public static final String COMMON_WAS_ROOT = "com.ibm.voice.server.common.was-root";

    public static final String COMMON_WVS_ROOT = "com.ibm.voice.server.common.wvs-root";
    
    /**
     * The other common.log keys, for the log service IPC id, buffer size and idle sleep time, are
     * declared further down and share this common.log. prefix.
     */
    public static final String COMMON_LOG_MAXLOGDELAY = "com.ibm.voice.server.common.log.maxlogdelay";

    /** SYNTH PIECES
     */
    
    public static final String SYNTH_ENGINE_ANDREW_CACHE_SIZE = "com.ibm.voice.server.synth.engine.Andrew.cache-size";

    /**
     * Each voice has two engine keys, formed as synth.engine.<voice>.cache-size and
     * synth.engine.<voice>.cache-persistent, with the voice segment capitalized. The same eight
     * voices, Andrew through Shizuka, reappear in the synth.mrcp keys further down.
     */
    public static final String SYNTH_ENGINE_ANDREW_CACHE_PERSISTENT = "com.ibm.voice.server.synth.engine.Andrew.cache-persistent";

    public static final String SYNTH_ENGINE_ALISON_CACHE_SIZE = "com.ibm.voice.server.synth.engine.Alison.cache-size";

    public static final String SYNTH_ENGINE_ALISON_CACHE_PERSISTENT = "com.ibm.voice.server.synth.engine.Alison.cache-persistent";
 
    public static final String SYNTH_ENGINE_TYLER_CACHE_SIZE = "com.ibm.voice.server.synth.engine.Tyler.cache-size";

    public static final String SYNTH_ENGINE_TYLER_CACHE_PERSISTENT = "com.ibm.voice.server.synth.engine.Tyler.cache-persistent";

    public static final String SYNTH_ENGINE_DAVID_CACHE_SIZE = "com.ibm.voice.server.synth.engine.David.cache-size";

    public static final String SYNTH_ENGINE_DAVID_CACHE_PERSISTENT = "com.ibm.voice.server.synth.engine.David.cache-persistent";

    public static final String SYNTH_ENGINE_DAWN_CACHE_SIZE = "com.ibm.voice.server.synth.engine.Dawn.cache-size";

    public static final String SYNTH_ENGINE_DAWN_CACHE_PERSISTENT = "com.ibm.voice.server.synth.engine.Dawn.cache-persistent";

    /**
     * The voice segment in the key is Zhou-Hong with a hyphen, while the constant name uses
     * ZHOU_HONG with an underscore. Text searches must use the hyphenated form.
     */
    public static final String SYNTH_ENGINE_ZHOU_HONG_CACHE_SIZE = "com.ibm.voice.server.synth.engine.Zhou-Hong.cache-size";

    public static final String SYNTH_ENGINE_ZHOU_HONG_CACHE_PERSISTENT = "com.ibm.voice.server.synth.engine.Zhou-Hong.cache-persistent";

    public static final String SYNTH_ENGINE_DAICHI_CACHE_SIZE = "com.ibm.voice.server.synth.engine.Daichi.cache-size";

    public static final String SYNTH_ENGINE_DAICHI_CACHE_PERSISTENT = "com.ibm.voice.server.synth.engine.Daichi.cache-persistent";

    public static final String SYNTH_ENGINE_SHIZUKA_CACHE_SIZE = "com.ibm.voice.server.synth.engine.Shizuka.cache-size";

    public static final String SYNTH_ENGINE_SHIZUKA_CACHE_PERSISTENT = "com.ibm.voice.server.synth.engine.Shizuka.cache-persistent";

    /**
     * This key sits directly under synth.engine with no voice segment, so it is a single key
     * rather than one per voice.
     */
    public static final String SYNTH_ENGINE_AUDIO_BUFFER_SIZE  = "com.ibm.voice.server.synth.engine.audio-buffer-size";

    /**
     * The key text is under the rr segment even though the constant is declared among synth and mc
     * keys.
     */
    public static final String RR_FETCHTHREADS = "com.ibm.voice.server.rr.fetchthreads"; 

    public static final String MC_BARGEIN_TYPE = "com.ibm.voice.server.mc.bargein-type";

    public static final String MC_TTS_WATCHDOG = "com.ibm.voice.server.mc.tts-watchdog";
 
    /**
     * The key text ends in -ms, but the constant name stops at THRESHOLD. The same holds for
     * MC_RTP_SEND_THRESHOLD below.
     */
    public static final String MC_TTS_1STPKT_THRESHOLD = "com.ibm.voice.server.mc.tts-1stpkt-threshold-ms";

    public static final String MC_TTS_UNDERRUN_THRESHOLD = "com.ibm.voice.server.mc.tts-underrun-threshold";

    public static final String MC_ASR_BUFFER_SIZE = "com.ibm.voice.server.mc.asr-buffer-size";

    public static final String MC_TUNE_PACER = "com.ibm.voice.server.mc.tune-pacer";
    
    public static final String MC_RTP_SEND_SIZE = "com.ibm.voice.server.mc.rtp-send-size";

    public static final String MC_RTP_PACER_SLEEP = "com.ibm.voice.server.mc.rtp-pacer-sleep";

    public static final String MC_RTP_SEND_THRESHOLD = "com.ibm.voice.server.mc.rtp-send-threshold-ms";

    /**
     * The constant name says INTERVAL, while the key text is rtp-fast-rate-ms.
     */
    public static final String MC_RTP_FAST_RATE_INTERVAL = "com.ibm.voice.server.mc.rtp-fast-rate-ms";
       
    public static final String MC_RTP_NUM_FAST_PACKETS = "com.ibm.voice.server.mc.rtp-num-fast-packets";
    
    /**
     * Like RECOGNIZER_ASR_LANGUAGES, this key and RECOGNIZER_ASR_ALLOCATION start with the
     * ASRPREFIX text, so either can be built as ASRPREFIX plus its last segment.
     */
    public static final String RECOGNIZER_ASR_AUDIOLIB = "com.ibm.voice.server.recognizer.asr.audiolib";
    
    public static final String RECOGNIZER_ASR_ALLOCATION = "com.ibm.voice.server.recognizer.asr.allocation";
    

    /** ASRENGINE PIECES
     */
    
    public static final String ASRENGINE_ASRSD_SILENCE_DETECTION = "com.ibm.voice.server.asrengine.asrsd.Silence_Detection";

    /**
     * The asrengine.asrsd keys name their last segment in capitalized words joined by underscores.
     * For example, Trigger_Level yields com.ibm.voice.server.asrengine.asrsd.Trigger_Level.
     */
    public static final String ASRENGINE_ASRSD_TRIGGER_LEVEL = "com.ibm.voice.server.asrengine.asrsd.Trigger_Level";

    public static final String ASRENGINE_ASRSD_MIN_FLOOR = "com.ibm.voice.server.asrengine.asrsd.Min_Floor";

    /**
     * Play_Trigger_Level and Play_Estimate_SNR are separate keys from Trigger_Level and
     * Estimate_SNR. They differ only by the Play_ prefix.
     */
    public static final String ASRENGINE_ASRSD_PLAY_TRIGGER_LEVEL = "com.ibm.voice.server.asrengine.asrsd.Play_Trigger_Level";

    public static final String ASRENGINE_ASRSD_SPIKE_FILTER_DURATION = "com.ibm.voice.server.asrengine.asrsd.Spike_Filter_Duration";

    public static final String ASRENGINE_ASRSD_ESTIMATE_SNR = "com.ibm.voice.server.asrengine.asrsd.Estimate_SNR";

    public static final String ASRENGINE_ASRSD_PLAY_ESTIMATE_SNR = "com.ibm.voice.server.asrengine.asrsd.Play_Estimate_SNR";

    public static final String ASRENGINE_ASRSD_END_SILENCE_DURATION = "com.ibm.voice.server.asrengine.asrsd.End_Silence_Duration";

    public static final String ASRENGINE_ASRSD_FILTER_TYPE = "com.ibm.voice.server.asrengine.asrsd.Filter_Type";
  
    public static final String ASRENGINE_ASRSD_APPEND_SILENCE_DURATION = "com.ibm.voice.server.asrengine.asrsd.Append_Silence_Duration";

    public static final String ASRENGINE_ASRSD_PREPEND_SILENCE_DURATION = "com.ibm.voice.server.asrengine.asrsd.Prepend_Silence_Duration";

    public static final String ASRENGINE_ASRSD_SPOKE_TOO_SOON_DURATION = "com.ibm.voice.server.asrengine.asrsd.Spoke_Too_Soon_Duration";

    public static final String ASRENGINE_ASRSD_MAX_INITIAL_FLOOR = "com.ibm.voice.server.asrengine.asrsd.Max_Initial_Floor";

    public static final String ASRENGINE_ASRSD_SN_THRESHOLD = "com.ibm.voice.server.asrengine.asrsd.SN_Threshold";

    public static final String ASRENGINE_ASRSD_SN_FRACTION = "com.ibm.voice.server.asrengine.asrsd.SN_Fraction";

    /**
     * The word to in Signal_to_Silence is lower case, unlike the other capitalized words in these
     * segments.
     */
    public static final String ASRENGINE_ASRSD_SIGNAL_TO_SILENCE = "com.ibm.voice.server.asrengine.asrsd.Signal_to_Silence";

    public static final String ASRENGINE_ASRSD_SIGNAL_TARGET = "com.ibm.voice.server.asrengine.asrsd.Signal_Target";

    public static final String ASRENGINE_ASRSD_ESTIMATE_WEIGHT = "com.ibm.voice.server.asrengine.asrsd.Estimate_Weight";
 
    public static final String ASRENGINE_ASRSD_SAMPLE_TYPE = "com.ibm.voice.server.asrengine.asrsd.Sample_Type";
 
    public static final String COMMON_HTTPSERVER = "com.ibm.voice.server.common.httpserver";

    /**
     * The httpserver key text is a leading substring of the httpserverbase key. A startsWith match
     * on the shorter key therefore also matches the longer one.
     */
    public static final String COMMON_HTTPSERVERBASE = "com.ibm.voice.server.common.httpserverbase";

    public static final String COMMON_RRSERVLETBASE = "com.ibm.voice.server.common.rrservletbase";

    /**
     * These three log service keys share the common.log. prefix with COMMON_LOG_MAXLOGDELAY.
     */
    public static final String COMMON_LOG_LOGSERVICE_IPCID = "com.ibm.voice.server.common.log.logservice-ipcid"; 
    
    public static final String COMMON_LOG_LOGSERVICE_IPCBUFFERSIZE = "com.ibm.voice.server.common.log.logservice-ipcbuffersize"; 
    
    public static final String COMMON_LOG_LOGSERVICE_NOMESSAGESLEEPTIME = "com.ibm.voice.server.common.log.logservice-nomessagesleeptime";
    
    // Grammar manager cache settings
    public static final String GM_CACHENAME = "com.ibm.voice.server.gm.cachename";
    /**
     * The key text ends in cacheenabletype, not cachetype.
     */
    public static final String GM_CACHETYPE = "com.ibm.voice.server.gm.cacheenabletype";
    /**
     * This key uses the same last segment as RR_CACHEFILETHOLD but sits under gm, so the two are
     * different keys.
     */
    public static final String GM_CACHETHOLD = "com.ibm.voice.server.gm.cachefilethold";
    
    // Synthesizer voice settings
    public static final String SYNTH_VOICES = "com.ibm.voice.server.synth.voices";
    /**
     * This key, synth.installed-voices, and SYNTH_VOICES, synth.voices, are distinct strings, and
     * neither is a prefix of the other.
     */
    public static final String SYNTH_INSTALLED_VOICES = "com.ibm.voice.server.synth.installed-voices";
    public static final String SYNTH_ENGINE_PRELOAD_LEXICONS = "com.ibm.voice.server.synth.engine.preload-lexicons";
    public static final String SYNTH_DEFAULT_VOICE = "com.ibm.voice.server.synth.default-voice";
    /**
     * Each voice has seven mrcp keys, formed as synth.mrcp.<voice>.<setting>. The settings are
     * voice-age, voice-gender, the four prosody- settings and speech-language. The eight voices
     * match the synth.engine cache keys, so a further voice would follow both patterns to stay
     * consistent.
     */
    public static final String SYNTH_MRCP_ANDREW_VOICE_AGE = "com.ibm.voice.server.synth.mrcp.Andrew.voice-age";
     public static final String SYNTH_MRCP_ANDREW_VOICE_GENDER = "com.ibm.voice.server.synth.mrcp.Andrew.voice-gender";
    public static final String SYNTH_MRCP_ANDREW_PROSODY_PITCH = "com.ibm.voice.server.synth.mrcp.Andrew.prosody-pitch";
     public static final String SYNTH_MRCP_ANDREW_PROSODY_RANGE = "com.ibm.voice.server.synth.mrcp.Andrew.prosody-range";
    public static final String SYNTH_MRCP_ANDREW_PROSODY_RATE = "com.ibm.voice.server.synth.mrcp.Andrew.prosody-rate";
     public static final String SYNTH_MRCP_ANDREW_PROSODY_VOLUME = "com.ibm.voice.server.synth.mrcp.Andrew.prosody-volume";
     public static final String SYNTH_MRCP_ANDREW_SPEECH_LANGUAGE = "com.ibm.voice.server.synth.mrcp.Andrew.speech-language";
    public static final String SYNTH_MRCP_ALISON_VOICE_AGE = "com.ibm.voice.server.synth.mrcp.Alison.voice-age";
     public static final String SYNTH_MRCP_ALISON_VOICE_GENDER = "com.ibm.voice.server.synth.mrcp.Alison.voice-gender";
     public static final String SYNTH_MRCP_ALISON_PROSODY_PITCH = "com.ibm.voice.server.synth.mrcp.Alison.prosody-pitch";
     public static final String SYNTH_MRCP_ALISON_PROSODY_RANGE = "com.ibm.voice.server.synth.mrcp.Alison.prosody-range";
     public static final String SYNTH_MRCP_ALISON_PROSODY_RATE = "com.ibm.voice.server.synth.mrcp.Alison.prosody-rate";
     public static final String SYNTH_MRCP_ALISON_PROSODY_VOLUME = "com.ibm.voice.server.synth.mrcp.Alison.prosody-volume";
     public static final String SYNTH_MRCP_ALISON_SPEECH_LANGUAGE = "com.ibm.voice.server.synth.mrcp.Alison.speech-language";
    public static final String SYNTH_MRCP_TYLER_VOICE_AGE = "com.ibm.voice.server.synth.mrcp.Tyler.voice-age";
     public static final String SYNTH_MRCP_TYLER_VOICE_GENDER = "com.ibm.voice.server.synth.mrcp.Tyler.voice-gender";
     public static final String SYNTH_MRCP_TYLER_PROSODY_PITCH = "com.ibm.voice.server.synth.mrcp.Tyler.prosody-pitch";
     public static final String SYNTH_MRCP_TYLER_PROSODY_RANGE = "com.ibm.voice.server.synth.mrcp.Tyler.prosody-range";
     public static final String SYNTH_MRCP_TYLER_PROSODY_RATE = "com.ibm.voice.server.synth.mrcp.Tyler.prosody-rate";
     public static final String SYNTH_MRCP_TYLER_PROSODY_VOLUME = "com.ibm.voice.server.synth.mrcp.Tyler.prosody-volume";
     public static final String SYNTH_MRCP_TYLER_SPEECH_LANGUAGE = "com.ibm.voice.server.synth.mrcp.Tyler.speech-language";
    public static final String SYNTH_MRCP_DAVID_VOICE_AGE = "com.ibm.voice.server.synth.mrcp.David.voice-age";
     public static final String SYNTH_MRCP_DAVID_VOICE_GENDER = "com.ibm.voice.server.synth.mrcp.David.voice-gender";
     public static final String SYNTH_MRCP_DAVID_PROSODY_PITCH = "com.ibm.voice.server.synth.mrcp.David.prosody-pitch";
     public static final String SYNTH_MRCP_DAVID_PROSODY_RANGE = "com.ibm.voice.server.synth.mrcp.David.prosody-range";
     public static final String SYNTH_MRCP_DAVID_PROSODY_RATE = "com.ibm.voice.server.synth.mrcp.David.prosody-rate";
     public static final String SYNTH_MRCP_DAVID_PROSODY_VOLUME = "com.ibm.voice.server.synth.mrcp.David.prosody-volume";
     public static final String SYNTH_MRCP_DAVID_SPEECH_LANGUAGE = "com.ibm.voice.server.synth.mrcp.David.speech-language";
    public static final String SYNTH_MRCP_DAWN_VOICE_AGE = "com.ibm.voice.server.synth.mrcp.Dawn.voice-age";
     public static final String SYNTH_MRCP_DAWN_VOICE_GENDER = "com.ibm.voice.server.synth.mrcp.Dawn.voice-gender";
     public static final String SYNTH_MRCP_DAWN_PROSODY_PITCH = "com.ibm.voice.server.synth.mrcp.Dawn.prosody-pitch";
     public static final String SYNTH_MRCP_DAWN_PROSODY_RANGE = "com.ibm.voice.server.synth.mrcp.Dawn.prosody-range";
     public static final String SYNTH_MRCP_DAWN_PROSODY_RATE = "com.ibm.voice.server.synth.mrcp.Dawn.prosody-rate";
     public static final String SYNTH_MRCP_DAWN_PROSODY_VOLUME = "com.ibm.voice.server.synth.mrcp.Dawn.prosody-volume";
     public static final String SYNTH_MRCP_DAWN_SPEECH_LANGUAGE = "com.ibm.voice.server.synth.mrcp.Dawn.speech-language";
    public static final String SYNTH_MRCP_ZHOU_HONG_VOICE_AGE = "com.ibm.voice.server.synth.mrcp.Zhou-Hong.voice-age";
     public static final String SYNTH_MRCP_ZHOU_HONG_VOICE_GENDER = "com.ibm.voice.server.synth.mrcp.Zhou-Hong.voice-gender";
     public static final String SYNTH_MRCP_ZHOU_HONG_PROSODY_PITCH = "com.ibm.voice.server.synth.mrcp.Zhou-Hong.prosody-pitch";
     public static final String SYNTH_MRCP_ZHOU_HONG_PROSODY_RANGE = "com.ibm.voice.server.synth.mrcp.Zhou-Hong.prosody-range";
     public static final String SYNTH_MRCP_ZHOU_HONG_PROSODY_RATE = "com.ibm.voice.server.synth.mrcp.Zhou-Hong.prosody-rate";
     public static final String SYNTH_MRCP_ZHOU_HONG_PROSODY_VOLUME = "com.ibm.voice.server.synth.mrcp.Zhou-Hong.prosody-volume";
     public static final String SYNTH_MRCP_ZHOU_HONG_SPEECH_LANGUAGE = "com.ibm.voice.server.synth.mrcp.Zhou-Hong.speech-language";
    public static final String SYNTH_MRCP_DAICHI_VOICE_AGE = "com.ibm.voice.server.synth.mrcp.Daichi.voice-age";
     public static final String SYNTH_MRCP_DAICHI_VOICE_GENDER = "com.ibm.voice.server.synth.mrcp.Daichi.voice-gender";
     public static final String SYNTH_MRCP_DAICHI_PROSODY_PITCH = "com.ibm.voice.server.synth.mrcp.Daichi.prosody-pitch";
     public static final String SYNTH_MRCP_DAICHI_PROSODY_RANGE = "com.ibm.voice.server.synth.mrcp.Daichi.prosody-range";
     public static final String SYNTH_MRCP_DAICHI_PROSODY_RATE = "com.ibm.voice.server.synth.mrcp.Daichi.prosody-rate";
     public static final String SYNTH_MRCP_DAICHI_PROSODY_VOLUME = "com.ibm.voice.server.synth.mrcp.Daichi.prosody-volume";
     public static final String SYNTH_MRCP_DAICHI_SPEECH_LANGUAGE = "com.ibm.voice.server.synth.mrcp.Daichi.speech-language";
    public static final String SYNTH_MRCP_SHIZUKA_VOICE_AGE = "com.ibm.voice.server.synth.mrcp.Shizuka.voice-age";
     public static final String SYNTH_MRCP_SHIZUKA_VOICE_GENDER = "com.ibm.voice.server.synth.mrcp.Shizuka.voice-gender";
     public static final String SYNTH_MRCP_SHIZUKA_PROSODY_PITCH = "com.ibm.voice.server.synth.mrcp.Shizuka.prosody-pitch";
     public static final String SYNTH_MRCP_SHIZUKA_PROSODY_RANGE = "com.ibm.voice.server.synth.mrcp.Shizuka.prosody-range";
     public static final String SYNTH_MRCP_SHIZUKA_PROSODY_RATE = "com.ibm.voice.server.synth.mrcp.Shizuka.prosody-rate";
     public static final String SYNTH_MRCP_SHIZUKA_PROSODY_VOLUME = "com.ibm.voice.server.synth.mrcp.Shizuka.prosody-volume";
     public static final String SYNTH_MRCP_SHIZUKA_SPEECH_LANGUAGE = "com.ibm.voice.server.synth.mrcp.Shizuka.speech-language";
 
     /**
      * This key is directly under synth. The recognizer pool sizes below sit under recognizer.dtmf
      * and recognizer.asr.
      */
     public static final String SYNTH_POOL_SIZE = "com.ibm.voice.server.synth.pool-size";
    
    // RTSP bridge settings
    public static final String RTSPBRIDGE_PORT = "com.ibm.voice.server.rtspbridge.port";
    /**
     * These two URL keys and the oneteardown and keepalive keys share the rtspbridge prefix with
     * RTSPBRIDGE_PORT and the two timeout keys declared near the top.
     */
    public static final String RTSPBRIDGE_RECOURL = "com.ibm.voice.server.rtspbridge.recourl";
    public static final String RTSPBRIDGE_SYNTHURL = "com.ibm.voice.server.rtspbridge.synthurl";
    public static final String RTSPBRIDGE_ONE_TEARDOWN = "com.ibm.voice.server.rtspbridge.oneteardown";
    public static final String RTSPBRIDGE_KEEP_ALIVE = "com.ibm.voice.server.rtspbridge.keepalive";
    
    public static final String RR_FETCHEXPIRES = "com.ibm.voice.server.rr.fetchexpires";
    public static final String RR_CACHENAME = "com.ibm.voice.server.rr.cachename";
    /**
     * cachefilesize and cachememsize differ only in the file or mem part of the last segment.
     */
    public static final String RR_CACHEFILESIZE = "com.ibm.voice.server.rr.cachefilesize";
    public static final String RR_CACHEMEMSIZE = "com.ibm.voice.server.rr.cachememsize";
    /**
     * The rr.caching key is not a prefix of the rr.cachename or rr.cache* keys, because caching
     * diverges after cach.
     */
    public static final String RR_CACHING = "com.ibm.voice.server.rr.caching";

    //  recognizer settings
    public static final String RECOGNIZER_DTMF_POOL_SIZE = "com.ibm.voice.server.recognizer.dtmf.pool-size";
    /**
     * This key starts with the ASRPREFIX text. RECOGNIZER_DTMF_POOL_SIZE uses the parallel
     * recognizer.dtmf. segment.
     */
    public static final String RECOGNIZER_ASR_POOL_SIZE = "com.ibm.voice.server.recognizer.asr.pool-size";
    public static final String RECOGNIZER_GRAMMAR_PRELOAD = "com.ibm.voice.server.recognizer.grammar.preload";
    /**
     * The grammar.preload key is a leading substring of this grammar.preload.threads key. A prefix
     * scan for the first also matches the second.
     */
    public static final String RECOGNIZER_GRAMMAR_PRELOAD_THREADS = "com.ibm.voice.server.recognizer.grammar.preload.threads";
    /**
     * The last segments adaptedAMs and encodeGrammarURI are in camel case. The second sits under
     * its own nlsml segment.
     */
    public static final String RECOGNIZER_GRAMMAR_ADAPTED_AMS = "com.ibm.voice.server.recognizer.grammar.adaptedAMs";
    public static final String RECOGNIZER_NLSML_ENCODE_GRAMMAR_URI = "com.ibm.voice.server.recognizer.nlsml.encodeGrammarURI";
    /**
     * This codec key is under common. AF_CODEC names a separate key under the af segment.
     */
    public static final String COMMON_CODEC = "com.ibm.voice.server.common.codec";
    /**
     * The key text ends in asr.enabled, not installed. It also starts with the ASRPREFIX text.
     */
    public static final String ASR_INSTALLED = "com.ibm.voice.server.recognizer.asr.enabled";
    /**
     * This key sits under recognizer.dtmf, alongside RECOGNIZER_DTMF_POOL_SIZE.
     */
    public static final String DTMF_ENABLED = "com.ibm.voice.server.recognizer.dtmf.enabled";

    //  synthesizer settings
    public static final String TTS_INSTALLED = "com.ibm.voice.server.synth.enabled";
    /**
     * TTS_INSTALLED above maps to the key synth.enabled. This constant's key ends in
     * ttscontrolcmd, the counterpart of the recognizer.asr.asrcontrolcmd key below.
     */
    public static final String TTS_CTRL_CMD = "com.ibm.voice.server.synth.ttscontrolcmd";
    public static final String TTS_INIT_TIMEOUT = "com.ibm.voice.server.synth.tts-init-timeout";
    /**
     * The key text is tts-load-lexicon-timeout, which has the word load that the constant name
     * lacks.
     */
    public static final String TTS_LEXICON_TIMEOUT = "com.ibm.voice.server.synth.tts-load-lexicon-timeout";
    public static final String TTS_REQUEST_TIMEOUT = "com.ibm.voice.server.synth.tts-request-timeout";

    //  message logging filter
    public static final String MESSAGE_FILTER = "com.ibm.voice.server.common.message.filter";

    //  enrollment settings
    public static final String RECOGNIZER_NUM_MIN_CONSIST_PRON = "com.ibm.voice.server.recognizer.num-min-consistent-pron";
    /**
     * The key for RECOGNIZER_NUM_MIN_CONSIST_PRON, just above, spells out num-min-consistent-pron
     * in full.
     */
    public static final String RECOGNIZER_CONSISTENCY_THRESHOLD = "com.ibm.voice.server.recognizer.consistency-threshold";
    public static final String RECOGNIZER_CLASH_THRESHOLD = "com.ibm.voice.server.recognizer.clash-threshold";
    /**
     * This key and the n-best key below are separate from RECOGNIZER_CONFIDENCE_THRESHOLD and
     * RECOGNIZER_N_BEST_LIST_LENGTH. Each carries an extra enrollment- prefix in its last segment.
     */
    public static final String RECOGNIZER_ENROLLMENT_CONFIDENCE_THRESHOLD = "com.ibm.voice.server.recognizer.enrollment-confidence-threshold";
    public static final String RECOGNIZER_ENROLLMENT_N_BEST_LIST_LENGTH = "com.ibm.voice.server.recognizer.enrollment-n-best-list-length";
	
	//   audit log settings
	public static final String AUDIT_LOG_ROOT = "com.ibm.voice.server.audit.audit-log-root";
	/**
	 * The audit keys live under their own audit segment. Their log root is a separate key from the
	 * common was-log-root and wvs-log-root keys.
	 */
	public static final String AUDIT_MAXDIR_SIZE = "com.ibm.voice.server.audit.maxdir-size";
	public static final String AUDIT_MAXDIR_ENTRIES = "com.ibm.voice.server.audit.maxdir-entries";
    
    // ASR engine settings
    public static final String ASRPREFIX = "com.ibm.voice.server.recognizer.asr.";
    /**
     * ASRPREFIX ends with a dot, so appending a bare setting name yields a full key. For example,
     * ASRPREFIX + "asrcontrolcmd" equals ASR_ASRCONTROLCMD, and ASRPREFIX + "dict.fetchtimeout"
     * equals ASR_DICT_FETCHTIMEOUT. The same holds for every constant whose text starts with
     * com.ibm.voice.server.recognizer.asr.
     */
    public static final String ASR_ASRCONTROLCMD = "com.ibm.voice.server.recognizer.asr.asrcontrolcmd";
    public static final String ASR_MAXGRAMMARSLOADED = "com.ibm.voice.server.recognizer.asr.maxgrammarsloaded";
    public static final String ASR_MAXGRAMMARSFOOTPRINT = "com.ibm.voice.server.recognizer.asr.maxgrammarsfootprint";
    /**
     * The two dict keys add a further dict segment after the asr prefix, so their names after
     * ASRPREFIX are dict.destroytimeout and dict.fetchtimeout.
     */
    public static final String ASR_DICT_DESTROYTIMEOUT = "com.ibm.voice.server.recognizer.asr.dict.destroytimeout";
    public static final String ASR_DICT_FETCHTIMEOUT = "com.ibm.voice.server.recognizer.asr.dict.fetchtimeout";
}
