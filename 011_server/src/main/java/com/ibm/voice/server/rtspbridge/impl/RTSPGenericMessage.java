/*
 * Reads one RTSP message from a buffered stream. It collects header bytes up to the blank line
 * that ends the header block. A message that starts with "RTSP" is parsed as a response, and any
 * other as a request. The parsed header decides the body length, and exactly that many bytes are
 * then read. If the stream ends before any byte arrives, an RTSPNoDataException is thrown, with
 * its own text on a connection's first parse.
 */
package com.ibm.voice.server.rtspbridge.impl;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.voice.server.common.message.GenericMessage;
import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.rtspbridge.RTSPNoDataException;
import com.ibm.voice.server.utils.FastByteArrayOutputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * A RTSP message object. A RTSP message is either a request or a response.
 */
class RTSPGenericMessage extends GenericMessage {

	private static final String CNAME = "RTSPGenericMessage";
	private static final ITracer tracer = LogFactory.createTracer(RTSPBridgeImpl.GROUP_NAME, RTSPBridgeImpl.COMP_NAME);
	private static final ILogger logger = LogFactory.createLogger(RTSPBridgeImpl.GROUP_NAME, RTSPBridgeImpl.COMP_NAME, RTSPBridgeImpl.SHORT_NAME);
	
	/**
	 * These byte values mark line ends while the header is scanned.
	 */
	private static final int CR = 13;
	private static final int LF = 10;

	/**
	 * Creates a RTSP GenericMessage.
	 */
	RTSPGenericMessage() {
		this(-1);	
	}
		
	/**
	 * Creates a RTSP GenericMessage.
	 */
	RTSPGenericMessage(int messageType) {
		super(messageType);
	}

	static Message parseMessage(BufferedInputStream bufInputStream,boolean isFirstMessageParse)
		throws 
			SocketTimeoutException, 
			IOException, 
			ParseException, 
			RTSPNoDataException
	{
		if (tracer.isLevel2())
			tracer.entry(null, CNAME, "parseMessage", bufInputStream);
		
		boolean read = true;
		int b;
		byte[] byteArray;
		String strBuffer;
		FastByteArrayOutputStream internalBuffer =
			new FastByteArrayOutputStream();
		while (read) {
			// The limit is checked once per outer pass, so the buffer can go past 65536 by the few
			// bytes one pass writes.
			if (internalBuffer.size() >= 65536) {
				strBuffer = new String(internalBuffer.toByteArray());
				throw new ParseException(
					"Read inputstream to far: " + strBuffer);
			}
			b = bufInputStream.read();
			// End of stream stops the scan, and the bytes collected so far are still parsed below.
			if (b == -1)
				break;
			internalBuffer.write(b);
			// After a CR or LF, up to three more bytes are read to find the blank line. For
			// "\r\n\r\n", CR leads to LF, then CR, then LF, which clears read. An ordinary line
			// end such as "\r\nH" reads H, sees it is not CR, and the loop goes on.
			if ((b == CR) || (b == LF)) {
				b = bufInputStream.read();
				if (b == -1)
					break;
				internalBuffer.write(b);
				// Two CRs in a row must be followed by LF, or the header is rejected.
				if (b == CR) {
					b = bufInputStream.read();
					if (b == -1)
						break;
					internalBuffer.write(b);
					if (b == LF)
						read = false;
					else {
						throw new ParseException(
							"Invalid message format. Missing CRLF. Message: {0}",
							new String(internalBuffer.toByteArray()));
					}
				} else if (b == LF) {
					b = bufInputStream.read();
					if (b == -1)
						break;
					internalBuffer.write(b);
					if (b == CR) {
						b = bufInputStream.read();
						if (b == -1)
							break;
						internalBuffer.write(b);
						if (b == LF)
							read = false;
						else {
							throw new ParseException(
								"Invalid message format. Missing CRLF. Message: {0}",
								new String(internalBuffer.toByteArray()));
						}
					}
				}
			}
		}

		byteArray = internalBuffer.toByteArray();
		
		// No bytes at all means the stream ended before the message began.
		if(byteArray.length <=0 && isFirstMessageParse)
		{
			//this is a dropped connection
			 
			throw new RTSPNoDataException("First Parse: InputStream has ended without any data.  This is considered a dropped connetion.");
		}
		else if (byteArray.length <=0)
		{
			 
			throw new RTSPNoDataException("InputStream has ended without any data");
		}
		if (isResponse(byteArray)) {
			RTSPResponse response = new RTSPResponse();
			response.parse(byteArray);
			Message message = parseForBody(response, bufInputStream);
			
			if (tracer.isLevel2())
				tracer.exit(null, CNAME, "parseMessage");
			
			return message;
		} else {
			RTSPRequest request = new RTSPRequest();
			request.parse(byteArray);
			Message message = parseForBody(request, bufInputStream);
			
			if (tracer.isLevel2())
				tracer.exit(null, CNAME, "parseMessage");
			
			return message;
		}
	}

	/**
	 * Returns true only when the first four bytes are R, T, S, P. Shorter arrays count as
	 * requests.
	 */
	private static boolean isResponse(byte[] bytes) {
		if (bytes.length >= 4
			&& 'R' == (char) bytes[0]
			&& 'T' == (char) bytes[1]
			&& 'S' == (char) bytes[2]
			&& 'P' == (char) bytes[3])
			return true;
		else
			return false;
	}

	/*
	 * Now we parse the body.
	 */
	private static Message parseForBody(
		Message message,
		BufferedInputStream bufInputStream)
		throws IOException {
		// Without a content-length header, no body is set and nothing more is read.
		String contentLen = message.getHeader("content-length");
		if (contentLen != null) {
			// A non-numeric value throws the unchecked NumberFormatException to the caller.
			int intLength = Integer.parseInt(contentLen);
			if (intLength < 0) {
				throw new IOException("Invalid content-length: " + contentLen);
			}

			// The body buffer grows with the data actually received.
			ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
			// Reads are capped at 8192 bytes. For length 20000 the requests are 8192, 8192 and
			// then 3616, though each read may return fewer bytes and remaining shrinks by what
			// arrived.
			byte[] chunk = new byte[Math.min(intLength, 8192)];
			int remaining = intLength;
			while (remaining > 0) {
				int n = bufInputStream.read(chunk, 0, Math.min(remaining, chunk.length));
				if (n == -1)
					throw new IOException("InputStream ended before the full body was read. Expected " + intLength + " bytes, got " + (intLength - remaining));
				bodyBuffer.write(chunk, 0, n);
				remaining -= n;
			}
			// With length 0 the loop never runs, so the body is an empty array.
			byte[] bodyByteArray = bodyBuffer.toByteArray();
			message.setBody(bodyByteArray);
		}
		return message;
	}

}
