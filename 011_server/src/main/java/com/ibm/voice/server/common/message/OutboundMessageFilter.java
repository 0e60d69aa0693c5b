package com.ibm.voice.server.common.message;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Renames message headers on the way out using a properties mapping, and does the same for a
 * message carried in the body.
 */
public class OutboundMessageFilter extends MessageFilter {

	/**
	 * Transform outbound message headers
	 * @param message message to filter
	 * @return filtered message
	 */
	public Message filterOutboundMessage(Message message) {
		final String MNAME = "filterOutboundMessage";
		
		// Read before the headers are replaced, since renamed keys would no longer match this
		// name.
		String contentType = message.getHeader(CONTENT_TYPE);		
		// transform outbound message headers
		HashMap transportHeaders = transformMessageHeaders(message.getHeaders());
		message.setHeaders(transportHeaders);
		
		// Only an exact "application/sdp" skips body parsing. A missing content type also leaves
		// the body untouched.
		if (contentType != null && !contentType.equals(APPLICATION_SDP)) {
			// get MRCP message 
			Message mrcpMessage = MessageFactory.createMessage();
			try {
				mrcpMessage.parse(message.getBody());
				// transform outbound MRCP message
				HashMap mrcpHeaders = transformMessageHeaders(mrcpMessage.getHeaders());
				mrcpMessage.setHeaders(mrcpHeaders);
				// set transformed MRCP message
				message.setBody(mrcpMessage.getBytes());
			} catch (MessageException e) {
				logger.exception(null, 4L, CNAME, MNAME, e);
			}
		}
		return message;
	}
	
	/**
	 * Rename message headers using the header properties mapping;
	 * headers without a mapping are kept as they are.
	 * @param messageHeaders headers to transform
	 * @return transformed headers
	 */
	private HashMap transformMessageHeaders(HashMap messageHeaders){
		// A plain HashMap drops header order. If two names map to the same target, the one
		// iterated later wins.
		HashMap transformedHeaders = new HashMap();
		Iterator headerIterator = messageHeaders.keySet().iterator();
		while (headerIterator.hasNext()){
			String header = (String)headerIterator.next();
			String value = (String)messageHeaders.get(header);
			// Property keys must equal the stored names, which GenericMessage keeps lowercase.
			String transformedHeader = (String)headers.get(header);
			if (transformedHeader != null){
				transformedHeaders.put(transformedHeader,value);
			} else {
				transformedHeaders.put(header,value);
			}
		}
		return transformedHeaders;
	}

	/** Headers properties **/
	static Properties headers = null;
	/** File containing outbound header transformation information */
	static final String HEADERS_FILE = ".header.properties";
	/** Content-type header */
	static final String CONTENT_TYPE = "content-type";
	/** SDP content type */
	static final String APPLICATION_SDP = "application/sdp";

	private static final String CNAME = "OutboundMessageFilter";
	private static final String GROUP = "IBM WVS";
	private static final String COMP_SHORT_NAME = "Common";
	private static final String COMP_NAME = "Common";
	private static final ILogger logger = LogFactory.createLogger(GROUP, COMP_NAME,
			COMP_SHORT_NAME);
	
	static {
		if (headers == null) {
			synchronized (OutboundMessageFilter.class) {
				if (headers == null) {
					InputStream headerInputStream = null;
					try {
						headers = new Properties();
						String headerFilename = System.getProperty("WVS_ROOT", "/opt/WebSphere/VoiceServer") + "/config/" + HEADERS_FILE;
						File headerFile = new File(headerFilename);
						// A file under WVS_ROOT/config is preferred; otherwise the class path is
						// searched.
						if (headerFile.exists()) {
							// try opening system file
							headerInputStream = new FileInputStream(headerFile);
						}
						else {
							// try opening local configuration file
							headerFilename = HEADERS_FILE;
							headerInputStream = OutboundMessageFilter.class
									.getClassLoader().getResourceAsStream(headerFilename);
						}
						// If neither exists the stream is null and load throws. The error is
						// logged, and headers stays empty, so no header is renamed.
						headers.load(headerInputStream);
						logger.msg(null, 1L, CNAME, "static", "CWVCC0006I", headerFilename);
					} 
					catch (Exception e) {
						logger.exception(null, 4L, CNAME, "static", e);
					}
					finally {
						if (headerInputStream != null) {
							try {
								headerInputStream.close();
							} catch (IOException e) {
								logger.exception(null, 4L, CNAME, "static", e);
							}
						}
					}
				}
			}
		}
	}

}
