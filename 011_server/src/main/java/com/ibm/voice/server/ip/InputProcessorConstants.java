package com.ibm.voice.server.ip;

import java.io.Serializable;

/**
 * InputProcessorConstants defines constants for the input processor.
 */
public interface InputProcessorConstants
	extends Serializable
{
  /** recognition with DTMF */
  public static final int MODE_DTMF = 1;
  /** recognition with a grammar based on speech */
  public static final int MODE_VOICE = 2;
}
