/*
 * Collects the recognizer package's shared constants: MRCPv2 status codes and completion causes,
 * MRCPv2 header and parameter names, SDP and configuration keys, vendor-specific names and values,
 * and limits and defaults for enrollment settings. Classes reach them by implementing the
 * interface, as AuditRecoLog does to use the completion-cause strings without qualification.
 */
package com.ibm.voice.server.recognizer;

/**
 * Every field is implicitly public, static and final, so the explicit modifiers change nothing;
 * implementing the interface only brings the names into scope.
 */
public interface Constants
{
    /**
     *  status codes
     */
	public static final int STATUS_SUCCESS                     = 200 ;
	/**
	 * The 2xx values signal success and the 4xx values failure, following the MRCPv2 status-code
	 * classes, so 201 still counts as a success.
	 */
	public static final int STATUS_SUCCESS_PARAMS_IGNORED      = 201 ;
	/**
	 * The failure codes run consecutively from 400 to 409.
	 */
	public static final int STATUS_UNKNOWN_ERROR               = 400 ;
	public static final int STATUS_METH_NOT_ALLOWED            = 401 ;
	public static final int STATUS_METH_INVALID_IN_STATE       = 402 ;
	public static final int STATUS_UNSUPPORTED_PARAM           = 403 ;
	public static final int STATUS_ILLEGAL_PARAM_VALUE         = 404 ;
	public static final int STATUS_NOT_FOUND                   = 405 ;
	public static final int STATUS_MISSING_PARAM               = 406 ;
	public static final int STATUS_METH_OR_OPER_FAILED         = 407 ;
	public static final int STATUS_UNKNOWN_MESSAGE_ENTITY      = 408 ;
	public static final int STATUS_PARAM_VALUE_UNSUPPORTED     = 409 ;

    /**
     *  MRCPv2 completion-cause attribute: 3 character reason codes
     */
    public static final String COMPLETION_SUCCESS            = "000 success" ;
	/**
	 * Each cause string starts with its three-digit code and a space, so substring(0, 3) yields
	 * the code alone, as AuditRecoLog does; "001 no-match" becomes "001".
	 */
	public static final String COMPLETION_NOMATCH            = "001 no-match" ;
    public static final String COMPLETION_NOINPUT_TIMEOUT    = "002 no-input-timeout" ;
    public static final String COMPLETION_RECOGNITION_TIMEOUT  =
    		                                  "003 recognition-timeout" ;
    public static final String COMPLETION_GRAMLOAD_FAILURE =
    		                                      "004 gram-load-failure" ;
    public static final String COMPLETION_GRAMCOMP_FAILURE =
    		                                      "005 gram-comp-failure" ;
    /**
     * Code 006 is also the value AuditRecoLog writes when a Result has no properties to read a
     * completion cause from.
     */
    public static final String COMPLETION_RECOGNIZER_ERROR =
    		                                      "006 error" ;
    public static final String COMPLETION_SPCH_TOO_EARLY = 
    		                                   "007 speech-too-early" ;
    public static final String COMPLETION_TOOMUCH_SPCH =
    		                                "008 too-much-speech-timeout" ;
     
    /**
     * The codes continue without a gap up to 010, one lower than the event types 1 through 11 that
     * AuditRecoLog.mapStatus maps onto them.
     */
    public static final String COMPLETION_URI_FAILURE        = "009 uri-failure"; 
    public static final String COMPLETION_LANG_UNSUPPORTED   = 
                                                       "010 language-unsupported" ;

    /**
     *  MRCPv2 Parameters
     */

