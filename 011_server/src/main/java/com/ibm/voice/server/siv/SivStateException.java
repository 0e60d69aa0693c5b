package com.ibm.voice.server.siv;

import java.io.Serializable;

/**
 *  Exception that indicates the connection is in an
 *  inconsistent state.
 */
public class SivStateException extends Exception implements Serializable
{
  /**
   * Signals an inconsistent connection state, as declared by SivConnection.getResult.
   */
  public SivStateException () {
    super ();
  }

  public SivStateException (String message) {
    super (message);
  }

  public SivStateException (String message, Throwable cause) {
    super (message, cause);
  }

  public SivStateException (Throwable cause) {
    super (cause);
  }
}
