/*
 * Parses and rebuilds text-framed messages made of a start line, header lines, a blank line and an
 * optional body; a multipart/mixed body is split into nested messages. parse runs parseStartLine,
 * parseHeaders and parseBody in that order, and each returns the byte offset where the next stage
 * begins. setHeader fills the lower-case-keyed header map and the raw header log, and for
 * Content-Type it sets the content type and charset that parseBody and toString consult. getBytes,
 * toString and toStringRaw turn the same state back into bytes or text. Multipart parts are
 * created through MessageFactory, get the boundary as their start line with the multipart flag
 * set, and are parsed recursively.
 */
package com.ibm.voice.server.common.message;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Generic incoming or outgoing message
 *
 */
public class GenericMessage implements Serializable, Message {
	/** Carriage return */
	static final int CR = 0x0D;
	/** Line Feed */
	static final int LF = 0x0A;
	/** Carriage return+Line Feed */
	static final String CRLF = "\r\n";

    /**
     * Create message of the given type
     * @param messageType Message type
     * 
     * @see MessageConstants
     */
    public GenericMessage(int messageType) {
        // Insertion-ordered map, so getBytes and toString emit headers in the order they were set;
        // the setters store the keys lower-cased.
        headers = new LinkedHashMap(5);
        type = messageType;
    }
    
	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#parse(byte[])
	 */
	public void parse(byte message[]) throws ParseException {
		if (message == null)
			throw new ParseException("message to parse must not be null");

		// Each stage returns the offset where the next begins: for "GET x\r\nA: b\r\n\r\nxyz" the
		// start line ends at 7 and the headers at 15, and bytes 15 to 17 become the body.
		int hoffset = parseStartLine(message);
		int boffset = parseHeaders(hoffset,message);
		// Only body parsing is wrapped, because multipart handling can throw errors other than
		// ParseException; a ParseException is rethrown as is and anything else becomes a
		// ParseException.
		try{
			parseBody(boffset,message);
		}
		catch(ParseException pe){	
			throw pe;	
		}
		catch(Exception e){
			throw new ParseException(e);
		}
	}
	
	/**
	 * Returns the offset of the first header byte. For a multipart part, whose start line was
	 * already set to the boundary, only leading CR and LF bytes are skipped and no start line is
	 * read. Otherwise the first line, which must not be empty, is decoded as UTF-8 and stored;
	 * storing it also clears the multipart flag.
	 */
	private int parseStartLine(byte[] message) throws ParseException{
			int offset = -1;
			int curr = 0;
			if(isMultipart){
				for (int i = 0 ; i < message.length ; i++)
					if ((message[i] != CR) && (message[i] != LF)) {
						offset = i;
						break;
					}
			}
			else {
				
				if ((message[curr] == CR) || (message[curr] == LF)) {
					String err = 
						"Invalid message format. Message: {0}";
					throw new ParseException(err, new String(message,0,curr));
				}
				for(int i = 1; i < message.length; i++){
					curr = i;
					if(message[curr] == CR){
						// CR followed by LF ends the line two bytes later, and a lone CR ends it
						// one byte later; the length check keeps the look-ahead inside the buffer.
						offset = ((curr+1) < message.length) && (message[curr+1] == LF)? curr + 2 : curr + 1;
						break;
					}
					else if(message[curr] == LF){
						offset = curr + 1;
						break;
					}	
				}
				// no line terminator found
				if (offset == -1) {
					String err = 
						"Invalid message format. Missing line (CRLF) termination. Message: {0}";
					throw new ParseException(err, new String(message,0,curr));
				}
				try{
					// curr is the index of the terminator, so the stored start line excludes it.
					setStartLine(new String(message,0,curr, UTF8), false);
				}
				catch(UnsupportedEncodingException e){
					String err =
						"Invalid message encoding (UTF-8 expected). Message: {0}";
					throw new ParseException(err, new String(message, 0, curr));
				}
			}
		return offset;
	}
	
