package com.ibm.voice.server.mc.impl;

/**
 * This is a TTS control listener interface. Implement if you want to control a TTS engine.
 *
 */
public interface TTSControlListener {
	/**
	 * turnid and bargein come from the turnID and barge-in headers of the speak request.
	 */
	public void speakEvent(long turnid, boolean bargein);
	public void speakEndEvent();
	public void stopEvent();
}
