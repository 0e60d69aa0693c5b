package com.ibm.voice.server.dispatcher;

import com.ibm.voice.server.common.message.Event;

import java.io.Serializable;

/**
 * The listener interface for 
 * the asynchronous MRCP events from the recognizer, synthesizer, and verifier
 * channels coming from external servers.
 */
public interface MRCPListener extends Serializable {

	/**
	 * Process the incoming MRCP events that must be sent back 
	 * to the application for handling. The listener does not 
	 * know anything about DDMK or WORLD actions. That is in the 
	 * domain of the application. 
	 * 
	 * @param channelUrl the control channel identifier
	 * @param event the incoming MRCP event
	 * 
	 * @exception Exception
	 *            any exception.
	 */
	public void handleEvent(String channelUrl, Event event) throws Exception;
	
}
