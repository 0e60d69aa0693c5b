/*
 * Checked exception with an optional message and cause; its four constructors pass straight to
 * Exception, and it adds no fields or behavior.
 */
package com.ibm.voice.server.siv;

import java.io.Serializable;

/**
 *  Exception that indicates a retriable siv connection error.
 */
public class SivConnectionException extends Exception implements Serializable

{
  public SivConnectionException () {
    super();
  }

  public SivConnectionException (String message) {
    super (message);
  }

  public SivConnectionException (String message, Throwable cause) {
    super (message, cause);
  }

  public SivConnectionException (Throwable cause) {
    super (cause);
  }
}
