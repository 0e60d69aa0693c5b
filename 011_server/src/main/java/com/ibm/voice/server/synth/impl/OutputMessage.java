/*
 * Builds the exact bytes of each message the synthesis server sends to its engine. Each static
 * factory creates an OutputMessage with a numeric type and collects "key: value" CRLF header lines
 * in a StringBuffer. It then measures those lines in bytes and prepends a start line from
 * createStartLine that carries that length. The finished bytes are kept in message, which toBuffer
 * wraps for sending and toString decodes lazily. Speech text in other charsets is re-encoded to
 * UTF-8 through per-encoding cached decoders and one shared encoder, each locked while in use.
 */
package com.ibm.voice.server.synth.impl;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogConstants;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.mrcp.MRCPConstants;
import com.ibm.voice.server.synth.SpeechData;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
	 * Message sent from client to server.
	 */

class OutputMessage extends CtrlMessage implements MRCPConstants{
	/**
	 * Complete wire form (start line plus header lines); null until a factory fills it in.
	 */
	byte[] message;
	/**
	 * Cached result of toString, computed on first call only, so later changes to message are not
	 * reflected.
	 */
	private String msgAsString;
	
	 protected static final String UTF8 = "UTF-8";

	// Keys of the engine messages: the MRCP headers passed on to the engine, and the engine's own.
	static final String SPEECH_LANGUAGE = HEADER_SPEECH_LANGUAGE, VOICE_NAME = HEADER_VOICE_NAME,
		VOICE_AGE = HEADER_VOICE_AGE, VOICE_VARIANT = HEADER_VOICE_VARIANT, VOICE_GENDER = HEADER_VOICE_GENDER,
		PROSODY_PITCH = HEADER_PROSODY_PITCH, PROSODY_RANGE = HEADER_PROSODY_RANGE, PROSODY_RATE = HEADER_PROSODY_RATE,
		PROSODY_VOLUME = HEADER_PROSODY_VOLUME, CONTENT_BASE = HEADER_CONTENT_BASE, CACHE_CONTROL = HEADER_CACHE_CONTROL,
		FETCH_HINT = HEADER_FETCH_HINT, FETCH_TIMEOUT = HEADER_FETCH_TIMEOUT, AUDIO_FETCH_HINT = HEADER_AUDIO_FETCH_HINT,
		KILL_ON_BARGE_IN = HEADER_KILL_ON_BARGE_IN, LOGGING_TAG = HEADER_LOGGING_TAG;
	/**
	 * Keys the engine understands that are not MRCP headers; AUDIO_BUFFER_SIZE and SEGMENT_INFO
	 * reuse the names defined in Config and SessionProperties.
	 */
	static final String MC_CONTROL_PORT = "mc-control-port", MC_AUDIO_PORT = "mc-audio-port", TURN_ID = "turn-id",
		URI_LIST = "uri-list", SSML_CONTENT_LENGTH = "ssml-content-length", PLAIN_CONTENT_LENGTH = "plain-content-length",
		SSML_TEXT = "ssml-text", PLAIN_TEXT = "plain-text", COMPONENT = "component", LEVEL = "level",
		CURR_SPEECH_LANGUAGE = "current-speech-language", CURR_VOICE_NAME = "current-voice-name",
		CURR_VOICE_GENDER = "current-voice-gender", CURR_VOICE_AGE = "current-voice-age",
		CURR_VOICE_VARIANT = "current-voice-variant", AUDIO_BUFFER_SIZE = Config.SYNTH_AUDIO_BUFFER_SIZE,
		SEGMENT_INFO = SessionProperties.HEADER_SEGMENT_INFO;


	/**
	 * The type selects the start-line name through TYPES; id may be null for messages that carry
	 * no request or session.
	 */
	OutputMessage(ID id, int type){
		super(id, type);
	}

	
	/**
	 * Returns null while message is still unset.
	 */
	public final String toString(){
		if(msgAsString==null && message!=null){
			try{
			msgAsString=new String(message, UTF8);
			}
			catch(UnsupportedEncodingException ex){
				//should never get here
				msgAsString=new String(message);
			}
		}
		return msgAsString;
	}
		
