package com.ibm.voice.server.common.message;

/**
 * Message constants
 *
 */
public interface MessageConstants {
	/** Unknow message */
	public static final int UNKNOWN = -1;

	/** Request message */
	public static final int REQUEST = 0;

	/** Response message */
	public static final int RESPONSE = 1;

	/** Event message */
	public static final int EVENT = 2;
	
	/**Content type header */
	public static final String HEADER_CONTENT_TYPE = "content-type";

	/**Content length header */
	public static final String HEADER_CONTENT_LENGTH = "content-length";
	
	/** Plain text body message*/
	public static final int TEXT_PLAIN = 0;

	/** SSML body message*/
	public static final int APPLICATION_SYNTH_SSML = 1;
	
	/** URI list message*/
	public static final int TEXT_URI_LIST = 2;
	
	/** Multi-part message*/
	public static final int MULTI_PART = 3;
	
	/** Audio message*/
	public static final int AUDIO = 4;
	
	/** SRGS grammar */
	public static final int SRGS_GRAMMAR = 5;

	/** ABNF grammar */
	public static final int ABNF_GRAMMAR = 6;
	
	/** XML grammar */
	public static final int XML_GRAMMAR = 7;
	
	/** NLSML result */
	public static final int APPLICATION_NSLML = 8;

	/** Grammar list */
	public static final int GRAMMAR_REF_LIST = 9;

    /**
	 * MIME types definitions
	 * NOTE: the array index of each type must match its content type constant above
	 */
	public static final String[] MIME_TYPES = {
		"text/plain"                /* TEXT_PLAIN */, 
		"application/synthesis+ssml"/* APPLICATION_SYNTH_SSML */, 
		"text/uri-list"             /* TEXT_URI_LIST*/, 
		"multipart/mixed"           /* MULTI_PART */, 
		"audio/"                    /* AUDIO */,
		"application/srgs"          /* SRGS_GRAMMAR */,
		"application/grammar"       /* ABNF_GRAMMAR */,
		"application/grammar+xml"   /* XML_GRAMMAR */,
        "application/x-nlsml"       /* APPLICATION_NSLML */,
        "text/grammar-ref-list"     /* GRAMMAR_REF_LIST */
	};
	
    /** Invalid request id */
    public static final long INVALID_REQUEST_ID = -1;
}
