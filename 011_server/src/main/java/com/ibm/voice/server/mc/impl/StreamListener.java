package com.ibm.voice.server.mc.impl;

import java.io.IOException;

/**
 * This generic interface is for listening for messages on a TCP socket
 *
 */
public interface StreamListener {
	/**
	 * TTSControlSocketThread passes each message with its own CRLF terminator.
	 */
	public void sendMessage(String message) throws IOException;
}
