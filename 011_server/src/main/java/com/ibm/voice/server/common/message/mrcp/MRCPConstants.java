/*
 * Defines the shared vocabulary of MRCP messages as compile-time constants: lowercase header field
 * names grouped by resource, numeric status, cause, request, state and event codes, and the text
 * used to frame a message. Several string arrays are index-parallel to the int codes, so an int
 * such as REQ_SPEAK = 3 selects its wire name with REQUEST_METHODS[3], giving "SPEAK"; that lookup
 * works only while each array keeps the same order as its codes. The two header arrays instead
 * group names by resource. Nothing here holds state or needs any call order.
 */
package com.ibm.voice.server.common.message.mrcp;

import com.ibm.voice.server.common.message.MessageConstants;

/**
 * As an interface, every field is implicitly public, static and final, so a class that implements
 * it can use these names unqualified, alongside those inherited from MessageConstants.
 */
public interface MRCPConstants extends MessageConstants {

	// Shared header fields

	public static final String HEADER_ACTIVE_REQ_ID_LIST = "active-request-id-list";
	/**
	 * Header names in this interface are all lowercase, so a name read from a message matches one
	 * of them with equals only if it is also lowercase.
	 */
	public static final String HEADER_PROXY_SYNC_ID = "proxy-sync-id";
	public static final String HEADER_CONTENT_ID = "content-id";
	public static final String HEADER_CONTENT_BASE = "content-base";
	public static final String HEADER_CONTENT_LOCATION = "content-location";
	public static final String HEADER_CONTENT_ENCODING = "content-encoding";
	public static final String HEADER_CACHE_CONTROL = "cache-control";
	public static final String HEADER_LOGGING_TAG = "logging-tag";
	public static final String HEADER_ACCEPT_CHARSET = "accept-charset";
	public static final String HEADER_CHANNEL_IDENTIFIER = "channel-identifier";

	// Synthesizer Header Fields

	public static final String HEADER_JUMP_TARGET = "jump-target";
	public static final String HEADER_KILL_ON_BARGE_IN = "kill-on-barge-in";
	public static final String HEADER_SPEAKER_PROFILE = "speaker-profile";
	public static final String HEADER_VOICE_GENDER = "voice-gender";
	public static final String HEADER_VOICE_AGE = "voice-age";
	public static final String HEADER_VOICE_VARIANT = "voice-variant";
	public static final String HEADER_VOICE_NAME = "voice-name";
	public static final String HEADER_PROSODY_PITCH = "prosody-pitch";
	public static final String HEADER_PROSODY_RANGE = "prosody-range";
	public static final String HEADER_PROSODY_RATE = "prosody-rate";
	public static final String HEADER_PROSODY_VOLUME = "prosody-volume";
	/**
	 * The constant name is spelled as it stands; its value is "prosody-contour".
	 */
	public static final String HEADER_PROSODY_COUNTOUR =
		"prosody-contour";
	public static final String HEADER_PROSODY_DURATION =
		"prosody-duration";
	public static final String HEADER_SPEECH_MARKER = "speech-marker";
	public static final String HEADER_FETCH_HINT = "fetch-hint";
	public static final String HEADER_AUDIO_FETCH_HINT =
		"audio-fetch-hint";
	public static final String HEADER_SPEAK_RESTART = "speak-restart";
	public static final String HEADER_SPEAK_LENGTH = "speak-length";

	// Recognizer Header Fields

