/*
 * The TTS stream calls these when a prompt starts, passing the barge-in flag, and when its turn
 * ends.
 */
package com.ibm.voice.server.mc.impl;

public interface TTStoASREventListener
{	
	public void startOfPromptEvent(boolean isBargeinEnabled);
	public void	 endOfPromptEvent();
	
}
