package com.ibm.voice.server.ip;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Singleton that builds NLSML result documents as encoded bytes. The XML header names the charset
 * actually used.
 */
public final class NLSMLGenerator {
	static final String CLASS_NAME = "NLSMLGenerator.class";
	static final String GROUP = "IBM WVS ASR";
	static final String COMPONENT = "IBM WVS RECOGNIZER";
	static final String SHRT = "Recognizer";

	/**
	 * Generates the NLSML for a No Input result.
	 * Uses the given character set for the returned XML, falling back to UTF-8.
	 *
	 * @param id Identifier used for tracing.
	 * @param charset the character set for the no input message.
	 * @throws IllegalArgumentException if character set for generating NLSML is unknown
	 */
	public ByteBuffer generateNLSML (ID id,	String charset)
	throws IllegalArgumentException {
		ByteBuffer result = null;
		final String methodName ="generateNLSML";
		// The requested charset is tried first and UTF-8 second. A null charset throws
		// NullPointerException when generateResult sizes its buffer.
		final String[] charsets = new String[] {charset,"UTF-8"};

		tracer.entry(id, CLASS_NAME, methodName,charset);
		result = generateResult(id,NO_INPUT,charsets);
		// Decoding rebuilds the whole document as a String, so it is done only when the 4096 trace
		// level is on.
		if(tracer.isLoggable(4096L)) {
			tracer.exit(id, CLASS_NAME, methodName,decode(result));
		}
		return result;
	}
	/**
	 * Generates the NLSML for match and non-match results from
	 * an array of InputResult objects of a real recognition.
	 * Uses the given character set for the returned XML, falling back to UTF-8.
	 *
	 * @param id Identifier used for tracing.
	 * @param results an array of input results.
	 * @param charset character set for the returned XML.
	 * @param isMatch boolean match condition
	 * @throws IllegalArgumentException if character set for generating NLSML is unknown
	 */
	public ByteBuffer generateNLSML (ID id, InputResult[] results,
			String charset, boolean isMatch)
	throws IllegalArgumentException {
		return generateNLSML(id,results,charset,isMatch,null);
	}

	/**
	 * Generates the NLSML for match and non-match results
	 * from an array of InputResult objects of a real recognition.
	 * Uses the given character set for the returned XML, falling back to UTF-8.
	 *
	 * @param id Identifier used for tracing.
	 * @param results an array of input results.
	 * @param charset the character set for the returned XML.
	 * @param isMatch boolean match condition
	 * @param iModel representing the interpretation model string type.
	 * @throws IllegalArgumentException if character set for generating NLSML is unknown or if a match has no results
	 */
	public ByteBuffer generateNLSML (ID id,	InputResult[] results,
			String charset, boolean isMatch, String iModel)
	throws IllegalArgumentException {
		ByteBuffer result = null;
		// A null model falls back to the quoted nlsml model.
		final String imodel = (iModel == null) ? MODEL_NLSML : iModel;
		final String methodName = "generateNLSML";
		final String[] charsets = new String[] {charset,"UTF-8"};

		tracer.entry(id, CLASS_NAME, methodName, results, charset);
		// A match needs at least one result, otherwise IllegalArgumentException. A non-match with
		// null, zero or one result gets the fixed NO_MATCH body. Only two or more results are
		// rendered.
		if(	isMatch) {
			if(results != null && results.length > 0) {
				result = generateResult(id,_generateNLSML(id,results,isMatch,imodel),charsets);
			} else {
				throw new IllegalArgumentException("matching condition must specify atleast one result");
			}
		} else if(results == null) {
			result = generateResult(id,NO_MATCH,charsets);
		} else {
			if(results.length > 1) {
				result = generateResult(id,_generateNLSML(id,results,isMatch,imodel),charsets);
			} else {
				result = generateResult(id,NO_MATCH,charsets);
			}
		}
		if(tracer.isLoggable(4096L)) {
			tracer.exit(id, CLASS_NAME, methodName,decode(result));
		}
		return result;
	}