	public static final String HEADER_RECOGNITION_MODE = "recognition-mode";
	public static final String HEADER_CONFIDENCE_THRESHOLD =
		"confidence-threshold";
	public static final String HEADER_SENSITIVITY_LEVEL =
		"sensitivity-level";
	public static final String HEADER_SPEED_VS_ACCURACY =
		"speed-vs-accuracy";
	public static final String HEADER_N_BEST_LIST_LENGTH =
		"n-best-list-length";
	public static final String HEADER_NO_INPUT_TIMEOUT = "no-input-timeout";
	public static final String HEADER_RECOGNITION_TIMEOUT =
		"recognition-timeout";
	public static final String HEADER_WAVEFORM_URL = "waveform-url";
	public static final String HEADER_RECOGNIZER_CONTEXT_BLOCK =
		"recognizer-context-block";
	public static final String HEADER_RECOGNIZER_START_TIMERS =
		"recognizer-start-timers";
	public static final String HEADER_SPEECH_COMPLETE_TIMEOUT =
		"speech-complete-timeout";
	public static final String HEADER_SPEECH_INCOMPLETE_TIMEOUT =
		"speech-incomplete-timeout";
	public static final String HEADER_DTMF_INTERDIGIT_TIMEOUT =
		"dtmf-interdigit-timeout";
	public static final String HEADER_DTMF_TERM_TIMEOUT =
		"dtmf-term-timeout";
	public static final String HEADER_DTMF_TERM_CHAR = "dtmf-term-char";
	public static final String HEADER_SAVE_WAVEFORM = "save-waveform";
	public static final String HEADER_NEW_AUDIO_CHANNEL =
		"new-audio-channel";

	//Speaker Verification Header Fields

	public static final String HEADER_MEDIA_TYPE = "media-type";
	public static final String HEADER_REPOSITORY_URI = "repository-uri";
	public static final String HEADER_VOICEPRINT_IDENTIFIER =
		"voiceprint-identifier";
	public static final String HEADER_ABORT_MODEL = "abort-model";
	public static final String HEADER_VERIFICATION_MODE =
		"verification-mode";
	public static final String HEADER_ADAPT_MODEL = "adapt-model";
	public static final String HEADER_SECURITY_LEVEL = "security-level";
	public static final String HEADER_NUM_MIN_VERIFICATION_PHRASES =
		"num-min-verification-phrases";
	public static final String HEADER_NUM_MAX_VERIFICATION_PHRASES =
		"num-max-verification-phrases";
	public static final String HEADER_ABORT_VERIFICATION =
		"abort-verification";
	public static final String HEADER_INPUT_WAVEFORM_URI =
		"input-waveform-uri";
	public static final String HEADER_VER_BUFFER_UTTERANCE =
		"ver-buffer-utterance";
	public static final String HEADER_START_INPUT_TIMERS =
		"start-input-timers";
	public static final String HEADER_QUERY_VOICEPRINT =
		"query-voiceprint";
	public static final String HEADER_VOICEPRINT_EXISTS =
		"voiceprint-exists";

	// Generic Message Header Fields

	public static final String HEADER_COMPLETION_CAUSE =
		"completion-cause";
	/**
	 * None of these generic names appear in SYNTHESIZER_HEADERS or RECOGNIZER_HEADERS.
	 */
	public static final String HEADER_FAILED_URI = "failed-uri";
	public static final String HEADER_FAILED_URI_CAUSE = "failed-uri-cause";
	public static final String HEADER_FETCH_TIMEOUT = "fetch-timeout";
	public static final String HEADER_AUDIO_FETCH_TIMEOUT =
		"audio-fetch-timeout";
	public static final String HEADER_SPEECH_LANGUAGE = "speech-language";
	public static final String HEADER_VENDOR_SPECIFIC =
		"vendor-specific-parameters";
	public static final String HEADER_MAX_AGE = "max-age";
	public static final String HEADER_MIN_FRESH = "min-fresh";
	public static final String HEADER_MAX_STALE = "max-stale";
	
	/**
	 * These vendor parameter names use mixed case, unlike the header names, and VENDOR_AUDIT_LEVEL
	 * carries the value "logging-level".
	 */
	public static final String VENDOR_SAVE_GRAMMAR_PKG = "Save-Grammar-PKG";
	public static final String VENDOR_GRAMMAR_PKG_URI = "Grammar-PKG-URI";
	public static final String VENDOR_NLSML_MODEL_TYPE = "NLSMLModelType";
	public static final String VENDOR_DICTATION_URI = "dictation-uri";
	public static final String VENDOR_AUDIT_LEVEL = "logging-level";

