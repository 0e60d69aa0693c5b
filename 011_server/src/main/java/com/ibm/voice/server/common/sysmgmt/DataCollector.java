package com.ibm.voice.server.common.sysmgmt;

import com.ibm.voice.server.common.Version;

import java.util.HashMap;

/**
 * Interface for collecting Application Server-type system performance data.
 * 
 */
public interface DataCollector {
    
	/**
	 * The WVS_VERSION data key.
	 */
    public static final String WVS_VERSION = "wvs.version";
    /**
     * The WVS_VERSION_VALUE data value.
     */
    public static final String WVS_VERSION_VALUE = Version.RELEASE + '.' + Version.BUILD;
    /**
     * The CPU_AVG data key.
     */
    public static final String CPU_AVG = "system.cpu.avg";
    /**
     * The CPU_UTIL data key.
     */
    public static final String CPU_UTIL = "system.cpu.util";
    /**
     * The MEMORY_FREE data key.
     */
    public static final String MEMORY_FREE = "system.memory.free"; 
    /**
     * The key for all status. Value is always SYSTEM_OK
     * for Voice Services and its resources, otherwise the
     * value is SYSTEM_FAIL.
     */
    public static final String ALL_STATUS = "all.status";
    /**
     * The key for SDP RFC info.
     */
    public static final String SDP_INFO = "sdp";
    /**
     * The key for ASR RFC info.
     */
    public static final String ASR_INFO = "asr";
    /**
     * The key for TTS RFC info.
     */
    public static final String TTS_INFO = "tts";
    /**
     * The key for RTSP RFC info.
     */
    public static final String RTSP_INFO = "rtsp";
    /**
     * The key for MC RFC info.
     */
    public static final String MC_INFO = "mc";
    /**
     * The key for TP RFC info.
     */
    public static final String TP_INFO = "tp";
    /**
     * The data key for the array list of all configured speech engines.
     * The values in the list are unique between TTS and ASR resources.
     */
    public static final String TTS_CONFIG_ENGINES = "tts.engines.config";
    /**
     * The data key for the array list of all available speech engines. 
     * The values in the list are unique between TTS and ASR resources.
     */
    public static final String TTS_AVAILABLE_ENGINES = "tts.engines.available";
    /**
     * The data key for the array list of all in use speech engines. 
     * The values in the list are unique between TTS and ASR resources.
     */
    public static final String TTS_INUSE_ENGINES = "synthesizer.engines.inuse";
    /**
     * The data key for the default voice configured for TTS. 
     */
    public static final String TTS_DEFAULT_VOICE = "tts.default.voice";
    /**
     * The data key determining the data value for TTS status. 
     */
    public static final String TTS_STATUS = "tts.status";
	/**
	 * The key of the failure counter of session's TTS engine.
	 */
    public static final String TTS_FAILOVER_COUNTER = "tts.failover";    
    /**
     * The key for the data value for TTS resources counters.
     */
    public static final String TTS_BEAN_DATA = "tts.bean";
    /**
     * The key for the value of the state of one TTS resource in
     * one TTS bean.
     */
    public static final String TTS_BEAN_STATE = "tts.bean.state";
    /**
     * The key for the value of the session id of one TTS resource in
     * one TTS bean.
     */
    public static final String TTS_BEAN_SID = "tts.bean.sid";
    /**
     * The key for the value of the port number of one TTS resource in
     * one TTS bean.
     */
    public static final String TTS_BEAN_PORT = "tts.bean.port";
    /**
     * The key for TTS resources average usage.
     */
    public static final String TTS_AVERAGE_USAGE = "tts.average.usage";
    /**
     * The key for TTS high water mark usage.
     */
    public static final String TTS_HWM_USAGE = "tts.hwm.usage";
    
