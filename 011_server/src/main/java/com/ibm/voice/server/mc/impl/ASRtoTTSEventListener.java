package com.ibm.voice.server.mc.impl;

/**
 * An object that implements this interface receives 'barge-in detected'
 * events.
 */
public interface ASRtoTTSEventListener {
	/**
	 * Event indicating barge-in detected
	 */
	void bargeInDetectedEvent();
}