	/**
	 * Start line is the TYPES name for type, a space, the content length, then the request and
	 * session ids when present, then CRLF; e.g. length 0, request 12, session "s1" gives "<name> 0
	 * 12 s1" CRLF. The length counts only the header bytes after this line.
	 */
	StringBuffer createStartLine(int contentLength){
		StringBuffer start_line=new StringBuffer();
		start_line.append(TYPES.get(type));
		start_line.append(SP);
		start_line.append(contentLength);
		if(id!=null){			
			start_line.append(SP);
			start_line.append(id.getRequest());
			if(id.getSession()!=null){
				start_line.append(SP);
				start_line.append(id.getSession());
			}
		}
		start_line.append(CRLF);
		return start_line;
	}
		
	/**
	 * Values are looked up per voice, written in INITIALIZE_HEADERS order, and skipped when null
	 * or empty; with no ID the start line holds only the name and length.
	 */
	public static OutputMessage INIT(String voice, SessionProperties headers)
	throws UnsupportedEncodingException, CharacterCodingException
	{
		//no ID
		OutputMessage msg=new OutputMessage(null, 0);
		
		StringBuffer msgStr=new StringBuffer();
		String key=null;
		Object o=null;
		String strv=null;
		for(int i=0; i<INITIALIZE_HEADERS.length; i++){
			key=INITIALIZE_HEADERS[i];
			o=headers.get(voice, INITIALIZE_HEADERS[i]);
			if(o!=null){
				strv=o.toString();
				if(strv.length()>0){
					// E.g. "en_US" is sent as "en-US".
					if(key.equalsIgnoreCase(SPEECH_LANGUAGE) && strv.indexOf('_')!=-1){
						//normalise underscores in the language tag
						strv=strv.replace('_', '-');
					}
					msgStr.append(key);
					msgStr.append(": ");
					msgStr.append(strv);
					msgStr.append(CRLF);
				}
			}
		}
		// Measured in UTF-8 bytes before the start line is inserted, so a character such as "é"
		// counts as 2.
		int content_length=encodeAsUTF8(msgStr.toString()).length;
		
		StringBuffer start_line=msg.createStartLine(content_length);
	
		msgStr.insert(0, start_line);			
		msg.message=encodeAsUTF8(msgStr.toString());
		return msg;
	}	
	
	/**
	 * Null uris gives an empty body with content length 0.
	 */
	public static OutputMessage LOADLEXICON(String uris)
	throws UnsupportedEncodingException, CharacterCodingException
	{
			//no ID
			OutputMessage msg=new OutputMessage(null, 1);
			
			StringBuffer msgStr=new StringBuffer();
			if(uris!=null){
				msgStr.append(HEADER_URI_LIST);
				msgStr.append(": ");
				msgStr.append(uris);
				msgStr.append(CRLF);
			}
			int contentLength=encodeAsUTF8(msgStr.toString()).length;
			
			//prepend start line
			msgStr.insert(0, msg.createStartLine(contentLength));
			msg.message=encodeAsUTF8(msgStr.toString());
			return msg;
	}
		
	/**
	 * Start line only, with zero length and no ids.
	 */
	public static OutputMessage SHUTDOWN()throws UnsupportedEncodingException, CharacterCodingException
	{
			OutputMessage msg=new OutputMessage(null, 7);
			
			StringBuffer msgStr=msg.createStartLine(0);
	
			msg.message=encodeAsUTF8(msgStr.toString());
			return msg;
	}	
		
