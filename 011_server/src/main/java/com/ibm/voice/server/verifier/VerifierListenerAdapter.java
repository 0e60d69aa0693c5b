package com.ibm.voice.server.verifier;

import com.ibm.voice.server.common.ID;
import com.ibm.voice.server.dispatcher.SpeechListenerMgrFactory;

/** 
 *  The VerifierListenerAdapter class allows a client
 *  application to intercept events from the speaker
 *  verifier resource. The listener needs to implement the
 *  VerifierListener interface and register it with this adapter.
 *       
 * @see         com.ibm.voice.server.verifier.VerifierListener
 */
public class VerifierListenerAdapter implements VerifierListener {
	// an instance of this class
	private static VerifierListenerAdapter adapter = new VerifierListenerAdapter();
	/**
	 * One listener is shared by the whole process. Registering a new one replaces the previous
	 * one.
	 */
	private VerifierListener listener;

	/**
	 * Register a custom listener.
	 * 
	 * @param listener
	 */
	public static void registerListener(VerifierListener listener) {
		adapter.listener = listener;
	}

	/**
	 * Register a custom listener. This method uses reflection to load the class.
	 * 
	 * @param cname Name of the listener class
	 * @throws Exception
	 */
	public static void registerListener(String cname) throws Exception {
		final String MN = "registerListener";
		ID id = null;

		RAS.enter(id, CN, MN);
		try {
			// On failure the message is logged and nothing is thrown, so the previously registered
			// listener stays in place.
			adapter.listener = (VerifierListener) Class.forName(cname).newInstance();
		} catch (Exception e) {
			String emsg = "Failed to load listener class {0}";
			RAS.txtMsg(id, CN, MN, emsg, cname);
		}
		RAS.exit(id, CN, MN);
	}

	/**
	 * Get the registered listener.
	 * 
	 * @return a registered listener of the adapter if set, or the adapter
	 */
	public static VerifierListener getListener() {
		// With no custom listener, the adapter itself receives events and forwards them to the
		// speech listener manager.
		return (adapter.listener != null) ? adapter.listener : adapter;
	}

	/**
	 * This method is called to notify the verification complete event for the method.
	 * 
	 * @param id
	 *            Request ID.
	 * @param result
	 *            Result of the action
	 */
	public void verificationComplete(ID id, VerifierResult result) throws Exception {
		final String MN = "verificationComplete";
		RAS.enter(id, CN, MN);
		// The manager is looked up per request id and receives the result unchanged.
		SpeechListenerMgrFactory.getInstance(id).verificationComplete(id, result);
		RAS.exit(id, CN, MN);
	}

	/**
	 * This method is called to notify the start of speech event for the method.
	 * 
	 * @param id
	 *            Request ID.
	 */
	public void verificationStartOfSpeech(ID id) throws Exception {
		final String MN = "verificationStartOfSpeech";
		RAS.enter(id, CN, MN);
		SpeechListenerMgrFactory.getInstance(id).verificationStartOfSpeech(id);
		RAS.exit(id, CN, MN);
	}

	private static final String CN = "SpeakerVerifierListenerAdapter";
}
