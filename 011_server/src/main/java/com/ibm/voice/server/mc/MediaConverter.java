package com.ibm.voice.server.mc;

/**
 * Represents an object that accepts media streams from a client device, 
 * detects events in that stream, and sends event messages back to the client 
 * device. The messages and the protocol used to communicate with the client 
 * device depends on the given implementation.
 */
public interface MediaConverter{
	// Base messages
	public static final String SPEECH       			= "speech";
	public static final String HOTWORD				    = "hotword";
	/**
	 * This prefix goes before the address of the control server.
	 */
	public static final String CTRL_SERVER_URI_SCHEME   = "tcp://";
	public static final String CMD_RECOGNIZE            = "command:recognize";
	public static final String CMD_RECOGNITION_MATCH    = "command:recognition-match";
	public static final String CMD_STOP                 = "command:stop";
	public static final String CMD_START_OF_SPEECH      = "command:start-of-speech";
	/**
	 * Constants ending in "digit:" or "time:" expect the value to be appended directly, followed
	 * by the message terminator.
	 */
	public static final String CMD_DTMF_DETECTED        = "command:dtmf-detected\r\ndigit:";
	/**
	 * Some commands are uppercase and some lowercase. Send each exactly as written, because the
	 * receiving side is not shown to ignore case.
	 */
	public static final String CMD_NOTIFY               = "COMMAND:NOTIFY\r\n";
    public static final String CMD_START_OF_PROMPT      = "COMMAND:START-OF-PROMPT\r\ntime:";
    public static final String CMD_END_OF_PROMPT        = "COMMAND:END-OF-PROMPT\r\ntime:";
	/**
	 * The trailing blank line ends the message because no further header follows.
	 */
	public static final String CMD_TEARDOWN             = "COMMAND:TEARDOWN\r\n\r\n";
    public static final String CMD_END_OF_TURN          = "COMMAND:END-OF-TURN\r\n";
	/**
	 * Parameter names ending in ":" are written as "name:value" header lines. The names without a
	 * colon are used as plain keys.
	 */
	public static final String PARAM_WAVEFORM           = "waveform-url:";
	public static final String PARAM_WAVEFORM_COMPLETE_REASON  = "waveform-complete-reason:";
	public static final String PARAM_WAVEFORM_COMPLETE_MESSAGE = "waveform-complete-message:";
	public static final String PARAM_WAVEFORM_SIZE      = "waveform-size:";
	public static final String PARAM_WAVEFORM_DURATION  = "waveform-duration:";
	public static final String PARAM_REQUEST_ID         = "request-id";
	public static final String PARAM_TURN_ID            = "turn-id";
	public static final String PARAM_RECOGNITION_MODE   = "recognition-mode";
	public static final String PARAM_SAVE_WAVEFORM_MEDIA_TYPE = "save-waveform-media-type";
	public static final String PARAM_SAVE_WAVEFORM_URI         = "save-waveform-uri";
	public static final String PARAM_INPUT_WAVEFORM_URI         = "input-waveform-uri";
	
	// recording parameters
	public static final String PARAM_FETCH_TIMEOUT="fetch-timeout";
	public static final String PARAM_CACHE_CONTROL="cache-control";
	public static final String PARAM_MAX_AGE ="max-age";
	public static final String PARAM_MAX_STALE ="max-stale";
	public static final String PARAM_MIN_FRESH ="min-fresh";

	// TTS Messages
	public static final String TTS_MSG_SPEAK            = "speak ";
	public static final String TTS_MSG_SPEAK_END        = "speak-end";
	public static final String TTS_MSG_STOP             = "stop";
	public static final String TTS_MSG_BARGEIN_ENABLED  = "barge-in";
    public static final String TTS_MSG_TURN_ID          = "turnID";
	/**
	 * These TTS event strings carry their own CRLF, so they are complete lines as given.
	 */
	public static final String TTS_MSG_SEGMENT_COMPLETE = "tts-segment-complete\r\n";
	public static final String TTS_MSG_SPEAK_COMPLETE   = "speak-complete\r\n";
    public static final String TTS_MSG_BARGE_IN_DETECTED= "barge-in-detected\r\n";
	public static final String TTS_MSG_TEARDOWN         = "teardown\r\n";

    /**
     * Setup the recognizer.
     * @param id        The unique ID for the recognition turn.  It is for 
     *                  tracking purposes across the system.
     * @exception MediaConverterException  If an error occurs.
     */
    public void setupRecognizer (String id)
            throws MediaConverterException, Exception;
	
    /**
     * Setup the synthesizer.
     * @param id        The unique ID for the recognition turn.  It is for 
     *                  tracking purposes across the system.
     * @exception MediaConverterException  If an error occurs.
     */
    public void setupSynthesizer(String id)
            throws MediaConverterException, Exception;
	
	/**
	 * Tear down the synthesizer and disconnect the given connection.  
	 *
	 * @param id  The unique ID of the connection to the MB server.
	 * @exception MediaConverterException  If an error occurs.
	 */
	public void tearDownSynthesizer(String id) 
            throws MediaConverterException, Exception;

    /**
     * Tear down the recognizer and disconnect the supplied connection.
     *
     * @param id  The unique ID of the connection to the MB server.
     * @exception MediaConverterException  If an error occurs.
     */
    public void tearDownRecognizer(String id) 
            throws MediaConverterException, Exception;
}
