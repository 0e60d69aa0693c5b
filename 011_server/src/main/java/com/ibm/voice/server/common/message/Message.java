package com.ibm.voice.server.common.message;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Message interface 
 *
 */
public interface Message extends MessageConstants, Serializable {
	
	/**
	 * Set message header 
	 * @param header header line
	 * @throws ParseException invalid message header
	 */
	public void setHeader(String header) throws ParseException;

	/**
	 * Set header
	 * @param header the header name
	 * @param value the header value
	 */
	public void setHeader(String header, String value);

	/**
	 * Get header value
	 * @param header the header name
	 * @return value the header value (null if the header is not set)
	 */
	public String getHeader(String header);
	
	/**Return the body of the message
	 * @return the body of the message
	 */
	public byte[] getBody();
	
	/**
	 * Return the headers of the message
	 * @return the headers of the message
	 */
	public HashMap getHeaders();
	
	/**
	 * Get start line
	 * @return the start line of the message
	 */
	public String getStartLine();

	/**
	 * Get byte array  
	 * @return return the byte[] of the message
	 */
	public byte[] getBytes() throws MessageException;
	
	/**
	 * @param messageBody the body to set
	 */
	public void setBody(byte[] messageBody);

	/**
	 * @param headersMap the headers to set
	 */
	public void setHeaders(HashMap headersMap);
	
	/**
	 * @param line the start line to set
	 * @param multipart multi-part or not
	 */
	public void setStartLine(String line, boolean multipart) throws ParseException;

	/**
	 * Get message type.
	 * @return message type
	 * @see MessageConstants
	 */
	public int getType();

	/**
	 * Set message type.
	 * @param messageType message type
	 * @see MessageConstants
	 */
	public void setType(int messageType);
	
	/**
	 * Get multi-part data body
	 * @return message parts
	 */
	public Message[] getMultipartData();
	
	/**
	 * Set multi-part message data
	 * @param data message parts
	 */
	public void setMultipartData(Message[] data);

	/**
	 * Parse message bytes
	 * @param message message bytes
	 * @throws ParseException message parsing failure
	 */
	public void parse(byte[] message) throws ParseException;
	
	/**
	 * Get content type (text/html, audio/basic etc)
	 * @return content type
	 * @see MessageConstants
	 */
	public int getContentType();
	
	/**
	 * Get length of message content
	 * @return message content length
	 */
	public int getContentLength();
	
	/**
	 * Set content type
	 * @param type content type
	 */
	public void setContentType(int type);

	/**
	 * Get message request id
	 * @return message request id
	 */
	public long getRequestId();
	
	/**
	 * Set message request id
	 * @param requestId message request id
	 */
	public void setRequestId(long requestId);
	
	/**
	 * Set message request id
	 * @param id message request id (string)
	 * @throws InvalidValueException
	 */
	public void setRequestId(String id) throws InvalidValueException;
	
	/**
	 * Get message version
	 * @return message version (if any)
	 */
	public String getVersion();
	
	/**
	 * Set message version
	 * @param ver message version
	 * @throws InvalidValueException
	 */
	public void setVersion(String ver) throws InvalidValueException;

	/**
	 * Renders the message as text using header lines in the form they were recorded, not rebuilt
	 * from the header map. In GenericMessage this keeps the original case of header names and
	 * every line passed to setHeader, including repeated and rejected ones. Headers supplied
	 * through setHeaders are not shown, so the result can differ from toString for the same
	 * message. Body and multi-part data are rendered the same way toString renders them.
	 */
	public String toStringRaw();

}