	/**
	 * Parse headers
	 * @param offset message headers block offset within the message
	 * @param message the message to parse
	 * @return offset with in message buffer where message body starts (if any)
	 * @throws ParseException failure to parse headers/message body
	 */
	private int parseHeaders(int offset, byte[] message) throws ParseException {
		// last marks the start of the current header line and curr scans forward; bodyOffset stays
		// equal to offset until the blank CRLF line that ends the header block is found, and that
		// change ends the loop.
		int curr = offset;
		int bodyOffset = offset;
		int last = offset;
		if (curr >= message.length) {
			String err = 
				"Invalid message format. Missing CRLF after message headers. Message: {0}";
			throw new ParseException(err, new String(message, 0, offset));
		}
		// A CRLF right at offset means there are no headers, and the body starts two bytes later.
		if (message[curr] == CR) {
			if (((curr+1) < message.length) && (message[curr+1] == LF)){
				bodyOffset = curr + 2;
			}
			else {
				String err =
					"Invalid message format. Missing CRLF. Message: {0}";
				throw new ParseException(err, new String(message, 0, offset));
			}
		}
		else {
			while ((bodyOffset == offset) && (curr < message.length)) {
				// lookup end of header line
				if ((message[curr] == CR) || (message[curr] == LF)) {
					// d_offset is the terminator width: 1 for a lone CR or LF, 2 for CRLF.
					int d_offset = 1;
					if (message[curr] == CR) {
						if (curr + 1 < message.length) {
							if (message[curr + 1] == LF) {
								++d_offset;
							}
						}
						else {
							String err =
								"Invalid message format. Missing line (CRLF) termination. Message: {0}";
							throw new ParseException(err, new String(message, 0, curr));		
						}
					}
					
					// we found end of header line
					try{
						setHeader(new String(message,last,curr - last, UTF8));
					}
					catch(UnsupportedEncodingException e){
						String err =
							"Unsupported encoding for headers. Message: {0}";
						throw new ParseException(err, new String(message,0,curr));
					}
					// At least one byte must follow each header line, because the header block
					// still needs its closing blank line.
					if (curr + d_offset >= message.length) {
						String err =
							"Invalid message format. Missing line (CRLF) termination. Message: {0}";
						throw new ParseException(err, new String(message,0,curr));
					}
					curr += d_offset;
					last = curr;
				}
				// After a header line, curr sits at the next line's first byte; a CR there must be
				// followed by LF and ends the headers. For "A: b\r\n\r\n" at offset 7, the header
				// ends at 11, curr moves to 13, and the CRLF at 13 and 14 gives bodyOffset 15.
				if (message[curr] == CR) {
					++curr;
					if ((curr < message.length) && message[curr] == LF) {
						// we found end of headers
						bodyOffset = ++curr;
					}
					else {
						String err =
							"Invalid message format. Missing LF after CR. Message: {0}";
						throw new ParseException(err, new String(message, 0, curr-1));
					}
				}
				else {
					++curr;
				}
			}
		}
		// Reaching the buffer end without the blank line leaves bodyOffset unchanged, and the
		// message is rejected.
		if (bodyOffset == offset) {
			String err = 
				"Invalid message format. Missing CRLF after message headers. Message: {0}";
			throw new ParseException(err, new String(message,0,curr));
		}
		return bodyOffset;
	}
	
	/**
	 * Parse message body
	 * @param bodyOffset message body offset within the message buffer
	 * @param message message buffer to parse
	 * @throws Exception message parsing error
	 */	
	private void parseBody(int bodyOffset, byte[] message) throws Exception{
		// The body is everything after the header block; Content-Length is not used to bound it.
		// An empty remainder leaves the body field as it was.
		int bodyLength = message.length - bodyOffset;
		if(bodyLength <= 0){
			return;
		}
		byte[] bbuf = new byte[bodyLength];
		System.arraycopy(message, bodyOffset, bbuf, 0, bbuf.length);
		// contentType was set by setHeader from the Content-Type header during parseHeaders, so
		// that header decides whether the body is split into parts.
		if(getContentType() == MULTI_PART){
			setMultipartData(parseMultipartData(bbuf, parseBoundary()));
		}
		else {
			setBody(bbuf);
		}
	}
	