	/**
	 * These enrollment names are not listed in either resource array below.
	 */
	public static final String HEADER_MIN_CONSISTENT_PRONUN =
		"num-min-consistent-pronunciations";
	public static final String HEADER_CONSISTENCY_THRESHOLD =
		"consistency-threshold";
	public static final String HEADER_CLASH_THRESHOLD = "clash-threshold";
	public static final String HEADER_PERSONAL_GRAMMAR_URI =
		"personal-grammar-uri";
	public static final String HEADER_ENROLL_UTTERANCE =
		"enroll-utterance";
	public static final String HEADER_PHRASE_ID = "phrase-id";
	public static final String HEADER_PHRASE_NL = "phrase-nl";
	public static final String HEADER_WEIGHT = "weight";
	public static final String HEADER_SAVE_BEST_WAVEFORM =
		"save-best-waveform";
	public static final String HEADER_NEW_PHRASE_ID = "new-phrase-id";
	public static final String HEADER_CONFUSE_PHRASES_URI =
		"confusable-phrases-uri";
	public static final String HEADER_ABORT_PHRASE_ENROLL =
		"abort-phrase-enrollment";
	/**
	 * Distinct from HEADER_WAVEFORM_URL: the two values differ only in their last letter,
	 * "waveform-uri" against "waveform-url".
	 */
	public static final String HEADER_WAVEFORM_URI = "waveform-uri";

	/**
	 * Lists 15 synthesizer names in declaration order; voice-name, prosody-contour and
	 * prosody-duration are defined above but left out, so a membership test on this array does not
	 * see them.
	 */
	public static final String[] SYNTHESIZER_HEADERS = {
		HEADER_JUMP_TARGET, HEADER_KILL_ON_BARGE_IN, HEADER_SPEAKER_PROFILE,
			HEADER_VOICE_GENDER, HEADER_VOICE_AGE, HEADER_VOICE_VARIANT,
			HEADER_PROSODY_PITCH, HEADER_PROSODY_RANGE, HEADER_PROSODY_RATE,
			HEADER_PROSODY_VOLUME, HEADER_SPEECH_MARKER, HEADER_FETCH_HINT,
			HEADER_AUDIO_FETCH_HINT, HEADER_SPEAK_RESTART, HEADER_SPEAK_LENGTH
	};

	/**
	 * Lists 16 recognizer names; recognition-mode is defined above but is not among them.
	 */
	public static final String[] RECOGNIZER_HEADERS = {
		HEADER_CONFIDENCE_THRESHOLD, HEADER_SENSITIVITY_LEVEL,
			HEADER_SPEED_VS_ACCURACY, HEADER_N_BEST_LIST_LENGTH,
			HEADER_NO_INPUT_TIMEOUT, HEADER_RECOGNITION_TIMEOUT,
			HEADER_WAVEFORM_URL, HEADER_RECOGNIZER_CONTEXT_BLOCK,
			HEADER_RECOGNIZER_START_TIMERS, HEADER_SPEECH_COMPLETE_TIMEOUT,
			HEADER_SPEECH_INCOMPLETE_TIMEOUT, HEADER_DTMF_INTERDIGIT_TIMEOUT,
			HEADER_DTMF_TERM_TIMEOUT, HEADER_DTMF_TERM_CHAR,
			HEADER_SAVE_WAVEFORM, HEADER_NEW_AUDIO_CHANNEL
	};

	// Status codes

	public static final int SUCCESS = 200;
	/**
	 * This group holds the same values as the STATUS_ group below, 200, 201 and 401 to 409, so
	 * either name for one value compares equal; this group has no 400.
	 */
	public static final int SUCCESS_IGNORED = 201;

