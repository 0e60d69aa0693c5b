/*
 * Notification carrying a request ID, an event type and optionally a SivResult. Its setters reject
 * null IDs, null results and types outside EV_NONE to EV_STARTOFSPEECH.
 */
package com.ibm.voice.server.siv;

import java.io.Serializable;

public class SivEvent implements Serializable 
{
  /**
   * The ID stays null with this constructor because setID is never called.
   */
  public SivEvent (int type) {
    setType (type);
  }

  public SivEvent (Object id, int type) {
    setID (id);
    setType (type);
  }
  
  /**
   * Set notification type for this event.
   */
  public void setType (int type) {
    // Accepts only 0 through 2; for example, 3 throws and leaves the earlier type in place.
    if ((type < EV_NONE) || (type > EV_STARTOFSPEECH))
      throw new IllegalArgumentException ("invalid event type");

    this.type = type;
  }
  
  /**
   * Get the notification type for this event.
   */
  public int getType () {
    return type;
  }

  public void setID (Object id) {
    if (id == null)
      throw new IllegalArgumentException ("null request id");

    ID = id;
  }
  
  public Object getID () {
    return ID;
  }

  public void setResult (SivResult result) {
    if (result == null)
      throw new IllegalArgumentException ("null siv result");

    this.result = result;
  }
  
  public SivResult getResult () {
    return this.result;
  }

  private int type = EV_NONE;
  private Object ID;
  private SivResult result;
	
  public static final int EV_NONE = 0;
  public static final int EV_VERIFICATIONCOMPLETE = 1;
  public static final int EV_STARTOFSPEECH = 2;
}
