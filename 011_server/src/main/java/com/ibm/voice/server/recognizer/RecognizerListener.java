package com.ibm.voice.server.recognizer;

import com.ibm.voice.server.common.ID;

import java.io.Serializable;

/**
 * The interface for the recognizer listener.
 */
public interface RecognizerListener extends Serializable {

	/*
	 * Reached start of speech.
	 */
	public void startOfSpeech(ID id) throws Exception ;

	/*
	 * Reached end of recognition.
	 */
	public void recoComplete(ID id, Result result ) throws Exception ;

}