	public static final int METHOD_NOT_ALLOWED = 401;
	public static final int METHOD_NOT_VALID = 402;
	public static final int UNSUPPORTED_PARAMETER = 403;
	public static final int ILLEGAL_VALUE = 404;
	public static final int NOT_FOUND = 405;
	public static final int MISSING_PARAMETER = 406;
	public static final int OPERATION_FAILED = 407;
	public static final int UNSUPPORTED_MESSAGE = 408;
	public static final int UNSUPPORTED_PARAMETER_VALUE = 409;

	// Completion cause codes

	public static final int CAUSE_NORMAL = 0;
	/**
	 * Each cause is the index of its text in COMPLETION_CAUSES, e.g. CAUSE_URI_FAILURE = 3 gives
	 * "003 uri-failure".
	 */
	public static final int CAUSE_BARGE_IN = 1;
	public static final int CAUSE_PARSE_FAILURE = 2;
	public static final int CAUSE_URI_FAILURE = 3;
	public static final int CAUSE_ERROR = 4;
	public static final int CAUSE_LANGUAGE_UNSUPPORTED = 5;

	/**
	 * Every entry starts with the cause zero-padded to three digits and a space, then the cause
	 * name; the six entries cover indexes 0 to 5 only.
	 */
	public static final String[] COMPLETION_CAUSES = {
		"000 normal", "001 barge-in", "002 parse-failure",
			"003 uri-failure", "004 error", "005 language-unsupported"
	};

	// Protocol info

	public static final String MRCP_1_0 = "MRCP/1.0";

	/**
	 * Joining a header name, HEADER_DELIM and a value gives a line such as "content-id: abc",
	 * which CRLF then ends.
	 */
	public static final String CRLF = "\r\n";
	public static final String COMMA = ",";
	/**
	 * EQ carries a space on each side, " = ", while HEADER_DELIM has only a trailing space.
	 */
	public static final String EQ = " = ";
	public static final String HEADER_DELIM = ": ";

	/**
	 * A long of -1, below zero, serving as the marker for no valid request id.
	 */
	public static final long INVALID_REQUEST_ID = -1;

	// Request methods

	public static final int REQ_GET_PARAMS = 0;
	/**
	 * Each code indexes REQUEST_METHODS; codes run without gaps from 0 to 26, matching the array's
	 * 27 entries.
	 */
	public static final int REQ_SET_PARAMS = 1;
	public static final int REQ_STOP = 2;
	public static final int REQ_SPEAK = 3;
	public static final int REQ_PAUSE = 4;
	public static final int REQ_RESUME = 5;
	public static final int REQ_BARGE_IN_OCCURRED = 6;
	public static final int REQ_CONTROL = 7;
	public static final int REQ_DEFINE_GRAMMAR = 8;
	public static final int REQ_RECOGNIZE = 9;
	public static final int REQ_GET_RESULT = 10;
	public static final int REQ_RECOGNITION_START_TIMERS = 11;
	public static final int REQ_START_SESSION = 12;
	public static final int REQ_END_SESSION = 13;

	public static final int REQ_VERIFY = 14;
	public static final int REQ_QUERY_VOICEPRINT = 15;
	public static final int REQ_DELETE_VOICEPRINT = 16;
	public static final int REQ_VERIFY_FROM_BUFFER = 17;
	public static final int REQ_VERIFY_ROLLBACK = 18;
	/**
	 * Its wire name at index 19 is "START-INPUT-TIMERS", not the constant name; the recognizer
	 * counterpart at 11 is "RECOGNITION-START-TIMERS".
	 */
	public static final int REQ_VERIFICATION_START_INPUT_TIMERS = 19;
	public static final int REQ_CLEAR_BUFFER = 20;
	public static final int REQ_GET_INTERMEDIATE_RESULT = 21;
	public static final int REQ_START_PHRASE_ENROLLMENT = 22;
	public static final int REQ_ENROLLMENT_ROLLBACK = 23;
	public static final int REQ_END_PHRASE_ENROLLMENT = 24;
	public static final int REQ_MODIFY_PHRASE = 25;
	public static final int REQ_DELETE_PHRASE = 26;