	/**
	 * Splits a multipart body on every occurrence of the bare boundary value taken from
	 * Content-Type. The body must begin and end with the boundary bytes. Each byte range between
	 * two boundaries is parsed by a new message of the same type, whose start line is the boundary
	 * and whose multipart flag makes it skip leading CR and LF. With boundary "xyz" and body
	 * "xyz\r\nA: b\r\n\r\nhixyz", one part results, with header a mapped to b and body "hi".
	 * Returns null when no part is found.
	 */
	private Message[] parseMultipartData(byte[] buf, String boundary) throws Exception{
		Message[] messages = null;
		ArrayList multipartMessages = new ArrayList();
		byte[] boundaryBytes = null;
		try{
			// ISO-8859-1 maps each char of the boundary to a single byte, so the boundary can be
			// compared with the raw body.
			boundaryBytes = boundary.getBytes("ISO-8859-1");
		}
		catch(UnsupportedEncodingException e){
			throw new ParseException(e);
		}
		if(buf.length < boundaryBytes.length){
			String err = "Missing final boundary delimiter for multi-part message";
			throw new ParseException(err);
		}
		int i = 0;
		int head = 0;
		int tail = buf.length-boundaryBytes.length;
		for( ; i < boundaryBytes.length; i++){
			if(buf[i]!=boundaryBytes[i]){
				String err = "Missing initial boundary delimiter for multi-part message";
				throw new ParseException(err);
			}
			if(buf[tail+i]!=boundaryBytes[i]){
				String err = "Missing final boundary delimiter for multi-part message";
				throw new ParseException(err);
			}
		}
		int last = 0;
		for(i = 0; i < buf.length; i++){
			if(buf[i]==boundaryBytes[0]){
				int matches = 0;
				for(int ct = 0; ct < boundaryBytes.length; ct++){
					if(buf[i+ct]!=boundaryBytes[ct]){
						break;
					}
					else {
						matches++;
					}
				}
				if(matches == boundaryBytes.length){
					// The match at index 0 is the opening boundary and yields no part.
					if(i > 0){
						byte[] msgBuf = new byte[ i - last ];
						System.arraycopy(buf, last, msgBuf, 0, msgBuf.length);
						Message message = MessageFactory.createMessage(type);
						message.setStartLine(boundary, true);
						message.parse(msgBuf);
						multipartMessages.add(message);
					}
					// Skips past the matched boundary; the loop's own increment then also passes
					// the byte after it.
					last = i + boundaryBytes.length;	
					i += boundaryBytes.length;
				}
			}
		}
		int size = multipartMessages.size();
		if(size > 0){
			messages = (Message[])multipartMessages.toArray(new Message[size]);
		}
		return messages;
	}

    /**
     * Get boundary definition for multi-part message
     * @return boundary definition
     * @throws ParseException missing/invalid boundary definition
     */
    private String parseBoundary() throws ParseException {
        // Takes everything after "boundary=" to the end of the header value and removes one pair
        // of surrounding quotes, so 'multipart/mixed; boundary="abc"' yields abc.
        String ctype = getHeader(HEADER_CONTENT_TYPE);
        int idx = ctype.indexOf("boundary=".intern());
        String b = null;
        if(idx != -1){
            b = ctype.substring(idx + 9);
            if ((b.charAt(0) == '"') && (b.charAt(b.length() - 1) == '"')) {
                b = b.substring(1,b.length() - 1);
            }
        }
        if((b == null) || (b.length() == 0)){
            throw new ParseException("Missing boundary definition for multi-part message");
        }
        return b;
    }