	/**
	 * id must be non-null because its turn id is read. The turn-id, port and audio-format lines
	 * are always written, even for a null argument, which appears as "null". Then come any present
	 * SPEAK_HEADERS, cache-control, and one block per SpeechData entry.
	 */
	public static OutputMessage SPEAK(ID id, String ttsAudioUri, String ttsCtrlUri, String audioFormat, HashMap headers, SpeechData[] data)
	throws UnsupportedEncodingException, CharacterCodingException
	{
			OutputMessage msg=new OutputMessage(id, 5);
			msg.saveID=true; //save SPEAK ID's
			StringBuffer msgStr=new StringBuffer();
			
								msgStr.append(HEADER_SPEAK_TURN_ID);
				msgStr.append(": ");
				msgStr.append(id.getTurnId());
				msgStr.append(CRLF);
		
		msgStr.append(HEADER_MC_AUDIO_PORT);
		msgStr.append(": ");
		msgStr.append(ttsAudioUri);
		msgStr.append(CRLF);

		msgStr.append(HEADER_MC_CONTROL_PORT);
		msgStr.append(": ");
		msgStr.append(ttsCtrlUri);
		msgStr.append(CRLF);

		msgStr.append(HEADER_MC_AUDIO_FORMAT);
		msgStr.append(": ");
		msgStr.append(audioFormat);
		msgStr.append(CRLF);		


		String key=null;
		Object o=null;
		String strv=null;
		for(int i=0; i<SPEAK_HEADERS.length; i++){
			key=SPEAK_HEADERS[i];
			o=headers.get(SPEAK_HEADERS[i]);
			if(o!=null){
				strv=o.toString();
				if(strv.length()>0){
					// The cast requires the fetch-timeout value to be a Long.
					if(key.equalsIgnoreCase(FETCH_TIMEOUT) && ((Long) o).longValue()==Long.MAX_VALUE){
						//If Long.MAX_VALUE, change to default fetch-timeout
						strv=Config.DEF_FETCH_TIMEOUT.toString();
					}
					msgStr.append(key);
					msgStr.append(": ");
					msgStr.append(strv);
					msgStr.append(CRLF);
				}
			}
		}
			
		// Any cache-control entry must be a CacheControlProperties; its toTTSString text is
		// appended as is.
		CacheControlProperties cc=(CacheControlProperties) headers.get(CACHE_CONTROL);
		if(cc!=null){
			msgStr.append(cc.toTTSString());
		}
		if(data!=null){
			byte[] utf8=null;
			HashMap hdrs;
			
			for(int i=0; i<data.length; i++){
				// Type 1 is inline SSML, 2 is a list of SSML URIs and 3 is plain text; any other
				// type adds nothing.
				switch(data[i].getType()){
					case 1:{
				
						utf8=encodeText(data[i]);	
						hdrs=data[i].getParams();
						// A content-base in the entry's own params wins over the request's; a
						// value that is blank after trimming writes no content-base line.
						String cbase=hdrs!=null ? (String) hdrs.get(CONTENT_BASE) : null;
						cbase=cbase!=null ? cbase : (String) headers.get(CONTENT_BASE);
						
						int clength=0;
						boolean cbspecified=false;
						if(cbase!=null){
							cbase=cbase.trim();
							cbspecified=cbase.length()>0;
						}
						if(cbspecified){
							clength=CONTENT_BASE.length()+HEADER_DELIM_LEN+cbase.length()+CRLF.length();
						}
						// E.g. 100 UTF-8 bytes of SSML gives 9 + 2 + 100 + 2 = 113.
						clength=HEADER_SSML_TEXT_LEN+HEADER_DELIM_LEN+utf8.length+CRLF.length(); //content-base line is not counted
						if(cbspecified){
							msgStr.append(CONTENT_BASE);
							msgStr.append(": ");
							msgStr.append(cbase);
							msgStr.append(CRLF);
						}
						msgStr.append(HEADER_SSML_CONTENT_LENGTH);
						msgStr.append(": ");
						msgStr.append(clength);
						msgStr.append(CRLF);
						msgStr.append(HEADER_SSML_TEXT);
						msgStr.append(": ");
						// Decoded back to a String only to append it; the final encodeAsUTF8
						// produces the same bytes again.
						msgStr.append(new String(utf8, UTF8));						
						msgStr.append(CRLF);
					}
					break;
					case 2:{
						String[] uris=data[i].getSsmlUris();
						// Each URI gets its own ssml-text line, and no content-length line is
						// written for them.
						for(int ct=0; ct<uris.length; ct++){
							msgStr.append(HEADER_SSML_TEXT);
							msgStr.append(": ");
							msgStr.append(uris[ct]);
							msgStr.append(CRLF);
						}
					}
					break;
					case 3:{
						utf8=encodeText(data[i]);
						msgStr.append(HEADER_PLAIN_CONTENT_LENGTH);
						msgStr.append(": ");
						// E.g. 5 bytes of text gives 10 + 2 + 5 + 2 = 19.
						msgStr.append(HEADER_PLAIN_TEXT_LEN+HEADER_DELIM_LEN+utf8.length+CRLF.length());
						msgStr.append(CRLF);
						msgStr.append(HEADER_PLAIN_TEXT);
						msgStr.append(": ");
						msgStr.append(new String(utf8, UTF8));
						msgStr.append(CRLF);
					}
					break;
				}
			}
		}
					
		// Measured over the whole body after all speech data has been appended.
		int content_length=encodeAsUTF8(msgStr.toString()).length;
		
		StringBuffer start_line=msg.createStartLine(content_length);
		
		//create new stringBuffer as msgStr could be large
		StringBuffer sb=new StringBuffer();
		sb.append(start_line);
		sb.append(msgStr);		
		
		msg.message=encodeAsUTF8(sb.toString());
		return msg;
	}
		
	
	/**
	 * UTF-8 text is returned as the same array. The comparison is exact, so a name such as "utf-8"
	 * still goes through conversion. An unknown charset name makes Charset.forName throw, and
	 * malformed input raises CharacterCodingException because new decoders report errors.
	 */
	private static byte[] encodeText(SpeechData data) throws CharacterCodingException {
		byte[] buf = data.getText();
		String encoding = data.getEncoding();
		if (!encoding.equals(UTF8)) {
			CharsetDecoder decoder = (CharsetDecoder) decoders.get(encoding);
			if (decoder == null) {
				decoder = Charset.forName(encoding).newDecoder();
				decoders.put(encoding, decoder);
			}
			CharBuffer cb;
			// CharsetDecoder is not thread-safe, and this instance is shared through the decoders
			// cache, so decoding holds its lock.
			synchronized (decoder) {
				cb = decoder.decode(ByteBuffer.wrap(buf));
			}
			ByteBuffer bb;
			synchronized (UTF8Encoder) {
				bb = UTF8Encoder.encode(cb);
			}
			// limit() is the encoded length; copying exactly that many bytes avoids any unused
			// space in the buffer's backing array.
			buf = new byte[bb.limit()];
			bb.get(buf);
		}
		return buf;
	}
	/**
	 * Shared by all threads and keyed by encoding name; Hashtable makes each get and put
	 * synchronized.
	 */
	protected static final Hashtable decoders = new Hashtable();

	
	/**
	 * The whole string is encoded under the shared encoder's lock; unmappable input such as a lone
	 * surrogate raises CharacterCodingException.
	 */
	private static byte[] encodeAsUTF8(String data) throws CharacterCodingException {
		byte[] encoded = null;
		synchronized (UTF8Encoder) {
			int len = data.length();
			char[] chars = new char[len];
			data.getChars(0, len, chars, 0);
			ByteBuffer bb = UTF8Encoder.encode(CharBuffer.wrap(chars));
			encoded = new byte[bb.limit()];
			bb.get(encoded);
		}
		return encoded;
	}
	/**
	 * One encoder for the class; every use here synchronizes on it.
	 */
	protected static final CharsetEncoder UTF8Encoder = Charset.forName(UTF8).newEncoder();	
	