    public static final String MRCP_ACTIVE_REQ_ID_LIST    = 
                                                       "active-request-id-list" ;
    /**
     * The names are all lower case, and String comparison is case-sensitive, so a header name
     * received in another case only equals these after lower-casing.
     */
    public static final String MRCP_CONTENT_ID            = "content-id" ;
    public static final String MRCP_CONTENT_TYPE          = "content-type" ;
    public static final String MRCP_CONTENT_BASE          = "content-base" ;
    public static final String MRCP_CONTENT_LOCATION      = "content-location" ;
    public static final String MRCP_CONTENT_LENGTH        = "content-length" ;
    public static final String MRCP_CONTENT_ENCODING      = "content-encoding" ;
    public static final String MRCP_CACHE_CONTROL         = "cache-control" ;
    /**
     * The three cache values are directive names used inside cache-control, not headers of their
     * own.
     */
    public static final String MRCP_CACHE_MAXAGE          = "max-age" ;
    public static final String MRCP_CACHE_MAXSTALE        = "max-stale" ;
    public static final String MRCP_CACHE_MINFRESH        = "min-fresh" ;
    public static final String MRCP_LOGGING_TAG           = "logging-tag" ;
    public static final String MRCP_RECOGNITION_MODE      = "recognition-mode" ;	
    public static final String MRCP_CONFIDENCE_THRESHOLD  = 
                                                       "confidence-threshold" ;
    public static final String MRCP_SENSITIVITY_LEVEL     = "sensitivity-level" ;
    public static final String MRCP_SPEED_VS_ACCURACY     = "speed-vs-accuracy" ;
	public static final String MRCP_NBEST_LIST_LENGTH     = "n-best-list-length" ;
    public static final String MRCP_NOINPUT_TIMEOUT       = "no-input-timeout" ;
    public static final String MRCP_RECOGNITION_TIMEOUT   = 
	                                                    "recognition-timeout" ;
	public static final String MRCP_RECO_CONTEXT_BLOCK    =
	                                                "recognizer-context-block" ;
	public static final String MRCP_RECO_START_TIMERS     = 
	                                                "recognizer-start-timers" ;
	public static final String MRCP_SPCH_COMPL_TIMEOUT    = 
	                                                "speech-complete-timeout" ;
	public static final String MRCP_SPCH_INCOMPL_TIMEOUT  = 
	                                                "speech-incomplete-timeout" ;
    public static final String MRCP_DTMF_INTERDGT_TIMEO   = 
	                                                "dtmf-interdigit-timeout" ;
    public static final String MRCP_DTMF_TERM_TIMEO       =  
                                                        "dtmf-term-timeout" ;
    public static final String MRCP_DTMF_TERM_CHAR        = "dtmf-term-char" ;
	public static final String MRCP_FETCH_TIMEOUT	      = "fetch-timeout" ;
    public static final String MRCP_SAVE_WAVEFORM         = "save-waveform" ;
    public static final String MRCP_NEW_AUDIO_CHANNEL     = "new-audio-channel" ;
	public static final String MRCP_SPCH_LANGUAGE         = "speech-language" ;
    /**
     * Holds the same text as the key AuditRecoLog reads from a Result's properties to get the
     * completion cause.
     */
    public static final String MRCP_COMPLETION_CAUSE      = "completion-cause" ;
    public static final String MRCP_FAILED_URI            = "failed-uri" ;
    public static final String MRCP_FAILED_URI_CAUSE      = "failed-uri-cause" ;
    public static final String MRCP_WAVEFORM_URL          = "waveform-url" ;
    public static final String MRCP_ACCEPT_CHARSET        = "accept-charset" ;
    public static final String MRCP_VENDOR_SPECIFIC       = 
	                                          "vendor-specific-parameters" ;
	
	/**
	 *  MRCPv2 Headers and Fields
	 */


    public static final String MRCP_MIN_CONSISTENT_PRONUN = 
                                                "num-min-consistent-pronunciations" ;
    /**
     * Bounds and defaults for these enrollment settings follow at the end of the interface; both
     * thresholds range from 0.0 to 1.0 with default 0.5.
     */
    public static final String MRCP_CONSISTENCY_THRESHOLD = "consistency-threshold" ;
    public static final String MRCP_CLASH_THRESHOLD       = "clash-threshold" ;
    public static final String MRCP_PERSONAL_GRAMMAR_URI  = "personal-grammar-uri" ;
    public static final String MRCP_ENROLL_UTTERANCE      = "enroll-utterance" ;
    public static final String MRCP_PHRASE_ID             = "phrase-id" ;
    public static final String MRCP_PHRASE_NL             = "phrase-nl" ;
    public static final String MRCP_WEIGHT                = "weight" ;
    public static final String MRCP_SAVE_BEST_WAVEFORM    = "save-best-waveform" ;
    public static final String MRCP_NEW_PHRASE_ID         = "new-phrase-id" ;
    public static final String MRCP_CONFUSE_PHRASES_URI   = "confusable-phrases-uri" ;
    public static final String MRCP_ABORT_PHRASE_ENROLL   = "abort-phrase-enrollment" ;
	public static final String MRCP_INPUT_WAVEFORM_URI    = "input-waveform-uri" ;
    public static final String MRCP_WAVEFORM_URI          = "waveform-uri" ;
    public static final String MRCP_MEDIA_TYPE            = "media-type" ;




	public static final String VEG_ABS_GRAMMAR_URI        = "abs-grammar-uri" ;
    public static final String PGU_CONTENT_ID			  = "ibmpersonalgrammar";	
	/**
	 * Resolves to "session:ibmpersonalgrammar" and is built from PGU_CONTENT_ID, so the content ID
	 * and URI always share the same name.
	 */
	public static final String PGU_CONTENT_URI            = "session:" + PGU_CONTENT_ID;
	/**
	 * Holds the same string as MRCP_WEIGHT, so a lookup under either constant finds the same
	 * entry.
	 */
	public static final String MRCP_WEIGHT_EXTERNAL       = "weight" ;