    /**
     * Extract content-type and character encoding information
     * @param value content-type header value
     */
    void parseContentType(String value) {
        // The first MIME_TYPES entry found as a substring wins, in array order, so
        // "application/grammar+xml" matches "application/grammar" first and becomes ABNF_GRAMMAR
        // (6). With no match, the previous content type is kept.
        for (int i = 0; i < MIME_TYPES.length; i++) {
            if (value.indexOf(MIME_TYPES[i]) != -1) {
                contentType = i;
                break;
            }
        }
        // content type charset
        int start = value.indexOf("charset=".intern());
        // The charset runs from just after "charset=" to the next space or the end, so
        // "text/plain; charset=UTF-8" gives UTF-8.
        if (start != -1) {
            int end = value.indexOf(' ', start);
            switch (end) {
                case -1:
                    charset = value.substring(start + 8);
                    break;
                default:
                    charset = value.substring(start + 8, end);
            }
        }
    }

	
	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#setHeader(java.lang.String)
	 */
	public void setHeader(String header) throws ParseException {
		// header is in the form 'header:field'
		if(header == null){
			throw new ParseException("Invalid message header (null)");
		}
		// The line is logged into rawHeaders before validation, so a line rejected for lacking a
		// colon still appears there.
		rawHeaders.append(header).append(CRLF);
		int index = header.indexOf(':');
		if(index < 0){
			throw new ParseException("Invalid message header:" + header);
		}
		// Keys are trimmed and lower-cased, and a header that ends at its colon gets an empty
		// value.
		String key = header.substring(0,index).trim();
		String value = index + 1 < header.length() ? header.substring(index + 1).trim() : "";
		key = key.toLowerCase();
		String oldValue = (String)headers.get(key);
		// A repeated header is merged: "Accept: a" followed by "ACCEPT: b" leaves accept mapped to
		// "a, b".
		if(oldValue != null){
			value = oldValue + "," + " " + value;
		}
		headers.put(key, value);
		// Content-Type is parsed from the merged value, which sets contentType and charset for
		// parseBody and toString.
		if (key.equalsIgnoreCase(HEADER_CONTENT_TYPE)) {
			parseContentType(value);
		}
		else if (key.equalsIgnoreCase(HEADER_CONTENT_LENGTH)) {
			// A non-numeric value throws ParseException. The
			// value is stored, but getContentLength reports the body length instead.
			try {
				contentLength = Integer.parseInt(value);
			}
			catch (NumberFormatException nfe) {
				throw new ParseException("Invalid message header:" + header);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#setHeader(java.lang.String, java.lang.String)
	 */
	public void setHeader(String header, String value) {
		// Unlike the single-argument form, this replaces any earlier value, does not update the
		// content type or charset, and logs the name with its given case; a null name is ignored.
		if(header != null){
			headers.put(header.toLowerCase(),value);
			rawHeaders.append(header).append(": ".intern()).append(value).append(CRLF);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#getHeader(java.lang.String)
	 */
	public String getHeader(String header) {
		// A null name gives an empty string, while a header that was never set gives null.
		return header != null ? (String)headers.get(header.toLowerCase()) : "";
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#getBody()
	 */
	public byte[] getBody() {
		return body;
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#getHeaders()
	 */
	public HashMap getHeaders() {
		return headers;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#getStartLine()
	 */
	public String getStartLine() {
		return start_line;
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#getBytes()
	 */
	public byte[] getBytes() throws MessageException {
		// Writes the start line, the headers from the map with lower-cased names, a blank line,
		// the raw body bytes, then each part and the boundary; the header text is encoded as
		// ISO-8859-1, although parse decodes it as UTF-8.
		byte[] msg = null;
		StringBuffer sb = new StringBuffer();
		String sLine = getStartLine();
		if(sLine != null){
			sb.append(sLine);
			sb.append(CRLF);
		}
		// With no header map, the blank line that separates headers from the body is left out as
		// well.
		if(headers != null){
			Iterator iterator = headers.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String)iterator.next();
				sb.append(key);
				sb.append(": ".intern());
				sb.append(headers.get(key));
				sb.append(CRLF);
			}
			sb.append(CRLF);
		}
		try{
			msg = sb.toString().getBytes("ISO-8859-1");
		}
		catch(UnsupportedEncodingException e){
			throw new MessageException(e);
		}
		if(body != null){
			byte[] copy = new byte[msg.length + body.length];
			System.arraycopy(msg, 0, copy, 0, msg.length);
			System.arraycopy(body, 0, copy, msg.length, body.length);
			msg = copy; 
		}
		if(multipart_data != null){
			// Each parsed part's start line is the boundary, so its own getBytes writes the
			// boundary before its headers; the boundary appended after the last part closes the
			// body, giving the layout parseMultipartData expects.
			for(int i = 0; i < multipart_data.length; i++){
				byte[] part = multipart_data[i].getBytes();
				byte[] copy = new byte[msg.length + part.length];
				System.arraycopy(msg, 0, copy, 0, msg.length);
				System.arraycopy(part, 0, copy, msg.length, part.length);
				msg = copy;
			}
			byte[] boundary = null;
			try{
				boundary = parseBoundary().getBytes("ISO-8859-1");
			}
			catch(UnsupportedEncodingException e){
				throw new MessageException(e);
			}
			byte[] copy = new byte[msg.length + boundary.length];
			System.arraycopy(msg, 0, copy, 0, msg.length);
			System.arraycopy(boundary, 0, copy, msg.length, boundary.length);
			msg = copy;
		}
		return msg;
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#setBody(byte[])
	 */
	public void setBody(byte[] messageBody) {
		body = messageBody;
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#setHeaders(java.util.HashMap)
	 */
	public void setHeaders(HashMap headersMap) {
		headers = headersMap;
	}
	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#setStartLine(java.lang.String, boolean)
	 */
	public void setStartLine(String line, boolean multipart) throws ParseException {
		// The flag decides how parseStartLine treats the next parse call, so it must be set before
		// parse.
		start_line = line;
        isMultipart = multipart;
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#getType()
	 */
	public int getType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#setType(int)
	 */
	public void setType(int messageType) {
		type = messageType;
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#getMultipartData()
	 */
	public Message[] getMultipartData() {
		return multipart_data;
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#setMultipartData(com.ibm.voice.server.common.message.Message[])
	 */
	public void setMultipartData(Message[] data) {
		multipart_data = data;		
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#getContentType()
	 */
	public int getContentType() {
		return contentType;
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#getContentLength()
	 */
	public int getContentLength() {
		return body != null ? body.length : 0;
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#setContentType(int)
	 */
	public void setContentType(int type) {
		contentType = type;
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#getRequestId()
	 */
	public long getRequestId() {
		return id;
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#setRequestId(long)
	 */
	public void setRequestId(long requestId) {
		id = requestId;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#setRequestId(java.lang.String)
	 */
	public void setRequestId(String id) throws InvalidValueException {
		try{
			// Long.valueOf rejects null and non-numeric text such as "12a" with
			// NumberFormatException, which is reported as InvalidValueException.
			this.id = Long.valueOf(id).longValue();
		}
		catch(NumberFormatException nfe){
			throw new InvalidValueException("Invalid message request id {0}", id);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#getVersion()
	 */
	public String getVersion() {
		return version;
	}

	/* (non-Javadoc)
	 * @see com.ibm.voice.server.common.message.Message#setVersion(java.lang.String)
	 */
	public void setVersion(String ver) throws InvalidValueException {
		if (ver == null)
			throw new InvalidValueException("Invalid version (null)");
		version = ver;
	}

	/**
	 * Returns the live buffer of header lines, in the order and case they were set and including
	 * repeats; toStringRaw writes it as is.
	 */
	public StringBuffer getRawHeaders() {
		return rawHeaders;
	}

	public void setRawHeaders(StringBuffer buffer) {
		rawHeaders = buffer;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		GenericMessage msg = null;
		try {
			msg = (GenericMessage) obj;
		} catch (ClassCastException cce) {
			return false;
		}
		// Two messages are equal when their toString texts match ignoring case; an object that is
		// not a GenericMessage fails the cast and gives false.
		return (toString().equalsIgnoreCase(msg.toString()));
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		String s = toString();
		int h = 0;
		for (int i = 0; i < s.length(); i++) {
			// Passing each char through upper case and then lower case matches equalsIgnoreCase,
			// so texts that differ only in case hash alike: "A" and "a" both add 97.
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Builds the same layout as getBytes but as text: the body is decoded with the
		// Content-Type charset and followed by CRLF, and parts are appended through their own
		// toString.
		StringBuffer sb = new StringBuffer();
		String sLine = getStartLine();
		if(sLine != null){
			sb.append(sLine);
			sb.append(CRLF);
		}
		if(headers != null){
			Iterator iterator = headers.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String)iterator.next();
				sb.append(key);
				sb.append(": ".intern());
				sb.append(headers.get(key));
				sb.append(CRLF);
			}
			sb.append(CRLF);
		}
		if (body != null) {
			String value = getHeader(HEADER_CONTENT_TYPE);
			if (value != null) {
				// Parsing Content-Type again refreshes contentType and charset, which matters when
				// headers were set through setHeader(name, value) or setHeaders.
				parseContentType(value);
			}
			try {
				// Without a charset, the platform default decodes the body. An unsupported charset
				// is traced and the platform default decodes the body instead.
				if (charset != null) {
					sb.append(new String(body, charset));
				} else {
					sb.append(new String(body));
				}
			}
			catch (UnsupportedEncodingException e) {
			    if (GenericMessage.tracer.isLevel3()) GenericMessage.tracer.exception(null, CNAME, "toString", e);
			    sb.append(new String(body));
			}
		    sb.append(CRLF);
		}
		if(multipart_data != null){
			for(int i = 0; i < multipart_data.length; i++){
				sb.append(multipart_data[i]);
			}
			try{
				// A missing boundary definition is ignored here, and the text then ends after the
				// last part.
				sb.append(parseBoundary());
			}
			catch(ParseException e){}
		}
	    return sb.toString();
	}

    /**
     * Differs from toString by writing rawHeaders, the header lines as originally set with their
     * case and repeats, instead of the merged map; headers are written only when the map is not
     * null.
     */
    public String toStringRaw() {
        StringBuffer sb = new StringBuffer();
        String sLine = getStartLine();
        if(sLine != null){
            sb.append(sLine);
            sb.append(CRLF);
        }
        if(headers != null){
            sb.append(rawHeaders);
            sb.append(CRLF);
        }
        if (body != null) {
            String value = getHeader(HEADER_CONTENT_TYPE);
            if (value != null) {
                parseContentType(value);
            }
            try {
                if (charset != null) {
                    sb.append(new String(body, charset));
                } else {
                    sb.append(new String(body));
                }
            } catch (UnsupportedEncodingException e) {
                if (GenericMessage.tracer.isLevel3()) GenericMessage.tracer.exception(null, CNAME, "toStringRaw", e);
                }
            sb.append(CRLF);
        }
        if (multipart_data != null) {
            for (int i = 0; i < multipart_data.length; i++) {
                sb.append(multipart_data[i]);
            }
            try {
                sb.append(parseBoundary());
            } catch (ParseException e) {}
        }
        return sb.toString();
    }

	int type = Message.UNKNOWN;
	String start_line = null;
	/**
	 * Every header line passed to either setHeader method, each followed by CRLF.
	 */
	StringBuffer rawHeaders = new StringBuffer();
	/**
	 * Lower-cased header name mapped to its value; setHeaders can replace the whole map.
	 */
	HashMap headers = null;
	byte[] body = null;
	Message[] multipart_data = null;
	/**
	 * Index into MIME_TYPES as set by parseContentType, or UNKNOWN.
	 */
	int contentType = Message.UNKNOWN;
	int contentLength = 0;
	long id = Message.INVALID_REQUEST_ID;
	String version = null;
    /**
     * True while parsing a multipart part; only setStartLine sets it.
     */
    boolean isMultipart = false;
    /**
     * Charset name from Content-Type, used by toString and toStringRaw; null means the platform
     * default.
     */
    String charset = null;

    private static final String UTF8 = "UTF-8";

    private static final String CNAME = "GenericMessage";
    private static final String GROUP = "IBM WVS";
    private static final String COMP_SHORT_NAME = "Dispatcher";
    private static final String COMP_NAME = "IBM WVS Dispatcher";
    private static final ITracer tracer = LogFactory.createTracer(GROUP, COMP_NAME);
    private static final ILogger logger = LogFactory.createLogger(GROUP, COMP_NAME, COMP_SHORT_NAME);
}