	/**
	 * Start line with the id and zero length.
	 */
	public static OutputMessage STOP(ID id)	throws UnsupportedEncodingException, CharacterCodingException {
			OutputMessage msg=new OutputMessage(id, 6);
			
			StringBuffer msgStr=msg.createStartLine(0);
			msg.message=encodeAsUTF8(msgStr.toString());
			return msg;
	}	
	
	/**
	 * Same shape as STOP, with its own type.
	 */
	public static OutputMessage RESET(ID id) throws UnsupportedEncodingException, CharacterCodingException {
		OutputMessage msg=new OutputMessage(id, 8);
		
		StringBuffer msgStr=msg.createStartLine(0);
		msg.message=encodeAsUTF8(msgStr.toString());
		return msg;
	}	
		
	/**
	 * Returns null when none of SET_PARAMS_HEADERS is present, or when speech-language is the only
	 * one and matches the current language. Matching ignores case and treats '_' as '-', so
	 * "en_us" against "en-US" sends nothing.
	 */
	public static OutputMessage SETPARAMS(ID id, String voice, SessionProperties sp, HashMap headers)
	throws UnsupportedEncodingException, CharacterCodingException
	{
    	OutputMessage msg=null;
    	boolean sendMsg=false;
		HashMap spheaders=null;
		String key=null;
		Object val=null;

    	for(int i=0; i<SET_PARAMS_HEADERS.length; i++){
			key=SET_PARAMS_HEADERS[i];
			val=headers.get(SET_PARAMS_HEADERS[i]);
			if(val!=null){
				if(spheaders==null){
					spheaders=new HashMap();
				}
				spheaders.put(key, val);
				sendMsg=true;
			}
		}	
		
		//If the only header in the message is speech-language and it matches
		//the current speech-language, do not send the message
		if(!sendMsg) return msg;
		if(spheaders.size()==1){
			String lang=(String) spheaders.get(SPEECH_LANGUAGE);
			if(lang!=null){
				String clang=(String) sp.get(SPEECH_LANGUAGE);
				// The current language is read without the voice, unlike the
				// current-speech-language line below.
				clang=clang.replace('_', '-');
				lang=lang.replace('_', '-');
				if(lang.equalsIgnoreCase(clang)){
					sendMsg=false;
				}
			}
		}
		if(!sendMsg) return msg;
		
		StringBuffer headerStr=null;
		// Lines follow HashMap iteration order, not SET_PARAMS_HEADERS order, and values are
		// written through their toString.
		Iterator it=spheaders.keySet().iterator();
		while(it.hasNext()){
			key=(String) it.next();
			val=spheaders.get(key);
			if(val!=null){
				if(headerStr==null) headerStr=new StringBuffer();
				headerStr.append(key);
				headerStr.append(": ");
				headerStr.append(val);
				headerStr.append(CRLF);
			}
		}
		
		// The current-* lines precede the new settings. The variant line is written only when
		// non-empty, while a null language, gender or age is written as "null".
		StringBuffer msgStr=new StringBuffer();

		//report the current voice settings
		msgStr.append(HEADER_CURR_SPEECH_LANGUAGE);
		msgStr.append(": ");
		msgStr.append(sp.get(voice, SPEECH_LANGUAGE));
		msgStr.append(CRLF);
		msgStr.append(HEADER_CURR_VOICE_NAME);
		msgStr.append(": ");
		msgStr.append(voice);
		msgStr.append(CRLF);
		msgStr.append(HEADER_CURR_VOICE_GENDER);
		msgStr.append(": ");
		msgStr.append(sp.get(voice, VOICE_GENDER));
		msgStr.append(CRLF);
		msgStr.append(HEADER_CURR_VOICE_AGE);
		msgStr.append(": ");
		msgStr.append(sp.get(voice, VOICE_AGE));
		msgStr.append(CRLF);
		String strv=(String) sp.get(voice, VOICE_VARIANT);
		if(strv!=null && strv.length()>0){
			msgStr.append(HEADER_CURR_VOICE_VARIANT);
			msgStr.append(": ");
			msgStr.append(strv);
			msgStr.append(CRLF);
		}
		msgStr.append(headerStr);

		// The message object is created only after the decision to send.
		msg=new OutputMessage(id, 2);
		int content_length=encodeAsUTF8(msgStr.toString()).length;
				
		StringBuffer start_line=msg.createStartLine(content_length);
				
		msgStr.insert(0, start_line);			
		msg.message=encodeAsUTF8(msgStr.toString());
		return msg;
	}	
		
		
	/**
	 * speech-language comes from the request headers, or from the session when absent.
	 */
	public static OutputMessage GETPHONEMES(ID id, SessionProperties sp, HashMap headers, String word)
			throws UnsupportedEncodingException, CharacterCodingException {
		StringBuffer msgStr=new StringBuffer();

		String lang=(String) headers.get(SPEECH_LANGUAGE);
		if(lang==null){
			lang=(String) sp.get(SPEECH_LANGUAGE);
		}
		msgStr.append(SPEECH_LANGUAGE);
		msgStr.append(": ");
		msgStr.append(lang);
		msgStr.append(CRLF);
		msgStr.append(HEADER_WORD);
		msgStr.append(": ");
		msgStr.append(word);
		msgStr.append(CRLF);
		
		OutputMessage msg=new OutputMessage(id, 3);
		int content_length=encodeAsUTF8(msgStr.toString()).length;
		StringBuffer start_line=msg.createStartLine(content_length);
				
		msgStr.insert(0, start_line);			
		msg.message=encodeAsUTF8(msgStr.toString());
		return msg;
	}	
		
