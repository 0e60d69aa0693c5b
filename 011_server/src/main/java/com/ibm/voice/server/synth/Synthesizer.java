/*
 * Contract for a synthesizer driven per caller ID. setup and tearDown bracket its use, setParams
 * and getParams exchange parameter maps, speak takes an array of SpeechData, and stop,
 * bargeInOccurred, pause and resume control playback. SynthesizerFactory.getInstance supplies
 * implementations.
 */
package com.ibm.voice.server.synth;

import com.ibm.voice.server.common.ID;

import java.util.ArrayList;
import java.util.HashMap;

public interface Synthesizer 
{
  public abstract int setParams(ID id, HashMap params, HashMap synthParams) throws SynthesizerError, Exception;
  public abstract int getParams(ID id, HashMap synthParams) throws SynthesizerError, Exception;

  public abstract boolean speak(ID id, HashMap synthParams, SpeechData data[]) throws SynthesizerError, Exception;
  public abstract ArrayList stop(ID id) throws SynthesizerError, Exception;
  public abstract ArrayList stop(ID id, ArrayList speechData) throws SynthesizerError, Exception;
  public abstract ArrayList bargeInOccurred(ID id) throws SynthesizerError, Exception;
  public abstract long pause(ID id) throws SynthesizerError, Exception;
  public abstract long resume(ID id) throws SynthesizerError, Exception;

  public abstract void setup(ID id) throws SynthesizerException, Exception;
  public abstract void tearDown(ID id) throws SynthesizerException, Exception;
}