    /**
     *  SDP parameters
     */
    public static final String SDP_RECO_PROPERTIES     =  
		                             "recognizer-properties" ;
	
	public static final String SDP_RECO_CONTEXT      =  
                                   "recognizer.context" ;

	
    /**
     *  configuration parameters
     */
    public static final String SMCONFIG_ASR_LANGUAGES = 
		             "com.ibm.voice.server.recognizer.asr.languages" ;

	/**
	 * Configuration keys are fully qualified under com.ibm.voice.server.recognizer, unlike the
	 * bare MRCP names above.
	 */
	public static final String SMCONFIG_ASR_POOL_SIZE = "com.ibm.voice.server.recognizer.asr.pool-size" ;
	
    public static final String SMCONFIG_DTMF_POOL_SIZE = "com.ibm.voice.server.recognizer.dtmf.pool-size";


    /**
     *  adapted acoustic models
     */
	public static final String  SMCONFIG_ASR_ADAPTED_AMS =
                  "com.ibm.voice.server.recognizer.grammar.adaptedAMs";    
	
	public static final String  ASR_CUSTOM_ADAPTED_AMS =
        "com.ibm.voice.server.recognizer.asrengine.custom.adapted-am";

    /**
     *  Miscellaneous
     */
	public static final String HTTP_ACCEPT_CHARSET_DEFAULT = "UTF-8";
    public static final int ASR_RESOURCE_ID_START_NUMBER = 10;
    public static final String VENDOR_SAVE_GRAMMAR_PKG = "Save-Grammar-PKG";
    public static final String VENDOR_GRAMMAR_PKG_URI = "Grammar-PKG-URI";
    public static final String VENDOR_PKG_EXT = ".pkg";
    /**
     * The double quotes are part of the value, so it only equals a string that also carries them;
     * the same holds for the three values after VENDOR_NLSML_MODEL_TYPE.
     */
    public static final String VENDOR_PKG_ALL = "\"all\"";
    public static final String VENDOR_NLSML_MODEL_TYPE = "NLSMLModelType";
    public static final String VENDOR_X_IBM_SI_QUOTED = "\"x-ibm-si-quoted\"";
    public static final String VENDOR_X_IBM_SI_ECMASCRIPT = "\"x-ibm-si-ecmascript\"";
    public static final String VENDOR_NLSML = "\"nlsml\"";
    public static final String  VENDOR_REALTIME_URI = "dictation-uri";
    public static final String  VENDOR_AUDIT_LEVEL = "logging-level";
    /**
     * A boxed Long rather than a primitive, so it can be used directly where an Object is
     * expected.
     */
    public static final Long RECOMODE_TIMEOUT = new Long(900000);
    public static final String RECOMODE_NORMAL = "normal";
    public static final String RECOMODE_HOTWORD = "hotword";
    public static final String RECOMODE_DICTATION = "dictation";
	public static final String AUDIT_DATA_DIRECTORY ="audit-data-directory";
	
    /**
     * The pronunciation count runs from 1 to 10. Its default is a boxed Integer while the bounds
     * are primitives.
     */
    public final static int CONSISTPRON_MIN=1;
    public final static int CONSISTPRON_MAX=10;
    public final static Integer CONSISTPRON_DEFAULT=new Integer(1);
    
    /**
     * Consistency and clash thresholds share the range 0.0 to 1.0 and the default 0.5, and both
     * defaults are boxed Floats.
     */
    public static final float CONSISTTHRESHOLD_MIN=(float)0.0;
    public static final float CONSISTTHRESHOLD_MAX=(float)1.0;
    public static final Float CONSISTTHRESHOLD_DEFAULT=new Float(0.5);

    public final static float CLASHTHRESHOLD_MIN=(float)0.0;
    public final static float CLASHTHRESHOLD_MAX=(float)1.0;
    public final static Float CLASHTHRESHOLD_DEFAULT=new Float(0.5);
	  
    /**
     * Two lower bounds exist, 0.0 and 0.01 for the external variant, and both share the upper
     * bound 1e7.
     */
    public static final float WEIGHT_MIN = (float)0.0;
    public static final float WEIGHT_MIN_EXTERNAL = (float)0.01;
    public static final float WEIGHT_MAX = (float)1e7;
    /**
     * -1 lies below every float minimum defined here, so it cannot collide with a value inside
     * these ranges.
     */
    public static final float NO_FLOAT_VALUE= (float)-1;
    
    /**
     * All three enrollment flags default to false.
     */
    public static final boolean ENROLLUTT_DEFAULT=false;
    public static final boolean SAVEBESTWAVE_DEFAULT=false;
    public static final boolean ABORTPHRASE_DEFAULT=false;      
}