	/**
	 * TTScomplist and RAS.NATIVE_TRACE are read at the same index, so the tracer array must be at
	 * least as long as the component list.
	 */
	public static OutputMessage TRACE(){
		OutputMessage msg=new OutputMessage(null, 4);
		StringBuffer msgStr=new StringBuffer();
		int level;
		String comp=null;
		ITracer trc;
		for(int i=0; i<LogConstants.TTScomplist.length; i++){
			comp=LogConstants.TTScomplist[i];
			trc=RAS.NATIVE_TRACE[i];
			
			//map the tracer level to a native trace level
			level=1;
			// Level 3 tracing gives 4, level 1 or 2 gives 3, and none gives 1; e.g. levels 1 and 3
			// together give 4.
			level = trc.isLevel1() || trc.isLevel2() ? 3 : level;
			level = trc.isLevel3() ? 4 : level;
			msgStr.append(comp);
			msgStr.append(": ");
			msgStr.append(level);
			msgStr.append(CRLF);
		}			
		
		// Uses the platform default charset for both the length and the bytes, so the two agree.
		int content_length=msgStr.toString().getBytes().length;
		StringBuffer start_line=msg.createStartLine(content_length);
				
		msgStr.insert(0, start_line);			
		msg.message=msgStr.toString().getBytes();
		return msg;
	}
		
	
	/**
	 * Wraps message without copying, so message must be set first. At trace level 3 the full text
	 * is logged, decoded as UTF-8.
	 */
	public ByteBuffer toBuffer(){
		final String MN="toBuffer";
		Object id=getID();
		ByteBuffer bb=ByteBuffer.wrap(message);
		if(tracer.isLevel3()){
			try{
				String msg=new String(bb.array(), 0, bb.remaining(), UTF8);
				tracer.trace(id, 8192L, "OutputMessage", MN, "\n"+msg);
			}
			catch(UnsupportedEncodingException ex){
				//should never get here
				String msg=new String(bb.array(), 0, bb.remaining());
				tracer.trace(id, 8192L, "OutputMessage", MN, "\n"+msg);
			}
		}
		return bb;
	}
		