	/**
	 * Generates the NLSML from a VegInputResult.
	 *
	 * @param id Identifier used for tracing.
	 * @param vegResult a vegResult object.
	 * @param charset the character set for the returned XML.
	 * @throws IllegalArgumentException if character set for generating NLSML is unknown
	 */
	public ByteBuffer generateNLSML (ID id, VegInputResult vegResult, String charset)
	throws IllegalArgumentException {
		ByteBuffer result = null;
		final String methodName = "generateNLSML";
		final String[] charsets = new String[] {charset,"UTF-8"};

		tracer.entry(id, CLASS_NAME, methodName,vegResult,charset);
		// The body is vegResult.toString(). A null vegResult throws NullPointerException.
		result = generateResult(id,vegResult.toString(),charsets);
		if(tracer.isLoggable(4096L)) {
			tracer.exit(id, CLASS_NAME, methodName,decode(result));
		}
		return result;
	}
	/**
	 * Prepends the XML header to the result body and encodes it with the first
	 * character set that can represent it.
	 * @param id Identifier used for tracing.
	 * @param resultBody the XML body of the result.
	 * @param charsets the character sets to try, in order.
	 */
	private ByteBuffer generateResult(ID id, String resultBody, String[] charsets)
	throws IllegalArgumentException {
		// The 20 spare chars cover the quote and the 4 chars of "?>\n", plus room for a longer
		// fallback name. Example: header 29 + "ISO-8859-1" 10 + 20 + body 100 = 159. The first
		// attempt writes 29+1+10+4+100 = 144, the UTF-8 retry 139. If a write overflows,
		// BufferOverflowException is thrown.
		CharBuffer result = CharBuffer.allocate(XML_HEADER.length() + charsets[0].length() + 20 + resultBody.length());
		ByteBuffer resultEnc = null;
		String charset = null;
		final String methodName = "generateResult";

		tracer.entry(id, CLASS_NAME, methodName);

		for(int i = 0; i < charsets.length; i++) {
			charset = charsets[i];
			// The header declares the charset being tried, so the declaration always matches the
			// byte encoding.
			result.put(XML_HEADER).put('"').put(charset).put("\"?>\n").put(resultBody);

			// Flip so the encoder reads from 0 up to the written text.
			result.flip();
			try {
				
				resultEnc = tryEncoding(charset, result);
				// Stop at the first charset that encodes the whole document.
				break;
			} catch(UnsupportedCharsetException e) {
				// Reset position and limit so the next attempt rewrites the buffer from the start.
				result.clear();
				tracer.trace(id, 16L,CLASS_NAME,methodName,"Unsupported Charset:" + e.getMessage()); 
			} catch (CharacterCodingException cce) {
				result.clear();
				tracer.trace(id, 16L,CLASS_NAME,methodName,"Unsupported Code Point:" + cce.getMessage());
			}
		}
		// Reached only when every charset failed. An illegal charset name
		// (IllegalCharsetNameException) is not caught above and reaches the caller directly.
		if(resultEnc == null) {
			throw new IllegalArgumentException("Unmappable character set request");
		}
		tracer.exit(id, CLASS_NAME, methodName);
		return resultEnc;

	}
	public ByteBuffer tryEncoding(String charset, CharBuffer result)
	throws CharacterCodingException, UnsupportedCharsetException {
		ByteBuffer resultBuffer = null;
		Charset cs = null;
		CharsetEncoder encoder = null;

		cs = Charset.forName(charset);
		encoder = cs.newEncoder();
		// REPORT makes unmappable or malformed input throw instead of being replaced. That
		// exception is what triggers the UTF-8 fallback.
		encoder.onUnmappableCharacter(CodingErrorAction.REPORT);
		encoder.onMalformedInput(CodingErrorAction.REPORT);
		// Consumes the CharBuffer and returns a new buffer ready for reading from position 0.
		resultBuffer = encoder.encode(result);
		return resultBuffer;
	}
	// Reads the character set name back out of the XML header and decodes the buffer with it.
	private String decode(ByteBuffer result) {
		String resultAsString = null;
		String charset = null;
		StringBuffer sb = new StringBuffer(11);
		char c;
		// Reads one byte per character from just after encoding=" up to the closing quote. The
		// name is recovered only when the header encodes as single bytes.
		for(int i = ENCODING_BEGIN;;i++) {
			c = (char)result.get(i);
			if(c == '"'){
				break;
			}
			sb.append(c);
		}
		charset = new String(sb);
		try {
			if(result.hasArray()) {
                int offset = result.arrayOffset();
                // The encoder output starts at 0, so the limit is the byte length.
                int length = result.limit();
				resultAsString = new String(result.array(), offset, length, charset);
			} else {
				resultAsString = "Unabled to process result buffer";
			}
		} catch (UnsupportedEncodingException uee) {
			resultAsString = uee.getMessage();
		}
		return resultAsString;
	}
	public String toString() {
		StringBuffer sb = new StringBuffer("[NLSMLGenerator ");
		sb.append('(')
		.append("version").append('=').append("20010530").append(')')
		.append(' ');
		sb.append(']');
		return sb.toString();
	}
	/**
	 * Return the singleton instance of this class
	 */
	public static final NLSMLGenerator getNLSMLGenerator() {
		// Lazily creates the single instance under the class lock.
		if (nlsmlG == null) {
			synchronized(NLSMLGenerator.class) {
				if (nlsmlG == null) {
					nlsmlG = new NLSMLGenerator();
					if (tracer.isLoggable(32L)) {
						tracer.trace(null, 32L, CLASS_NAME, "getNLSMLGenerator", nlsmlG.toString());
					}
				}
			}
		}
		return nlsmlG;
	}
	/**
	 * Initialize NLSMLGenerator
	 */
	public static final void init() {
		Einstance.init();
		NLSMLGenerator.getNLSMLGenerator();
		// Every init turns XML encoding off again.
		NLSMLGenerator.setXMLEncodingEnabled(false);
	}
	/**
	 * Destroy NLSMLGenerator
	 */
	public static final void destroy() {
		// Clearing the instance makes the next getNLSMLGenerator call build a new one.
		NLSMLGenerator.nlsmlG = null;
		Einstance.destroy();
	}
	/**
	 * Enable XML Encoding (for non-matches, no input, and malformed input messages).
	 * XML encoding is not enabled by default.
	 */
	public static final void setXMLEncodingEnabled(boolean isEnabled) {
		NLSMLGenerator.isXMLEncodingEnabled = isEnabled;
	}
	/**
	 * Generates the NLSML from an array of InputResult objects.
	 * @param id Identifier used for tracing.
	 */
	private String _generateNLSML(ID id,
			InputResult[] results, boolean isMatch, String iModel)
	throws IllegalArgumentException {

		final String methodName = "_generateNLSML";
		// Per-result details are traced only at level 16.
		if(tracer.isLoggable(16L)) {
			for(int i = 0; i < results.length; i++) {
				tracer.trace(id, 16L,CLASS_NAME,methodName,"results[" + i + "]",
						new Object[]{
						iModel,
						results[i].getSourceURI(),
						results[i].getInput(),
						new Float(results[i].getConfidenceScore()),
									 results[i].getInterpretation(),
									 (results[i].getMode() == InputResult.MODE_DTMF) ? "dtmf" : "voice"});
			}
		}

		// The interpretation model is passed through unchanged to Eresult.
		return new Eresult(id, results, isMatch, iModel).process().toString();
	}

