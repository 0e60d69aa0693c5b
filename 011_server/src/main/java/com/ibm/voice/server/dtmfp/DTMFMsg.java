/*
 * Holds one DTMF protocol message as an ordered map of lowercased header names to string values.
 * It converts between that map and the wire form, which is "name:value" lines each ended by CRLF,
 * with a blank CRLF line closing the message. Outgoing requests are built with createRequest and
 * setHeader, then serialized by getBytes. Incoming bytes go through parseResponses, which can
 * yield several responses from one buffer and hands each line to the private line-splitting
 * setHeader. Readers then look values up case-insensitively with getValue.
 */
package com.ibm.voice.server.dtmfp;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.MessageException;
import com.ibm.voice.server.common.message.ParseException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

class DTMFMsg {

	// logging identification
	
	private static final String CNAME = "DTMFMsg";
	private static final ITracer tracer = LogFactory.createTracer("IBM WVS", "IBM WVS DTMFBean");
	private static final ILogger logger = LogFactory.createTextLogger("IBM WVS", "IBM WVS DTMFBean", "DTMFBean");

	// header names and values
	
	static final String HEADER_COMMAND = "command";
	static final String HEADER_DIGIT = "digit";
	static final String HEADER_REQUEST_ID = "request-id";
	static final String HEADER_TURN_ID = "turn-id";
	static final String HEADER_RECO_MODE = "recognition-mode";
	
	static final String VALUE_RECO = "recognize";
	static final String VALUE_RECO_MATCH = "recognition-match";
	static final String VALUE_STOP = "stop";
	static final String VALUE_DETECTED = "dtmf-detected";
	static final String VALUE_TEARDOWN = "teardown";
	
	// types of message objects
	
	static final int DTMF_REQUEST = 1;
	static final int DTMF_RESPONSE = 2;
	
	// private data items
	
	private HashMap headers = null;
	private int messageType;
	
	private static final int CR = 13;
	private static final int LF = 10;
	
	DTMFMsg(int aType) {
		// A LinkedHashMap keeps headers in the order they were first set, so serialization follows
		// that order. Setting a name again replaces its value but keeps its original position.
		headers = new LinkedHashMap(4);
		messageType = aType;
	}
	
	// local methods
	
	void setHeader(String aHeader, String aValue) {
		// Names are stored lowercased so getValue matches in any case. A null name is ignored,
		// while a null value is kept and later printed as "null".
		if (aHeader != null) {
			headers.put(aHeader.toLowerCase(), aValue);
		}
	}
	
	/**
	 * Returns null when the header is absent. The name is lowercased the same way setHeader stores
	 * it.
	 */
	String getValue(String aName) {
		String value = null;
		if(headers.containsKey(aName.toLowerCase())) {
			value = (String)headers.get(aName.toLowerCase());
		}
		return value;		
	}
	
	int getType() {	
		return messageType;
	}
	
	/**
	 * Example: setting command=recognize and then digit=5 gives the ISO-8859-1 bytes of
	 * "command:recognize\r\ndigit:5\r\n\r\n", with no space after the colon.
	 */
	byte[] getBytes() throws MessageException {
		byte[] msg = null;
		StringBuffer sb = new StringBuffer();
		if (headers != null) {
			Iterator iterator;
			iterator = headers.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				sb.append(key);
				sb.append(":".intern());
				sb.append(headers.get(key));
				sb.append("\r\n".intern());
			}
			sb.append("\r\n".intern());
		}
		
		try {
			// Every Java platform must support ISO-8859-1, so the catch below is not reached in
			// practice. Note that parseResponses decodes with UTF-8 instead.
			msg = sb.toString().getBytes("ISO-8859-1");
		}
		catch (UnsupportedEncodingException uee) {
			throw new MessageException(uee);
		}
		
		return msg;
	}
	
	/**
	 * Produces the same text that getBytes encodes.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (headers != null) {
			Iterator iterator;
			iterator = headers.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				sb.append(key);
				sb.append(":".intern());
				sb.append(headers.get(key));
				sb.append("\r\n".intern());
			}
			sb.append("\r\n".intern());
		}
		return sb.toString();
	}
	
	static DTMFMsg createRequest() {
		DTMFMsg request = new DTMFMsg(DTMF_REQUEST);
		return request;
	}
	
	/**
	 * Scans for CR LF pairs. When the two bytes after offset c are CR LF, the bytes from
	 * endOfLastHeaderOffset through c form one header line, and a second CR LF right after closes
	 * the current response and adds it to the list. Trace for "a:1\r\n\r\n" (indices 0 to 6,
	 * length 6): offsets 0 and 1 just advance. At 2 the CR LF at 3 and 4 yields header "a:1", the
	 * CR LF at 5 and 6 closes the response, and since 2+4 equals length the scan stops with one
	 * response. An empty array gives an empty result.
	 */
	static Object[] parseResponses(byte[] message) throws ParseException {
		int currOffset = 0;
		int endOfLastHeaderOffset = 0; 
		// This is the index of the last byte, not the count. The checks of offset+2 and offset+4
		// against it keep the CR and LF reads inside the array.
		int length = message.length - 1;
		ArrayList msgList = new ArrayList(3);
		
		DTMFMsg response = new DTMFMsg(DTMF_RESPONSE);
		String header = null;
		
		message_parser1 : while (currOffset < length) {
			element_parser : if (currOffset + 2 <= length && message[currOffset + 1] == CR && (message[currOffset + 2] == LF)) { // \r\n
				try {
					// Grab line and add to headers hashMap
					header = new String(message, endOfLastHeaderOffset, currOffset - endOfLastHeaderOffset + 1, "UTF-8".intern());
					response.setHeader(header);
					if (currOffset + 4 <= length && message[currOffset+3] == CR && (message[currOffset+4] == LF)) { // \r\n
						msgList.add(response);
						// Parsing stops when the closing LF is the final byte. Otherwise the scan
						// continues with a fresh response for the next message in the same buffer.
						if (currOffset+4 == length) break message_parser1; // found last crlf (finished)
						else {
							// This response done, create a new response and move onwards
							response = new DTMFMsg(DTMF_RESPONSE);
							currOffset += 4; // \r\n\r\n
							endOfLastHeaderOffset = currOffset;
							break element_parser;
						}
					}
				} catch (UnsupportedEncodingException e) {
					throw new ParseException("Unsupported encoding for headers. Message: {0}", new String(message, 0, currOffset));
				}
				currOffset += 2; // \r\n
				endOfLastHeaderOffset = currOffset;
			} else
				currOffset++;
		}
		
		// Only responses closed by a blank line are returned. Header lines after the last blank
		// line are parsed but never added.
		return msgList.toArray();
	}
	
	/**
	 * Splits at the first colon, so values may themselves contain colons. "digit: 5 " gives key
	 * "digit" and value "5", and "digit:" gives an empty value. Any line without a colon makes the
	 * whole parse fail.
	 */
	private void setHeader(String aHeader) throws ParseException {
		if (aHeader == null) {
			throw new ParseException("Invalid message header (null)");
		}

		int index = aHeader.indexOf(':');

		if (index < 0) {
			throw new ParseException("Invalid message header:" + aHeader);
		}

		String key = aHeader.substring(0, index).trim();
		String	value = index+1<aHeader.length()?aHeader.substring(index+1).trim():"";
		
		setHeader(key, value);
	}
}
