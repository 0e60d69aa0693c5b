/*
 * Holds the shared vocabulary of the control protocol: header names, message kinds, method names,
 * status and completion codes, trace levels and configuration keys. ControlMsg implements this
 * interface, so it uses these names unqualified when it builds and parses messages. A few of the
 * values carry rules: the message-kind numbers index MSG_STR, the order of TRACE_LEVELS follows
 * the level number, and CR and LF define where lines and header blocks end.
 */
package com.ibm.voice.server.asrbean;

interface Constants
{
	final static String P_CONTENT_TYPE 			= "content-type";
	/**
	 * When a message is loaded, a header with this name sets the body length and is not stored
	 * among the headers. When a message is written, this line is generated from the body.
	 */
	final static String P_CONTENT_LENGTH 		= "content-length";
	/**
	 * Parsed as an integer into the completion cause of a loaded message, so the value is then one
	 * of the COMPCAUSE codes; -1 remains when the header is absent.
	 */
	final static String P_COMPLETION_CAUSE           = "completion-cause";	
	final static String P_CONFIDENCE_THRES           = "confidence-threshold";
	final static String P_SENSITIVITY_LEVEL          = "sensitivity-level";
	final static String P_SPEED_VS_ACCURACY          = "speed-vs-accuracy";	
        final static String P_NBEST_LIST_LENGTH         = "n-best-list-length";
        final static String P_NO_INPUT_TIMEOUT 			= "no-input-timeout";
        final static String P_RECO_TIMEOUT 				= "recognition-timeout";
        final static String P_RECO_CTXT_BLOCK 			= "recognizer-context-block";
         
        final static String P_RECO_MODE                 = "recognition-mode";     
        final static String P_RECO_START_TIMERS         = "recognizer-start-timers";    
        final static String P_SPCH_COMPLETE_TO          = "speech-complete-timeout";       
        final static String P_SPCH_INCOMPLETE_TO        = "speech-incomplete-timeout";  	

        final static String P_SAVE_WAVEFORM             = "save-waveform";
	final static String P_NEWAUDIO_CHANNEL    = "new-audio-channel";	 		
        final static String P_SPEECH_LANGUAGE      = "speech-language";
        final static String P_WAVEFORM_URL      = "waveform-url";
        final static String P_VENDOR_SPECIFIC      = "vendor-specific-parameters";
        final static String P_SAVE_WAVEFORM_MEDIA_TYPE = "media-type";
        final static String P_FETCH_TIMEOUT             = "fetch-timeout";
        final static String P_CACHE_CONTROL             = "cache-control";
        // Enrollment Parameters
        final static String P_MIN_CONSISTENT_PRONUN = "num-min-consistent-pronunciations";
        final static String P_CONSISTENCY_THRESHOLD = "consistency-threshold";
        final static String P_CLASH_THRESHOLD       = "clash-threshold";
        final static String P_PERSONAL_GRAMMAR_URI  = "personal-grammar-uri";
        final static String P_ENROLL_UTTERANCE      = "enroll-utterance";
        final static String P_PHRASE_ID             = "phrase-id";
        final static String P_PHRASE_NL             = "phrase-nl";
        final static String P_WEIGHT                = "weight";
        final static String P_SAVE_BEST_WAVEFORM    = "save-best-waveform";
        final static String P_NEW_PHRASE_ID		    = "new-phrase-id";
        final static String P_CONFUSE_PHRASES_URI   = "confusable-phrases-uri";
        final static String P_ABORT_PHRASE_ENROLL   = "abort-phrase-enrollment";
        final static String P_INPUT_WAVEFORM_URI    = "input-waveform-uri";
        final static String P_DICTATION_URI 			= "dictation-uri";

        /**
         * A request built from an ID gets the session, request and logging tag headers, and the
         * turn id header only for a turn number above zero.
         */
        final static String P_SESSION_ID                = "mrcp-session-id";
        final static String P_REQUEST_ID                = "mrcp-request-id";
        final static String P_SEQUENCE_ID               = "asr-turn-id";
        final static String P_ASR_MEDIA_URI             = "asr-media-uri";
        final static String P_ASR_CONTROL_URI           = "asr-control-uri";
		final static String P_MEDIA_CODEC = "codec";
		final static String P_LOGGING_TAG 		= "logging-tag";