    /**
     * Data key for number of RECOGNIZE requests returning RECOGNITION-COMPLETE with MATCH
     */
    public static final String RECO_STATS_MATCH   = "reco.stats.match";
    /**
     * Data key for number of RECOGNIZE requests returning RECOGNITION-COMPLETE without MATCH
     */
    public static final String RECO_STATS_NOMATCH = "reco.stats.nomatch";
    /**
     * Data key for number of RECOGNIZE requests returning RECOGNITION-COMPLETE with NO-INPUT-TIMEOUT
     */
    public static final String RECO_STATS_NOINPUT = "reco.stats.noinput";
    /**
     * Data key for number of RECOGNIZE requests returning RECOGNITION-COMPLETE with ERROR
     */
    public static final String RECO_STATS_ERROR   = "reco.stats.error";
    /**
     * The data key for the array list of all configured speech engines.
     * The values in the list are unique between TTS and ASR resources.
     */
    public static final String ASR_CONFIG_ENGINES = "asr.engines.config";
    /**
     * The data key for the array list of all available speech engines. 
     * The values in the list are unique between TTS and ASR resources.
     */
    public static final String ASR_AVAILABLE_ENGINES = "asr.engines.available";
    /**
     * The data key for the array list of all in use speech engines. 
     * The values in the list are unique between TTS and ASR resources.
     */
    public static final String ASR_INUSE_ENGINES = "asr.engines.inuse";
    /**
     * The data key determining the data value for ASR status. 
     */    
    public static final String ASR_STATUS = "asr.status";
	/**
	 * The key of the failure counter of session's ASR engine.
	 */
    public static final String ASR_FAILOVER_COUNTER = "asr.failover";
    /**
     * The data key for the array list of all configured languages list. 
     * This is a list of all the languages that the configured ASR engines
     * can process.
     */
    public static final String ASR_CONFIG_LANGUAGES = "asr.languages";
    /**
     * The key for the value of the ASR resources counters.
     */
    public static final String ASR_BEAN_DATA = "asr.bean";
    /**
     * The key for the value of the state of one ASR resource in
     * one ASR bean.
     */
    public static final String ASR_BEAN_STATE = "asr.bean.state";
    /**
     * The key for the value of the session id of one ASR resource in
     * one ASR bean.
     */
    public static final String ASR_BEAN_SID = "asr.bean.sid";
    /**
     * The key for the value of the port number of one ASR resource in
     * one ASR bean.
     */
    public static final String ASR_BEAN_PORT = "asr.bean.port";
    /**
     * The key for the value of the resource id (the id of the ASR engine)
     * of one ASR resource in one ASR bean.
     */
    public static final String ASR_BEAN_RESOURCE_ID = "asr.bean.resid";
    /**
     * The key for the value of the resources languages of one ASR resource in
     * one ASR bean.
     */
    public static final String ASR_BEAN_LANGS = "asr.bean.langs";    
    /**
     * The key for the value of the numbers of turn grammars.
     * This is for an asr resource.
     */
    public static final String ASR_BEAN_GRAMMARS_TURN = "asr.bean.grammars.turn";    
    /**
     * The key for the value of the numbers of cached grammars.
     * This is for an asr resource.
     */
    public static final String ASR_BEAN_GRAMMARS_MEMORY = "asr.bean.grammars.memory";
    /**
     * The key for the value of the numbers of cached transient grammars.
     * This is for an asr resource.
     */
    public static final String ASR_BEAN_GRAMMARS_MEMORY_TRN = "asr.bean.grammars.memory.transient";
    /**
     * The key for ASR resources average usage.
     */
    public static final String ASR_AVERAGE_USAGE = "asr.average.usage";
    /**
     * The key for ASR high water mark usage.
     */
    public static final String ASR_HWM_USAGE = "asr.hwm.usage";
	
    /**
     * The data key for the array list of all configured speech engines.
     */
    public static final String DTMF_CONFIG   = "dtmf.config";
    /**
     * The data key for the array list of all available speech engines.
     */
    public static final String DTMF_AVAILABLE = "dtmf.available";
    /**
     * The data key for the array list of all in use speech engines.
     */
    public static final String DTMF_INUSE = "dtmf.inuse";
    /**
     * The key for the value of the DTMF resources counters.
     */
    public static final String DTMF_BEAN_DATA = "dtmf.bean";
    /**
     * The key for the value of the session id of one DTMF resource in
     * one DTMF bean.
     */    
    public static final String DTMF_BEAN_SID = "dtmf.sid";
    /**
     * The key for DTMF resources average usage.
     */
    public static final String DTMF_AVERAGE_USAGE = "dtmf.average.usage";
    /**
     * The key for DTMF high water mark usage.
     */
    public static final String DTMF_HWM_USAGE = "dtmf.hwm.usage";
    
