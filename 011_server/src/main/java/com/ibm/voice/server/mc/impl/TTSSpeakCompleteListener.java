/*
 * Declares one no-argument callback for implementers to receive.
 */
package com.ibm.voice.server.mc.impl;

public interface TTSSpeakCompleteListener
{
	public void speakCompleteEvent();
}
