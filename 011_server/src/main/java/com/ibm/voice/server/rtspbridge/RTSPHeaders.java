/*
 * Gives RTSP header names as lowercase string constants, so code that reads or builds RTSP headers
 * shares one spelling for each key.
 */
package com.ibm.voice.server.rtspbridge;

/**
 * Defines a set of constants that are used in the RTSP headers.
 */
public interface RTSPHeaders {      
	
	public final static String CSEQ = "cseq";
	public final static String DATE = "date";
    public final static String CONTENT_LENGTH = "content-length";
    public final static String CONTENT_TYPE = "content-type";
    public final static String EXCEPTION = "exception";
	public final static String SESSION = "session";
	public final static String TRANSPORT = "transport";
	/**
	 * In RTSP these last three are parameters inside the Transport header's value, not headers of
	 * their own.
	 */
	public final static String CLIENT_PORT = "client_port";
	public final static String SERVER_PORT = "server_port";
	public final static String DESTINATION = "destination";
}