    /**
     * The key for Resource Broker Cache number of transient grammars
     */
    public static final String RBCACHE_GRAMMARS_NBR = "rbcache.grammars";
    /**
     * The key for Resource Broker Cache transient grammars list
     */
    public static final String RBCACHE_GRAMMARS_LIST = "rbcache.grammars.list";
    /**
     * The key for Resource Broker Cache 'unloaded' grammars list
     */
    public static final String RBCACHE_UNLOAD_LIST = "rbcache.unload.list";
    
    /**
     * The key for Reco pool statistics : number of refreshes
     */
    public static final String RECO_POOL_REFRESH = "recognizer.pool.refresh";
    
    /**
     * The key for RTSP: total number of successful sessions that have been served
     */
    public static final String RTSP_SESSIONS_SERVED = "rtsp.sessions-served";
    /**
     * The key for RTSP: total number of sessions that have been dropped in absence of heartbeats
     */
    public static final String RTSP_SESSIONS_DROPPED = "rtsp.sessions-dropped";
    /**
     * The key for RTSP status
     */
    public static final String RTSP_STATUS = "rtsp.status";
    
    /**
     * The key for the ratio of max packet sends by count
     */
    public static final String MC_PACKETSEND_DISTRIB = "mc.rtp-distrib";
    /**
     * The key for the number of RTP packets sent
     */
    public static final String MC_TOTAL_SENDS = "mc.rtp-sends";
    /**
     * The key for the number of control session failures to the ASR
     */
    public static final String MC_ASR_FAIL_CTRL = "mc.asr-fail-ctrl";
    /**
     * The key for the number of control session failures to the DTMF collector
     */
    public static final String MC_DTMF_FAIL_CTRL = "mc.dtmf-fail-ctrl";
    /**
     * The key for the number of control session failures to the TTS
     */
    public static final String MC_TTS_FAIL_CTRL = "mc.tts-fail-ctrl";
    /**
     * The key for the number of media renegotiation failures to the ASR
     */
    public static final String MC_ASR_FAIL_MEDIA = "mc.asr-fail-media";
    /**
     * The key for the number of media renegotiation failures to the DTMF collector
     */
    public static final String MC_DTMF_FAIL_MEDIA = "mc.dtmf-fail-media";

    /**
     * Number of ASR RTP packets which are out of sequence
     */
    public static final String MC_ASR_RTP_SEQ = "asr-rtp-out-of-seq";
    
    /**
     * TTS_INSTALLED and ASR_INSTALLED follow the same "resource.item" pattern as the other keys.
     * Every key in this interface must stay distinct in the HashMap returned by getData, because
     * two constants with the same string address a single entry and the later put replaces the
     * earlier value.
     */
    public static final String TTS_INSTALLED        = "tts.installed";
    public static final String ASR_INSTALLED        = "asr.installed";
    /**
     * ASR_LANGUAGES holds the same string as ASR_CONFIG_LANGUAGES, so both constants read and
     * write one map entry. Changing either string separates them into two entries.
     */
    public static final String ASR_LANGUAGES        = "asr.languages";
    

    /**
     * Base data filter. This filter selects the basic set of data.
     * Usually these are the system CPU, memory and so on.
     */
    public static final int FILTER_BASE = 1;
    /**
     * Extended data filter. This filter selects the additional 
     * set of data on top of the base set. Usually these are
     * the TTS and ASR resources related type of data, and so on.
     */
    public static final int FILTER_EXTENDED = 2;
    /**
     * Filter for all the data: the base and the extended data.
     */
    public static final int FILTER_ALL = FILTER_BASE | FILTER_EXTENDED;
    
    /**
     * Gets a specific filter data. The data is mapped as a hash map
     * of keys and values.
     * @param filter the data filter.
     * @exception DataCollectorException thrown if collection data error was caught.
     * @return the collected data.
     */
    public HashMap getData(int filter) throws DataCollectorException;
}
