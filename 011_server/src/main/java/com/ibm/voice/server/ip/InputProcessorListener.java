package com.ibm.voice.server.ip;

import com.ibm.voice.server.common.ID;

/**
 * InputProcessorListener is the interface for classes receiving events
 * from an InputProcessor
 */
public interface InputProcessorListener
extends InputProcessorConstants {
  /**
   * Processor Event
   * @param evt the event
   * @param id the id the event belongs to
   * @param ip the input processor sending the event
   */
  public void processEvent(IPEvent evt, ID id, InputProcessor ip);
}
