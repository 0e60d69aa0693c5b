/*
 * Callbacks through which a synthesizer reports, per ID, a finished speak with its status and each
 * speech marker reached.
 */
package com.ibm.voice.server.synth;

import com.ibm.voice.server.common.ID;

import java.io.Serializable;

public interface SynthesizerListener extends Serializable {

    public void speakComplete(ID id, int status) throws Exception;
    public void speechMarker(ID id, String markerName) throws Exception;

}
