/*
 * Converts control-protocol messages between objects and the text wire form: a start line,
 * name:value header lines, a blank line, and an optional body of content-length bytes. Requests
 * are built with createRequest, filled through addHeader and setBody, and serialized by toBuffer.
 * Incoming bytes go through load, which scans for the header terminator, decodes the headers as
 * US-ASCII, and copies the body. load returns null until a whole message is present, so a caller
 * can retry once more bytes arrive.
 */
package com.ibm.voice.server.asrbean;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.common.comm.Message;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

final class ControlMsg
	implements Message, Constants
{
	private int    aType 		= MSG_UNKNOWN;
	private String aMethod		= null;
	/**
	 * Defaults to the creation time in milliseconds, so a built message has an id without one
	 * being set; load replaces it with the parsed value.
	 */
	private long   aReqId		= System.currentTimeMillis();
	private String aVersion		= CTL_VERSION;
	private int    aStatusCode	= RESP_SUCCESS;
	private int aCompletionCause	= -1;
	private Map    aHeader     	= new HashMap();
	private int    aBodyLength 	= 0;
	private byte   aBody[]     	= null;

	private ControlMsg()
	{
	}

	final int getType()
	{
		return aType;
	}

	final String getMethod()
	{
		return aMethod;
	}

	final long getRequestId()
	{
		return aReqId;
	}

	final String getVersion()
	{
		return aVersion;
	}

	final int getStatusCode()
	{
		return aStatusCode;
	}

	final int getCompletionCause() {
		return aCompletionCause;
	}

	final Map getHeaders()
	{
		return aHeader;
	}

	final byte[] getBody()
	{
		return aBody;
	}

	final int getBodyLength()
	{
		return aBodyLength;
	}

	void addHeader(Object name, Object value)
	{
		aHeader.put(name,value);
	}

	void addHeaders(Map map) {
		aHeader.putAll(map);
	}

	/**
	 * Keeps the length in step with the array, because toBuffer relies on it to size and copy the
	 * body; null clears both.
	 */
	void setBody(byte[] body)
	{
		aBody = body;
		aBodyLength = (body == null) ? 0 : body.length;
	}

	/**
	 * Builds the start line, one name:value line per header, a generated content-length line when
	 * there is a body, and the blank line, then flips the buffer for reading. The estimate
	 * reserves 256 characters plus the start-line parts, three per header for the colon and CRLF
	 * plus the name and value, and 128 for the content-length line. For example, REQUEST,
	 * RECOGNIZE and IBMASR/5.1 alone give 256+7+9+10=282.
	 */
	private CharBuffer getStartLineAndHeaders()
	{
		// Estimate the initial size of the message to avoid reallocation

		int sz = 256 + MSG_STR[aType].length() + aMethod.length() + aVersion.length();
		// The buffer is not grown afterwards, so the size counts every header name and value.
		Iterator sizeIter = aHeader.entrySet().iterator();
		while (sizeIter.hasNext()) {
			Map.Entry entry = (Map.Entry) sizeIter.next();
			sz += entry.getKey().toString().length() + 3;
			if (entry.getValue() != null) {
				sz += entry.getValue().toString().length();
			}
		}
		if (aBody != null) {
			sz += 128;
		}

		CharBuffer cb = CharBuffer.allocate(sz);

		cb.put(MSG_STR[aType]).put(':').put(aMethod).put(' ')
			.put(String.valueOf(aReqId)).put(' ').put(aVersion);
		// Requests carry no status code; responses and events end the start line with it, e.g.
		// RESPONSE:RECOGNIZE 1234 IBMASR/5.1 200.
		if (aType != MSG_REQUEST) {
			cb.put(' ').put(String.valueOf(aStatusCode));
		}
		cb.put(CRLF);

		if (aHeader.size() > 0) {
			Iterator iter = aHeader.keySet().iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				Object value = aHeader.get(key);
				cb.put(key.toString()).put(':');
				// A null value yields a bare name: line.
				if (value != null) {
					cb.put(value.toString());
				}
				cb.put(CRLF);
			}
		}
		if (aBody != null) {
			cb.put(P_CONTENT_LENGTH).put(':')
				.put(String.valueOf(aBody.length)).put(CRLF);
		}
		cb.put(CRLF);
		cb.flip();
		return cb;
	}

	private String toString(CharBuffer startLineHeaders) {

		if (aBodyLength > 0) {

			StringBuffer sb = new StringBuffer(startLineHeaders.toString());

			try {
				// The charset comes from Config via the codepage header. If the charset is
				// unsupported, the exception text appears in place of the body.
				if(aHeader.containsKey(P_ASR_CODEPAGE)){
					String charset = Config.getCharset(null, (String)aHeader.get(P_ASR_CODEPAGE));
					sb.append(new String(aBody,0,aBodyLength,charset));
				}else{
					sb.append(new String(aBody,0,aBodyLength,"US-ASCII"));
				}
			} catch (UnsupportedEncodingException uee) {
				sb.append(uee.toString());
			}
			return sb.toString();

		} else {

			return startLineHeaders.toString();
		}
	}

	public String toString()
	{
		return toString(getStartLineAndHeaders());
	}

	/**
	 * US-ASCII encodes each character as one byte, so the buffer holds exactly the header
	 * characters plus the body bytes. Success needs underflow with no characters left over; a
	 * character outside ASCII gives an error result, and throwException then raises a
	 * CharacterCodingException.
	 */
	public ByteBuffer toBuffer()
		throws CharacterCodingException
	{
		final String MN = "toBuffer";

		CharBuffer cb = getStartLineAndHeaders();

		if (RAS.isL3()) {
			RAS.l3(null, CN, MN, toString(cb));
		}
		int sz = cb.remaining() + aBodyLength;

		ByteBuffer bb = ByteBuffer.allocate(sz);

		CoderResult result = asciiEncoder.encode(cb,bb,true);
		if (result.isUnderflow() && cb.remaining() == 0) {

			if (aBodyLength > 0 || aBody != null) {
				bb.put(aBody,0,aBodyLength);
			}
			bb.flip();

		} else {
			RAS.error(null, CN, MN, "CWVAB0022E", "Encoder error: {0}", result);
			result.throwException();
			bb = null;
		}

		return bb;
	}

	/**
	 * A null id gives a request with no headers.
	 */
	static ControlMsg createRequest(String method, ID id) {

		ControlMsg obj = new ControlMsg();
		obj.aType = MSG_REQUEST;
		obj.aMethod = method;
		if (id != null) {
			obj.addHeader(P_SESSION_ID, id.getSession());
			obj.addHeader(P_REQUEST_ID, String.valueOf(id.getRequest()));
			obj.addHeader(P_LOGGING_TAG, id.getLoggingTag());
			if (id.getTurnId() > 0) {
				obj.addHeader(P_SEQUENCE_ID,String.valueOf(id.getTurnId()));
			}
		}
		return obj;
	}

	/**
	 * Reads one message starting at the buffer's position and indexes the backing array directly,
	 * so the position is treated as an array index. It returns null when the terminator or the
	 * full body is missing. By the time the body is checked, decoding has already moved the
	 * position to the terminator, which is why _parse restores position and limit on null. On
	 * success the position ends just past the body; e.g. a terminator at 40 with content-length 5
	 * leaves position 49.
	 */
	final static ControlMsg load(Object id, ByteBuffer bb)
		throws ControlMsgException
	{
		final String MN = "load";

		RAS.enter(id,CN,MN);
		PerfMon perfMon = new PerfMon("ControlMsg.load");

		ControlMsg rc  = null;
		final int off = bb.position();
		int pos = off;
		final int end = pos + bb.remaining();
		final byte[] buffer = bb.array();

		// Scan the buffer for a CRLFCRLF indicating the
		// end of the header lines

		int sep = off;
		// Stopping at end-4 keeps the four-byte look-ahead in range; with fewer than four bytes
		// the headers count as incomplete.
		while (sep <= end-4) {
			if (buffer[sep]   == CR &&
					buffer[sep+2] == CR &&
					buffer[sep+1] == LF &&
					buffer[sep+3] == LF) {
				break;
			}
			sep++;
		}
		if (sep > end-4) {
			RAS.l1(id,CN,MN,"Partial headers received, return null");
			RAS.exit(id,CN,MN);
			return null;
		}

		// Decode the strings part of this message

		CharBuffer decodedBuffer = null;
		try {

			final int lim = bb.limit();
			// Limiting at sep decodes only the header text and leaves the terminator and body
			// undecoded.
			bb.limit(sep);
			decodedBuffer = asciiDecoder.decode(bb);
			bb.limit(lim);

		} catch (CharacterCodingException cce) {

			throw new ControlMsgException("Decoding error",cce);
		}

		// Break the lines out into tokens

		rc = new ControlMsg();

		// StringTokenizer skips the empty tokens between adjacent CR and LF, so each token is one
		// whole line.
		StringTokenizer st = new StringTokenizer(decodedBuffer.toString(),"\r\n");

		// Tokenize the start line

		setStartLine(rc,st.nextToken());

		// Tokenize the header lines

		while(st.hasMoreTokens()) {
			setHeaderLine(rc,st.nextToken());
		}

		// Read the body if present
		if (rc.aBodyLength > 0) {

			// Make sure we receive the complete message

			if (end-(sep+4) < rc.aBodyLength) {
				RAS.l1(id,CN,MN,"Partial message received, return null");
				rc = null;
			} else {
				rc.aBody = new byte[rc.aBodyLength];
				System.arraycopy(buffer,sep+4,rc.aBody,0,rc.aBodyLength);
			}
		}
		if(rc!=null){
			/* update the position and limit of the bytebuffer*/
			bb.limit(end);
			// Restores the original limit and moves past the terminator and body, so the next call
			// starts at the following message.
			bb.position(sep+4+rc.aBodyLength);
		}
		perfMon.print(10);
		RAS.exit(id,CN,MN);
		return rc;
	}

	private final static void setStartLine(ControlMsg cm, String line)
	{
		final String MN = "setStartLine";
		RAS.l3(null,CN,MN,line);

		// Splitting on colon and space yields type, method, request id, version and, for responses
		// and events, the status. An unknown type word leaves the type at MSG_UNKNOWN, and a
		// non-numeric id or status throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(line,": ");

		String token = st.nextToken();

		for (int i=0; i<MSG_STR.length; i++) {
			if (token.equals(MSG_STR[i])) {
				cm.aType    = i;
				break;
			}
		}

		cm.aMethod     = st.nextToken();
		cm.aReqId      = Long.parseLong(st.nextToken());
		cm.aVersion    = st.nextToken();

		if (st.hasMoreTokens()) {
			cm.aStatusCode = Integer.parseInt(st.nextToken());
		}
	}

	/**
	 * Splits at the first colon only, so a value may itself contain colons, and the value is kept
	 * untrimmed. A line with no colon, or one that starts with a colon, is rejected.
	 */
	private final static void setHeaderLine(ControlMsg cm, String line)
		throws ControlMsgException
	{
		final String MN = "setHeaderLine";

		RAS.l3(null,CN,MN,line);

		int divider = line.indexOf(':');

		if (divider > 0) {
			final String name = line.substring(0,divider);
			final String value = line.substring(divider+1);

			if (name.equals(P_CONTENT_LENGTH)) {
				cm.aBodyLength = Integer.parseInt(value);
			} else if (name.equals(P_COMPLETION_CAUSE)) {
				cm.aCompletionCause = Integer.parseInt(value);
			} else {
				cm.aHeader.put(name, value);
			}

		} else {

			throw new ControlMsgException(line,"invalid header");
		}
	}

	public String toShortString()
	{
		return new StringBuffer(CN)
			.append(':').append(Integer.toHexString(hashCode()))
			.append(':').append(MSG_STR[aType])
			.append(':').append(aMethod)
			.append(':').append(aReqId)
			.append(':').append(aStatusCode)
		    .toString();
	}

	/**
	 * Events are the only asynchronous kind; requests, responses and unknown types count as
	 * synchronous.
	 */
	public boolean isSynchronous() {
		if (aType == MSG_EVENT) {
			return false;
		} else {
			return true;
		}
	}

	public boolean saveID() {
		return aMethod.equals(METH_RECOGNIZE)
	;
	}

	/**
	 * US-ASCII coders shared by all messages for the header text.
	 */
	private final static CharsetDecoder asciiDecoder =
		Charset.forName("US-ASCII").newDecoder();
	private final static CharsetEncoder asciiEncoder =
		Charset.forName("US-ASCII").newEncoder();
	private final static char[] CRLF = { (char)CR, (char)LF };

	private final static String CN = "ControlMsg";
}