	private static final String XML_HEADER="<?xml version=\"1.0\" encoding=";
	/**
	 * 30: the '=' is at index 28, plus 1 to skip it and 1 to skip the opening quote.
	 */
	private static final int ENCODING_BEGIN = XML_HEADER.lastIndexOf('=') + 2;
	private static final String NO_INPUT="<result>\n  <interpretation>\n    <instance/>\n    <input>\n      <noinput/>\n    </input>\n  </interpretation>\n</result>";
	private static final String NO_MATCH="<result>\n  <interpretation>\n    <instance/>\n    <input>\n      <nomatch/>\n    </input>\n  </interpretation>\n</result>";
	/**
	 * Static, so the setting applies to all callers at once.
	 */
	protected static boolean isXMLEncodingEnabled = false;
	private static NLSMLGenerator nlsmlG;
	/** Quoted NLSML interpretation model */
	public static final String MODEL_NLSML = "\"nlsml\"";
	/** Quoted SI interpretation model */
	public static final String MODEL_SI_QUOTED = "\"x-ibm-si-quoted\"";
	/** Quoted ECMA Script interpretation model */
	public static final String MODEL_ECMASCRIPT = "\"x-ibm-si-ecmascript\"";
	static final ITracer tracer = LogFactory.createTracer(GROUP, COMPONENT);
	static final ILogger logger = LogFactory.createLogger(GROUP, COMPONENT, SHRT);

	private NLSMLGenerator() {
		super();
	}

}