	/**
	 * Adding a method means appending its name here at the index equal to its new code; inserting
	 * it elsewhere shifts every later lookup.
	 */
	public static final String[] REQUEST_METHODS = {
		"GET-PARAMS", "SET-PARAMS", "STOP", "SPEAK", "PAUSE", "RESUME",
			"BARGE-IN-OCCURRED", "CONTROL", "DEFINE-GRAMMAR", "RECOGNIZE",
			"GET-RESULT", "RECOGNITION-START-TIMERS", "START-SESSION",
			"END-SESSION", "VERIFY", "QUERY-VOICEPRINT", "DELETE-VOICEPRINT",
			"VERIFY-FROM-BUFFER", "VERIFY-ROLLBACK", "START-INPUT-TIMERS",
			"CLEAR-BUFFER", "GET-INTERMEDIATE-RESULT",
			"START-PHRASE-ENROLLMENT", "ENROLLMENT-ROLLBACK",
			"END-PHRASE-ENROLLMENT", "MODIFY-PHRASE", "DELETE-PHRASE"
	};

	// Request states

	public static final int REQ_STATE_COMPLETE = 0;
	/**
	 * Each state indexes REQUEST_STATES, e.g. REQ_STATE_PENDING = 2 gives "PENDING".
	 */
	public static final int REQ_STATE_IN_PROGRESS = 1;
	public static final int REQ_STATE_PENDING = 2;

	public static final String[] REQUEST_STATES = {
		"COMPLETE", "IN-PROGRESS", "PENDING"
	};

	// Response status codes

	public static final int STATUS_OK = 200;
	/**
	 * STATUS_UNKNOWN_ERROR = 400 is the one value in this group without a counterpart in the
	 * earlier status group; 408 appears there as UNSUPPORTED_MESSAGE and here as
	 * STATUS_UNKNOWN_MESSAGE_ENTITY.
	 */
	public static final int STATUS_PARTIAL_OK = 201;
	public static final int STATUS_UNKNOWN_ERROR = 400;
	public static final int STATUS_METHOD_NOT_ALLOWED = 401;
	public static final int STATUS_METHOD_NOT_VALID = 402;
	public static final int STATUS_UNSUPPORTED_PARAM = 403;
	public static final int STATUS_ILLEGAL_PARAM_VALUE = 404;
	public static final int STATUS_NOT_FOUND = 405;
	public static final int STATUS_MISSING_PARAM = 406;
	public static final int STATUS_OPERATION_FAILED = 407;
	public static final int STATUS_UNKNOWN_MESSAGE_ENTITY = 408;
	public static final int STATUS_PARAM_VALUE_UNSUPPORTED = 409;

	// Event methods

	public static final int EVENT_SPEECH_MARKER = 0;
	/**
	 * Each event code indexes EVENTS, e.g. EVENT_RECOGNITION_COMPLETE = 3 gives
	 * "RECOGNITION-COMPLETE".
	 */
	public static final int EVENT_SPEAK_COMPLETE = 1;
	public static final int EVENT_START_OF_SPEECH = 2;
	public static final int EVENT_RECOGNITION_COMPLETE = 3;
	public static final int EVENT_VERIFICATION_COMPLETE = 4;
	public static final int EVENT_VERIFICATION_START_OF_SPEECH = 5;

	/**
	 * Indexes 2 and 5 hold the same text "START-OF-SPEECH", so an event name alone cannot tell
	 * EVENT_START_OF_SPEECH from EVENT_VERIFICATION_START_OF_SPEECH, and a search from the start
	 * of the array returns 2.
	 */
	public static final String[] EVENTS = {
		"SPEECH-MARKER", "SPEAK-COMPLETE", "START-OF-SPEECH",
			"RECOGNITION-COMPLETE", "VERIFICATION-COMPLETE",
			"START-OF-SPEECH"
	};
}