		// IBMASR proprietary properties
		final static String P_ASR_LANGUAGES = "com.ibm.voice.server.recognizer.asr.languages";
		final static String P_HTTP_SERVER = "com.ibm.voice.server.common.httpserver";
		final static String P_SAVE_WAVEFORM_URI = "save-waveform-uri";		
		final static String P_ASR_AUDIO_LIB = "asr-audio-library";
		final static String P_ASR_RESOURCEID = "asr-resource-id";
		/**
		 * When this header is present in a message, its value picks the charset used to render the
		 * body as text; otherwise the body is shown as US-ASCII.
		 */
		final static String P_ASR_CODEPAGE = "asr-codepage";
		
	final static String P_GRAMMAR_NAME 				= "grammar-name";
	final static String P_GRAMMAR_REFERENCE 		= "grammar-reference";
	final static String V_RECO_MODE_DICT 			= "dictation";
	// vendor enhance grammar property
	final static String VEG_ABS_GRAMMAR_URI			= "abs-grammar-uri";
	final static String P_WAVEFORM_DURATION			= "waveform-duration";
	final static String P_WAVEFORM_SIZE             = "waveform-size";
	
	final static String P_FAILED_URI 				= "failed-uri";
	final static String P_FAILED_URI_CAUSE 		= "failed-uri-cause";
	final static String P_AUDIT_DATA 				= "audit-data";
	final static String P_AUDIT_DATA_DIR 			= "audit-data-directory";

	// audit log category name
	final static String P_AUDIT_RECO				= "com.ibm.voice.server.audit.reco";

	/**
	 * Default version token written into each start line, e.g. REQUEST:RECOGNIZE 1234 IBMASR/5.1.
	 */
	final static String CTL_VERSION     = "IBMASR/5.1";
	/**
	 * CR and LF as bytes; the run CR LF CR LF in received data marks the end of the header block.
	 */
	final static byte   CR       = 13;
	final static byte   LF       = 10;
	/**
	 * Holds space, colon, CR and LF as one string, a form usable as a StringTokenizer delimiter
	 * set.
	 */
	final static String SDELIM   = " :" + (char) CR + (char) LF;
	
	/**
	 * Message kinds. Values 0 to 2 also index MSG_STR to give the start-line word, while
	 * MSG_UNKNOWN has no entry there, so indexing with it throws.
	 */
	final static int    MSG_UNKNOWN  = -1;
	final static int    MSG_REQUEST  = 0;
	final static int    MSG_RESPONSE = 1;
	final static int    MSG_EVENT    = 2;
	/**
	 * The order must match MSG_REQUEST, MSG_RESPONSE and MSG_EVENT, because parsing maps the word
	 * back to its position and writing uses the type number as the index.
	 */
	final static String MSG_STR[]    =
		new String[] {
			"REQUEST",
			"RESPONSE",
			"EVENT",
	};

	final static String METH_ALLOCATE                = "ALLOCATE";
	final static String METH_SHUTDOWN                = "SHUTDOWN";
	final static String METH_SETTRACE                = "SET-TRACE";
	final static String METH_SETPARAMS		= "SET-PARAMS";
	final static String METH_GETPARAMS		= "GET-PARAMS";
	final static String METH_LOADGRAMMAR        = "LOAD-GRAMMAR";
	final static String METH_UNLOADGRAMAR				= "UNLOAD-GRAMMAR";
	/**
	 * A message whose method is RECOGNIZE is the only kind for which saveID reports true.
	 */
	final static String METH_RECOGNIZE		= "RECOGNIZE";
        final static String METH_RECO_START_TIMERS = "RECOGNITION-START-TIMERS";
	final static String METH_STOP		        = "STOP";
	final static String METH_END_RECO			= "END-RECO";
	final static String METH_STARTOFSPEECH            = "START-OF-SPEECH"; 							
        final static String METH_RECOCOMPLETE         	= "RECOGNITION-COMPLETE";    	   
        final static String METH_RECOWORDS            	= "RECOGNIZED-WORDS";  

