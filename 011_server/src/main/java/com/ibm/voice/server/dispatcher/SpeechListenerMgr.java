package com.ibm.voice.server.dispatcher;

import com.ibm.voice.server.recognizer.RecognizerListener;
import com.ibm.voice.server.synth.SynthesizerListener;
import com.ibm.voice.server.verifier.VerifierListener;

/**
 * Interface that aggregates all the listeners needed by the speech resources.
 */
public interface SpeechListenerMgr extends RecognizerListener, SynthesizerListener, VerifierListener {

}
