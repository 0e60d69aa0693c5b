/*
 * Read-only view of one recognition hypothesis: input, interpretation, confidence, mode and source
 * URI.
 */
package com.ibm.voice.server.ip;

import java.io.Serializable;

public interface InputResult 
extends Serializable, InputProcessorConstants {
  public String getInput();
  
  public String getInterpretation();
  
  public float getConfidenceScore();
  
  public int getMode();
  
  public String  getSourceURI();
}