	/**
	 * Status codes carried as the last start-line token of responses and events. A new message
	 * starts at RESP_SUCCESS, and requests leave the code out of the start line.
	 */
	final static int    RESP_SUCCESS                           = 200;
	final static int    RESP_SUCCESS_PARMS_IGNORED             = 201;
	final static int    RESP_METH_NOT_ALLOWED                  = 401;
	final static int    RESP_METH_INVALID_IN_STATE             = 402;
	final static int    RESP_UNSUPP_PARM                       = 403;
        final static int    RESP_ILLEGAL_PARM_VALUE         = 404;	
        final static int    RESP_NOTFOUND                   = 405;     
        final static int    RESP_MISSING_PARM               = 406;     
        final static int    RESP_METH_OPER_FAILED           = 407;    
        final static int    RESP_UNRECOG_UNSUPP_MESSAGE     = 408;    
        final static int    RESP_UNSUPP_PARM_VALUE          = 409;    				

        /**
         * Completion causes as numbers; a loaded message reports one of them from its
         * completion-cause header, or -1 if it carried none.
         */
        final static int    COMPCAUSE_SUCCESS            = 0;
        final static int    COMPCAUSE_NOMATCH            = 1;
        final static int    COMPCAUSE_NOINPUT_TIMEOUT    = 2;
        final static int    COMPCAUSE_RECOGNITION_TIMEOUT           = 3;
        final static int    COMPCAUSE_GRAMLOAD_FAILURE              = 4;
        final static int    COMPCAUSE_GRAMCOMP_FAILURE              = 5;
        final static int    COMPCAUSE_ERROR_RECOGNIZE               = 6;
        final static int    COMPCAUSE_SPCH_TOO_EARLY                = 7;
        final static int    COMPCAUSE_TOO_MUCH_SPCH                 = 8;
        final static int    COMPCAUSE_URI_FAILURE                   = 9;     
        final static int    COMPCAUSE_LANG_UNSUPPORTED              = 10;     
        
	final static String TRACE_NONE   = "TYPE_NONE";
	final static String TRACE_LEVEL1 = "TYPE_LEVEL1";
	final static String TRACE_LEVEL2 = "TYPE_LEVEL2";
	final static String TRACE_LEVEL3 = "TYPE_LEVEL3";
	/**
	 * The position in the array matches the level number, e.g. index 2 gives TYPE_LEVEL2 and index
	 * 0 gives TYPE_NONE.
	 */
	final static String TRACE_LEVELS[] = new String[] {
		TRACE_NONE,
		TRACE_LEVEL1,
		TRACE_LEVEL2,
		TRACE_LEVEL3,
	};
		
	/**
	 * The {0} in these key patterns is a MessageFormat argument slot, filled with an item name to
	 * form the full key.
	 */
	final static String CFG_USERID = 
        "com.ibm.voice.server.recognizer.asr.{0}.userid";
	final static String CFG_ENROLLID = 
        "com.ibm.voice.server.recognizer.asr.{0}.enrollid";
	final static String CFG_TASKID = 
        "com.ibm.voice.server.recognizer.asr.{0}.taskid";
	final static String CFG_AUDIOLIB = 
        "com.ibm.voice.server.recognizer.asr.audiolib";
	final static String CFG_ASRCONTROL_CMD = 
        "com.ibm.voice.server.recognizer.asr.asrcontrolcmd";
        
	final static String CFG_MAXGRAMMARS_LOADED = 
        "com.ibm.voice.server.recognizer.asr.maxgrammarsloaded"; 
	final static String CFG_MAXGRAMMARS_FOOTPRINT = 
        "com.ibm.voice.server.recognizer.asr.maxgrammarsfootprint";
        
	final static String CFG_DICT_DESTROYTIMEOUT = 
        "com.ibm.voice.server.recognizer.asr.dict.destroytimeout";        
	final static String CFG_DICT_FETCHTIMEOUT = 
        "com.ibm.voice.server.recognizer.asr.dict.fetchtimeout";                
        
}
