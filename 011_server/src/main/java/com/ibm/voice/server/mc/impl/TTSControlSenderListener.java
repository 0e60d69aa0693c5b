package com.ibm.voice.server.mc.impl;

import java.io.IOException;

/**
 * This interface handles sending TTS control messages. See {@link TTSControlSocketThread} 
 *
 */
public interface TTSControlSenderListener {
	public void sendTTSSegmentComplete() throws IOException;
	/**
	 * In TTSControlSocketThread, this and sendBargeInDetected also end the current turn.
	 */
	public void sendTTSSpeakComplete() throws IOException;
	public void sendBargeInDetected() throws IOException;
}
