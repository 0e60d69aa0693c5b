package com.ibm.voice.server.mc.impl;

import java.util.Map;

/**
 * Interface to be implemented by objects that handle ASR events.
 */
public interface ASRControlListener {
	/**
	 * Receives the request's header map, which is cleared once the call returns; copy anything to
	 * be kept.
	 */
	void asrRecognizeEvent(Map parms);

	void asrRecognitionMatchEvent();

	void asrStopEvent();

	void asrStartOfSpeechEvent();

	void dtmfRecognizeEvent(Map parms);

	void dtmfRecognitionMatchEvent();

	void dtmfStopEvent();
}