	/**
	 * Every output message reports itself as synchronous.
	 */
	public final boolean isSynchronous(){
		return true;
	}
	
	/**
	 * Sets the order of lines in INIT; cache-size and cache-persistent are sent only there.
	 */
	private static final String[] INITIALIZE_HEADERS={
		SPEECH_LANGUAGE,
		VOICE_NAME,
		VOICE_AGE,
		VOICE_VARIANT,
		VOICE_GENDER,
		PROSODY_PITCH,
		PROSODY_RANGE,
		PROSODY_RATE,
		PROSODY_VOLUME,
		"cache-size",
		"cache-persistent"
	};
	
	/**
	 * Only selects keys; output order comes from the HashMap in SETPARAMS.
	 */
	private static final String[] SET_PARAMS_HEADERS={
		SPEECH_LANGUAGE,
		VOICE_NAME,
		VOICE_AGE,
		VOICE_VARIANT,
		VOICE_GENDER,
		PROSODY_PITCH,
		PROSODY_RANGE,
		PROSODY_RATE,
		PROSODY_VOLUME
	};
	
	static final String HEADER_MC_CONTROL_PORT=MC_CONTROL_PORT;
	static final String HEADER_MC_AUDIO_PORT=MC_AUDIO_PORT;
	static final String HEADER_MC_AUDIO_FORMAT="audio-format";
	static final String HEADER_SPEAK_TURN_ID=TURN_ID;
	static final String HEADER_URI_LIST=URI_LIST;
	static final String HEADER_SSML_CONTENT_LENGTH=SSML_CONTENT_LENGTH;
	static final String HEADER_PLAIN_CONTENT_LENGTH=PLAIN_CONTENT_LENGTH;
	static final String HEADER_SSML_TEXT=SSML_TEXT;
	static final String HEADER_PLAIN_TEXT=PLAIN_TEXT;
	/**
	 * These lengths, 9 and 10, feed the content-length sums in SPEAK.
	 */
	static final int HEADER_SSML_TEXT_LEN=HEADER_SSML_TEXT.length();
	static final int HEADER_PLAIN_TEXT_LEN=HEADER_PLAIN_TEXT.length();
		
		
		static final String HEADER_TRACE_COMPONENT=COMPONENT;
		static final String HEADER_TRACE_LEVEL=LEVEL;
		/**
		 * Length of the ": " separator, 2.
		 */
		static final int HEADER_DELIM_LEN=": ".length();
		static final char SP=' ';
		
		
		static final String HEADER_CURR_SPEECH_LANGUAGE=CURR_SPEECH_LANGUAGE;
		static final String HEADER_CURR_VOICE_NAME=CURR_VOICE_NAME;
		static final String HEADER_CURR_VOICE_GENDER=CURR_VOICE_GENDER;
		static final String HEADER_CURR_VOICE_VARIANT=CURR_VOICE_VARIANT;	
		static final String HEADER_CURR_VOICE_AGE=CURR_VOICE_AGE;
	
	static final String HEADER_WORD="word";
	
	
	/**
	 * Sets line order in SPEAK; keys are looked up exactly as written in the request's HashMap.
	 */
	static final String[] SPEAK_HEADERS={
		AUDIO_BUFFER_SIZE,
		SPEECH_LANGUAGE,
		VOICE_NAME,
		VOICE_AGE,
		VOICE_VARIANT,
		VOICE_GENDER,
		PROSODY_PITCH,
		PROSODY_RANGE,
		PROSODY_RATE,
		PROSODY_VOLUME,
		FETCH_HINT,
		FETCH_TIMEOUT,
		AUDIO_FETCH_HINT,
		KILL_ON_BARGE_IN,
		LOGGING_TAG,
		SEGMENT_INFO
	};
	
	private static final String CN="OutputMessage";
	/**
	 * Used by toBuffer to log outgoing messages at level 3.
	 */
	private static final ITracer tracer=LogFactory.createTracer("IBM WVS", "IBM WVS Synth");
}
